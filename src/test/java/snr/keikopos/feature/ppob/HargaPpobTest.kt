/*
 * Checks the PPOB price screen of AplikasiPpob against the local Server Pulsa server. It covers
 * the list appearing only after activation, type and brand filters and search, margins on one
 * product or a whole category, provider errors in a banner, and the hargaJual rule. Most UI tests
 * go through bukaHarga, which starts a fresh cashier, activates PPOB and sets upsells before
 * opening the screen.
 */
package snr.keikopos.feature.ppob

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import java.sql.DriverManager
import snr.keikopos.AplikasiPpob
import snr.keikopos.Stub
import snr.keikopos.aktifkan
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.kasirBaru
import snr.keikopos.klik
import snr.keikopos.shared.ppob.KredensialPpob
import snr.keikopos.shared.ppob.KredensialServerPulsa
import snr.keikopos.shared.ppob.MarginProdukPpob
import snr.keikopos.shared.ppob.ProdukPpob
import snr.keikopos.tunggu

class HargaPpobTest {
    @get:Rule
    val rule = createComposeRule()

    private fun ada(teks: String) = rule.onAllNodesWithText(teks, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun bukaHarga(email: String) {
        kasirBaru()
        aktifkan(email)
        // Upsells of 2000 for pulsa and data and 2500 for pln feed the selling prices the tests
        // wait for.
        SessionManager.getInstance().apply { setPulsaUpsell("2000"); setDataUpsell("2000"); setPlnUpsell("2500") }
        rule.setContent { AplikasiPpob() }
        rule.klik("Harga PPOB")
        rule.tunggu("Telkomsel 10.000")
    }

    @Test
    fun daftarHanyaSetelahAktif() {
        kasirBaru()
        SessionManager.getInstance().setPulsaUpsell("2000")
        rule.setContent { AplikasiPpob() }
        rule.klik("Harga PPOB")
        rule.tunggu("PPOB belum aktif")
        aktifkan("harga@uji.id")
        rule.klik("Upselling")
        rule.klik("Harga PPOB")
        rule.tunggu("Telkomsel 10.000")
        // A cost of 10,150 plus the pulsa upsell of 2,000 gives the selling price of 12,150.
        rule.onNodeWithText("HPP Rp10.150").assertExists()
        rule.onNodeWithText("Jual Rp12.150").assertExists()
    }

    @Test
    fun saringTipeMerekDanCari() {
        bukaHarga("saring@uji.id")
        // Chip labels carry the product count, as in pulsa (3).
        rule.klik("pulsa (3)")
        rule.klik("Indosat (1)")
        rule.tunggu("Indosat 10.000")
        assertEquals(false, ada("Telkomsel 10.000") || ada("XL Data 5 GB"))
        // A new type clears the brand.
        rule.klik("data (2)")
        rule.tunggu("XL Data 5 GB")
        rule.onNodeWithText("Telkomsel Data 3 GB").assertExists()
        // xld5 is not part of any product name, so the match has to come from the product code.
        rule.onNodeWithText("Cari nama atau kode produk").performTextInput("xld5")
        rule.waitUntil(5_000) { !ada("Telkomsel Data 3 GB") }
        rule.onNodeWithText("XL Data 5 GB").assertExists()
    }

    @Test
    fun marginSatuProduk() {
        bukaHarga("margin@uji.id")
        rule.klik("Indosat 10.000")
        rule.onNodeWithText("Margin (Rp)").performTextInput("abc")
        rule.klik("Simpan")
        rule.tunggu("Margin harus berupa angka")
        rule.onNodeWithText("Margin (Rp)").performTextReplacement("500")
        rule.klik("Simpan")
        rule.tunggu("1 produk diperbarui.")
        // The prices here put the cost at 10,300, so with the 500 margin replacing the upsell it
        // sells at 10,800.
        rule.tunggu("Jual Rp10.800")
        rule.onNodeWithText("Margin khusus").assertExists()
        rule.klik("Indosat 10.000")
        rule.onNodeWithText("Margin (Rp)").performTextReplacement("")
        rule.klik("Simpan")
        rule.tunggu("(margin khusus dihapus)")
        // With the margin removed, the pulsa upsell applies again: 10,300 plus 2,000 gives 12,300.
        rule.tunggu("Jual Rp12.300")
        assertEquals(false, ada("Margin khusus"))
    }

    @Test
    fun marginMassalPerKategori() {
        bukaHarga("massal@uji.id")
        rule.klik("Margin Massal")
        rule.tunggu("Kategori")
        // Tapping a category twice clears it, so saving is refused.
        rule.onNodeWithText("pln").performClick()
        rule.onNodeWithText("pln").performClick()
        rule.onNodeWithText("Margin (Rp)").performTextInput("1000")
        rule.klik("Simpan")
        rule.tunggu("Pilih kategori dulu")
        rule.onNodeWithText("pln").performClick()
        rule.klik("Simpan")
        rule.tunggu("2 produk diperbarui.")
        // The two pln products sell at cost plus the 1,000 margin: 21,200 and 51,200.
        rule.tunggu("Jual Rp21.200")
        rule.tunggu("Jual Rp51.200")
        // When one product's save fails, the failure stays shown with the real count.
        DriverManager.getConnection("jdbc:sqlite:${DatabaseHelper.getDatabase().berkas}").use {
            it.createStatement().execute(
                "CREATE TRIGGER tolak BEFORE INSERT ON setting_toko WHEN NEW.kode = 'ppob.margin.PLN50' " +
                    "BEGIN SELECT RAISE(ABORT, 'ditolak'); END"
            )
        }
        rule.klik("Margin Massal")
        rule.onNodeWithText("Margin (Rp)").performTextInput("1500")
        rule.klik("Simpan")
        rule.tunggu("Gagal menyimpan margin PLN50: ")
        // The other pln product still gets the new 1,500 margin and sells at 21,700.
        rule.tunggu("(1 dari 2 produk diperbarui)")
        rule.tunggu("Jual Rp21.700")
    }

    @Test
    fun galatPenyediaTampilDiBanner() {
        kasirBaru()
        // A verified credential with a wrong API key, so the server rejects the price request with
        // its own message.
        runBlocking { KredensialPpob.simpan(KredensialServerPulsa(Stub.alamat, "SP00000", "salah", "x@uji.id", true)) }
        rule.setContent { AplikasiPpob() }
        rule.klik("Harga PPOB")
        rule.tunggu("Kode agen atau API key tidak sah")
    }

    @Test
    fun aturanHargaJual() {
        val atur = PengaturanIak(pulsaUpsell = "2000", postpaidUpsell = "3000", plnUpsell = "2500", otherUpsell = "10")
        fun produk(tipe: String, pascabayar: Boolean = false) = ProdukPpob("K", "N", "M", tipe, 20_000.0, pascabayar, null)
        // A product margin wins over the type upsell: 20,000 plus 700.
        assertEquals(20_700.0, hargaJual(produk("pulsa"), MarginProdukPpob(700.0), atur), 0.0)
        // The type matches regardless of case, so Pulsa gets the 2,000 pulsa upsell.
        assertEquals(22_000.0, hargaJual(produk("Pulsa"), null, atur), 0.0)
        // A postpaid pln product takes the 2,500 pln upsell, not the 3,000 postpaid one.
        assertEquals(22_500.0, hargaJual(produk("pln", pascabayar = true), null, atur), 0.0)
        // Another postpaid type takes the 3,000 postpaid upsell.
        assertEquals(23_000.0, hargaJual(produk("bpjs", pascabayar = true), null, atur), 0.0)
        // The expected 22,000 is the cost plus 10 percent of 20,000, for a type that has no upsell
        // of its own.
        assertEquals(22_000.0, hargaJual(produk("streaming"), null, atur), 0.0)
    }
}
