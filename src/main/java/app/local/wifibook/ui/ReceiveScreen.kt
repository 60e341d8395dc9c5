package app.local.wifibook.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ReceiveScreen(
    state: ReceiveUiState,
    onBack: () -> Unit,
    onRequestDefaultSms: () -> Unit,
) {
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Приём", style = MaterialTheme.typography.headlineSmall)
        Text("Код: ${state.pin}", style = MaterialTheme.typography.displaySmall)
        Text("IP этого телефона: ${state.localIp ?: "нет сети"}")
        Text("Имя: ${state.deviceName}")
        Text(state.status)
        LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
        if (state.resultSummary.isNotBlank()) Text(state.resultSummary)
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (state.needDefaultSmsApp) {
            Text("SMS может записать только приложение SMS по умолчанию: сделайте им это приложение и примите SMS ещё раз.")
            Button(onClick = onRequestDefaultSms) { Text("Сделать приложением SMS") }
        }
        TextButton(onClick = onBack) { Text("Назад") }
    }
}
