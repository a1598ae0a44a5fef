/*
 * Stores the store's Server Pulsa credential as one JSON value in setting_toko, then asks SyncKick
 * to push it. muat reads it back. PpobAktif builds an API client only from a credential marked
 * verified.
 */
package snr.keikopos.shared.ppob

import org.json.JSONObject
import snr.keikopos.Setelan
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.SettingTokoEntity
import snr.keikopos.shared.repository.SyncKick

/**
 * Kredensial Server Pulsa toko: satu baris setting_toko yang ikut tersinkron ke semua kasir.
 * Nilainya tidak pernah ditulis ke log.
 */
object KredensialPpob {
    private const val KODE = "ppob.serverPulsa"

    /** Kredensial tersimpan; sebelum klaim, kredensial belum terverifikasi berisi alamat setelan bila ada. */
    suspend fun muat(): KredensialServerPulsa? {
        val baris = DatabaseHelper.getDatabase().settingTokoDao().selectByKode(KODE)
        // With no row yet, an address from Setelan gives an unverified credential with empty agent
        // code, key and email. With no address either, the result is null.
        if (baris == null) return Setelan.alamatPpob?.let { KredensialServerPulsa(it, "", "", "", false) }
        // getString and getBoolean throw JSONException when a field is missing from the stored
        // value.
        val j = JSONObject(baris.nilai)
        return KredensialServerPulsa(j.getString("alamat"), j.getString("kodeAgen"), j.getString("apiKey"),
            j.getString("email"), j.getBoolean("terverifikasi"))
    }

    suspend fun simpan(k: KredensialServerPulsa) {
        val nilai = JSONObject().put("alamat", k.alamat).put("kodeAgen", k.kodeAgen).put("apiKey", k.apiKey)
            .put("email", k.email).put("terverifikasi", k.terverifikasi).toString()
        // The upsert is keyed by the same kode, so there is one row that each save replaces,
        // stamped with this device's id and the current time.
        DatabaseHelper.getDatabase().settingTokoDao().upsert(
            SettingTokoEntity(KODE, KODE, nilai, "Kredensial PPOB Server Pulsa — KREDENSIAL, jangan pernah di-log",
                SessionManager.getInstance().getDeviceId(), System.currentTimeMillis(), 0)
        )
        SyncKick.minta()
    }
}

object PpobAktif {
    /** Kredensial terverifikasi sudah tersimpan. */
    suspend fun tersedia(): Boolean = KredensialPpob.muat()?.terverifikasi == true

    /** Klien dari kredensial tersimpan. */
    suspend fun untukTenant(): ServerPulsaApiClient {
        // A missing or unverified credential throws with the text PPOB belum aktif, which
        // TombolDepositPpob shows in its banner.
        val k = KredensialPpob.muat()?.takeIf { it.terverifikasi } ?: throw IllegalStateException("PPOB belum aktif")
        return ServerPulsaApiClient(k.alamat, k.kodeAgen, k.apiKey)
    }
}
