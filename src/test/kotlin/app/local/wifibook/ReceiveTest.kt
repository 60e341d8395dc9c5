/*
 * Robolectric tests of the receiving side. After the receive button is tapped, the app listens and
 * answers discovery, and TransferClient in the same JVM acts as the sender at 127.0.0.1. The first
 * test checks the saved counts and the contacts stored through the providers registered by
 * launchApp, the SMS role request, and that Back stops the listener. The second test checks that a
 * malformed frame is refused while the receiver keeps accepting transfers.
 */
package app.local.wifibook

import android.app.role.RoleManager
import android.os.Build
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.local.wifibook.data.ContactRepository
import app.local.wifibook.net.DiscoveredPeer
import app.local.wifibook.net.NetUtils
import app.local.wifibook.net.TransferClient
import app.local.wifibook.stubs.launchApp
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReceiveTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun receivedPayloadIsWrittenAndBackClosesTheReceiver() {
        launchApp().use {
            compose.onNodeWithText("Получить данные").performClick()
            compose.waitForText("Ждём отправителя")
            // send returns the receiver's reply string, which is "OK" on success.
            assertEquals("OK", runBlocking { TransferClient().send("127.0.0.1", samplePayload) })
            // The counts come from samplePayload: two contacts, two SMS, two events and one note.
            compose.waitForText("Сохранено — контакты: 2, SMS: 2, события: 2, заметки: 1")
            // The contacts are read back from the contacts provider and compared with data-class
            // equality, so every field must survive the write.
            assertEquals(samplePayload.contacts, ContactRepository(app).loadContacts())

            compose.onNodeWithText("Сделать приложением SMS").performClick()
            // The button must start the RoleManager role request.
            assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(app).nextStartedActivity.action)

            compose.onNodeWithText("Назад").performClick()
            compose.onNodeWithText("Получить данные").assertExists()
            // After Back the receiver must no longer accept connections, so the same send fails
            // with IOException.
            assertThrows(IOException::class.java) { runBlocking { TransferClient().send("127.0.0.1", samplePayload) } }
        }
    }

    @Test
    fun discoveryIsAnsweredAndABadFrameIsRefusedWhileListeningGoesOn() {
        launchApp().use {
            compose.onNodeWithText("Получить данные").performClick()
            compose.waitForText("Ждём отправителя")
            val peers = runBlocking { TransferClient().discoverPeers(1000) }
            // The receiver names itself by Build.MODEL and is found at loopback.
            assertEquals(listOf(DiscoveredPeer(Build.MODEL, "127.0.0.1")), peers)

            Socket("127.0.0.1", NetUtils.TCP_PORT).use { socket ->
                val junk = "не JSON".toByteArray()
                // The frame is a 4-byte length followed by that many bytes. The length is correct,
                // so only the content, which is not JSON, is bad.
                DataOutputStream(socket.getOutputStream()).apply { writeInt(junk.size); write(junk) }
                // The reply is read with readUTF, the same way the client reads "OK", and must be
                // something other than "OK".
                assertNotEquals("OK", DataInputStream(socket.getInputStream()).readUTF())
            }
            // A successful send after the bad frame shows that listening survived it.
            assertEquals("OK", runBlocking { TransferClient().send("127.0.0.1", samplePayload) })
            compose.waitForText("Сохранено")
        }
    }
}
