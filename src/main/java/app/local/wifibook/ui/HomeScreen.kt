package app.local.wifibook.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun HomeScreen(
    hasPermissions: Boolean,
    updateState: UpdateUiState,
    onGrantPermissions: () -> Unit,
    onInstallUpdate: () -> Unit,
    onCheckForUpdateManually: () -> Unit,
    onDismissUpdate: () -> Unit,
    onSend: () -> Unit,
    onReceive: () -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Перенос данных по Wi-Fi", style = MaterialTheme.typography.headlineSmall)
        Text("Контакты, SMS, календарь и заметки переходят на другой телефон в той же сети Wi-Fi.")
        if (hasPermissions) {
            Button(onClick = onSend, modifier = Modifier.fillMaxWidth()) { Text("Отправить данные") }
            Button(onClick = onReceive, modifier = Modifier.fillMaxWidth()) { Text("Получить данные") }
        } else {
            Text("Нет доступа к контактам, SMS и календарю.", color = MaterialTheme.colorScheme.error)
            Button(onClick = onGrantPermissions, modifier = Modifier.fillMaxWidth()) { Text("Разрешить доступ") }
        }
        OutlinedButton(onClick = onCheckForUpdateManually, enabled = !updateState.checking) {
            Text("Проверить обновления")
        }
        updateState.message?.let { message ->
            Text(message)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (updateState.apkFile != null) Button(onClick = onInstallUpdate) { Text("Установить") }
                TextButton(onClick = onDismissUpdate) { Text("Скрыть") }
            }
        }
    }
}
