package snr.keikopos.data

import snr.keikopos.Setelan
import java.io.File
import java.util.Properties

/** Simpanan kunci/nilai milik perangkat ini: satu berkas di folder data, dipakai bersama semua instans. */
class AppSettingService {
    private val berkas: File get() = File(Setelan.folderData, "appsetting.properties")

    private fun baca(): Properties = Properties().apply {
        if (berkas.exists()) berkas.inputStream().use { load(it) }
    }

    private fun ubah(aksi: (Properties) -> Unit) = synchronized(KUNCI) {
        val p = baca()
        aksi(p)
        berkas.outputStream().use { p.store(it, null) }
    }

    fun getItem(key: String): String? = synchronized(KUNCI) { baca().getProperty(key) }

    fun setItem(key: String, value: String) = ubah { it.setProperty(key, value) }

    fun removeItem(key: String) = ubah { it.remove(key) }

    private companion object {
        val KUNCI = Any()
    }
}
