/*
 * Shows a filter chip labelled with the name and count, such as pulsa (3), and passes clicks to
 * onClick; the caller holds the selection state.
 */
package snr.keikopos.feature.shared

import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Chip penyaring kategori PPOB: nama dan jumlah produknya. */
@Composable
fun ChipKategoriPpob(nama: String, dipilih: Boolean, onClick: () -> Unit, jumlah: Int) {
    FilterChip(selected = dipilih, onClick = onClick, label = { Text("$nama ($jumlah)") })
}
