package snr.keikopos.db

import snr.keikopos.Setelan
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.shared.repository.mintaJson

/** Sinkron setting_toko dengan server pusat toko di [alamat]. */
class RestoSyncRepository(private val alamat: String) {
    private val url get() = alamat.trimEnd('/') + "/sync/setting_toko"

    /** Tarik baris yang berubah di pusat sejak tarikan terakhir, tombstone ikut. */
    suspend fun downloadDelta() {
        val setting = AppSettingService()
        val sejak = setting.getItem(KUNCI_SEJAK) ?: "0"
        val jawab = mintaJson("$url?sejak=$sejak")
        val dao = DatabaseHelper.getDatabase().settingTokoDao()
        val rows = jawab.getJSONArray("rows")
        for (i in 0 until rows.length()) {
            val r = rows.getJSONObject(i)
            dao.terimaDariPusat(
                SettingTokoEntity(
                    r.getString("id"), r.getString("kode"), r.getString("nilai"), r.optString("keterangan"),
                    r.optString("updatedBy"), r.getLong("updatedAt"), r.getInt("isDeleted"),
                )
            )
        }
        setting.setItem(KUNCI_SEJAK, jawab.get("seq").toString())
    }

    /** Kirim baris lokal yang berubah sejak push terakhir. */
    suspend fun uploadDelta() {
        val dao = DatabaseHelper.getDatabase().settingTokoDao()
        for (e in dao.selectPerluPush()) {
            mintaJson(
                url, mapOf(
                    "id" to e.id, "kode" to e.kode, "nilai" to e.nilai, "keterangan" to e.keterangan.orEmpty(),
                    "updatedBy" to e.updatedBy.orEmpty(), "updatedAt" to e.updatedAt.toString(),
                    "isDeleted" to e.isDeleted.toString(),
                )
            )
            dao.tandaiTerkirim(e)
        }
    }

    private companion object {
        const val KUNCI_SEJAK = "sync.setting_toko.sejak"
    }
}

/** Switcher sesi: repositori sinkron ke pusat yang berlaku. */
class SessionSwitcher(private val alamat: String) {
    fun getRestoSyncRepository() = RestoSyncRepository(alamat)
}

object RepositoryHelper {
    /** Switcher sesi bila alamat pusat diberikan di setelan, selain itu null. */
    fun switcherAda(): SessionSwitcher? = Setelan.alamatSync?.let { SessionSwitcher(it) }
}
