/*
 * Gives the tests one Server Pulsa server per JVM and helpers around it. Stub starts the server
 * from stubs/ServerPulsaStub.java on first use and keeps its console output, where one-time codes
 * are printed. kasirBaru points a new cashier at that server through system properties, and
 * aktifkan runs registration, verification and claim. Tests call kasirBaru before aktifkan.
 */
package snr.keikopos

import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import snr.keikopos.shared.ppob.PendaftaranPpob
import snr.keikopos.shared.ppob.ServerPulsaApiClient
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The stand-in from stubs/, started once for all tests; its console gives the one-time codes. */
object Stub {
    private val konsol = CopyOnWriteArrayList<String>()
    val alamat: String

    init {
        // Binding port 0 picks a free port, and it is released right away so the child process can
        // bind it.
        val port = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder("java", "stubs/ServerPulsaStub.java", "$port").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val keluaran = p.inputStream.bufferedReader()
        alamat = "http://127.0.0.1:$port"
        // Blocks until the first output line, which must contain the address or startup has
        // failed.
        val siap = keluaran.readLine()
        check(siap != null && alamat in siap) { "stub tidak jalan: $siap" }
        // The reader's lambda belongs to this object, so it only starts once this init is done.
        thread(isDaemon = true) { keluaran.forEachLine { konsol += it } }
    }

    /** The codes printed for [email], once at least [jumlah] are in: the console is read on its own thread. */
    fun kodeOtp(email: String, jumlah: Int = 1): List<String> {
        val batas = System.currentTimeMillis() + 10_000
        while (true) {
            // Each code is the last space-separated word of a console line naming this email.
            val kode = konsol.filter { "OTP untuk $email:" in it }.map { it.substringAfterLast(' ') }
            // Polls every 20 ms. After 10 seconds it returns whatever it has, which may be fewer
            // than jumlah.
            if (kode.size >= jumlah || System.currentTimeMillis() > batas) return kode
            Thread.sleep(20)
        }
    }
}

/** A cashier on a new data folder (returned), pointed at the stand-in; [sync] also at the central stand-in. */
fun kasirBaru(sync: Boolean = false): String {
    val folder = Files.createTempDirectory("kasir").toString()
    System.setProperty("keikopos.data", folder)
    System.setProperty("keikopos.ppob", Stub.alamat)
    if (sync) System.setProperty("keikopos.sync", Stub.alamat) else System.clearProperty("keikopos.sync")
    System.setProperty("keikopos.nama", "Toko Uji")
    System.setProperty("keikopos.tlp", "081234567890")
    siapkanSesi()
    return folder
}

/** Activates PPOB through the registration classes, as the flow does. */
fun aktifkan(email: String) = runBlocking {
    // Empty agent code and key, since no credential exists before the claim.
    val daftar = PendaftaranPpob(ServerPulsaApiClient(Stub.alamat, "", ""), "Toko Uji")
    daftar.mulai(email, "Toko Uji", "", "081234567890", kirimUlang = false)
    daftar.verifikasi(email, Stub.kodeOtp(email).last())
    daftar.klaim(email)
}

fun ComposeContentTestRule.tunggu(teks: String) =
    waitUntil(20_000) { onAllNodesWithText(teks, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun ComposeContentTestRule.klik(teks: String) {
    tunggu(teks)
    // onNodeWithText needs exactly one match, so the click fails when the text appears in more
    // than one node.
    onNodeWithText(teks, substring = true).performClick()
}
