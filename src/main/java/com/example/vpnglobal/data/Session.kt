/*
 * Immutable pair of a device id and its access token.
 */
package com.example.vpnglobal.data

data class Session(val deviceId: String, val accessToken: String)
