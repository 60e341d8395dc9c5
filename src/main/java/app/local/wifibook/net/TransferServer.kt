package app.local.wifibook.net

import app.local.wifibook.data.TransferPayload
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The receiving end of TransferClient: answers discovery on UDP and takes framed payloads on TCP
 * until stop() closes both sockets. Only a payload that was answered "OK" is handed on.
 */
class TransferServer(
    private val deviceName: String,
    private val pin: String,
    private val onProgress: (current: Int, total: Int) -> Unit = { _, _ -> },
    private val onPayload: (TransferPayload) -> Unit,
) {
    private var udp: DatagramSocket? = null
    private var tcp: ServerSocket? = null

    fun start(scope: CoroutineScope) {
        val udpSocket = DatagramSocket(NetUtils.UDP_PORT).also { udp = it }
        val tcpSocket = try {
            ServerSocket(NetUtils.TCP_PORT).also { tcp = it }
        } catch (e: Exception) {
            udpSocket.close()
            throw e
        }
        scope.launch(Dispatchers.IO) { answerDiscovery(udpSocket) }
        scope.launch(Dispatchers.IO) {
            while (!tcpSocket.isClosed) {
                val socket = try { tcpSocket.accept() } catch (_: Exception) { break }
                // A broken connection ends only that transfer; the server goes on listening.
                try { socket.use { receive(it) } } catch (_: Exception) {}
            }
        }
    }

    fun stop() {
        udp?.close()
        tcp?.close()
    }

    private fun answerDiscovery(socket: DatagramSocket) {
        val buffer = ByteArray(1024)
        val reply = (NetUtils.DISCOVER_PREFIX + deviceName).toByteArray()
        while (!socket.isClosed) {
            val packet = DatagramPacket(buffer, buffer.size)
            try {
                socket.receive(packet)
                if (String(packet.data, 0, packet.length) == NetUtils.DISCOVER_REQUEST) {
                    socket.send(DatagramPacket(reply, reply.size, packet.socketAddress))
                }
            } catch (_: Exception) {}
        }
    }

    private fun receive(socket: Socket) {
        socket.soTimeout = 120000
        val input = DataInputStream(socket.getInputStream())
        val out = DataOutputStream(socket.getOutputStream())
        // Reads the frame TransferClient writes: a 4-byte big-endian length, then the JSON.
        val payload = try {
            val data = ByteArray(input.readInt())
            var received = 0
            while (received < data.size) {
                val n = input.read(data, received, minOf(32 * 1024, data.size - received))
                if (n < 0) throw EOFException()
                received += n
                onProgress(received, data.size)
            }
            TransferPayload.fromJsonBytes(data)
        } catch (_: Exception) {
            out.writeUTF("BAD_DATA")
            return
        }
        if (NetUtils.REQUIRE_PIN && payload.pin != pin) {
            out.writeUTF("BAD_PIN")
            return
        }
        out.writeUTF("OK")
        out.flush()
        onPayload(payload)
    }
}
