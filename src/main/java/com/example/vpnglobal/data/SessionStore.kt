/*
 * Derives an install identifier and keeps the device id and access token in private preferences.
 * session returns a value only when both strings are stored.
 */
package com.example.vpnglobal.data

import android.content.Context
import android.provider.Settings

import java.security.MessageDigest
import java.util.UUID

class SessionStore(private val context: Context) {
    private val preferences = context.getSharedPreferences("vpn_session", Context.MODE_PRIVATE)

    fun installId(): String {
        val identity = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
        if (identity != null) {
            // Hashes the package name and ANDROID_ID with SHA-256 into 64 lowercase hex
            // characters, so each package gets a different id.
            val digest = MessageDigest.getInstance("SHA-256").digest("${context.packageName}:$identity".toByteArray())
            return digest.joinToString("") { "%02x".format(it) }
        }
        // Without a usable ANDROID_ID, a random UUID is generated once and reused after that.
        val fallback = "install_id_fallback"
        return preferences.getString(fallback, null) ?: UUID.randomUUID().toString().also {
            preferences.edit().putString(fallback, it).apply()
        }
    }

    fun session(): Session? {
        val deviceId = preferences.getString("device_id", null) ?: return null
        val token = preferences.getString("access_token", null) ?: return null
        return Session(deviceId, token)
    }

    fun save(session: Session) {
        // Both values go in one edit, so apply commits them together.
        preferences.edit()
            .putString("device_id", session.deviceId)
            .putString("access_token", session.accessToken)
            .apply()
    }
}
