package snr.keikopos.feature.ppob

import androidx.compose.runtime.MutableState

// Selects the category, or clears it when it is already selected.
internal class PpobHargaMassalPilihKategori(
    private val pilihan: String,
    private val kategori: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        // Tapping the current choice a second time resets it to empty.
        kategori.value = if (kategori.value == pilihan) "" else pilihan
    }
}
