package com.zallaro.printservice

/**
 * The 1500 ms per-command timeout applies inside the 24-second limit set by the caller.
 */
internal suspend fun MainActivity.zallaroSetupApply(setupProfile: XprinterPrinterProfile): XprinterPrinterConfigApplyResult = XprinterPrinterConfigClient.applyAndVerify(
            context = this,
            host = setupProfile.ipAddress,
            tcpPort = setupProfile.tcpPort,
            update = XprinterPrinterConfigClient.zallaroSetupUpdate(),
            commands = XprinterPrinterConfigClient.buildZallaroSetupCommands(),
            timeoutMs = 1500L
        )
