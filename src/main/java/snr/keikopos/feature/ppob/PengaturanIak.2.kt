package snr.keikopos.feature.ppob

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.ppob.KredensialPpob
import snr.keikopos.shared.ppob.KredensialServerPulsa
import snr.keikopos.shared.ppob.PpobAktif
import snr.keikopos.theme.KeikoTheme

/**
 * Blok penyedia PPOB di pengaturan toko: belum aktif → ajakan aktivasi, aktif → saldo + deposit.
 */
@Composable
fun BlokPenyediaPpob(
    versi: Int = 0,
    onAktifkan: () -> Unit = {},
    onSelesai: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Keyed on versi, so every bump discards the old credential, loading flag and balance and
    // starts a fresh check.
    var kredensial by remember(versi) { mutableStateOf<KredensialServerPulsa?>(null) }
    var memuat by remember(versi) { mutableStateOf(true) }
    var saldo by remember(versi) { mutableStateOf<String?>(null) }

    // Re-runs whenever versi changes; the previous run is cancelled, so only the latest check
    // writes state.
    LaunchedEffect(versi) {
        memuat = true
        kredensial = try {
            // Only verified credentials count as active; a load error is treated the same as "not
            // active".
            KredensialPpob.muat()?.takeIf { it.terverifikasi }
        } catch (e: Exception) {
            null
        }
        memuat = false
        // Cleared before the balance fetch so a previous balance is never shown next to new
        // credentials.
        saldo = null
        if (kredensial != null) {
            saldo = try {
                // The balance is fetched only after memuat is false, so the card already shows
                // "active" and the balance fills in later.
                val raw = PpobAktif.untukTenant().checkBalance()
                // Blank or "0" becomes null and shows as "—". A numeric string like "150000" goes
                // through formatCurrency, and a non-numeric one is shown as received.
                raw.takeIf { it.isNotBlank() && it != "0" }?.let { s ->
                    s.toDoubleOrNull()?.let { formatCurrency(it) } ?: s
                }
            } catch (e: Exception) {
                // A balance failure leaves the block active and shows "—" as the balance.
                null
            }
        }
    }

    val aktif = kredensial != null

    CommonSurfaceCard(modifier = modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
            Text(
                text = "Penyedia PPOB",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.height(CommonUiDimens.spacingXs))
            // Loading wins over active, so the agent code appears only after the check finishes.
            when {
                memuat -> Text(
                    text = "Memeriksa status PPOB...",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                aktif -> {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "Aktif sebagai ${kredensial?.kodeAgen.orEmpty()}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = KeikoTheme.extraColors.success,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "Saldo PPOB: ${saldo ?: "—"}",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                else -> {
                    Text(
                        text = "Belum aktif — panel PPOB di kasir hanya menampilkan ajakan aktivasi sampai PPOB diaktifkan.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.height(CommonUiDimens.spacingSm))
                    CustomButton(
                        text = "Aktifkan PPOB",
                        onClick = onAktifkan,
                        contentDescription = "Aktifkan PPOB Server Pulsa untuk toko ini",
                    )
                }
            }
            // Since the state is reset on each versi change, the deposit button stays hidden until
            // a reload confirms PPOB is active.
            if (aktif) {
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                TombolDepositPpob(
                    versi = versi,
                    onSelesai = onSelesai,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/** [BlokPenyediaPpob] + alur aktivasi dalam sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BlokPenyediaPpobDenganAlur(
    versi: Int = 0,
    emailAwal: String = "",
    namaTenant: String = "",
    nama: String = "",
    wa: String? = null,
    onSelesai: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    var tampilAlur by remember { mutableStateOf(false) }
    // Seeded from versi only once; later changes to the versi parameter do not reach this value,
    // and only local bumps reload the block.
    var versiLokal by remember { mutableStateOf(versi) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    BlokPenyediaPpob(
        versi = versiLokal,
        onAktifkan = { tampilAlur = true },
        onSelesai = { versiLokal += 1; onSelesai() },
        modifier = modifier,
    )

    if (tampilAlur) {
        CommonResponsiveSheet(
            visible = true,
            onDismissRequest = { tampilAlur = false },
            sheetState = sheetState,
            widthFraction = 0.4f,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(CommonUiDimens.spacingMd)
                    .verticalScroll(rememberScrollState()),
            ) {
                // onAktif reloads the block but keeps the sheet open, while onSelesai also closes
                // it.
                AlurAktivasiPpob(
                    emailAwal = emailAwal,
                    namaTenant = namaTenant,
                    nama = nama,
                    wa = wa,
                    layar = false,
                    onSelesai = {
                        tampilAlur = false
                        versiLokal += 1
                        onSelesai()
                    },
                    onAktif = {
                        versiLokal += 1
                        onSelesai()
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
