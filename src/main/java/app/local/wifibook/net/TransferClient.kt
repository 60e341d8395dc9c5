/*
 * Finds peers on the local network over UDP and sends a payload to one of them over TCP. Discovery
 * broadcasts the request to the UDP port again and again and keeps replies that start with the
 * ready marker, one peer per sender IP. Sending connects to the TCP port and writes the payload's
 * JSON bytes behind a length prefix, reporting progress after each chunk. It then waits for a text
 * reply and throws unless that reply is OK.
 */
package app.local.wifibook.net

import app.local.wifibook.data.TransferPayload
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

class TransferClient {
    /**
     * Each round sends one request, waits up to 400 ms for a single reply, then pauses 200 ms, and
     * rounds repeat until the deadline passes.
     */
    suspend fun discoverPeers(timeoutMs: Long = 2500L): List<DiscoveredPeer> = withContext(Dispatchers.IO) {
        // Keyed by sender IP, so a repeat reply replaces the earlier entry but keeps its
        // first-seen position.
        val found = linkedMapOf<String, DiscoveredPeer>()
        val socket = DatagramSocket()
        try {
            socket.broadcast = true
            socket.soTimeout = 400
            val req = NetUtils.DISCOVER_REQUEST.toByteArray()
            // The target comes from the wifibook.discoveryAddress system property and defaults to
            // the limited broadcast address.
            val packet = DatagramPacket(req, req.size, InetAddress.getByName(System.getProperty("wifibook.discoveryAddress", "255.255.255.255")), NetUtils.UDP_PORT)
            val end = System.currentTimeMillis() + timeoutMs
            while (System.currentTimeMillis() < end) {
                try { socket.send(packet) } catch (_: Exception) {}
                val buffer = ByteArray(1024)
                val recv = DatagramPacket(buffer, buffer.size)
                val text = try {
                    socket.receive(recv)
                    String(recv.data, 0, recv.length)
                } catch (_: Exception) {
                    // A receive timeout lands here, so the round ends without a peer.
                    null
                }
                if (text != null && text.startsWith(NetUtils.DISCOVER_PREFIX)) {
                    try {
                        // The peer name is the first '|'-separated field after the prefix
                        val parts = text.removePrefix(NetUtils.DISCOVER_PREFIX).split("|")
                        val name = parts.getOrNull(0)?.ifBlank { "Телефон" } ?: "Телефон"
                        val ip = recv.address.hostAddress ?: continue
                        found[ip] = DiscoveredPeer(name = name, ip = ip)
                    } catch (_: Exception) {}
                }
                delay(200)
            }
        } finally {
            socket.close()
        }
        found.values.toList()
    }

    suspend fun send(
        host: String,
        payload: TransferPayload,
        onProgress: (current: Int, total: Int) -> Unit = { _, _ -> }
    ): String = withContext(Dispatchers.IO) {
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, NetUtils.TCP_PORT), 8000)
            socket.soTimeout = 120000
            DataOutputStream(socket.getOutputStream()).use { out ->
                DataInputStream(socket.getInputStream()).use { input ->
                    val data = payload.toJsonBytes()
                    // The frame is a 4-byte big-endian length followed by the JSON bytes.
                    out.writeInt(data.size)
                    var sent = 0
                    while (sent < data.size) {
                        // Each write is at most 32 KiB, so 100,000 bytes go out as 32768, 32768,
                        // 32768 and 1696, with onProgress called after each.
                        val chunk = minOf(32 * 1024, data.size - sent)
                        out.write(data, sent, chunk)
                        sent += chunk
                        onProgress(sent, data.size)
                    }
                    out.flush()
                    // Reads a reply that carries a 2-byte length prefix and can block up to the
                    // 120 s read timeout. BAD_PIN and any other text that is not OK become
                    // exceptions.
                    val response = input.readUTF()
                    if (response == "BAD_PIN") throw IllegalStateException("Неверный код на другом телефоне")
                    if (response != "OK") throw IllegalStateException("Ответ сервера: $response")
                    response
                }
            }
        }
    }
}
