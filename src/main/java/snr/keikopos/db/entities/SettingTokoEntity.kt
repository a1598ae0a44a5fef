package snr.keikopos.db.entities

/** Satu baris tabel setting_toko; [isDeleted] = 1 untuk tombstone. */
data class SettingTokoEntity(
    val id: String,
    val kode: String,
    val nilai: String,
    val keterangan: String?,
    val updatedBy: String?,
    val updatedAt: Long,
    val isDeleted: Int,
)
