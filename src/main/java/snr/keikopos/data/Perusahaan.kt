package snr.keikopos.data

/** Perusahaan (toko) yang sedang aktif di sesi. */
data class Perusahaan(val naPer: String?, val tlp: String?)
