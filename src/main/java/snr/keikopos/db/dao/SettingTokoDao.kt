package snr.keikopos.db.dao

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.entities.SettingTokoEntity
import java.sql.Connection
import java.sql.ResultSet

/** Akses tabel setting_toko. Setiap tulisan lokal menandai baris untuk di-push ke pusat (perlu_push). */
class SettingTokoDao(private val conn: Connection) {

    private suspend fun <T> jalankan(sql: String, vararg arg: Any?, hasil: (java.sql.PreparedStatement) -> T): T =
        withContext(Dispatchers.IO) {
            synchronized(conn) {
                conn.prepareStatement(sql).use { st ->
                    arg.forEachIndexed { i, v -> st.setObject(i + 1, v) }
                    hasil(st)
                }
            }
        }

    private suspend fun daftar(sql: String, vararg arg: Any?): List<SettingTokoEntity> =
        jalankan(sql, *arg) { st ->
            st.executeQuery().use { rs -> generateSequence { if (rs.next()) baris(rs) else null }.toList() }
        }

    private suspend fun ubah(sql: String, vararg arg: Any?): Int = jalankan(sql, *arg) { it.executeUpdate() }

    private fun baris(rs: ResultSet) = SettingTokoEntity(
        rs.getString("id"), rs.getString("kode"), rs.getString("nilai"), rs.getString("keterangan"),
        rs.getString("updated_by"), rs.getLong("updated_at"), rs.getInt("is_deleted"),
    )

    suspend fun selectByKode(kode: String): SettingTokoEntity? =
        daftar("SELECT * FROM setting_toko WHERE kode = ? AND is_deleted = 0 LIMIT 1", kode).firstOrNull()

    suspend fun selectByKodeIncludeDeleted(kode: String): SettingTokoEntity? =
        daftar("SELECT * FROM setting_toko WHERE kode = ? LIMIT 1", kode).firstOrNull()

    suspend fun updateNilai(kode: String, nilai: String, oleh: String, now: Long) {
        ubah("UPDATE setting_toko SET nilai = ?, updated_by = ?, updated_at = ?, perlu_push = 1 WHERE kode = ?",
            nilai, oleh, now, kode)
    }

    suspend fun upsert(e: SettingTokoEntity) {
        ubah("INSERT OR REPLACE INTO setting_toko (id, kode, nilai, keterangan, updated_by, updated_at, is_deleted, perlu_push) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, 1)", e.id, e.kode, e.nilai, e.keterangan, e.updatedBy, e.updatedAt, e.isDeleted)
    }

    suspend fun softDeleteByKode(kode: String, now: Long) {
        ubah("UPDATE setting_toko SET is_deleted = 1, updated_at = ?, perlu_push = 1 WHERE kode = ? AND is_deleted = 0",
            now, kode)
    }

    /** Baris yang berubah di perangkat ini sejak push terakhir. */
    suspend fun selectPerluPush(): List<SettingTokoEntity> = daftar("SELECT * FROM setting_toko WHERE perlu_push = 1")

    /** Tandai terkirim, kecuali baris itu sudah berubah lagi sejak dibaca untuk push. */
    suspend fun tandaiTerkirim(e: SettingTokoEntity) {
        ubah("UPDATE setting_toko SET perlu_push = 0 WHERE id = ? AND updated_at = ?", e.id, e.updatedAt)
    }

    /** Baris dari pusat; tidak menimpa perubahan lokal yang lebih baru dan tidak di-push balik. */
    suspend fun terimaDariPusat(e: SettingTokoEntity) {
        ubah("INSERT INTO setting_toko (id, kode, nilai, keterangan, updated_by, updated_at, is_deleted, perlu_push) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, 0) ON CONFLICT(id) DO UPDATE SET kode = excluded.kode, nilai = excluded.nilai, " +
            "keterangan = excluded.keterangan, updated_by = excluded.updated_by, updated_at = excluded.updated_at, " +
            "is_deleted = excluded.is_deleted, perlu_push = 0 WHERE excluded.updated_at >= setting_toko.updated_at",
            e.id, e.kode, e.nilai, e.keterangan, e.updatedBy, e.updatedAt, e.isDeleted)
    }
}
