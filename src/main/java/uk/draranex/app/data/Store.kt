/*
 * Wraps an EncryptedSharedPreferences file, which encrypts key names deterministically with
 * AES-SIV and values with AES-GCM under an AES-256 master key. Setters use apply(), so reads see
 * new values at once while disk writes happen in the background.
 */
package uk.draranex.app.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Persists the server URL, the session token and related settings in encrypted storage. */
class Store(context: Context) {

    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "draranex_secure",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    var serverUrl: String
        get() = prefs.getString("server_url", DEFAULT_SERVER) ?: DEFAULT_SERVER
        set(value) = prefs.edit().putString("server_url", value.trim()).apply()

    var token: String?
        get() = prefs.getString("token", null)
        set(value) = prefs.edit().putString("token", value).apply()

    var email: String
        get() = prefs.getString("email", "") ?: ""
        set(value) = prefs.edit().putString("email", value).apply()

    /** The network we were last on; the last target used on it is kept per network id. */
    var lastNetworkId: Int
        get() = prefs.getInt("last_network", -1)
        set(value) = prefs.edit().putInt("last_network", value).apply()

    /**
     * Each network has its own key, so network 5 reads "target_5", and an unset entry gives an
     * empty string.
     */
    fun lastTarget(networkId: Int): String = prefs.getString("target_$networkId", "") ?: ""

    fun setLastTarget(networkId: Int, value: String) =
        prefs.edit().putString("target_$networkId", value).apply()

    /**
     * Only the token is removed; URL, email and saved targets remain.
     */
    fun signOut() = prefs.edit().remove("token").apply()

    companion object { const val DEFAULT_SERVER = "https://radio-server.example" }
}
