package snr.keikopos.shared.ppob

/** Margin khusus satu produk PPOB, dalam rupiah. */
data class MarginProdukPpob(val nominal: Double)

/** Satu kelompok produk (tipe atau merek) dengan jumlah produknya. */
data class GrupPpob(val nama: String, val jumlah: Int)
