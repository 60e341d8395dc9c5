/*
 * Robolectric UI tests of the home screen: which actions it offers with and without the manifest
 * permissions, and how it reports the update check it runs on launch. Each test starts
 * MainActivity through launchApp and closes the scenario with use. The update tests start
 * UpdateServerStub on the port and path of the app's update_url before launching, because the
 * check begins without any click. The server is stopped in a finally block, so a failed assertion
 * still frees the port for the next test.
 */
package app.local.wifibook

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import app.local.wifibook.stubs.UpdateServerStub
import app.local.wifibook.stubs.launchApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Getters, so each access reads the Application of the current Robolectric run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read from the app's own resources, so the server listens exactly where the app looks.
     */
    private val updateUrl get() = app.getString(R.string.update_url)

    @Test
    fun withoutCorePermissionsHomeOffersOnlyTheGrant() {
        // With grantPermissions false, no requested permission is granted, so only the grant
        // action may appear.
        launchApp(grantPermissions = false).use {
            compose.onNodeWithText("Разрешить доступ").assertExists()
            compose.onNodeWithText("Отправить данные").assertDoesNotExist()
        }
    }

    @Test
    fun withPermissionsHomeOffersSendAndReceive() {
        launchApp().use {
            compose.onNodeWithText("Отправить данные").assertExists()
            compose.onNodeWithText("Получить данные").assertExists()
            compose.onNodeWithText("Разрешить доступ").assertDoesNotExist()
        }
    }

    @Test
    fun newerVersionIsDownloadedAndHandedToTheInstaller() {
        // Known text in the file lets the test check that the bytes reaching the installer are the
        // served file's bytes.
        val apk = File.createTempFile("wifibook", ".apk").apply { writeText("новая версия") }
        // Version code 2 is above 1, the code the last test expects to be reported as already
        // installed, so an update is offered.
        val server = UpdateServerStub(updateUrl, apk, 2, "2.0").start()
        try {
            launchApp().use {
                compose.waitForText("Доступна версия 2.0")
                compose.onNodeWithText("Установить").performClick()
                val intent = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals("application/vnd.android.package-archive", intent.type)
                // Reading through the content resolver requires the intent's data URI to be
                // openable content whose text equals the temp file's.
                assertEquals("новая версия", app.contentResolver.openInputStream(intent.data!!)!!.reader().readText())
            }
        } finally {
            server.stop()
        }
    }

    @Test
    fun sameVersionSaysNothingNewerAndAFailedCheckSaysSo() {
        val server = UpdateServerStub(updateUrl, File.createTempFile("wifibook", ".apk"), 1, "1.0").start()
        launchApp().use {
            try {
                compose.waitForText("Установлена последняя версия")
                compose.onNodeWithText("Установить").assertDoesNotExist()
            } finally {
                // Stopping the server here, before the manual check, makes the recheck below reach
                // a closed port and fail.
                server.stop()
            }
            compose.onNodeWithText("Проверить обновления").performClick()
            compose.waitForText("Не удалось проверить обновления")
        }
    }
}
