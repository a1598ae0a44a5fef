/*
 * Shows a deposit button that opens a dialog where the cashier types a rupiah amount, sends it to
 * the active PPOB provider and sees the provider's reply. All dialog state lives in remembered
 * variables keyed by versi, so a new versi value starts from scratch. kirim checks the amount and
 * then runs the request in a coroutine. tutup closes the dialog and calls onSelesai only after a
 * deposit went through. While a request runs, the dialog cannot be dismissed, the field is
 * disabled and the send button shows a spinner.
 */
package snr.keikopos.feature.ppob

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.shared.ppob.PpobAktif
import snr.keikopos.theme.KeikoTheme

/** Pesan status alur: [galat] = tampil sebagai banner galat. */
data class PesanAlur(val teks: String, val galat: Boolean)

/**
 * Tombol deposit saldo PPOB: minta jumlah, kirim ke penyedia, tampilkan jawabannya. Setelah deposit
 * berhasil, menutup dialog memanggil [onSelesai] agar saldo dimuat ulang.
 */
@Composable
fun TombolDepositPpob(versi: Int = 0, onSelesai: () -> Unit = {}, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // Nothing in this function resets jumlah, berhasil or pesan; only a new versi discards them,
    // together with buka.
    var buka by remember(versi) { mutableStateOf(false) }
    var jumlah by remember(versi) { mutableStateOf("") }
    var proses by remember(versi) { mutableStateOf(false) }
    var berhasil by remember(versi) { mutableStateOf(false) }
    var pesan by remember(versi) { mutableStateOf<PesanAlur?>(null) }

    fun tutup() {
        buka = false
        // Closing without a successful deposit calls nothing, so the caller reloads the balance
        // only when it can have changed.
        if (berhasil) onSelesai()
    }

    fun kirim() {
        // Empty input gives null. Since the field keeps digits only, the other null case is a
        // number too large for Long, such as twenty nines, and it gets the same message.
        val n = jumlah.toLongOrNull()
        if (n == null || n <= 0) {
            pesan = PesanAlur("Masukkan jumlah deposit lebih dari 0", galat = true)
            return
        }
        scope.launch {
            proses = true
            pesan = null
            try {
                // untukTenant throws when no verified credential is stored, and deposit throws the
                // server's message on a non-2xx answer. Both land in the catch below and show as a
                // banner.
                pesan = PesanAlur(PpobAktif.untukTenant().deposit(n), galat = false)
                berhasil = true
            } catch (e: Exception) {
                pesan = PesanAlur(e.message ?: "Gagal mengirim deposit", galat = true)
            } finally {
                // Runs after success and failure alike, so the buttons come back even after an
                // error.
                proses = false
            }
        }
    }

    CustomButton(
        label = "Deposit Saldo",
        onClick = { buka = true },
        modifier = modifier,
        tooltip = "Tambah saldo PPOB di Server Pulsa",
    )
    if (buka) {
        AlertDialog(
            onDismissRequest = { if (!proses) tutup() },
            title = { Text("Deposit Saldo PPOB") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Non-digits are dropped as typed, so pasting 50.000 stores 50000.
                    CustomInput(
                        jumlah, { jumlah = it.filter { c -> c.isDigit() } }, "Jumlah deposit (Rp)",
                        Modifier.fillMaxWidth(),
                        enabled = !proses && !berhasil,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    pesan?.let {
                        if (it.galat) CommonErrorBanner(it.teks, Modifier.fillMaxWidth())
                        else Text(it.teks, color = KeikoTheme.extraColors.success)
                    }
                }
            },
            confirmButton = {
                if (!berhasil) CustomButton(label = "Kirim", onClick = { kirim() }, isLoading = proses)
            },
            dismissButton = {
                CustomOutlinedButton(label = if (berhasil) "Tutup" else "Batal", onClick = { tutup() }, enabled = !proses)
            },
        )
    }
}
