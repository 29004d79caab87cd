/*
 * Keeps the app settings in SharedPreferences and exposes them as a StateFlow, through one shared
 * instance created by getInstance. The constructor reads every value once into _settings. Each
 * setter writes its key with apply, then replaces the flow value with a copy, so collectors see
 * the change without rereading prefs.
 */
package com.pelnolio.data

import android.content.Context
import android.content.SharedPreferences
import com.pelnolio.model.TrainOperator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsManager private constructor(context: Context) {
    /**
     * The application context is taken, so the shared instance does not keep the context it was
     * given.
     */
    private val prefs: SharedPreferences = context.applicationContext.getSharedPreferences("app_tracking_settings", Context.MODE_PRIVATE)
    /**
     * loadSettings reads prefs, so prefs must be declared above this line for initialization
     * order.
     */
    private val _settings = MutableStateFlow(loadSettings())
    val settings: StateFlow<AppSettingsState> = _settings.asStateFlow()

    private fun loadSettings(): AppSettingsState {
        return AppSettingsState(
            themeMode = prefs.getString("theme_mode", ThemeMode.SYSTEM.name)?.let {
                // valueOf throws on a stored name that matches no constant, and the catch turns
                // that into SYSTEM.
                try { ThemeMode.valueOf(it) } catch (e: Exception) { ThemeMode.SYSTEM }
            } ?: ThemeMode.SYSTEM,
            autoCenterLocation = prefs.getBoolean("auto_center_location", false),
            refreshIntervalSeconds = prefs.getInt("refresh_interval", 30),
            defaultOperator = prefs.getString("default_operator", TrainOperator.ALL.name)?.let {
                try { TrainOperator.valueOf(it) } catch (e: Exception) { TrainOperator.ALL }
            } ?: TrainOperator.ALL,
            hapticFeedbackEnabled = prefs.getBoolean("haptic_feedback", true)
        )
    }

    fun setThemeMode(mode: ThemeMode) {
        // apply saves in the background, so the flow updates before the write reaches disk.
        prefs.edit().putString("theme_mode", mode.name).apply()
        _settings.value = _settings.value.copy(themeMode = mode)
    }

    fun setAutoCenterLocation(enabled: Boolean) {
        prefs.edit().putBoolean("auto_center_location", enabled).apply()
        _settings.value = _settings.value.copy(autoCenterLocation = enabled)
    }

    /**
     * No range check: any Int, including zero or negative, is stored and published.
     */
    fun setRefreshInterval(seconds: Int) {
        prefs.edit().putInt("refresh_interval", seconds).apply()
        _settings.value = _settings.value.copy(refreshIntervalSeconds = seconds)
    }

    fun setDefaultOperator(operator: TrainOperator) {
        prefs.edit().putString("default_operator", operator.name).apply()
        _settings.value = _settings.value.copy(defaultOperator = operator)
    }

    fun setHapticFeedbackEnabled(enabled: Boolean) {
        prefs.edit().putBoolean("haptic_feedback", enabled).apply()
        _settings.value = _settings.value.copy(hapticFeedbackEnabled = enabled)
    }

    companion object {
        @Volatile
        private var instance: SettingsManager? = null

        /**
         * Only the first caller's context builds the instance; contexts passed later are ignored.
         */
        fun getInstance(context: Context): SettingsManager {
            return instance ?: synchronized(this) {
                instance ?: SettingsManager(context).also { instance = it }
            }
        }
    }
}
