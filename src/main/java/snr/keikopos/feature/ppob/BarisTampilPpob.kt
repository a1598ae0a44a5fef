/*
 * Immutable display row with nine properties; as a data class, its equals, hashCode and copy use
 * all nine, and only margin and deskripsi may be null.
 */
package snr.keikopos.feature.ppob

import snr.keikopos.shared.ppob.MarginProdukPpob

data class BarisTampilPpob(
    val kode: String,
    val nama: String,
    val merek: String,
    val tipe: String,
    val hpp: Double,
    val jual: Double,
    val margin: MarginProdukPpob?,
    val pascabayar: Boolean,
    /** Catatan / memo singkat. */
    val deskripsi: String? = null,
)
