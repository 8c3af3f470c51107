/*
 * Tunnel lifecycle states: two steady ones and two transitions between them.
 */
package com.example.vpnglobal.data

enum class TunnelStatus { DISCONNECTED, CONNECTING, CONNECTED, DISCONNECTING }
