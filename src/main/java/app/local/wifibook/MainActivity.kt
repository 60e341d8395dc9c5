/*
 * Runs a Compose app that moves between Home, Send and Receive screens, asks for contact, SMS,
 * calendar and, by API level, storage and notification permissions, and starts update checks. The
 * activity only sets up the UI. ContactTransferApp keeps the current screen and the permission
 * flag in remembered state, and hands every user action to TransferViewModel, which holds the
 * send, receive and update state. Permissions are checked once on first composition and again
 * after each permission dialog returns.
 */
package app.local.wifibook

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Telephony
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import app.local.wifibook.ui.HomeScreen
import app.local.wifibook.ui.ReceiveScreen
import app.local.wifibook.ui.Screen
import app.local.wifibook.ui.SendScreen
import app.local.wifibook.ui.TransferViewModel

/**
 * Installs the composable inside a Material theme and surface; no state is kept here.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { Surface { ContactTransferApp() } } }
    }
}

/**
 * Asks the system to make this app the default SMS app, the only one allowed to write SMS.
 */
fun defaultSmsAppRequest(context: Context): Intent =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        (context.getSystemService(Context.ROLE_SERVICE) as RoleManager).createRequestRoleIntent(RoleManager.ROLE_SMS)
    } else {
        // Before Android Q there is no RoleManager, so this uses the older change-default intent,
        // which names this package in an extra.
        Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT)
            .putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.packageName)
    }

@Composable
fun ContactTransferApp(vm: TransferViewModel = viewModel()) {
    val context = LocalContext.current
    var screen by remember { mutableStateOf(Screen.Home) }
    // Whether the core contact, SMS and calendar permissions are all granted.
    var hasPermissions by remember { mutableStateOf(false) }

    // Rebuilt on each recomposition; the extras depend on API level. For example, API 30 gives the
    // five core permissions plus READ_EXTERNAL_STORAGE (6), API 28 adds WRITE_EXTERNAL_STORAGE too
    // (7), and API 34 adds POST_NOTIFICATIONS instead (6).
    val required = buildList {
        add(Manifest.permission.READ_CONTACTS)
        add(Manifest.permission.WRITE_CONTACTS)
        add(Manifest.permission.READ_SMS)
        add(Manifest.permission.READ_CALENDAR)
        add(Manifest.permission.WRITE_CALENDAR)
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }.toTypedArray()

    // Only these decide hasPermissions, so a denied storage or notification permission does not
    // count as missing.
    val coreRequired = arrayOf(
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.READ_SMS,
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR
    )

    // Reads the live grant state, so permissions granted earlier count too, not only those
    // answered in the latest dialog.
    fun checkGranted(): Boolean =
        coreRequired.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    // Ignores the per-permission result map and recomputes the flag from the core set.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { hasPermissions = checkGranted() }
    // The result is ignored; nothing here checks whether the SMS role was granted.
    val smsRoleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {}

    // Keyed on Unit, so it runs once when this composable enters composition. launch() returns at
    // once, so the update check does not wait for the permission dialog.
    LaunchedEffect(Unit) {
        hasPermissions = checkGranted()
        // Ask again if a core permission or any of the optional ones is still missing
        if (!hasPermissions ||
            !required.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        ) permLauncher.launch(required)
        vm.checkForUpdatesOnLaunch()
    }

    when (screen) {
        Screen.Home -> HomeScreen(
            hasPermissions = hasPermissions,
            updateState = vm.updateState,
            onGrantPermissions = { permLauncher.launch(required) },
            onInstallUpdate = { vm.installPendingUpdate() },
            onCheckForUpdateManually = { vm.checkForUpdatesOnLaunch() },
            onDismissUpdate = { vm.dismissUpdateMessage() },
            onSend = {
                vm.prepareSend(context)
                screen = Screen.Send
            },
            onReceive = { vm.startReceive(context); screen = Screen.Receive }
        )
        Screen.Send -> SendScreen(
            state = vm.sendState,
            onBack = { vm.resetSend(); screen = Screen.Home },
            onDiscover = { vm.discoverPeers() },
            onPickPeer = { vm.selectPeer(it) },
            onPinChange = { vm.updatePin(it) },
            onManualIpChange = { vm.updateManualIp(it) },
            onSend = { vm.sendData() }
        )
        // The third argument is passed by position; it starts the default-SMS-app request from
        // defaultSmsAppRequest.
        Screen.Receive -> ReceiveScreen(
            state = vm.receiveState,
            onBack = { vm.stopReceive(); screen = Screen.Home },
            { smsRoleLauncher.launch(defaultSmsAppRequest(context)) }
        )
        else -> {}
    }
}
