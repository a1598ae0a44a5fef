/*
 * Activation runs in three calls, in order: mulai registers the email and has an OTP sent,
 * verifikasi checks the code, and klaim fetches the credential and saves it. When perluKirimUlang
 * returns true, the caller should call mulai again with kirimUlang set.
 */
package snr.keikopos.shared.ppob

/** True bila email sudah terdaftar dan permintaan ini belum berupa kirim ulang. */
fun perluKirimUlang(hasil: HasilDaftarPpob, kirimUlang: Boolean): Boolean = hasil.sudahTerdaftar && !kirimUlang

/** Pendaftaran toko sebagai agen Server Pulsa: minta OTP, verifikasi, lalu klaim kredensial. */
class PendaftaranPpob(private val client: ServerPulsaApiClient, private val namaTenant: String) {

    /**
     * A blank namaTenant argument falls back to the name given at construction.
     */
    suspend fun mulai(email: String, namaTenant: String, nama: String, wa: String, kirimUlang: Boolean): HasilDaftarPpob =
        client.daftar(email, namaTenant.ifBlank { this.namaTenant }, nama, wa, kirimUlang)

    suspend fun verifikasi(email: String, otp: String) = client.verifikasiOtp(email, otp)

    /** Klaim kredensial agen lalu simpan lewat [KredensialPpob]. */
    suspend fun klaim(email: String): KredensialServerPulsa =
        client.klaim(email).also { KredensialPpob.simpan(it) }
}
