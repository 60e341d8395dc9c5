package app.local.wifibook.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import org.json.JSONObject

/**
 * Stand-in for the app's update server, which is not part of this project. Run on this machine at
 * the port and path of the app's update_url, it serves the newest version's JSON, made from the
 * APK file and version it is given, and beside it that file.
 */
class UpdateServerStub(updateUrl: String, private val apk: File, private val versionCode: Long, private val versionName: String) {
    private val url = URL(updateUrl)
    private val server = HttpServer.create(InetSocketAddress(url.port), 0)

    fun start(): UpdateServerStub {
        val apkPath = url.path.substringBeforeLast('/') + "/" + apk.name
        server.createContext(url.path) { exchange ->
            val info = JSONObject().put("versionCode", versionCode).put("versionName", versionName).put("apkUrl", apk.name)
            respond(exchange, info.toString().toByteArray())
        }
        server.createContext(apkPath) { exchange -> respond(exchange, apk.readBytes()) }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun respond(exchange: HttpExchange, body: ByteArray) {
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
