/*
 * Appends one line per report to error.log in the data folder.
 */
package snr.keikopos.shared.repository

import snr.keikopos.Setelan
import java.io.File
import java.time.LocalDateTime

/** Catatan galat program: satu baris per laporan di `error.log` dalam folder data. */
object AppErrorLog {
    @Synchronized
    fun lapor(modul: String, fungsi: String, pesan: String, jenis: String?) {
        // Each line holds the time, [modul], fungsi, the exception type or - when there is none,
        // and the message.
        File(Setelan.folderData, "error.log").appendText("${LocalDateTime.now()} [$modul] $fungsi ${jenis ?: "-"}: $pesan\n")
    }
}
