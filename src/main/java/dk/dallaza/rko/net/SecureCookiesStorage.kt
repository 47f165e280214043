/*
 * Keeps a Ktor client's cookies in a single entry of Android EncryptedSharedPreferences, encrypted
 * with a MasterKeys key. Every operation reads the whole entry, parses it into cookies, edits that
 * list in memory and writes the whole list back, so cookies are keyed by name alone. The suspend
 * calls run this work on Dispatchers.IO.
 */
package dk.dallaza.rko.net

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import io.ktor.client.plugins.cookies.CookiesStorage
import io.ktor.http.Cookie
import io.ktor.http.Url
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SecureCookiesStorage(context: Context) : CookiesStorage {
    private val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)

    private val encryptedSharedPreferences = EncryptedSharedPreferences.create(
        "encrypted_cookie_prefs",
        masterKeyAlias,
        context,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    override suspend fun addCookie(requestUrl: Url, cookie: Cookie) {
        withContext(Dispatchers.IO) {
            val existingCookies = getAll().toMutableList()
            // Dropping any cookie with the same name first makes a newer cookie replace an older
            // one.
            existingCookies.removeAll { it.name == cookie.name }
            existingCookies.add(cookie)
            saveCookies(existingCookies)
        }
    }

    suspend fun removeCookie(cookieName: String) {
        withContext(Dispatchers.IO) {
            val existingCookies = getAll().toMutableList()
            existingCookies.removeAll { it.name == cookieName }
            saveCookies(existingCookies)
        }
    }

    override suspend fun get(requestUrl: Url): List<Cookie> {
        return withContext(Dispatchers.IO) {
            // Every stored cookie is returned, whatever requestUrl is.
            getAll()
        }
    }

    override fun close() {
        // No cleanup required.
    }

    private fun getAll(): List<Cookie> {
        encryptedSharedPreferences.getString("cookies", null)?.let { data ->
            return data.split(";").mapNotNull { part ->
                val tokens = part.split("=")
                // Only parts with exactly two tokens become cookies, so an empty stored string
                // gives an empty list and "a=b=c" is skipped.
                if (tokens.size == 2) {
                    Cookie(tokens[0], tokens[1])
                } else {
                    null
                }
            }
        }
        return emptyList()
    }

    private fun saveCookies(cookies: List<Cookie>) {
        // Only name and value are written, as name=value pairs joined by semicolons.
        val serialized = cookies.joinToString(";") { "${it.name}=${it.value}" }
        encryptedSharedPreferences.edit().putString("cookies", serialized).apply()
    }
}
