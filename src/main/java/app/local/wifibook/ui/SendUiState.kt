/*
 * Holds the send screen's state as one immutable value, covering the loaded payload and its
 * counts, peer discovery, the chosen target address, PIN and send progress.
 */
package app.local.wifibook.ui

import app.local.wifibook.data.TransferPayload
import app.local.wifibook.net.DiscoveredPeer

/**
 * Defaults give the idle start: nothing loaded, no peers found, empty addresses and PIN, zero
 * progress and no error.
 */
data class SendUiState(
    val loadingData: Boolean = false,
    val payload: TransferPayload? = null,
    val contactCount: Int = 0,
    val smsCount: Int = 0,
    val eventCount: Int = 0,
    val noteCount: Int = 0,
    val notesHint: String = "",
    val discovering: Boolean = false,
    val peers: List<DiscoveredPeer> = emptyList(),
    val selectedIp: String = "",
    val manualIp: String = "",
    val pin: String = "",
    val peerReady: Boolean = false,
    val connectedPeerName: String = "",
    val sending: Boolean = false,
    val progress: Float = 0f,
    val status: String = "",
    val error: String? = null,
    val done: Boolean = false,
    val localIp: String? = null,
)
