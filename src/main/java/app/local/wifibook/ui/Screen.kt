/*
 * Lists the three screens the interface can show as enum constants.
 */
package app.local.wifibook.ui

enum class Screen { Home, Send, Receive }
