/*
 * Walks the PPOB activation and deposit flows of AplikasiPpob against the local Server Pulsa
 * server. It covers a full activation from the inactive block, an already registered email that
 * gets a fresh code and then has a wrong code rejected, and a deposit that raises the shown
 * balance. bukaAlur opens the activation sheet and submits an email.
 */
package snr.keikopos.feature.ppob

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import snr.keikopos.AplikasiPpob
import snr.keikopos.Stub
import snr.keikopos.aktifkan
import snr.keikopos.kasirBaru
import snr.keikopos.klik
import snr.keikopos.shared.ppob.PendaftaranPpob
import snr.keikopos.shared.ppob.ServerPulsaApiClient
import snr.keikopos.tunggu

class PenyediaPpobTest {
    @get:Rule
    val rule = createComposeRule()

    private fun bukaAlur(email: String) {
        rule.setContent { AplikasiPpob() }
        rule.tunggu("Belum aktif")
        rule.klik("Aktifkan PPOB")
        rule.tunggu("Kirim Kode")
        rule.onNodeWithText("Email").performTextInput(email)
        rule.klik("Kirim Kode")
    }

    @Test
    fun aktivasiDariBlokSampaiAktif() {
        kasirBaru()
        bukaAlur("tokouji")
        rule.tunggu("Email tidak valid")
        rule.onNodeWithText("Email").performTextReplacement("aktivasi@uji.id")
        rule.klik("Kirim Kode")
        rule.tunggu("Kode dikirim ke aktivasi@uji.id")
        // single() also asserts that exactly one code went to this email.
        rule.onNodeWithText("Kode OTP").performTextInput(Stub.kodeOtp("aktivasi@uji.id").single())
        rule.klik("Verifikasi & Aktifkan")
        rule.tunggu("PPOB Aktif sebagai SP")
        // The block behind the sheet reloads as active while the sheet stays open.
        rule.tunggu("Deposit Saldo")
        assertTrue(runBlocking { ppobTerverifikasi() })
        rule.klik("Selesai")
        // Selesai closes the sheet, so its heading disappears while the block behind it keeps
        // showing the active state.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("PPOB Aktif sebagai", substring = true).fetchSemanticsNodes().isEmpty() }
        rule.onNodeWithText("Aktif sebagai SP", substring = true).assertExists()
    }

    @Test
    fun emailTerdaftarDapatKodeBaruDanKodeSalahDitolak() {
        kasirBaru()
        runBlocking {
            // Registering the email once beforehand makes the server report it as already
            // registered when the flow starts.
            PendaftaranPpob(ServerPulsaApiClient(Stub.alamat, "", ""), "Toko Uji")
                .mulai("lama@uji.id", "Toko Uji", "", "081234567890", kirimUlang = false)
        }
        bukaAlur("lama@uji.id")
        rule.tunggu("kode baru dikirim ulang")
        // There are two codes: one from the earlier registration and one from the resend made by
        // the flow.
        assertEquals(2, Stub.kodeOtp("lama@uji.id", 2).size)
        // Uses 000000 unless that happens to be the newest code, so the entered code is always
        // wrong.
        rule.onNodeWithText("Kode OTP").performTextInput("000000".takeIf { it != Stub.kodeOtp("lama@uji.id").last() } ?: "111111")
        rule.klik("Verifikasi & Aktifkan")
        rule.tunggu("Kode OTP salah")
        rule.onNodeWithText("Verifikasi & Aktifkan").assertExists()
        assertFalse(runBlocking { ppobTerverifikasi() })
    }

    @Test
    fun depositMenambahSaldo() {
        kasirBaru()
        aktifkan("deposit@uji.id")
        rule.setContent { AplikasiPpob() }
        // Before the deposit, the test expects a dash as the balance.
        rule.tunggu("Saldo PPOB: —")
        rule.klik("Deposit Saldo")
        rule.klik("Kirim")
        // Sending an empty amount triggers the check in TombolDepositPpob.
        rule.tunggu("Masukkan jumlah deposit lebih dari 0")
        rule.onNodeWithText("Jumlah deposit (Rp)").performTextInput("50000")
        rule.klik("Kirim")
        rule.tunggu("Deposit Rp50.000 diterima")
        rule.klik("Tutup")
        // Tutup after a successful deposit calls onSelesai, which reloads the balance to 50,000.
        rule.tunggu("Saldo PPOB: Rp50.000")
    }
}
