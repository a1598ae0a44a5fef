package snr.keikopos.feature.ppob

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.data.SessionManager
import snr.keikopos.shared.ppob.MarginProdukPpob

internal fun terapkanMarginMassal(
    kodeTerpilih: List<String>,
    margin: MarginProdukPpob?,
    scope: CoroutineScope,
    sessionManager: SessionManager,
    statusPesan: MutableState<String>,
    statusPesanGagal: MutableState<Boolean>,
    versi: MutableState<Int>,
) {
    var jumlah = 0
    for (kode in kodeTerpilih) {
        simpan(
            scope = scope,
            sessionManager = sessionManager,
            statusPesan = statusPesan,
            statusPesanGagal = statusPesanGagal,
            versi = versi,
            kodeProduk = kode,
            margin = margin,
            onBerhasil = { jumlah += it },
        )
    }
    statusPesanGagal.value = false
    // A null margin is reported as removing the custom margin, and the count is the number of
    // selected codes.
    statusPesan.value =
        "${kodeTerpilih.size} produk diperbarui" +
            if (margin == null) " (margin khusus dihapus)." else "."
    // Bumped after every selected code has been handed to simpan.
    versi.value++
}
