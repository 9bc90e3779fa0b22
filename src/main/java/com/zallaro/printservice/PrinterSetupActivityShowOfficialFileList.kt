/*
 * Reports the outcome of a file-list request through a toast, the on-screen log and Timber. A null
 * list and an empty list are reported as different cases.
 */
package com.zallaro.printservice

import timber.log.Timber

internal fun PrinterSetupActivity.showOfficialFileList(files: List<String>?, ip: String, port: Int) {
    when {
        // Null means the printer did not answer. An empty list means it answered but listed no
        // files.
        files == null -> {
            toast("Nessuna risposta dalla stampante")
            appendLog("Lista file: nessuna risposta")
            Timber.w("FILE_LIST no response ip=%s port=%s", ip, port)
        }
        files.isEmpty() -> {
            toast("Nessun file presente")
            appendLog("Lista file: vuota")
            Timber.i("FILE_LIST ip=%s port=%s empty", ip, port)
        }
        else -> {
            toast("Trovati ${files.size} file")
            appendLog("Lista file")
            // Each file name goes on its own indented log line, while Timber gets them in one
            // comma-joined string.
            files.forEach { appendLog("  $it") }
            Timber.i("FILE_LIST ip=%s port=%s files=%s", ip, port, files.joinToString(","))
        }
    }
}
