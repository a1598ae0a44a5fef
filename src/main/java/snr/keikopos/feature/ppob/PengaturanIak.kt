/*
 * Holds the PPOB upselling margins and the IAK credential strings, and moves them between the
 * in-memory session, the device-local AppSetting mirror and the shared setting_toko table. Saving
 * goes session → mirror synchronously, then upserts table rows on a background coroutine
 * serialized by a mutex and kicks a sync push. Reading has layers: muat uses only the mirror,
 * dariSesi uses the session with per-row defaults, muatTersinkron lets table rows (live or
 * tombstoned) overwrite mirror and session, and sinkronkanDanAdopsi downloads the remote delta
 * first. Two composables show the provider's activation status and balance and host the activation
 * sheet.
 */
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.dao.SettingTokoDao
import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.shared.ppob.KredensialPpob
import snr.keikopos.shared.ppob.KredensialServerPulsa
import snr.keikopos.shared.ppob.PpobAktif
import snr.keikopos.shared.repository.AppErrorLog
import snr.keikopos.shared.repository.SyncKick
import snr.keikopos.theme.KeikoTheme

// Peran: POJO + wadah sementara pengaturan PPOB (upselling + kredensial IAK) +
//   jembatan penyimpanannya.
//
// SUMBER: tabel `setting_toko`. AppSettingService tetap ada sebagai "mirror
//   cepat": nilai ditulis bareng ke keduanya, dan saat tabel belum terisi
//   nilai lama dari AppSetting disemai ke setting_toko.
//
// KREDENSIAL: iakPhone + iakApiKey juga jadi baris setting_toko
//   (`ppob.iakPhone` / `ppob.iakApiKey`).
//   • Redaksi: nilai kredensial tidak pernah masuk log / laporan error.
//   • `muat()` tetap baca kredensial dari AppSetting (mirror device-lokal);
//     `muatTersinkron` menyemai mirror itu dari setting_toko.
data class PengaturanIak(
    val iakPhone: String = "",
    val iakApiKey: String = "",
    val pulsaUpsell: String = "2000",
    val postpaidUpsell: String = "2000",
    val plnUpsell: String = "2500",
    val etollUpsell: String = "3000",
    val dataUpsell: String = "2000",
    val gameUpsell: String = "2000",
    val voucherUpsell: String = "2000",
    val pgnUpsell: String = "2000",
    val emeteraiUpsell: String = "2000",
    val otherUpsell: String = "10",
) {

    // ─── Penulisan ───────────────────────────────────────────────────────────

    /** Setiap kali field berubah: sesi + AppSetting + setting_toko + push cepat. */
    fun simpan(appSetting: AppSettingService = AppSettingService()) {
        // Session is written first so in-memory readers see the new values at once; the table
        // write is only launched here, so simpan returns before any row reaches setting_toko.
        tulisKeSesi()
        tulisCache(appSetting)
        tulisSettingToko()
    }

    /**
     * Covers only the 10 upselling rows of DAFTAR_BARIS; iakPhone and iakApiKey are not in that
     * list, so simpan writes them nowhere.
     */
    private fun tulisKeSesi() {
        val sesi = sesiAktif()
        for (b in DAFTAR_BARIS) b.keSesi(sesi, b.dariData(this))
    }

    private fun tulisCache(appSetting: AppSettingService) {
        // Goes through tulisCacheSatu, but every row here has kredensial = false, so even blank
        // values are stored rather than removed.
        for (b in DAFTAR_BARIS) tulisCacheSatu(appSetting, b, b.dariData(this))
    }

    /** Upsert per-field ke setting_toko di background + kick push cepat (graceful). */
    private fun tulisSettingToko() {
        // The data class has only vals, so capturing this pins the values as they were at the
        // call, even if the caller builds and saves a newer copy before the job runs.
        val snapshot = this
        // UNDISPATCHED runs the body in the caller's thread up to the first suspension, so the
        // lock request is queued before launch returns and a later simpan cannot overtake this
        // one.
        scope.launch(start = CoroutineStart.UNDISPATCHED) { urutan.withLock {
            try {
                val dao = DatabaseHelper.getDatabase().settingTokoDao()
                // now and oleh are taken once, so every row from one save shares the same
                // updatedAt and updatedBy.
                val now = System.currentTimeMillis()
                val oleh = labelDevice()
                for (b in DAFTAR_BARIS) {
                    tulisSatuBaris(dao, b, b.dariData(snapshot), oleh, now)
                }
                // Reached only when every row was written; one failed row skips the push for the
                // whole save.
                pushCepat()
            } catch (e: Exception) {
                // Only the exception message and class name are reported; no field value is put
                // into the text.
                println("[PengaturanIak] simpan SettingToko gagal: ${e.message}")
                AppErrorLog.lapor("PPOB", "tulisSettingToko",
                    "[PengaturanIak] simpan SettingToko gagal: ${e.message}", e::class.simpleName)
            }
        } }
    }

    /**
     * Holds the row contracts, the shared background scope and lock, and every read, seed and
     * reset path, so they can run without an instance.
     */
    companion object {

        /** Kontrak satu baris setting_toko yang punya mirror field di data class. */
        private class BarisIak(
            val kode: String,
            val cacheKey: String,
            val keterangan: String,
            val default: String = "",
            val kredensial: Boolean = false,
            val dariData: (PengaturanIak) -> String = { "" },
            val dariSesi: (SessionManager) -> String? = { null },
            val keSesi: (SessionManager, String) -> Unit = { _, _ -> },
        )

        /**
         * Every session read and write here goes through this shared instance.
         */
        private fun sesiAktif(): SessionManager = SessionManager.getInstance()

        /** Label pengubah baris: id device, atau "device" bila kosong / gagal dibaca. */
        private fun labelDevice(): String {
            // Catches Throwable rather than Exception, so even an Error from reading the device id
            // yields the "device" label instead of aborting the write.
            return try {
                val oleh = sesiAktif().getDeviceId()
                if (oleh.isBlank()) "device" else oleh
            } catch (t: Throwable) {
                "device"
            }
        }

        /**
         * Jobs on this scope are never cancelled and outlive the caller; callers cannot await
         * them. Writes take [urutan] in call order, so they land one at a time in that order.
         */
        private val scope = CoroutineScope(Dispatchers.Default)
        /**
         * Taken by tulisSettingToko and tombstone; seedDariCacheBilaBelumAda writes without it.
         */
        private val urutan = Mutex()

        /**
         * Kontrak setting_toko untuk tab Upselling. `default` = nilai yang dipakai
         * bila sesi kosong atau baris di-tombstone.
         */
        private val DAFTAR_BARIS: List<BarisIak> = listOf(
            BarisIak("ppob.upsellPulsa", "pulsaUpsell", "Margin upselling pulsa (Rp)", "2000",
                dariData = { it.pulsaUpsell }, dariSesi = { it.getPulsaUpsell() },
                keSesi = { s, v -> s.setPulsaUpsell(v) }),
            BarisIak("ppob.upsellPostpaid", "postpaidUpsell", "Margin upselling pascabayar (Rp)", "2000",
                dariData = { it.postpaidUpsell }, dariSesi = { it.getPostpaidUpsell() },
                keSesi = { s, v -> s.setPostpaidUpsell(v) }),
            BarisIak("ppob.upsellPln", "plnUpsell", "Margin upselling PLN (Rp)", "2500",
                dariData = { it.plnUpsell }, dariSesi = { it.getPlnUpsell() },
                keSesi = { s, v -> s.setPlnUpsell(v) }),
            BarisIak("ppob.upsellEtoll", "etollUpsell", "Margin upselling e-money/e-toll (Rp)", "3000",
                dariData = { it.etollUpsell }, dariSesi = { it.getEtollUpsell() },
                keSesi = { s, v -> s.setEtollUpsell(v) }),
            BarisIak("ppob.upsellData", "dataUpsell", "Margin upselling paket data (Rp)", "2000",
                dariData = { it.dataUpsell }, dariSesi = { it.getDataUpsell() },
                keSesi = { s, v -> s.setDataUpsell(v) }),
            BarisIak("ppob.upsellGame", "gameUpsell", "Margin upselling voucher game (Rp)", "2000",
                dariData = { it.gameUpsell }, dariSesi = { it.getGameUpsell() },
                keSesi = { s, v -> s.setGameUpsell(v) }),
            BarisIak("ppob.upsellVoucher", "voucherUpsell", "Margin upselling voucher (Rp)", "2000",
                dariData = { it.voucherUpsell }, dariSesi = { it.getVoucherUpsell() },
                keSesi = { s, v -> s.setVoucherUpsell(v) }),
            BarisIak("ppob.upsellPgn", "pgnUpsell", "Margin upselling PGN (Rp)", "2000",
                dariData = { it.pgnUpsell }, dariSesi = { it.getPgnUpsell() },
                keSesi = { s, v -> s.setPgnUpsell(v) }),
            BarisIak("ppob.upsellEmeterai", "emeteraiUpsell", "Margin upselling e-meterai (Rp)", "2000",
                dariData = { it.emeteraiUpsell }, dariSesi = { it.getEmeteraiUpsell() },
                keSesi = { s, v -> s.setEmeteraiUpsell(v) }),
            BarisIak("ppob.upsellOther", "otherUpsell", "Margin upselling lainnya (%)", "10",
                dariData = { it.otherUpsell }, dariSesi = { it.getOtherUpsell() },
                keSesi = { s, v -> s.setOtherUpsell(v) })
        )

        /** Kontrak kredensial IAK. Tidak ikut simpan / semai; hanya dibaca dan di-tombstone. */
        private val BARIS_IAK_TERSEMBUNYI: List<BarisIak> = listOf(
            BarisIak("ppob.iakPhone", "iak_phone", "Nomor telepon registrasi PPOB IAK (warisan, disembunyikan)",
                kredensial = true, dariData = { it.iakPhone }, dariSesi = { it.getIakPhone() },
                keSesi = { s, v -> s.setIakPhone(v) }),
            BarisIak("ppob.iakApiKey", "iak_api_key", "Kode API PPOB IAK (warisan, disembunyikan) — KREDENSIAL, jangan pernah di-log",
                kredensial = true, dariData = { it.iakApiKey }, dariSesi = { it.getIakApiKey() },
                keSesi = { s, v -> s.setIakApiKey(v) })
        )

        // ─── Bacaan ──────────────────────────────────────────────────────────────

        /** Jalur aman: AppSetting saja (tidak menyentuh database). */
        fun muat(appSetting: AppSettingService = AppSettingService()): PengaturanIak = PengaturanIak(
            iakPhone = appSetting.getItem("iak_phone") ?: "",
            iakApiKey = appSetting.getItem("iak_api_key") ?: "",
            pulsaUpsell = appSetting.getItem("pulsaUpsell") ?: "2000",
            postpaidUpsell = appSetting.getItem("postpaidUpsell") ?: "2000",
            plnUpsell = appSetting.getItem("plnUpsell") ?: "2500",
            etollUpsell = appSetting.getItem("etollUpsell") ?: "3000",
            dataUpsell = appSetting.getItem("dataUpsell") ?: "2000",
            gameUpsell = appSetting.getItem("gameUpsell") ?: "2000",
            voucherUpsell = appSetting.getItem("voucherUpsell") ?: "2000",
            pgnUpsell = appSetting.getItem("pgnUpsell") ?: "2000",
            emeteraiUpsell = appSetting.getItem("emeteraiUpsell") ?: "2000",
            otherUpsell = appSetting.getItem("otherUpsell") ?: "10"
        )

        /**
         * Baca nilai dari sesi in-memory. Nilai upselling yang kosong jatuh ke
         * default barisnya.
         */
        fun dariSesi(sesi: SessionManager = sesiAktif()): PengaturanIak {
            // Keyed by kode, not cacheKey; the literal keys in the constructor call below must
            // match the kode strings of DAFTAR_BARIS.
            val n: MutableMap<String, String> = HashMap()
            for (b in DAFTAR_BARIS) {
                // Null and blank both fall back: a session pln value of "" or null gives "2500",
                // while " 3000 " is kept as-is because it is not blank.
                n[b.kode] = b.dariSesi(sesi)?.ifBlank { b.default } ?: b.default
            }
            // The !! lookups hold only while each kode literal below exists in DAFTAR_BARIS;
            // renaming one there throws NullPointerException here. Credentials get no default and
            // become "" when null.
            return PengaturanIak(
                iakPhone = sesi.getIakPhone() ?: "",
                iakApiKey = sesi.getIakApiKey() ?: "",
                pulsaUpsell = n["ppob.upsellPulsa"]!!,
                postpaidUpsell = n["ppob.upsellPostpaid"]!!,
                plnUpsell = n["ppob.upsellPln"]!!,
                etollUpsell = n["ppob.upsellEtoll"]!!,
                dataUpsell = n["ppob.upsellData"]!!,
                gameUpsell = n["ppob.upsellGame"]!!,
                voucherUpsell = n["ppob.upsellVoucher"]!!,
                pgnUpsell = n["ppob.upsellPgn"]!!,
                emeteraiUpsell = n["ppob.upsellEmeterai"]!!,
                otherUpsell = n["ppob.upsellOther"]!!
            )
        }

        /**
         * Jalur replikasi: baca setting_toko — baris yang ada mengalahkan
         * mirror AppSetting lokal, lalu refresh mirror + sesi. Gagal baca →
         * kembalikan mirror lokal.
         */
        suspend fun muatTersinkron(appSetting: AppSettingService = AppSettingService()): PengaturanIak {
            try {
                val dao = DatabaseHelper.getDatabase().settingTokoDao()
                val sesi = sesiAktif()
                for (b in DAFTAR_BARIS) {
                    // Including deleted rows lets tombstones be seen; a null result means no row,
                    // and then mirror and session are left untouched for that key.
                    val baris = dao.selectByKodeIncludeDeleted(b.kode)
                    if (baris != null) {
                        if (baris.isDeleted == 1) {
                            // Tombstone (reset): HILANGKAN mirror lokal supaya
                            // `muat()` jatuh ke default konseptual — bukan nilai lama.
                            appSetting.removeItem(b.cacheKey)
                            // Every upselling row has kredensial = false, so this sets the row
                            // default: a tombstoned ppob.upsellPln removes key plnUpsell and puts
                            // "2500" in the session, and muat then also returns its literal
                            // "2500".
                            b.keSesi(sesi, if (b.kredensial) "" else b.default)
                        } else {
                            // A live row overwrites the mirror and the session with its nilai,
                            // whatever the local value was.
                            tulisCacheSatu(appSetting, b, baris.nilai)
                            b.keSesi(sesi, baris.nilai)
                        }
                    }
                }
                // Kredensial: tombstone mengosongkan nilai di sesi.
                for (b in BARIS_IAK_TERSEMBUNYI) {
                    // Same pass for the two credential rows, which are only read here and in
                    // tombstone, never written by simpan or seeding.
                    val baris = dao.selectByKodeIncludeDeleted(b.kode)
                    if (baris != null) {
                        if (baris.isDeleted == 1) {
                            appSetting.removeItem(b.cacheKey)
                            // A tombstoned credential clears the session value to "" instead of a
                            // default.
                            b.keSesi(sesi, "")
                        } else {
                            // A live but blank credential value removes the mirror key rather than
                            // storing "".
                            tulisCacheSatu(appSetting, b, baris.nilai)
                            b.keSesi(sesi, baris.nilai)
                        }
                    }
                }
            } catch (e: Exception) {
                // Only printed, not reported to AppErrorLog; rows handled before the failure stay
                // applied to mirror and session.
                println("[PengaturanIak] baca SettingToko gagal, pakai cache: ${e.message}")
            }
            // The result always comes from the mirror, so keys with no table row keep their
            // current mirror value or muat's literal default.
            return muat(appSetting)
        }

        /**
         * Tarik delta dari pusat dulu, baru tarik nilai final ke mirror + sesi.
         * Switcher belum siap atau tarik gagal → tetap jalan berdasar nilai lokal.
         */
        suspend fun sinkronkanDanAdopsi(appSetting: AppSettingService = AppSettingService()): PengaturanIak {
            try {
                // A null switcher skips the download and goes straight to the local adoption
                // below.
                val switcher = RepositoryHelper.switcherAda()
                if (switcher == null) {
                    println("[PengaturanIak] tarik SettingToko dilewati: switcher sesi belum siap")
                } else {
                    // Must finish before muatTersinkron so rows just pulled from the center are
                    // the ones adopted into mirror and session.
                    switcher.getRestoSyncRepository().downloadDelta()
                }
            } catch (e: Exception) {
                // A failed download does not stop adoption; the table is read as it stands
                // locally.
                println("[PengaturanIak] tarik SettingToko gagal, pakai nilai lokal: ${e.message}")
            }
            // Runs on every path, including both skip and failure, so the caller always receives a
            // PengaturanIak.
            return muatTersinkron(appSetting)
        }

        /**
         * Semai baris dari mirror AppSetting untuk kunci upselling yang BELUM
         * punya baris (termasuk yang terhapus). Hanya menyemai nilai NON-KOSONG;
         * bila ada yang disemai, kick push cepat.
         */
        suspend fun seedDariCacheBilaBelumAda(appSetting: AppSettingService = AppSettingService()) {
            // Runs in the caller's coroutine, so the caller waits for it, unlike the launched
            // writes of simpan and tombstone.
            try {
                val dao = DatabaseHelper.getDatabase().settingTokoDao()
                val now = System.currentTimeMillis()
                val oleh = labelDevice()
                // Seed hanya dari mirror upselling (bukan kredensial).
                var adaYangDisemai = false
                for (b in DAFTAR_BARIS) {
                    // Any existing row, even a tombstoned one, blocks seeding, so a reset key is
                    // never revived from an old mirror value.
                    val sudahAda = dao.selectByKodeIncludeDeleted(b.kode)
                    if (sudahAda == null) {
                        val cache = appSetting.getItem(b.cacheKey)
                        // Null or blank mirror values are skipped; the row stays absent and
                        // readers fall back to defaults.
                        if (!cache.isNullOrBlank()) {
                            // id and kode are both set to the row's kode, so each setting has one
                            // row per kode.
                            dao.upsert(
                                SettingTokoEntity(
                                    id = b.kode, kode = b.kode, nilai = cache,
                                    keterangan = b.keterangan,
                                    updatedBy = oleh, updatedAt = now, isDeleted = 0
                                )
                            )
                            adaYangDisemai = true
                        }
                    }
                }
                // One push for the whole pass, and only when at least one row was inserted.
                if (adaYangDisemai) pushCepat()
            } catch (e: Exception) {
                println("[PengaturanIak] semai SettingToko gagal: ${e.message}")
                AppErrorLog.lapor("PPOB", "seedDariCacheBilaBelumAda",
                    "[PengaturanIak] semai SettingToko gagal: ${e.message}", e::class.simpleName)
            }
        }

        /** Satu baris cache: kredensial kosong → hapus kunci (bukan simpan ""). */
        private fun tulisCacheSatu(appSetting: AppSettingService, b: BarisIak, nilai: String) {
            // Only credential rows drop the key on blank input; muat then returns "" for them via
            // its ?: "".
            if (b.kredensial && nilai.isBlank()) appSetting.removeItem(b.cacheKey)
            else appSetting.setItem(b.cacheKey, nilai)
        }

        private suspend fun tulisSatuBaris(
            dao: SettingTokoDao, b: BarisIak, nilai: String, oleh: String, now: Long
        ) {
            // An existing row gets only nilai, updatedBy and updatedAt changed through
            // updateNilai, leaving keterangan and other columns as they are.
            val ada = dao.selectByKode(b.kode)
            if (ada != null) {
                dao.updateNilai(b.kode, nilai, oleh, now)
                return
            }
            // With no row found, a full entity is inserted with isDeleted = 0 and the row's
            // keterangan as description.
            dao.upsert(
                SettingTokoEntity(
                    id = b.kode, kode = b.kode, nilai = nilai,
                    keterangan = b.keterangan, updatedBy = oleh, updatedAt = now, isDeleted = 0
                )
            )
        }

        /** Minta sinkron segera (push cepat). */
        private suspend fun pushCepat() {
            // Called after the rows of a save, seed or reset are written, so the sync it requests
            // sees all of them.
            SyncKick.minta()
        }

        /**
         * Hapus SEMUA kunci PPOB (termasuk kredensial warisan) dari mirror AppSetting,
         * lalu soft-delete baris setting_toko-nya di background + push cepat.
         */
        fun tombstone(appSetting: AppSettingService = AppSettingService()) {
            // 12 rows in all: the 10 upselling rows plus the 2 credential rows.
            val semuaBaris = DAFTAR_BARIS + BARIS_IAK_TERSEMBUNYI
            // The mirror is cleared synchronously, so a muat right after tombstone already returns
            // literal defaults; the session is not touched here.
            for (b in semuaBaris) appSetting.removeItem(b.cacheKey)
            // Shares the lock with tulisSettingToko, so a reset and a save issued in that order
            // reach the table in that order.
            scope.launch(start = CoroutineStart.UNDISPATCHED) { urutan.withLock {
                try {
                    val dao = DatabaseHelper.getDatabase().settingTokoDao()
                    val now = System.currentTimeMillis()
                    // Soft-delete marks rows as tombstones rather than removing them, which is
                    // what muatTersinkron on other devices detects through
                    // selectByKodeIncludeDeleted.
                    for (b in semuaBaris) dao.softDeleteByKode(b.kode, now)
                    pushCepat()
                } catch (e: Exception) {
                    println("[PengaturanIak] tombstone SettingToko gagal: ${e.message}")
                    AppErrorLog.lapor("PPOB", "tombstone",
                        "[PengaturanIak] tombstone SettingToko gagal: ${e.message}", e::class.simpleName)
                }
            } }
        }
    }
}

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
    // All three states are keyed on versi, so bumping versi resets them to null/true/null and the
    // effect below reruns.
    var kredensial by remember(versi) { mutableStateOf<KredensialServerPulsa?>(null) }
    var memuat by remember(versi) { mutableStateOf(true) }
    var saldo by remember(versi) { mutableStateOf<String?>(null) }

    // Reloads whenever versi changes: credential first, then balance.
    LaunchedEffect(versi) {
        memuat = true
        kredensial = try {
            // Only verified credentials count; an unverified one, a null result or an exception
            // all leave the block inactive.
            KredensialPpob.muat()?.takeIf { it.terverifikasi }
        } catch (e: Exception) {
            null
        }
        // Loading ends before the balance call, so an active block shows "—" for the balance until
        // checkBalance returns.
        memuat = false
        saldo = null
        if (kredensial != null) {
            saldo = try {
                val raw = PpobAktif.untukTenant().checkBalance()
                // Blank or "0" becomes null and shows "—"; a numeric string such as "150000" goes
                // through formatCurrency, and a non-numeric one like "n/a" is shown raw.
                raw.takeIf { it.isNotBlank() && it != "0" }?.let { s ->
                    s.toDoubleOrNull()?.let { formatCurrency(it) } ?: s
                }
            } catch (e: Exception) {
                // A failing balance call also shows "—" instead of an error.
                null
            }
        }
    }

    // Computed from kredensial, which is null during a reload, so the deposit button is hidden
    // while loading.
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
            // Order matters: the loading text wins over both the active and the inactive branches
            // while memuat is true.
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
                    // Only fires onAktifkan; opening the activation flow is left to the caller.
                    CustomButton(
                        label = "Aktifkan PPOB",
                        onClick = onAktifkan,
                        tooltip = "Aktifkan PPOB Server Pulsa untuk toko ini",
                    )
                }
            }
            if (aktif) {
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                // Receives the same versi and onSelesai, so a finished deposit can trigger the
                // caller's reload.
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
    // Not keyed, so the sheet's open state survives reloads of the block.
    var tampilAlur by remember { mutableStateOf(false) }
    // Seeded once from versi; since remember has no key, later changes of the versi argument do
    // not reach it, and only the increments below reload the block.
    var versiLokal by remember { mutableStateOf(versi) }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Any completion, from deposit or activation, bumps versiLokal, which resets and reloads
    // BlokPenyediaPpob before the outer onSelesai runs.
    BlokPenyediaPpob(
        versi = versiLokal,
        onAktifkan = { tampilAlur = true },
        onSelesai = { versiLokal += 1; onSelesai() },
        modifier = modifier,
    )

    // Visibility is driven by this if, so visible stays true and dismissing only flips tampilAlur.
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
                // onSelesai (right after the claim) reloads the block but keeps the sheet open,
                // while onLewati (the "Selesai" button) also closes it.
                AlurAktivasiPpob(
                    emailAwal = emailAwal,
                    namaTenant = namaTenant,
                    nama = nama,
                    wa = wa,
                    onLewati = {
                        tampilAlur = false
                        versiLokal += 1
                        onSelesai()
                    },
                    onSelesai = {
                        versiLokal += 1
                        onSelesai()
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
