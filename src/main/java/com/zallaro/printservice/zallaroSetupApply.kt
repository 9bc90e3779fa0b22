package com.zallaro.printservice

/**
 * The 1500 ms settle delay before the readback applies inside the 24-second limit set by the caller.
 */
internal suspend fun MainActivity.zallaroSetupApply(setupProfile: XprinterPrinterProfile): XprinterPrinterConfigApplyResult = XprinterPrinterConfigClient.applyAndVerify(
            context = this,
            ipAddress = setupProfile.ipAddress,
            port = setupProfile.tcpPort,
            update = XprinterPrinterConfigClient.zallaroSetupUpdate(),
            commands = XprinterPrinterConfigClient.buildZallaroSetupCommands(),
            settleDelayMs = 1500L
        )
