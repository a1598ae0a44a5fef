package snr.keikopos.feature.ppob

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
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
    val tugas = mutableListOf<Job>()
    for (kode in kodeTerpilih) {
        tugas += simpan(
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
    scope.launch {
        tugas.joinAll()
        if (jumlah < kodeTerpilih.size) {
            // simpan has already shown the failure; the count of saved codes is added to it.
            statusPesan.value += " ($jumlah dari ${kodeTerpilih.size} produk diperbarui)"
        } else {
            statusPesanGagal.value = false
            // A null margin is reported as removing the custom margin, and the count is the
            // number of codes saved.
            statusPesan.value =
                "$jumlah produk diperbarui" +
                    if (margin == null) " (margin khusus dihapus)." else "."
        }
        // Bumped once every save has finished.
        versi.value++
    }
}
