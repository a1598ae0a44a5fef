/*
 * Wraps the Server Pulsa HTTP API. Every call goes through kirim, which joins the path to the base
 * address and adds the agent code and key headers. mintaJson then throws on any non-2xx answer.
 * During activation the client carries empty credentials, and klaim returns the new verified one.
 */
package snr.keikopos.shared.ppob

import org.json.JSONObject
import snr.keikopos.shared.repository.mintaJson

/** Kredensial agen di Server Pulsa. */
data class KredensialServerPulsa(
    val alamat: String,
    val kodeAgen: String,
    val apiKey: String,
    val email: String,
    val terverifikasi: Boolean,
)

/** Jawaban pendaftaran: kanal pengiriman OTP, dan apakah email sudah terdaftar sebelumnya. */
data class HasilDaftarPpob(val kanalOtp: String?, val sudahTerdaftar: Boolean)

/** Satu produk daftar harga penyedia; [harga] = harga modal (hpp). */
data class ProdukPpob(
    val kode: String,
    val nama: String,
    val merek: String,
    val tipe: String,
    val harga: Double,
    val pascabayar: Boolean,
    val deskripsi: String?,
)

/** Klien HTTP Server Pulsa. Jawaban yang bukan sukses melempar Exception berisi pesan server. */
class ServerPulsaApiClient(private val alamat: String, private val kodeAgen: String, private val apiKey: String) {

    private suspend fun kirim(jalur: String, form: Map<String, String>? = emptyMap()): JSONObject =
        mintaJson(alamat.trimEnd('/') + jalur, form, mapOf("X-Kode-Agen" to kodeAgen, "X-Api-Key" to apiKey))

    suspend fun daftar(email: String, namaTenant: String, nama: String, wa: String, kirimUlang: Boolean): HasilDaftarPpob {
        val j = kirim("/daftar", mapOf("email" to email, "namaTenant" to namaTenant, "nama" to nama, "wa" to wa,
            "kirimUlang" to kirimUlang.toString()))
        // A missing or blank kanalOtp becomes null, and a missing sudahTerdaftar reads as false.
        return HasilDaftarPpob(j.optString("kanalOtp").ifBlank { null }, j.optBoolean("sudahTerdaftar"))
    }

    suspend fun verifikasiOtp(email: String, otp: String) {
        // The answer is ignored; a wrong code shows up only as the exception from a non-2xx reply.
        kirim("/verifikasi", mapOf("email" to email, "otp" to otp))
    }

    suspend fun klaim(email: String): KredensialServerPulsa {
        val j = kirim("/klaim", mapOf("email" to email))
        // The credential keeps this client's address and the given email, and is marked verified.
        return KredensialServerPulsa(alamat, j.getString("kodeAgen"), j.getString("apiKey"), email, true)
    }

    /**
     * Whatever JSON type saldo has is turned into text, so 50000 gives "50000"; a missing field
     * throws.
     */
    suspend fun checkBalance(): String = kirim("/saldo").get("saldo").toString()

    /** Minta deposit [jumlah] rupiah; mengembalikan pesan penyedia. */
    suspend fun deposit(jumlah: Long): String = kirim("/deposit", mapOf("jumlah" to jumlah.toString())).optString("pesan")

    suspend fun daftarHarga(): List<ProdukPpob> {
        // Passing null makes this a GET.
        val arr = kirim("/harga", null).getJSONArray("produk")
        return (0 until arr.length()).map { i ->
            val p = arr.getJSONObject(i)
            // Missing required fields throw JSONException; a blank or absent deskripsi becomes
            // null.
            ProdukPpob(p.getString("kode"), p.getString("nama"), p.getString("merek"), p.getString("tipe"),
                p.getDouble("harga"), p.getBoolean("pascabayar"), p.optString("deskripsi").ifBlank { null })
        }
    }
}
