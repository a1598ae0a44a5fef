package snr.keikopos.db

import snr.keikopos.Setelan
import snr.keikopos.db.dao.SettingTokoDao
import java.io.File
import java.sql.Connection
import java.sql.DriverManager

/** Database lokal: satu berkas SQLite di folder data; tabel dibuat saat pertama dipakai. */
class AppDatabase(val berkas: File) {
    private val conn: Connection = DriverManager.getConnection("jdbc:sqlite:${berkas.path}").apply {
        createStatement().use {
            it.executeUpdate(
                "CREATE TABLE IF NOT EXISTS setting_toko (id TEXT PRIMARY KEY, kode TEXT NOT NULL, nilai TEXT NOT NULL, " +
                    "keterangan TEXT, updated_by TEXT, updated_at INTEGER NOT NULL, is_deleted INTEGER NOT NULL DEFAULT 0, " +
                    "perlu_push INTEGER NOT NULL DEFAULT 0)"
            )
            it.executeUpdate("CREATE INDEX IF NOT EXISTS idx_setting_toko_kode ON setting_toko (kode)")
        }
    }

    fun settingTokoDao() = SettingTokoDao(conn)
}

object DatabaseHelper {
    private var db: AppDatabase? = null

    /** Database di folder data yang berlaku sekarang. */
    @Synchronized
    fun getDatabase(): AppDatabase {
        val berkas = File(Setelan.folderData, "keikopos.db")
        return db?.takeIf { it.berkas == berkas } ?: AppDatabase(berkas).also { db = it }
    }
}
