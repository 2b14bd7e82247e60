package dev.baddad.trqbyd.cinema

import android.content.Context
import dev.baddad.trqbyd.util.Prefs
import org.json.JSONArray
import org.json.JSONObject

/** User-defined streaming apps/websites that the cinema modal offers as
 *  choices. Falls back to a built-in Netflix/Shahid default list when nothing
 *  usable is stored. Persisted as a JSON array in the preferences. */
object CinemaApps {

    data class Entry(val name: String, val url: String)

    val DEFAULTS = listOf(
        Entry("Netflix", "https://www.netflix.com"),
        Entry("Shahid", "https://shahid.mbc.net"),
    )

    fun load(ctx: Context): List<Entry> {
        val raw = Prefs.cinemaAppsJson(ctx)
        if (raw.isBlank()) return DEFAULTS
        /**
         * Unparseable JSON, or an array where no entry has both a name and a url, yields DEFAULTS,
         * so removing every entry brings the defaults back on the next load.
         */
        return runCatching {
            val a = JSONArray(raw)
            buildList {
                for (i in 0 until a.length()) {
                    val o = a.optJSONObject(i) ?: continue
                    val name = o.optString("name").trim()
                    val url = o.optString("url").trim()
                    if (name.isNotBlank() && url.isNotBlank()) add(Entry(name, url))
                }
            }.ifEmpty { DEFAULTS }
        }.getOrDefault(DEFAULTS)
    }

    private fun save(ctx: Context, list: List<Entry>) {
        val a = JSONArray()
        list.forEach { a.put(JSONObject().put("name", it.name).put("url", it.url)) }
        Prefs.setCinemaAppsJson(ctx, a.toString())
    }

    fun add(ctx: Context, name: String, url: String): List<Entry> {
        val norm = normalize(url)
        // An entry with the same url, ignoring case, is dropped and the new one appended, so
        // adding an existing url again moves it last.
        val cur = load(ctx).filterNot { it.url.equals(norm, ignoreCase = true) } +
            Entry(name.trim(), norm)
        save(ctx, cur)
        return cur
    }

    fun remove(ctx: Context, url: String): List<Entry> {
        // The url is matched as given, without normalize, so callers pass the stored url.
        val cur = load(ctx).filterNot { it.url.equals(url, ignoreCase = true) }
        save(ctx, cur)
        return cur
    }

    /** Accept "google.com" / "www.x.com" / full URL; default scheme https. */
    fun normalize(url: String): String {
        val t = url.trim()
        return if (t.startsWith("http://", true) || t.startsWith("https://", true)) t
        else "https://$t"
    }
}
