/*
 * Runs a three-step PPOB activation screen in Compose: the user gives a WhatsApp number and an
 * email, receives a code, then verifies it and claims agent credentials. Both network actions
 * build a fresh PendaftaranPpob through pendaftaranUntuk, so no client object is kept between
 * steps. What carries over is the remembered email, number, code, channel and step state. The step
 * enum decides which inputs are drawn, and each action moves it forward only on success: Email to
 * Otp after a code request, and Otp to Aktif after verify and claim. A shared busy flag disables
 * inputs while a request runs, and one message slot below the steps shows either an error banner
 * or a success line.
 */
package snr.keikopos.feature.ppob

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.shared.ppob.HasilDaftarPpob
import snr.keikopos.shared.ppob.KredensialPpob
import snr.keikopos.shared.ppob.KredensialServerPulsa
import snr.keikopos.shared.ppob.PendaftaranPpob
import snr.keikopos.shared.ppob.PpobAktif
import snr.keikopos.shared.ppob.ServerPulsaApiClient
import snr.keikopos.shared.ppob.perluKirimUlang
import snr.keikopos.theme.KeikoTheme

/** Langkah alur aktivasi. */
enum class LangkahAktivasiPpob { Email, Otp, Aktif }

/** Pendaftaran PPOB ke alamat server tersimpan, atau ke alamat bawaan bila belum ada/gagal dimuat. */
private suspend fun pendaftaranUntuk(email: String, namaTenant: String): PendaftaranPpob {
    // The saved address is used only when loading succeeds and gives a non-blank value; a thrown
    // error, a null result or a blank address all fall through to the built-in address after the
    // elvis operator.
    val alamat = try {
        KredensialPpob.muat()?.alamat?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        null
    } ?: "https://ppob.example"
    // A new client and registration are built on every call, so a changed saved address is picked
    // up by the next request without restarting the flow.
    return PendaftaranPpob(ServerPulsaApiClient(alamat, "", ""), namaTenant)
}

/** Apakah PPOB sudah tersedia ([PpobAktif.tersedia]); galat dianggap belum tersedia. */
suspend fun ppobTerverifikasi(): Boolean = try {
    // Any exception from the availability check, including a failed network call, becomes false
    // instead of propagating, so the screen and other callers never see the error itself.
    PpobAktif.tersedia()
} catch (e: Exception) {
    false
}

/** State Compose ketersediaan PPOB; naikkan [versi] agar nilainya dibaca ulang. */
@Composable
fun rememberPpobTerverifikasi(versi: Int = 0): Boolean {
    // produceState keeps one state across recompositions and restarts the check only when versi
    // changes; the value is false until the first check returns, and after a bump the previous
    // result stays until the new check finishes.
    val terverifikasi by produceState(initialValue = false, versi) {
        value = ppobTerverifikasi()
    }
    return terverifikasi
}

/** Teks status dari kanal OTP yang dikembalikan server. */
private fun teksKanal(kanal: String?, email: String): String = when (kanal?.lowercase()) {
    // Matching ignores case because the channel is lowercased first, so "WA" and "WhatsApp" both
    // pick the WhatsApp text; an unknown channel such as "sms" is echoed as given, and only null
    // or an exactly empty string gives the generic text.
    null, "" -> "Kode aktivasi sudah diminta. Masukkan kode yang diterima di bawah."
    "wa", "whatsapp" -> "Kode dikirim via WhatsApp. Masukkan kode di bawah."
    "email" -> "Kode dikirim ke $email. Masukkan kode di bawah."
    "panel" -> "Aktivasi PPOB memakai kanal panel — hubungi admin untuk kode akses, lalu masukkan kodenya di bawah."
    else -> "Kode dikirim via $kanal. Masukkan kode di bawah."
}

/**
 * Alur aktivasi PPOB: nomor WhatsApp + email → kode OTP → verifikasi → klaim kredensial.
 *
 * [onSelesai] dipanggil setelah kredensial berhasil diklaim; [onLewati] menutup alur tanpa
 * aktivasi dan juga dipakai tombol "Selesai" setelah PPOB aktif. [emailAwal]/[namaTenant] = prefill.
 */
