/*
 * Holds one peer's display name, IP address and optional PIN hint.
 */
package app.local.wifibook.net

data class DiscoveredPeer(val name: String, val ip: String, val pinHint: String = "")
