package app.local.wifibook.stubs

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import app.local.wifibook.MainActivity
import app.local.wifibook.R
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Does the host's part, as a phone would: registers the stand-in providers, grants every
 * permission the manifest asks for, and starts MainActivity.
 */
fun launchApp(grantPermissions: Boolean = true): ActivityScenario<MainActivity> {
    registerStubProviders()
    // Robolectric keeps AndroidX's statics from one run to the next, while a phone starts each in a
    // new process: the view-model factory must not hand on an earlier run's Application.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    val app = RuntimeEnvironment.getApplication()
    if (grantPermissions) {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
    }
    return ActivityScenario.launch(MainActivity::class.java)
}

/**
 * The start command (mvn test -Dtest=StartApp): runs the real MainActivity under Robolectric with
 * the stand-in update server serving this build as version 1, prints the texts on the screen and
 * saves target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val updateUrl = RuntimeEnvironment.getApplication().getString(R.string.update_url)
        val updates = UpdateServerStub(updateUrl, File("target/app.ap_"), 1, "1.0").start()
        try {
            launchApp().use { scenario ->
                compose.waitUntil(10_000) { compose.onAllNodesWithText("Проверяем").fetchSemanticsNodes().isEmpty() }
                compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                    .fetchSemanticsNodes()
                    .flatMap { node -> node.config[SemanticsProperties.Text] }
                    .forEach { println(it.text) }
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        } finally {
            updates.stop()
        }
    }
}
