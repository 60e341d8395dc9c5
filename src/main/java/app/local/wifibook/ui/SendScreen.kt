package app.local.wifibook.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.local.wifibook.net.DiscoveredPeer

@Composable
fun SendScreen(
    state: SendUiState,
    onBack: () -> Unit,
    onDiscover: () -> Unit,
    onPickPeer: (DiscoveredPeer) -> Unit,
    onPinChange: (String) -> Unit,
    onManualIpChange: (String) -> Unit,
    onSend: () -> Unit,
) {
    BackHandler(onBack = onBack)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Отправка", style = MaterialTheme.typography.headlineSmall)
        if (state.loadingData) LinearProgressIndicator(Modifier.fillMaxWidth())
        Text("Контакты: ${state.contactCount}, SMS: ${state.smsCount}, события: ${state.eventCount}, заметки: ${state.noteCount}")
        if (state.notesHint.isNotBlank()) Text(state.notesHint, style = MaterialTheme.typography.bodySmall)
        state.localIp?.let { Text("IP этого телефона: $it") }
        Button(onClick = onDiscover, enabled = !state.discovering) {
            Text(if (state.discovering) "Ищем…" else "Найти телефоны")
        }
        state.peers.forEach { peer ->
            OutlinedButton(onClick = { onPickPeer(peer) }, modifier = Modifier.fillMaxWidth()) {
                Text("${peer.name} (${peer.ip})")
            }
        }
        if (state.peerReady) Text("Получатель: ${state.connectedPeerName} (${state.selectedIp})")
        OutlinedTextField(
            value = state.manualIp,
            onValueChange = onManualIpChange,
            label = { Text("IP вручную") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = state.pin,
            onValueChange = onPinChange,
            label = { Text("Код с другого телефона") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.fillMaxWidth()
        )
        Button(onClick = onSend, enabled = !state.sending && !state.loadingData, modifier = Modifier.fillMaxWidth()) {
            Text("Отправить")
        }
        if (state.sending) LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
        if (state.status.isNotBlank()) Text(state.status)
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        TextButton(onClick = onBack) { Text("Назад") }
    }
}
