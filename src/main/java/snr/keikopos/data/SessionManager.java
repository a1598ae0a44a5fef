package snr.keikopos.data;

import java.util.UUID;

/** Sesi in-memory perangkat ini: perusahaan aktif, id perangkat, dan nilai PPOB yang sedang dipakai. */
public final class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();

    private volatile Perusahaan currentPerusahaan;
    private volatile String iakPhone, iakApiKey;
    private volatile String pulsaUpsell, postpaidUpsell, plnUpsell, etollUpsell, dataUpsell;
    private volatile String gameUpsell, voucherUpsell, pgnUpsell, emeteraiUpsell, otherUpsell;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public Perusahaan getCurrentPerusahaan() { return currentPerusahaan; }
    public void setCurrentPerusahaan(Perusahaan p) { currentPerusahaan = p; }

    /** Id perangkat ini: dibuat sekali lalu disimpan di AppSetting. */
    public synchronized String getDeviceId() {
        AppSettingService setting = new AppSettingService();
        String id = setting.getItem("device_id");
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
            setting.setItem("device_id", id);
        }
        return id;
    }

    public String getIakPhone() { return iakPhone; }
    public void setIakPhone(String v) { iakPhone = v; }
    public String getIakApiKey() { return iakApiKey; }
    public void setIakApiKey(String v) { iakApiKey = v; }
    public String getPulsaUpsell() { return pulsaUpsell; }
    public void setPulsaUpsell(String v) { pulsaUpsell = v; }
    public String getPostpaidUpsell() { return postpaidUpsell; }
    public void setPostpaidUpsell(String v) { postpaidUpsell = v; }
    public String getPlnUpsell() { return plnUpsell; }
    public void setPlnUpsell(String v) { plnUpsell = v; }
    public String getEtollUpsell() { return etollUpsell; }
    public void setEtollUpsell(String v) { etollUpsell = v; }
    public String getDataUpsell() { return dataUpsell; }
    public void setDataUpsell(String v) { dataUpsell = v; }
    public String getGameUpsell() { return gameUpsell; }
    public void setGameUpsell(String v) { gameUpsell = v; }
    public String getVoucherUpsell() { return voucherUpsell; }
    public void setVoucherUpsell(String v) { voucherUpsell = v; }
    public String getPgnUpsell() { return pgnUpsell; }
    public void setPgnUpsell(String v) { pgnUpsell = v; }
    public String getEmeteraiUpsell() { return emeteraiUpsell; }
    public void setEmeteraiUpsell(String v) { emeteraiUpsell = v; }
    public String getOtherUpsell() { return otherUpsell; }
    public void setOtherUpsell(String v) { otherUpsell = v; }
}
