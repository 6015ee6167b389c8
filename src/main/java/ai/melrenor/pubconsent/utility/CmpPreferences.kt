/*
 * Wraps the app's default SharedPreferences with typed getters and setters, and every write uses
 * edit(commit = true), so it is stored synchronously before the call returns. Dates are kept as
 * formatted strings and parsed back, and keys can be removed one at a time, all at once or by
 * regular expression.
 */
package ai.melrenor.pubconsent.utility

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import java.text.DateFormat
import java.util.Date
import java.util.regex.Pattern

class CmpPreferences(context: Context) {
    private val sharedPreferences: SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Default-locale, date-only format, so the time of day is dropped when a date is stored; a
     * stored string that fails to parse makes getDate return the default.
     */
    private val dateFormat: DateFormat = DateFormat.getDateInstance()

    fun getString(key: String, defaultValue: String): String {
        return sharedPreferences.getString(key, defaultValue) ?: defaultValue
    }

    fun setString(key: String, value: String) {
        sharedPreferences.edit(commit = true) {
            putString(key, value)
        }
    }

    fun getInt(key: String, defaultValue: Int): Int {
        return sharedPreferences.getInt(key, defaultValue)
    }

    fun setInt(key: String, value: Int) {
        sharedPreferences.edit(commit = true) {
            putInt(key, value)
        }
    }

    fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defaultValue)
    }

    fun setBoolean(key: String, value: Boolean) {
        sharedPreferences.edit(commit = true) {
            putBoolean(key, value)
        }
    }

    fun clear() {
        sharedPreferences.edit(commit = true) {
            clear()
        }
    }

    fun removeKey(key: String) {
        sharedPreferences.edit(commit = true) {
            remove(key)
        }
    }

    fun removeKeyByRegex(regex: String) {
        val allKeys = sharedPreferences.all

        val pattern = Pattern.compile(regex)

        allKeys.keys.forEach { key ->
            val matcher = pattern.matcher(key)
            // matches() needs the whole key to fit the pattern: "cmp_.*" removes "cmp_v2", but
            // "cmp_" alone does not, and each removal commits separately.
            if (matcher.matches()) {
                removeKey(key)
            }
        }
    }

    fun setDate(key: String, date: Date) {
        val stringDate = dateFormat.format(date)
        sharedPreferences.edit(commit = true) {
            putString(key, stringDate)
        }
    }

    fun getDate(key: String, defaultValue: Date? = null): Date? {
        // A missing key gives null here, which the trailing elvis operator turns into the default.
        return sharedPreferences.getString(key, null)?.let {
            try {
                dateFormat.parse(it) ?: defaultValue
            } catch (_: Exception) {
                defaultValue
            }
        } ?: defaultValue
    }
}
