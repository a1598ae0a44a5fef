package snr.keikopos

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import snr.keikopos.data.Perusahaan
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.ppob.BlokPenyediaPpobDenganAlur
import snr.keikopos.feature.ppob.PengaturanIak
import snr.keikopos.feature.ppob.PpobHargaScreen
import snr.keikopos.feature.ppob.TabUpselling

/** Perusahaan aktif sesi dari setelan. */
fun siapkanSesi() {
    SessionManager.getInstance().currentPerusahaan = Perusahaan(Setelan.namaPerusahaan, Setelan.tlpPerusahaan)
}

/** Isi jendela: penyedia PPOB, upselling, dan harga PPOB. */
@Composable
fun AplikasiPpob() {
    // The screens are laid anew once the start-up pull is in, so rows from other cashiers show.
    var tersinkron by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        PengaturanIak.seedDariCacheBilaBelumAda()
        PengaturanIak.sinkronkanDanAdopsi()
        tersinkron = true
    }
    var tab by remember { mutableStateOf(0) }
    MaterialTheme {
        Surface(Modifier.fillMaxSize()) {
            Column {
                PrimaryTabRow(selectedTabIndex = tab) {
                    listOf("Penyedia PPOB", "Upselling", "Harga PPOB").forEachIndexed { i, judul ->
                        Tab(selected = tab == i, onClick = { tab = i }, text = { Text(judul) })
                    }
                }
                key(tersinkron) {
                    when (tab) {
                        0 -> BlokPenyediaPpobDenganAlur(namaTenant = Setelan.namaPerusahaan.orEmpty(), modifier = Modifier.padding(16.dp))
                        1 -> TabUpselling()
                        else -> PpobHargaScreen()
                    }
                }
            }
        }
    }
}

fun main() {
    siapkanSesi()
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "KeikoPOS — PPOB",
            state = rememberWindowState(width = 1000.dp, height = 760.dp),
        ) {
            AplikasiPpob()
        }
    }
}
