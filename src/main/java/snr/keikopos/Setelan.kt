package snr.keikopos

import java.io.File

/** Setelan program dari Java system properties saat mulai (lihat README); dibaca ulang tiap kali. */
object Setelan {
    private fun baca(nama: String): String? = System.getProperty(nama)?.trim()?.takeIf { it.isNotEmpty() }

    /** Folder data perangkat ini (`keikopos.data`, bawaan `./data`). */
    val folderData: File get() = File(baca("keikopos.data") ?: "data").apply { mkdirs() }

    /** Alamat penyedia PPOB, Server Pulsa (`keikopos.ppob`). */
    val alamatPpob: String? get() = baca("keikopos.ppob")

    /** Alamat server sinkron pusat toko (`keikopos.sync`). */
    val alamatSync: String? get() = baca("keikopos.sync")

    val namaPerusahaan: String? get() = baca("keikopos.nama")
    val tlpPerusahaan: String? get() = baca("keikopos.tlp")
}
