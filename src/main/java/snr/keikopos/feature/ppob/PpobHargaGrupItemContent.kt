package snr.keikopos.feature.ppob

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import snr.keikopos.feature.shared.ChipKategoriPpob
import snr.keikopos.shared.ppob.GrupPpob

class PpobHargaGrupItemContent(
    private val items: List<GrupPpob>,
    private val tipeTerpilihDelegate: MutableState<String?>,
    private val merekTerpilihDelegate: MutableState<String?>,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val g = this.items[index]
        ChipKategoriPpob(
            nama = g.nama,
            dipilih = this.tipeTerpilihDelegate.value.equals(g.nama, true),
            onClick =
                remember(g) {
                    {
                        tipeTerpilihDelegate.value = g.nama
                        // Choosing a type always resets the brand selection to none.
                        merekTerpilihDelegate.value = null
                    }
                },
            jumlah = g.jumlah,
        )
    }
}
