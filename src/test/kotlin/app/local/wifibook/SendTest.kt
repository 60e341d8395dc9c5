/*
 * Robolectric tests of the sending side. The test itself hosts a TransferServer named "Второй
 * телефон", started before each test in an IO coroutine scope and stopped after it; its callback
 * stores the payload it receives. Data is imported into the providers before the send screen
 * opens, and the tests check both the app's messages and what the server actually received.
 */
package app.local.wifibook

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.local.wifibook.data.DataPackRepository
import app.local.wifibook.data.TransferPayload
import app.local.wifibook.net.TransferServer
import app.local.wifibook.stubs.launchApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SendTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Volatile because the server's callback writes it on an IO thread while the test thread polls
     * it.
     */
    @Volatile private var received: TransferPayload? = null
    private val receiver = TransferServer("Второй телефон", "0000") { received = it }

    @Before
    fun startReceiver() = receiver.start(scope)

    @After
    fun stopReceiver() {
        receiver.stop()
        // The scope is cancelled after the server stops, so no coroutine outlives the test.
        scope.cancel()
    }

    private fun openSendWithCollectedData() {
        // This must run inside launchApp, which registers the providers importAll writes to. Notes
        // are dropped from the import, yet the screen below is expected to count one note.
        runBlocking { DataPackRepository(RuntimeEnvironment.getApplication()).importAll(samplePayload.copy(notes = emptyList())) }
        compose.onNodeWithText("Отправить данные").performClick()
        compose.waitForText("Контакты: 2, SMS: 2, события: 2, заметки: 1")
    }

    @Test
    fun discoveredReceiverGetsTheCollectedData() {
        launchApp().use {
            openSendWithCollectedData()
            compose.onNodeWithText("Найти телефоны").performClick()
            // A discovered peer is listed as its name followed by its address in parentheses.
            compose.waitForText("Второй телефон (127.0.0.1)")
            compose.onNodeWithText("Второй телефон (127.0.0.1)").performClick()
            compose.onNodeWithText("Отправить").performClick()
            compose.waitForText("Отправлено")
            // "Отправлено" can appear before the server's callback has run, so the test waits for
            // the payload separately.
            compose.waitUntil(5_000) { received != null }
            assertEquals(samplePayload.contacts, received!!.contacts)
            // The received payload holds one note even though the import carried none.
            assertEquals(listOf(2, 2, 1), listOf(received!!.sms.size, received!!.events.size, received!!.notes.size))
        }
    }

    @Test
    fun sendWithoutAnAddressShowsTheErrorAndSendsNothing() {
        launchApp().use {
            openSendWithCollectedData()
            // No peer was chosen and no IP was typed, so the send must be refused.
            compose.onNodeWithText("Отправить").performClick()
            compose.waitForText("Укажите IP или выберите телефон")
            // Null shows that the server never received a payload.
            assertNull(received)
        }
    }
}
