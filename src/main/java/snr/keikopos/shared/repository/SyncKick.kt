/*
 * Pushes marked local changes to the central server right away, one push at a time.
 */
package snr.keikopos.shared.repository

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import snr.keikopos.db.RepositoryHelper

/** Push cepat baris setting_toko lokal ke pusat; tanpa switcher tidak melakukan apa pun. */
object SyncKick {
    private val kunci = Mutex()

    suspend fun minta() {
        // Without a switcher there is nowhere to push, so nothing happens.
        val switcher = RepositoryHelper.switcherAda() ?: return
        // The mutex makes concurrent callers wait, so two uploads never run together.
        kunci.withLock {
            try {
                switcher.getRestoSyncRepository().uploadDelta()
            } catch (e: Exception) {
                // The rows stay marked and go with the next push.
                println("[SyncKick] push gagal: ${e.message}")
                AppErrorLog.lapor("SYNC", "minta", "push gagal: ${e.message}", e::class.simpleName)
            }
        }
    }
}
