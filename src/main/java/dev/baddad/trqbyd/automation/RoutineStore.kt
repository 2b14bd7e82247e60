/*
 * Stores all routines as one JSON array string under "routines" in private SharedPreferences, and
 * converts each routine to and from a compact JSON object. Every change loads the whole list,
 * edits it in memory and saves it all back, so upsert and delete each do a read-modify-write with
 * no synchronization.
 */
package dev.baddad.trqbyd.automation

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Routine persistence: a single JSON list in SharedPreferences.
 */
object RoutineStore {
    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences("trqbyd_prefs", Context.MODE_PRIVATE)

    /**
     * Any parse failure, even in a single routine, discards the whole list and returns an empty
     * one.
     */
    fun load(c: Context): List<Routine> = runCatching {
        val arr = JSONArray(sp(c).getString("routines", "[]") ?: "[]")
        (0 until arr.length()).map { fromJson(arr.getJSONObject(it)) }
    }.getOrDefault(emptyList())

    fun save(c: Context, list: List<Routine>) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a following load sees the change.
        sp(c).edit().putString("routines", arr.toString()).apply()
    }

    /** Insert or replace a routine by id. */
    fun upsert(c: Context, r: Routine) {
        val list = load(c).toMutableList()
        val i = list.indexOfFirst { it.id == r.id }
        if (i >= 0) list[i] = r else list.add(r)
        save(c, list)
    }

    fun delete(c: Context, id: String) {
        save(c, load(c).filterNot { it.id == id })
    }

    /**
     * The id is the first eight characters of a random UUID string.
     */
    fun newId(): String = UUID.randomUUID().toString().take(8)

    // ── Wire format ──

    fun toJson(r: Routine): JSONObject = JSONObject().apply {
        put("id", r.id); put("name", r.name); put("enabled", r.enabled)
        put("tsig", r.trigger.signal); put("top", r.trigger.op); put("tval", r.trigger.value)
        val arr = JSONArray()
        r.actions.forEach { arr.put(JSONObject().put("c", it.control).put("l", it.label)) }
        put("actions", arr)
        // Guard keys are written only when a guard signal is set; fromJson turns a missing "gsig"
        // back into null.
        r.guardSignal?.let { put("gsig", it); put("gop", r.guardOp); put("gval", r.guardValue) }
    }

    fun fromJson(o: JSONObject): Routine {
        val acts = mutableListOf<ActRef>()
        val arr = o.optJSONArray("actions") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val a = arr.getJSONObject(i)
            acts.add(ActRef(a.optString("c"), a.optString("l")))
        }
        return Routine(
            id = o.optString("id", newId()),
            name = o.optString("name", "Routine"),
            enabled = o.optBoolean("enabled", true),
            trigger = Trigger(o.optString("tsig"), o.optString("top", "=="), o.optDouble("tval", 0.0)),
            actions = acts,
            guardSignal = if (o.has("gsig")) o.optString("gsig") else null,
            guardOp = o.optString("gop", "=="),
            guardValue = o.optDouble("gval", 0.0),
        )
    }
}
