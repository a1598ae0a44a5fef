package snr.keikopos.feature.ppob

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import java.sql.DriverManager
import snr.keikopos.AplikasiPpob
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.kasirBaru
import snr.keikopos.klik

class UpsellingTest {
    @get:Rule
    val rule = createComposeRule()

    private val sesi = SessionManager.getInstance()
    private fun dao() = DatabaseHelper.getDatabase().settingTokoDao()

    /** Waits until the local pulsa row has [nilai] (null: tombstoned) and, with a centre, has been pushed. */
    private fun tungguBarisPulsa(nilai: String?) = rule.waitUntil(20_000) {
        runBlocking {
            val b = dao().selectByKodeIncludeDeleted("ppob.upsellPulsa")
            b != null && (if (nilai == null) b.isDeleted == 1 else b.isDeleted == 0 && b.nilai == nilai) &&
                (RepositoryHelper.switcherAda() == null || dao().selectPerluPush().isEmpty())
        }
    }

    private fun tungguPulsa(nilai: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText("Pulsa (Rp)") and hasText(nilai)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun tabMenyimpanTiapUbahanDanReset() {
        kasirBaru()
        sesi.setPulsaUpsell(null)
        rule.setContent { AplikasiPpob() }
        rule.klik("Upselling")
        tungguPulsa("2000")
        rule.onNodeWithText("Pulsa (Rp)").performTextReplacement("3500")
        tungguBarisPulsa("3500")
        assertEquals("3500", sesi.getPulsaUpsell())
        assertEquals("3500", AppSettingService().getItem("pulsaUpsell"))
        rule.onNodeWithText("Reset").performScrollTo().performClick()
        tungguPulsa("2000")
        tungguBarisPulsa(null)
        assertNull(AppSettingService().getItem("pulsaUpsell"))
        // Quick saves and a reset, made while the database is busy, land in the order they were made.
        DriverManager.getConnection("jdbc:sqlite:${DatabaseHelper.getDatabase().berkas}").use {
            it.createStatement().execute("BEGIN EXCLUSIVE")
            for (v in 1..20) PengaturanIak(pulsaUpsell = "$v").simpan()
            PengaturanIak.tombstone()
            PengaturanIak(pulsaUpsell = "21").simpan()
            Thread.sleep(1_000)
            it.createStatement().execute("COMMIT")
        }
        tungguBarisPulsa("21")
    }

    @Test
    fun mulaiMenyemaiMirrorLaluMengadopsi() {
        kasirBaru()
        AppSettingService().setItem("pulsaUpsell", "2700")
        sesi.setPulsaUpsell(null)
        rule.setContent { AplikasiPpob() }
        tungguBarisPulsa("2700")
        rule.waitUntil(20_000) { sesi.getPulsaUpsell() == "2700" }
    }

    @Test
    fun nilaiKasirLainTampilSaatMulaiDanSaatTabDibuka() {
        val kasirA = kasirBaru(sync = true)
        PengaturanIak(pulsaUpsell = "4100").simpan()
        tungguBarisPulsa("4100")
        // Cashier B: another data folder, a fresh session.
        val kasirB = kasirBaru(sync = true)
        sesi.setPulsaUpsell(null)
        rule.setContent { AplikasiPpob() }
        rule.klik("Upselling")
        tungguPulsa("4100")
        // A resets; B sees the defaults when it opens the tab again.
        System.setProperty("keikopos.data", kasirA)
        PengaturanIak.tombstone()
        tungguBarisPulsa(null)
        System.setProperty("keikopos.data", kasirB)
        rule.klik("Harga PPOB")
        rule.klik("Upselling")
        tungguPulsa("2000")
        assertNull(AppSettingService().getItem("pulsaUpsell"))
    }

    @Test
    fun aturanSesiTombstoneDanSemai() = runBlocking {
        kasirBaru()
        // A blank session value falls back to its row's default.
        sesi.setPlnUpsell("  ")
        assertEquals("2500", PengaturanIak.dariSesi().plnUpsell)

        // A tombstoned row clears the mirror key and resets the session; with no centre, local values stand.
        val setting = AppSettingService()
        setting.setItem("pulsaUpsell", "5000")
        setting.setItem("iak_phone", "0811")
        sesi.setPulsaUpsell("5000")
        sesi.setIakPhone("0811")
        for (kode in listOf("ppob.upsellPulsa", "ppob.iakPhone")) {
            dao().upsert(SettingTokoEntity(kode, kode, "x", null, "uji", 1, 1))
        }
        assertEquals("2000", PengaturanIak.sinkronkanDanAdopsi().pulsaUpsell)
        assertNull(setting.getItem("pulsaUpsell"))
        assertNull(setting.getItem("iak_phone"))
        assertEquals("2000", sesi.getPulsaUpsell())
        assertEquals("", sesi.getIakPhone())

        // Seeding skips a key that has a row (tombstoned too) and a blank mirror value.
        setting.setItem("pulsaUpsell", "2100")
        setting.setItem("plnUpsell", "2600")
        setting.setItem("dataUpsell", " ")
        PengaturanIak.seedDariCacheBilaBelumAda()
        assertEquals(1, dao().selectByKodeIncludeDeleted("ppob.upsellPulsa")!!.isDeleted)
        assertEquals("2600", dao().selectByKode("ppob.upsellPln")!!.nilai)
        assertNull(dao().selectByKodeIncludeDeleted("ppob.upsellData"))
    }
}
