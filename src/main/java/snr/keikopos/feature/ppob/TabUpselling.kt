package snr.keikopos.feature.ppob

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton

/** Isian tab Upselling: label, baca nilai, salinan dengan nilai baru. */
private class IsianUpsell(
    val label: String,
    val baca: (PengaturanIak) -> String,
    val ubah: (PengaturanIak, String) -> PengaturanIak,
)

private val ISIAN_UPSELL = listOf(
    IsianUpsell("Pulsa (Rp)", { it.pulsaUpsell }, { p, v -> p.copy(pulsaUpsell = v) }),
    IsianUpsell("Pascabayar (Rp)", { it.postpaidUpsell }, { p, v -> p.copy(postpaidUpsell = v) }),
    IsianUpsell("PLN (Rp)", { it.plnUpsell }, { p, v -> p.copy(plnUpsell = v) }),
    IsianUpsell("E-money / e-toll (Rp)", { it.etollUpsell }, { p, v -> p.copy(etollUpsell = v) }),
    IsianUpsell("Paket data (Rp)", { it.dataUpsell }, { p, v -> p.copy(dataUpsell = v) }),
    IsianUpsell("Voucher game (Rp)", { it.gameUpsell }, { p, v -> p.copy(gameUpsell = v) }),
    IsianUpsell("Voucher (Rp)", { it.voucherUpsell }, { p, v -> p.copy(voucherUpsell = v) }),
    IsianUpsell("PGN (Rp)", { it.pgnUpsell }, { p, v -> p.copy(pgnUpsell = v) }),
    IsianUpsell("E-meterai (Rp)", { it.emeteraiUpsell }, { p, v -> p.copy(emeteraiUpsell = v) }),
    IsianUpsell("Lainnya (%)", { it.otherUpsell }, { p, v -> p.copy(otherUpsell = v) }),
)

/** Tab Upselling: margin upselling per jenis produk, tersinkron ke semua kasir. */
@Composable
fun TabUpselling(modifier: Modifier = Modifier) {
    var atur by remember { mutableStateOf(PengaturanIak.dariSesi()) }
    // Pull values from other cashiers each time the tab opens.
    LaunchedEffect(Unit) {
        PengaturanIak.sinkronkanDanAdopsi()
        atur = PengaturanIak.dariSesi()
    }
    Column(
        modifier.fillMaxWidth().padding(CommonUiDimens.spacingMd).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Margin Upselling PPOB", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        for (isian in ISIAN_UPSELL) {
            CustomInput(
                isian.baca(atur),
                { v -> isian.ubah(atur, v.filter { it.isDigit() }).also { it.simpan(); atur = it } },
                isian.label,
                Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
        }
        CustomOutlinedButton(
            label = "Reset",
            onClick = {
                PengaturanIak.tombstone()
                atur = PengaturanIak()
            },
            tooltip = "Kembalikan semua margin upselling ke bawaan di semua kasir",
        )
    }
}