@Composable
fun AlurAktivasiPpob(
    emailAwal: String = "",
    namaTenant: String = "",
    nama: String = "",
    wa: String? = null,
    tampilkanLewati: Boolean = false,
    onLewati: () -> Unit = {},
    onSelesai: (KredensialServerPulsa) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // The scope belongs to this composable, so a request still running when the flow leaves
    // composition is cancelled with it.
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf(emailAwal) }
    var otp by remember { mutableStateOf("") }
    // Step, busy flag, message, channel and credentials are the state shared by the two actions
    // and the layout below; they survive recomposition but reset when the flow is composed anew.
    var langkah by remember { mutableStateOf(LangkahAktivasiPpob.Email) }
    var sedangProses by remember { mutableStateOf(false) }
    var pesan by remember { mutableStateOf<PesanAlur?>(null) }
    var kanalOtp by remember { mutableStateOf<String?>(null) }
    var kredensial by remember { mutableStateOf<KredensialServerPulsa?>(null) }

    // Email awal yang datang belakangan mengisi kolom yang masih kosong.
    LaunchedEffect(emailAwal) {
        // Only a blank field is filled, so text the user has already typed is never replaced when
        // emailAwal arrives or changes later.
        if (email.isBlank() && emailAwal.isNotBlank()) email = emailAwal
    }

    // Fokus bidang input; dipindah otomatis antar langkah bila ada keyboard fisik.
    val focusWa = remember { FocusRequester() }
    val focusEmail = remember { FocusRequester() }
    val focusOtp = remember { FocusRequester() }
    // Nama tenant diambil dari nama perusahaan; `namaTenant` hanya dipakai bila kosong.
    // Nomor WA diisi otomatis dari `tlp` perusahaan bila masih kosong.
    val perusahaan = SessionManager.getInstance().currentPerusahaan
    // Recomputed on every recomposition from the current session company, so a non-blank trimmed
    // company name always wins over the namaTenant argument.
    val namaTenantEfektif = perusahaan?.naPer?.trim()?.takeIf { it.isNotBlank() }
        ?: namaTenant.trim()
    // The wa argument only seeds the field on first composition; later changes to wa are not
    // applied.
    var waLokal by remember { mutableStateOf(wa.orEmpty()) }
    LaunchedEffect(perusahaan?.tlp) {
        // Like the email prefill, the company phone fills the field only while it is still blank,
        // so a number the user typed is kept.
        if (waLokal.isBlank()) perusahaan?.tlp?.trim()?.takeIf { it.isNotBlank() }?.let { waLokal = it }
    }

    // Dengan keyboard fisik, fokus pindah ke kolom email atau OTP sesuai langkah.
    LaunchedEffect(langkah) {
        // The effect reruns on each step change after that step's fields are composed; the Aktif
        // step has no input, so nothing is focused there.
        if (AppState.isHardwareKeyboardAvailable()) {
            if (langkah == LangkahAktivasiPpob.Email) focusEmail.requestFocus()
            if (langkah == LangkahAktivasiPpob.Otp) focusOtp.requestFocus()
        }
    }

    /** Bentuk nomor WhatsApp lokal (0… / 62… berdigit). */
    fun waSah(): Boolean {
        // Non-digits, including a leading plus, are dropped first: "+62 812-3456-7890" becomes
        // 6281234567890, 13 digits starting with 62 and inside 11..15; "08123456789" is 11 digits
        // starting with 0 and inside 10..13.
        val d = waLokal.filter { it.isDigit() }
        return (d.startsWith("62") && d.length in 11..15) || (d.startsWith("0") && d.length in 10..13)
    }

    /** Minta OTP (langkah Daftar). [kirimUlang] = paksa minta OTP baru. */
    fun kirimOtp(kirimUlang: Boolean = false) {
        // Checks run again here because the email field's Next action and the Kirim Ulang button
        // call this without the Kirim Kode button's enabled test; on the Otp step a failure still
        // appears in the message slot although these fields are hidden.
        if (!waSah()) {
            pesan = PesanAlur("Nomor WhatsApp wajib diisi (contoh 0812xxxxxxx / 62812xxxxxxx)", galat = true)
            return
        }
        // Only a blank value or one without "@" is rejected; anything else is sent trimmed.
        if (email.isBlank() || !email.contains("@")) {
            pesan = PesanAlur("Email tidak valid", galat = true)
            return
        }
        scope.launch {
            // Clearing pesan first removes the previous result so a stale error is not shown
            // during the new attempt.
            sedangProses = true
            pesan = null
            val surel = email.trim()
            try {
                val pendaftaran = pendaftaranUntuk(surel, namaTenantEfektif)

                // The local helper reuses one registration with the same trimmed name, number and
                // tenant, so the first request and a repeat differ only in the resend flag.
                suspend fun minta(ulang: Boolean): HasilDaftarPpob =
                    pendaftaran.mulai(surel, namaTenantEfektif, nama.trim(), waLokal.trim(), kirimUlang = ulang)

                var hasil = minta(kirimUlang)
                // Email sudah terdaftar: pindah ke langkah OTP lalu minta kode baru.
                if (perluKirimUlang(hasil, kirimUlang)) {
                    // When perluKirimUlang asks for a resend, the step switches to Otp before the
                    // second request, so the code field appears even if that request fails; its
                    // failure is caught here and shown while the step stays at Otp.
                    kanalOtp = hasil.kanalOtp
                    langkah = LangkahAktivasiPpob.Otp
                    try {
                        hasil = minta(true)
                        pesan = PesanAlur(
                            "Email ini sudah terdaftar di Server Pulsa — kode baru dikirim ulang.",
                            galat = false
                        )
                    } catch (e: Exception) {
                        pesan = PesanAlur(e.message ?: "Gagal meminta kode baru", galat = true)
                    }
                }
                // If the inner resend failed, hasil still holds the first answer, so that channel
                // is used; on success the resend's channel replaces it.
                kanalOtp = hasil.kanalOtp
                langkah = LangkahAktivasiPpob.Otp
            } catch (e: Exception) {
                // An error from building the registration or from the first request leaves the
                // step unchanged, so the user stays on the email form.
                pesan = PesanAlur(e.message ?: "Gagal meminta kode aktivasi PPOB", galat = true)
            } finally {
                // finally clears the busy flag on success, failure and cancellation alike, which
                // re-enables the inputs.
                sedangProses = false
            }
        }
    }

    /** Verifikasi OTP lalu klaim kredensial; hasilnya diteruskan ke [onSelesai]. */
    fun verifikasiDanKlaim() {
        // Only a blank code is rejected locally; its format is left to the server.
        if (otp.isBlank()) {
            pesan = PesanAlur("Masukkan kode OTP", galat = true)
            return
        }
        scope.launch {
            sedangProses = true
            pesan = null
            try {
                // Verification and claim run in order on one registration; if verifikasi throws,
                // klaim is never called and the step stays at Otp.
                val pendaftaran = pendaftaranUntuk(email.trim(), namaTenantEfektif)
                pendaftaran.verifikasi(email.trim(), otp.trim())
                val klaim = pendaftaran.klaim(email.trim())
                // State is set before onSelesai runs, so the Aktif view shows even if the callback
                // throws; such an exception is caught below and shown as an error message.
                kredensial = klaim
                langkah = LangkahAktivasiPpob.Aktif
                pesan = PesanAlur("PPOB Aktif sebagai ${klaim.kodeAgen}", galat = false)
                onSelesai(klaim)
            } catch (e: Exception) {
                pesan = PesanAlur(e.message ?: "Gagal mengaktifkan PPOB", galat = true)
            } finally {
                sedangProses = false
            }
        }
    }

    // Header and intro text are always drawn; only the block chosen by langkah changes, with the
    // message slot below it.
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            "Aktivasi PPOB",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "KeikoPOS memakai Server Pulsa sebagai penyedia PPOB. Aktifkan sekali per toko; " +
                "pengaturan ini ikut tersinkron ke semua kasir.",
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(12.dp))

        when (langkah) {
            LangkahAktivasiPpob.Email -> {
                // The change handler keeps only digits and '+', capped at 15 characters, so
                // "0812-3456-789" typed or pasted is stored as "08123456789".
                CustomInput(
                    waLokal,
                    { waLokal = it.filter { c -> c.isDigit() || c == '+' }.take(15) },
                    "Nomor WhatsApp (wajib)",
                    Modifier.fillMaxWidth(),
                    enabled = !sedangProses,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusEmail.requestFocus() }),
                    focusRequester = focusWa,
                    placeholder = "Nomor WhatsApp pemilik toko — wajib, dipakai Server Pulsa untuk verifikasi akun",
                )
                Spacer(Modifier.height(6.dp))
                // waSah is evaluated on each recomposition, so the hint text and its colour switch
                // as soon as the number becomes valid.
                Text(
                    if (waSah()) "Nomor ini didaftarkan sebagai identitas agen di Server Pulsa."
                    else "Nomor WhatsApp WAJIB diisi (contoh 0812xxxxxxx atau 62812xxxxxxx).",
                    fontSize = 11.sp,
                    color = if (waSah()) MaterialTheme.colorScheme.onSurfaceVariant
                            else MaterialTheme.colorScheme.error
                )
                Spacer(Modifier.height(12.dp))
                CustomInput(
                    email,
                    { email = it },
                    "Email",
                    Modifier.fillMaxWidth(),
                    enabled = !sedangProses,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { kirimOtp() }),
                    focusRequester = focusEmail,
                    placeholder = "Email yang didaftarkan ke Server Pulsa",
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Kode aktivasi dikirim ke email ini" +
                        (if (waSah()) " (dan WhatsApp $waLokal)" else ""),
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The button needs a non-blank email and a valid number, while the keyboard
                    // path relies on kirimOtp's own checks.
                    CustomButton(
                        label = "Kirim Kode",
                        onClick = { kirimOtp() },
                        modifier = Modifier.weight(1f),
                        isLoading = sedangProses,
                        enabled = !sedangProses && email.isNotBlank() && waSah(),
                        tooltip = "Kirim kode aktivasi PPOB (nomor WhatsApp & email wajib terisi)"
                    )
                    if (tampilkanLewati) {
                        CustomOutlinedButton(
                            label = "Lewati",
                            onClick = onLewati,
                            modifier = Modifier.weight(1f),
                            enabled = !sedangProses,
                            tooltip = "Lewati aktivasi PPOB — pendaftaran tetap lanjut"
                        )
                    }
                }
            }

            LangkahAktivasiPpob.Otp -> {
                // Uses the channel saved from the last code request; a null channel gives the
                // generic text.
                Text(
                    teksKanal(kanalOtp, email),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.primary
                )
                Spacer(Modifier.height(8.dp))
                CustomInput(
                    otp, { otp = it }, "Kode OTP",
                    Modifier.fillMaxWidth(),
                    enabled = !sedangProses,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { verifikasiDanKlaim() }),
                    focusRequester = focusOtp,
                    placeholder = "Kode aktivasi PPOB yang diterima"
                )
                Spacer(Modifier.height(12.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CustomButton(
                        label = "Verifikasi & Aktifkan",
                        onClick = { verifikasiDanKlaim() },
                        modifier = Modifier.weight(1f),
                        isLoading = sedangProses,
                        enabled = !sedangProses && otp.isNotBlank(),
                        tooltip = "Verifikasi OTP lalu klaim kredensial PPOB"
                    )
                    // Resend reuses the email and number entered on the first step and forces a
                    // fresh code through kirimOtp(kirimUlang = true).
                    CustomOutlinedButton(
                        label = "Kirim Ulang",
                        onClick = { kirimOtp(kirimUlang = true) },
                        enabled = !sedangProses,
                        tooltip = "Minta kode OTP baru"
                    )
                    if (tampilkanLewati) {
                        CustomOutlinedButton(
                            label = "Lewati",
                            onClick = onLewati,
                            enabled = !sedangProses,
                            tooltip = "Lewati aktivasi PPOB — pendaftaran tetap lanjut"
                        )
                    }
                }
            }

            LangkahAktivasiPpob.Aktif -> {
                // kredensial is set together with this step, so orEmpty only satisfies the
                // nullable type; the agent code matches the one in the success message.
                Text(
                    "PPOB Aktif sebagai ${kredensial?.kodeAgen.orEmpty()}",
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    color = KeikoTheme.extraColors.success
                )
                // The registered-email line appears only when the claimed credentials carry a
                // non-blank email.
                kredensial?.email?.takeIf { it.isNotBlank() }?.let {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "Terdaftar dengan $it",
                        fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Finishing reuses onLewati, so the host closes the flow the same way as for
                // skipping; onSelesai has already run by this point.
                CustomButton(
                    label = "Selesai",
                    onClick = onLewati,
                    modifier = Modifier.fillMaxWidth(),
                    tooltip = "Tutup alur aktivasi PPOB"
                )
            }
        }

        // Pesan status: galat sebagai banner, selain itu teks sukses.
        pesan?.let {
            Spacer(Modifier.height(8.dp))
            // galat picks the banner; success messages, such as the resend notice or the
            // activation line, show as plain text in the success colour.
            if (it.galat) {
                CommonErrorBanner(it.teks, modifier = Modifier.fillMaxWidth())
            } else {
                Text(it.teks, fontSize = 12.sp, color = KeikoTheme.extraColors.success)
            }
        }
    }
}
