/*
 * Saves the app language in the private "trqbyd" preferences and builds a context whose
 * configuration uses that locale and its layout direction; getLang falls back to English when
 * nothing is stored.
 */
package dev.baddad.trqbyd.util

import android.content.Context
import android.content.res.Configuration
import java.util.Locale

/** App-level locale override (EN/AR). */
object LocaleManager {
    private const val PREFS = "trqbyd"
    private const val KEY   = "lang"
    const val EN = "en"
    const val AR = "ar"

    fun getLang(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, EN) ?: EN

    fun setLang(ctx: Context, lang: String) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, lang).apply()
    }

    fun isArabic(ctx: Context): Boolean = getLang(ctx) == AR

    /** Returns a context with the saved locale applied. */
    fun wrap(ctx: Context): Context {
        val locale = Locale(getLang(ctx))
        // Also replaces the process-wide default locale, so Locale-based formatting follows the
        // saved language.
        Locale.setDefault(locale)
        val cfg = Configuration(ctx.resources.configuration)
        cfg.setLocale(locale)
        cfg.setLayoutDirection(locale)
        return ctx.createConfigurationContext(cfg)
    }
}
