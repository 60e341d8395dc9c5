/*
 * Shared fixtures for the UI tests: samplePayload, a fully filled transfer with Cyrillic text used
 * as sent or imported data, and waitForText, which polls the Compose tree.
 */
package app.local.wifibook

import android.provider.Telephony
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import app.local.wifibook.data.TransferCalendarEvent
import app.local.wifibook.data.TransferContact
import app.local.wifibook.data.TransferNote
import app.local.wifibook.data.TransferPayload
import app.local.wifibook.data.TransferSms

/** Two contacts, SMS and events and one note, every field set, with Cyrillic text. */
val samplePayload = TransferPayload(
    deviceName = "Телефон Ани",
    pin = "1234",
    contacts = listOf(
        TransferContact("Анна Петрова", listOf("+7 900 000-00-01", "+7 900 000-00-02"), listOf("anna@example.com"), "День рождения 5 мая"),
        TransferContact("Борис", listOf("+7 900 000-00-03")),
    ),
    sms = listOf(
        TransferSms("+79000000001", "Привет!", 1_700_000_000_000, 1_699_999_990_000, Telephony.Sms.MESSAGE_TYPE_SENT, false, "7"),
        TransferSms("+79000000003", "Как дела?", 1_700_000_100_000),
    ),
    events = listOf(
        TransferCalendarEvent("Работа", "Встреча", "Обсудить перенос", "Офис", 1_700_000_000_000, 1_700_003_600_000, false,
            "Europe/Moscow", "FREQ=WEEKLY", "com.google", "anna@gmail.com"),
        TransferCalendarEvent("Дом", "Отпуск", dtStart = 1_701_000_000_000, dtEnd = 1_701_086_400_000, allDay = true, timezone = "UTC"),
    ),
    notes = listOf(TransferNote("Покупки", "молоко, хлеб", 1_700_500_000_000, "calendar")),
)

/**
 * Matches by substring across all nodes, so a prefix such as "Сохранено" is enough and several
 * matching nodes are fine. waitUntil fails the test if no node matches within timeoutMs, 15
 * seconds by default.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 15_000) =
    waitUntil(timeoutMs) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
