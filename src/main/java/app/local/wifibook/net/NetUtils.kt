/*
 * Shared network settings and helpers: fixed TCP and UDP ports, the discovery request and reply
 * marker, a device name, PIN generation and a lookup of this device's IPv4 address. The lookup
 * tries three sources in order and returns the first non-loopback IPv4 address it finds. Any
 * exception from a source is ignored, and the next source is tried.
 */
package app.local.wifibook.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface
import java.security.SecureRandom
import java.util.Locale

object NetUtils {
    const val TCP_PORT = 18765
    const val UDP_PORT = 18766
    const val DISCOVER_REQUEST = "CT_DISCOVER"
    const val DISCOVER_PREFIX = "CT_READY|"
    const val REQUIRE_PIN = false

    /**
     * Uses the trimmed model name, or "Android" when the model is null or blank.
     */
    fun deviceName(): String = Build.MODEL?.trim().orEmpty().ifBlank { "Android" }

    private val pinRandom = SecureRandom()

    /**
     * nextInt(9000) gives 0 to 8999, so the PIN is always between 1000 and 9999 and has four
     * digits.
     */
    fun generatePin(): String = (1000 + pinRandom.nextInt(9000)).toString()

    fun localIpv4(context: Context): String? {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val net = cm.activeNetwork
            val props = net?.let { cm.getLinkProperties(it) }
            props?.linkAddresses?.forEach { la ->
                val addr = la.address
                if (addr is Inet4Address && !addr.isLoopbackAddress) return addr.hostAddress
            }
        } catch (_: Exception) {}

        try {
            val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The int holds the address low byte first, and 0 means no address, so the interface
            // scan runs next.
            val ipInt = wm.connectionInfo?.ipAddress ?: 0
            if (ipInt != 0) {
                // For example, 0x0101A8C0 is formatted as 192.168.1.1.
                return String.format(
                    Locale.US,
                    "%d.%d.%d.%d",
                    ipInt and 0xff,
                    ipInt shr 8 and 0xff,
                    ipInt shr 16 and 0xff,
                    ipInt shr 24 and 0xff
                )
            }
        } catch (_: Exception) {}

        try {
            NetworkInterface.getNetworkInterfaces().toList().forEach { nif ->
                if (!nif.isUp || nif.isLoopback) return@forEach
                nif.inetAddresses.toList().forEach { addr ->
                    if (addr is Inet4Address && !addr.isLoopbackAddress) return addr.hostAddress
                }
            }
        } catch (_: Exception) {}
        return null
    }
}
