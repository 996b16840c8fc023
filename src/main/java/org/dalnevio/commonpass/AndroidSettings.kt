/*
 * Adapts Android SharedPreferences to the multiplatform ObservableSettings interface. Every write
 * opens a fresh editor and ends in applyOrCommit, so the constructor's commit flag governs all
 * writes. Doubles are stored as Long bits. The OrNull getters test hasKey first. addListener
 * returns a Listener whose deactivate unregisters the callback.
 */
package org.dalnevio.commonpass

import android.content.Context
import android.content.SharedPreferences

import com.russhwolf.settings.ExperimentalListener
import com.russhwolf.settings.ObservableSettings
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SettingsListener

class AndroidSettings(
    private val delegate: SharedPreferences,
    private val commit: Boolean = false
): ObservableSettings {
    override val keys: Set<String> get() = delegate.all.keys
    override val size: Int get() = delegate.all.size

    /**
     * commit writes synchronously before returning, while apply queues the write. The Boolean
     * result of commit is dropped.
     */
    private fun SharedPreferences.Editor.applyOrCommit() {
        if (commit) commit() else apply()
    }

    /**
     * Removes each current key in one editor, so clearing costs a single apply or commit.
     */
    override fun clear() = delegate.edit().apply { delegate.all.keys.forEach { remove(it) } }.applyOrCommit()

    override fun remove(key: String) = delegate.edit().remove(key).applyOrCommit()

    override fun hasKey(key: String): Boolean = delegate.contains(key)

    override fun putInt(key: String, value: Int) = delegate.edit().putInt(key, value).applyOrCommit()

    override fun getInt(key: String, defaultValue: Int): Int = delegate.getInt(key, defaultValue)

    /**
     * hasKey guards the read, so the 0 default only fills getInt's parameter and an absent key
     * yields null.
     */
    override fun getIntOrNull(key: String): Int? = if (hasKey(key)) getInt(key, 0) else null

    override fun putLong(key: String, value: Long) = delegate.edit().putLong(key, value).applyOrCommit()

    override fun getLong(key: String, defaultValue: Long): Long = delegate.getLong(key, defaultValue)

    override fun getLongOrNull(key: String): Long? = if (hasKey(key)) getLong(key, 0L) else null

    override fun putString(key: String, value: String) = delegate.edit().putString(key, value).applyOrCommit()

    override fun getString(key: String, defaultValue: String): String = delegate.getString(key, defaultValue) ?: defaultValue

    override fun getStringOrNull(key: String): String? = if (hasKey(key)) delegate.getString(key, "") else null

    override fun putFloat(key: String, value: Float) = delegate.edit().putFloat(key, value).applyOrCommit()

    override fun getFloat(key: String, defaultValue: Float): Float = delegate.getFloat(key, defaultValue)

    override fun getFloatOrNull(key: String): Float? = if (hasKey(key)) getFloat(key, 0F) else null

    /**
     * Stores the double's IEEE 754 bit pattern, so values round-trip exactly; for example, 1.0 is
     * saved as 4607182418800017408.
     */
    override fun putDouble(key: String, value: Double) = delegate.edit().putLong(key, value.toBits()).applyOrCommit()

    /**
     * The default is converted to bits as well, so a missing key decodes back to exactly
     * defaultValue.
     */
    override fun getDouble(key: String, defaultValue: Double): Double =
        Double.fromBits(delegate.getLong(key, defaultValue.toBits()))

    override fun getDoubleOrNull(key: String): Double? =
        if (hasKey(key)) Double.fromBits(delegate.getLong(key, 0.0.toBits())) else null

    override fun putBoolean(key: String, value: Boolean) = delegate.edit().putBoolean(key, value).applyOrCommit()

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean = delegate.getBoolean(key, defaultValue)

    override fun getBooleanOrNull(key: String): Boolean? = if (hasKey(key)) getBoolean(key, false) else null

    @ExperimentalListener
    override fun addListener(key: String, callback: () -> Unit): SettingsListener {
        // Snapshot at registration. The callback fires only when a later change makes the value
        // differ from it, so rewriting the same value stays silent.
        var prevValue = delegate.all[key]
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, updatedKey ->
            if (updatedKey == key) {
                val updatedValue = delegate.all[key]
                if (prevValue != updatedValue) {
                    callback()
                    prevValue = updatedValue
                }
            }
        }
        // SharedPreferences keeps listeners weakly, so the caller must hold the returned Listener
        // for callbacks to continue.
        delegate.registerOnSharedPreferenceChangeListener(listener)
        return Listener(delegate, listener)
    }

    @ExperimentalListener
    class Listener(
        private val preferences: SharedPreferences,
        private val listener: SharedPreferences.OnSharedPreferenceChangeListener
    ): SettingsListener {
        override fun deactivate() = preferences.unregisterOnSharedPreferenceChangeListener(listener)
    }

    class Factory(context: Context): Settings.Factory {
        /**
         * Holds the application context rather than the given one, so a Factory never pins an
         * Activity.
         */
        private val appContext = context.applicationContext

        override fun create(name: String?): Settings{
            // A null name falls back to the "<packageName>_preferences" file, opened in private
            // mode.
            val delegate =
                appContext.getSharedPreferences(name ?: "${appContext.packageName}_preferences", Context.MODE_PRIVATE)
            return AndroidSettings(delegate)
        }

    }
}
