/*
 * Draws the chip for the group at a given index. Tapping the chip writes the group's name into
 * tipeTerpilih and resets merekTerpilih to null, and the caller shares both states.
 */
package snr.keikopos.feature.ppob

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import snr.keikopos.feature.shared.ChipKategoriPpob
import snr.keikopos.shared.ppob.GrupPpob

class PpobHargaGrupItemContent(
    private val items: List<GrupPpob>,
    private val tipeTerpilih: MutableState<String?>,
    private val merekTerpilih: MutableState<String?>,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val g = this.items[index]
        // A chip shows as selected when tipeTerpilih equals its name, ignoring case. The click
        // lambda is remembered per group, so it is only rebuilt when g changes.
        ChipKategoriPpob(
            nama = g.nama,
            dipilih = this.tipeTerpilih.value.equals(g.nama, true),
            onClick =
                remember(g) {
                    {
                        tipeTerpilih.value = g.nama
                        merekTerpilih.value = null
                    }
                },
            jumlah = g.jumlah,
        )
    }
}
