/*
 * Keeps theme, flow and text scale in the private "reading_prefs" SharedPreferences file. Theme
 * and flow are loaded once into StateFlows, so observers see a setter's value at once while
 * apply() writes it to disk in the background. textScale has no flow and is read from storage on
 * every access.
 */
package io.github.lanleno.reader.text

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Persisted reading preferences for the PDF text-reflow reader. */
class ReadingPrefs(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("reading_prefs", Context.MODE_PRIVATE)

    /**
     * A missing or unrecognised stored name makes valueOf throw, and runCatching falls back to
     * LIGHT.
     */
    private val _theme = MutableStateFlow(
        runCatching { TextTheme.valueOf(prefs.getString("theme", null).orEmpty()) }
            .getOrDefault(TextTheme.LIGHT),
    )
    val theme: StateFlow<TextTheme> = _theme.asStateFlow()
    fun setTheme(theme: TextTheme) {
        // The flow is updated before the write is queued, so collectors never wait on disk.
        _theme.value = theme
        prefs.edit().putString("theme", theme.name).apply()
    }

    private val _flow = MutableStateFlow(
        runCatching { TextFlow.valueOf(prefs.getString("flow", null).orEmpty()) }
            .getOrDefault(TextFlow.PAGED),
    )
    val flow: StateFlow<TextFlow> = _flow.asStateFlow()
    fun setFlow(flow: TextFlow) {
        _flow.value = flow
        prefs.edit().putString("flow", flow.name).apply()
    }

    /**
     * This has no StateFlow, so a change is not pushed to observers; the default is 1.0.
     */
    var textScale: Float
        get() = prefs.getFloat("text_scale", 1.0f)
        set(value) = prefs.edit().putFloat("text_scale", value).apply()
}
