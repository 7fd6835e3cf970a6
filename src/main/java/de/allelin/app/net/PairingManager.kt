/*
 * Stores per-server tokens and the wake gateway token in encrypted preferences, and everything
 * else as primitives or Gson JSON in plain preferences. The server list is decoded once at
 * construction into a StateFlow. After that, addServer and removeServer build each new list from
 * the flow's current value, write it back as JSON and then publish it, so the flow is the read
 * source. A wake gateway is split across both stores and is rebuilt only when its host and its
 * token are both present.
 */
package de.allelin.app.net

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import de.allelin.app.model.ServerEntry
import de.allelin.app.model.WoleGateway

import java.lang.reflect.Type

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persistent storage for pairing tokens, last server and server list.
 *
 * Tokens live in EncryptedSharedPreferences (Android Keystore–backed);
 * everything else is stored in plain SharedPreferences.
 */
class PairingManager(context: Context) {

    /**
     * If building the master key or the encrypted file throws, a separate plain file is used
     * instead, so tokens saved there are not found in the encrypted file later.
     */
    private val secure: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "phonecontrol_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    } catch (_: Exception) {
        // Fall back to plain prefs if the Keystore fails.
        context.getSharedPreferences("phonecontrol_secure_fallback", Context.MODE_PRIVATE)
    }

    /**
     * Must be declared, like gson, before _serverList, whose initializer calls loadServers and
     * reads both.
     */
    private val plain: SharedPreferences = context.getSharedPreferences(
        "phonecontrol_plain",
        Context.MODE_PRIVATE,
    )

    private val gson = Gson()

    /** Reactive server list (loaded once at startup, updated on add/remove). */
    private val _serverList = MutableStateFlow(loadServers())
    val serverList: StateFlow<List<ServerEntry>> = _serverList.asStateFlow()

    // ------------------------- token -------------------------

    fun getToken(serverKey: String): String? = secure.getString("token_$serverKey", null)

    fun saveToken(serverKey: String, token: String) {
        // Keys are prefixed per server, so each server key has its own token entry; apply writes
        // asynchronously.
        secure.edit().putString("token_$serverKey", token).apply()
    }

    fun deleteToken(serverKey: String) {
        secure.edit().remove("token_$serverKey").apply()
    }

    // ----------------------- wole token ----------------------

    fun getWole(): WoleGateway? {
        val host = plain.getString("wole_host", null) ?: return null
        // The fallback port matches the default in WoleGateway.
        val port = plain.getInt("wole_port", 8766)
        val token = secure.getString("wole_token", null) ?: return null
        return WoleGateway(host, port, token)
    }

    fun saveWole(gw: WoleGateway) {
        plain.edit()
            .putString("wole_host", gw.host)
            .putInt("wole_port", gw.port)
            .apply()
        // Host and port go to plain storage while the token goes to secure storage, as two
        // separate asynchronous commits.
        secure.edit().putString("wole_token", gw.token).apply()
    }

    fun deleteWole() {
        plain.edit().remove("wole_host").remove("wole_port").apply()
        secure.edit().remove("wole_token").apply()
    }

    // --------------------- server list ------------------------

    private fun loadServers(): List<ServerEntry> {
        val json = plain.getString("servers", null) ?: return emptyList()
        return try {
            // JSON null decodes to null and malformed JSON throws; both yield an empty list rather
            // than failing construction.
            gson.fromJson(json, SERVER_LIST_TYPE) ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun addServer(entry: ServerEntry) {
        // Replacing by key moves the entry to the end: [A, B] plus a new B gives [A, B].
        val list = getServers().filterNot { it.key == entry.key } + entry
        plain.edit().putString("servers", gson.toJson(list)).apply()
        _serverList.value = list
    }

    fun removeServer(entry: ServerEntry) {
        val list = getServers().filterNot { it.key == entry.key }
        plain.edit().putString("servers", gson.toJson(list)).apply()
        _serverList.value = list
    }

    private fun getServers(): List<ServerEntry> = _serverList.value

    // --------------------- last server --------------------------

    fun setLastServer(entry: ServerEntry) {
        plain.edit().putString("last", gson.toJson(entry)).apply()
    }

    fun getLastServer(): ServerEntry? {
        val json = plain.getString("last", null) ?: return null
        return try {
            // Unreadable JSON yields null, as if no last server was set.
            gson.fromJson(json, ServerEntry::class.java)
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        /**
         * The anonymous TypeToken subclass keeps the element type, so Gson builds ServerEntry
         * objects rather than untyped maps.
         */
        private val SERVER_LIST_TYPE: Type = object : TypeToken<List<ServerEntry>>() {}.type
    }
}
