/*
 * Draws the product row at a given index, followed by a divider. The row's callback puts that row
 * into targetEdit, which the caller shares.
 */
package snr.keikopos.feature.ppob

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import snr.keikopos.theme.isianTegas

class PpobHargaProdukItemContent(
    private val items: List<BarisTampilPpob>,
    private val bolehUbah: Boolean,
    private val targetEdit: MutableState<BarisTampilPpob?>,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val b = this.items[index]
        // The callback is remembered per row, so a new lambda is only made when b changes, and
        // tapping it always stores this same row object.
        BarisProdukPpob(
            b,
            this.bolehUbah,
            remember(b) {
                { targetEdit.value = b }
            },
        )
        HorizontalDivider(
            color = isianTegas(MaterialTheme.colorScheme.outlineVariant),
        )
    }
}
