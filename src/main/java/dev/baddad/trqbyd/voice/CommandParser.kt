/*
 * Turns speech transcripts into vehicle commands and builds the word lists given to the
 * recognizer. The CMDS table pairs English and Arabic phrases with either a control and action or
 * a special key. match first runs the Arabic keyword parser matchAr, then an exact phrase lookup,
 * then a word-overlap score over every phrase. matchAr resolves results through byCtrl and
 * bySpecial, which reuse table rows through toMatch. isWake detects the wake name and stripWake
 * removes it, so the rest of the utterance can be passed to match.
 */
package dev.baddad.trqbyd.voice

import org.json.JSONArray

/**
 * Maps raw speech transcripts to a vehicle control by matching them against the
 * command list.
 */
object CommandParser {

    /**
     * A table row with a special key gives null control and action, and a row without one gives a
     * null special; spoken is the feedback text.
     */
    data class Match(val control: String?, val action: String?, val special: String?, val spoken: String)

    /**
     * Both phrases and ar feed match through all(), but only phrases go into grammar and
     * fullGrammar.
     */
    private data class Cmd(
        val phrases: List<String>,
        val ar: List<String> = emptyList(),
        val control: String? = null,
        val action: String? = null,
        val special: String? = null,
    )

    /**
     * Row order matters: exact lookup, byCtrl and bySpecial take the first row that fits, and
     * overlap scoring keeps an earlier row on ties.
     */
    private val CMDS: List<Cmd> = listOf(
        Cmd(listOf("open driver window", "driver window open"),
            listOf("افتح نافذة السائق", "نزل نافذة السائق", "نزل زجاج السائق"), control = "Driver window", action = "Open"),
        Cmd(listOf("close driver window", "driver window close"),
            listOf("أغلق نافذة السائق", "ارفع نافذة السائق", "ارفع زجاج السائق"), control = "Driver window", action = "Close"),
        Cmd(listOf("open passenger window", "passenger window open"),
            listOf("افتح نافذة الراكب", "نزل نافذة الراكب"), control = "Passenger window", action = "Open"),
        Cmd(listOf("close passenger window", "passenger window close"),
            listOf("أغلق نافذة الراكب", "ارفع نافذة الراكب"), control = "Passenger window", action = "Close"),
        Cmd(listOf("open rear left window", "rear left open"),
            listOf("افتح النافذة الخلفية اليسرى", "افتح الشباك الخلفي الأيسر"), control = "Rear left", action = "Open"),
        Cmd(listOf("close rear left window", "rear left close"),
            listOf("أغلق النافذة الخلفية اليسرى"), control = "Rear left", action = "Close"),
        Cmd(listOf("open rear right window", "rear right open"),
            listOf("افتح النافذة الخلفية اليمنى", "افتح الشباك الخلفي الأيمن"), control = "Rear right", action = "Open"),
        Cmd(listOf("close rear right window", "rear right close"),
            listOf("أغلق النافذة الخلفية اليمنى"), control = "Rear right", action = "Close"),
        Cmd(listOf("open the roof", "open roof"),
            listOf("افتح فتحة السقف", "افتح السقف"), control = "Sunroof", action = "Open"),
        Cmd(listOf("close the roof", "close roof"),
            listOf("أغلق فتحة السقف", "أغلق السقف"), control = "Sunroof", action = "Close"),
        Cmd(listOf("tilt the roof", "tilt roof"),
            listOf("إمالة فتحة السقف"), control = "Sunroof", action = "Tilt"),
        Cmd(listOf("stop the roof", "stop roof"),
            listOf("أوقف فتحة السقف"), control = "Sunroof", action = "Stop"),
        Cmd(listOf("open the shade", "open shade"),
            listOf("افتح ستارة السقف"), control = "Sunshade", action = "Open"),
        Cmd(listOf("close the shade", "close shade"),
            listOf("أغلق ستارة السقف"), control = "Sunshade", action = "Close"),
        Cmd(listOf("lock the doors", "lock doors", "lock"),
            listOf("اقفل الأبواب", "أغلق الأبواب"), control = "Doors", action = "Lock"),
        Cmd(listOf("unlock the doors", "unlock doors", "unlock"),
            listOf("افتح الأبواب", "إفتح الأقفال"), control = "Doors", action = "Unlock"),
        Cmd(listOf("open the trunk", "open trunk", "open boot"),
            listOf("افتح الصندوق", "افتح صندوق السيارة"), control = "Trunk", action = "Open"),
        Cmd(listOf("close the trunk", "close trunk", "close boot"),
            listOf("أغلق الصندوق"), control = "Trunk", action = "Close"),
        Cmd(listOf("interior light on", "inside light on"),
            listOf("شغل الإضاءة الداخلية"), control = "Interior light", action = "On"),
        Cmd(listOf("interior light off", "inside light off"),
            listOf("أطفئ الإضاءة الداخلية"), control = "Interior light", action = "Off"),
        Cmd(listOf("ambient light on", "mood light on"),
            listOf("شغل الإضاءة المحيطة"), control = "Ambient light", action = "On"),
        Cmd(listOf("ambient light off", "mood light off"),
            listOf("أطفئ الإضاءة المحيطة"), control = "Ambient light", action = "Off"),
        Cmd(listOf("day lights on", "day light on"),
            listOf("شغل أضواء النهار"), control = "Daytime lights", action = "On"),
        Cmd(listOf("day lights off", "day light off"),
            listOf("أطفئ أضواء النهار"), control = "Daytime lights", action = "Off"),

        // Climate
        Cmd(listOf("temperature up", "warmer", "temp up"),
            listOf("ارفع الحرارة", "زد الحرارة"), special = "temp_up"),
        Cmd(listOf("temperature down", "colder", "temp down"),
            listOf("اخفض الحرارة", "قلل الحرارة"), special = "temp_down"),
        Cmd(listOf("air conditioner on", "air conditioning on", "cooling on", "air on"),
            listOf("شغل المكيف", "شغل التكييف"), special = "ac_on"),
        Cmd(listOf("air conditioner off", "air conditioning off", "cooling off", "air off"),
            listOf("أطفئ المكيف", "أوقف التكييف"), special = "ac_off"),
        Cmd(listOf("recirculate", "recirculate air", "recycle air"),
            listOf("إعادة تدوير الهواء", "الهواء الداخلي"), special = "recirc"),
        Cmd(listOf("fresh air", "outside air"),
            listOf("الهواء الخارجي"), special = "fresh"),

        // Dashboard (cluster) display
        Cmd(listOf("restore dashboard", "restore the dashboard", "bring back dashboard", "reset dashboard"),
            listOf("أرجع لوحة العدادات", "استعد اللوحة"), special = "cluster_back"),
        Cmd(listOf("show maps on the dashboard", "show maps on dashboard", "map on dashboard",
                   "navigation on dashboard", "show navigation on the dashboard"),
            listOf("اعرض الخريطة على اللوحة", "الخريطة على لوحة العدادات"), special = "cluster_maps"),
        Cmd(listOf("cast to dashboard", "show on dashboard", "cast dashboard", "project to dashboard"),
            listOf("اعرض على اللوحة", "بث إلى اللوحة"), special = "cluster_cast"),
    )

    // Spoken feedback for specials
    private val SPOKEN = mapOf(
        "temp_up" to "Temperature up",
        "temp_down" to "Temperature down",
        "ac_on" to "A/C on",
        "ac_off" to "A/C off",
        "recirc" to "Recirculate",
        "fresh" to "Fresh air",
        "cluster_back" to "Restore dashboard",
        "cluster_maps" to "Showing maps on the dashboard",
        "cluster_cast" to "Casting to the dashboard",
    )

    /**
     * These are compared as whole normalized phrases in isWake and added to the English and Arabic
     * grammars; WAKE_AR is matched as substrings and removed in stripWake.
     */
    private val WAKE = listOf("tee are cue", "tea are queue", "tee are queue",
                              "tea are cue", "tee r cue")
    // Arabic wake addressings
    private val WAKE_AR = listOf("ترك", "يا ترك", "يا سيارة", "تي ار كيو", "تي آر كيو")

    // ---- Arabic parser ----
    // Distinctive Arabic control keywords; grammarFor("ar") builds the decode-bias
    // grammar from them.
    private val AR_WORDS = listOf(
        // open / close / lock / unlock / temp / ac words
        "افتح", "إفتح", "افتحي", "افتتح", "افتعل", "فتح", "تفتح",
        "سكر", "سكّر", "سكِّر", "أغلق", "اغلق",
        "نزل", "نزّل", "ارفع", "ارفعي", "طلع", "طلّع", "طالع",
        "شغل", "شغّل", "فعّل", "فعل", "طفي", "طفّي", "أطفئ", "اطفئ",
        "بطل", "بطّل",
        "اقفل", "قفل", "زد", "زود", "زوّد", "كبّر", "قلل", "قلّل", "صغّر", "اخفض", "خفض", "أوقف", "اوقف",
        "إمالة", "اعرض", "عرض", "بث", "ارجع", "رجّع", "استعد",
        // vehicle parts
        "الشباك", "شباك", "النافذة", "نافذة", "الزجاج", "زجاج", "القزاز", "قزاز",
        "الباب", "الأبواب", "باب",
        "الصندوق", "صندوق", "الشنطة", "شنطة", "البوت", "المكيف", "مكيف", "المكيّف",
        "التكييف", "تكييف", "تبريد", "الحرارة", "حرارة",
        "السقف", "سقف", "فتحة", "غطاء", "غطا", "الشمس", "الستارة", "ستارة",
        "الأضواء", "الإضاءة", "الهواء", "اللوحة", "العدادات", "الخريطة",
        // sunroof / sunshade / trunk spellings, seats and directions
        "صنروف", "سنروف", "صنرو", "صنشيد", "سنشيد", "صنشيز", "صنع شيد", "شيز", "ترانك", "ترنك",
        "السائق", "سائق", "السواق", "سواق", "الراكب", "راكب", "قدام", "ورا",
        "الخلفي", "الخلفية", "خلفي", "اليمين", "اليمنى", "الأيمن",
        "اليسار", "اليسرى", "الأيسر",
        "الداخلية", "المحيطة", "النهار", "الخارجي", "الداخلي",
    )

    /** Decode-bias grammar (distinctive Arabic control words), for on-device dictation. */
    fun grammarFor(lang: String): String =
        if (lang == "ar") JSONArray(AR_WORDS.plus(WAKE).plus(WAKE_AR).plus("[unk]")).toString()
        else fullGrammar()

    /**
     * Take an Arabic utterance and figure out the vehicle command. We match
     * ATOMS (a verb + a part) rather than whole phrases, so noisy transcripts
     * still match as long as the verb and part survive.
     * Non-command Arabic returns null.
     */
    fun matchAr(raw: String): Match? {
        // Text with no character in the Arabic Unicode block (0x600–0x6FF) returns null, so
        // English goes straight to phrase matching in match.
        if (raw.none { it.code in 0x600..0x6FF }) return null
        // This is a plain substring test, so a keyword counts even inside a longer word.
        fun has(vararg ws: String) = ws.any { raw.contains(it) }
        // The roof word "فتحة" holds the open atom "فتح", so the open verbs are looked for without it.
        val verbs = raw.replace("فتحة", "")
        // The verbs list also holds lowering verbs, so lowering a window counts as Open, as in the
        // table's own driver-window phrases.
        val open = listOf("افتح", "إفتح", "افتحي", "افتتح", "افتعل", "فتح", "تفتح", "نزل", "نزّل", "نزّلي").any { verbs.contains(it) }
        // The flags are not exclusive; every branch below tests open before close, so an utterance
        // that hits both lists resolves to the open side.
        val close = has("سكر", "سكّر", "سكِّر", "أغلق", "اغلق", "اقفل", "ارفع", "ارفعي", "طلع", "طلّع", "طالع")
        val on = has("شغل", "شغّل", "فعّل", "فعل")
        val off = has("طفي", "طفّي", "أطفئ", "اطفئ", "أوقف", "اوقف", "بطل", "بطّل")

        // These side flags are read only by the window branch.
        val across = has("خلفي", "خلفية", "الخلفي", "الخلفية", "ورا")
        val right = has("يمين", "اليمنى", "الأيمن")
        val left = has("يسار", "اليسرى", "الأيسر")

        // The part branches run in a fixed priority, and the first part found returns even when it
        // returns null. A transcript naming a window with no verb gives null, even if it also
        // names the trunk.
        if (has("شباك", "نافذة", "زجاج", "قزاز")) {
            // A rear word without a side word, or with neither, falls through to the driver
            // window.
            val w = when {
                has("راكب") -> "Passenger window"
                across && right -> "Rear right"
                across && left -> "Rear left"
                else -> "Driver window"
            }
            return when { open -> byCtrl(w, "Open"); close -> byCtrl(w, "Close"); else -> null }
        }
        // Shade is tested before roof because the table's shade phrases also contain the roof
        // word, which the roof branch would otherwise claim.
        if (has("صنشيز", "صنشيد", "سنشيد", "صنع شيد", "شيز", "ستارة")) {
            return when { open -> byCtrl("Sunshade", "Open"); close -> byCtrl("Sunshade", "Close"); else -> null }
        }
        if (has("صندوق", "شنطة", "البوت", "ترانك", "ترنك")) {
            return when { open -> byCtrl("Trunk", "Open"); close -> byCtrl("Trunk", "Close"); else -> null }
        }
        // Tilt is tested before the open flag, so a tilt phrase is not treated as opening the
        // roof.
        if (has("غطا", "غطاء", "فتحة", "سقف", "صنروف", "سنروف", "صنرو")) {
            return when {
                has("إمالة", "امالة") -> byCtrl("Sunroof", "Tilt")
                open -> byCtrl("Sunroof", "Open")
                close -> byCtrl("Sunroof", "Close")
                else -> null
            }
        }
        // Door lock words are checked before unlock words and include the close verbs, so a door
        // phrase holding both resolves to Lock.
        if (has("باب", "أبواب")) {
            return when {
                has("اقفل", "قفل", "سكر", "سكّر", "أغلق", "اغلق", "بطل") -> byCtrl("Doors", "Lock")
                has("افتح", "إفتح", "فتح", "افتتح") -> byCtrl("Doors", "Unlock")
                else -> null
            }
        }
        // The climate unit also accepts the open verbs as on and the close verbs as off.
        if (has("مكيف", "مكيّف", "تكييف", "تبريد")) {
            return when {
                on || open -> bySpecial("ac_on")
                off || close -> bySpecial("ac_off")
                else -> null
            }
        }
        // The up list is tested before the down list, so a phrase holding words from both raises
        // the temperature.
        if (has("حرارة")) {
            return when {
                has("ارفع", "زد", "زود", "زوّد", "كبّر", "رفع", "دفي", "سخن") -> bySpecial("temp_up")
                has("نزل", "قلل", "قلّل", "صغّر", "خفض", "اخفض", "برد") -> bySpecial("temp_down")
                else -> null
            }
        }
        // Recirculate is checked before fresh air.
        if (has("هواء")) {
            return when {
                has("داخلي", "الداخلي", "تدوير") -> bySpecial("recirc")
                has("خارجي", "الخارجي") -> bySpecial("fresh")
                else -> null
            }
        }
        // A map word alone is not enough; a show verb or a dashboard word must also appear.
        // cluster_cast is never produced here, but its Arabic phrases can still match in match's
        // table steps.
        if (has("الخريطة", "خريطة") && has("اعرض", "عرض", "اللوحة", "العدادات", "بث")) {
            return bySpecial("cluster_maps")
        }
        // Restoring the dashboard needs both a return verb and a dashboard word.
        if (has("ارجع", "رجّع", "استعد") && has("اللوحة", "العدادات")) {
            return bySpecial("cluster_back")
        }
        // Lights default to the interior light when no ambient or daytime word appears.
        if (has("الإضاءة", "الأضواء", "إضاءة", "أضواء", "ضوء", "النور")) {
            val name = when {
                has("المحيطة", "محيطة") -> "Ambient light"
                has("النهار", "نهار") -> "Daytime lights"
                else -> "Interior light"
            }
            return when { on || open -> byCtrl(name, "On"); off || close -> byCtrl(name, "Off"); else -> null }
        }
        // A null result here does not end parsing; match goes on to the phrase steps.
        return null
    }

    /**
     * Returns the first row with this control and action; without one it builds a Match whose
     * spoken text is "$c $a".
     */
    private fun byCtrl(c: String, a: String): Match {
        val m = CMDS.find { it.control == c && it.action == a }
        return if (m != null) toMatch(m) else Match(c, a, null, "$c $a")
    }

    /**
     * Returns the first row with this special key; without one the spoken text comes from SPOKEN,
     * or is the key itself.
     */
    private fun bySpecial(s: String): Match {
        val m = CMDS.find { it.special == s }
        return if (m != null) toMatch(m) else Match(null, null, s, SPOKEN[s] ?: s)
    }

    /**
     * Holds only English phrases, without wake words, plus the "[unk]" token, which match treats
     * as no input.
     */
    fun grammar(): String {
        val words = CMDS.flatMap { it.phrases }
        return JSONArray(words + "[unk]").toString()
    }

    /** Larger constrained grammar for English: command phrases + wake words. */
    fun fullGrammar(): String {
        // Same as grammar but with the exact wake phrases added, so the recognizer can emit the
        // name.
        val words = CMDS.flatMap { it.phrases } + WAKE
        return JSONArray(words + "[unk]").toString()
    }

    /** True when the utterance addresses the assistant ("tee are cue ..."). */
    fun isWake(raw: String): Boolean {
        // Any transcript containing an Arabic wake addressing as a substring counts, before any
        // normalization.
        if (WAKE_AR.any { raw.contains(it) }) return true
        // Normalizing turns "Tee. Are. Cue." into "tee are cue", so dots and extra spaces do not
        // split the regex words.
        val n = raw.lowercase().replace(".", " ").replace(Regex("\\s+"), " ").trim()
        if (n.isEmpty()) return false
        // Form-based wake match (tolerant): accept any utterance containing all of
        //   • a "T"-sound  (tee / tea / ti / t / d)
        //   • an "R"-sound (are / ar / r)
        //   • a "Q"-sound  (cue / queue / kew / q)
        // as separate words, in any order; otherwise fall back to the exact wake phrases.
        val tPart = Regex("\\b(tee|tea|ti|t|d)\\b").containsMatchIn(n)
        // \b keeps a word such as "tree" from counting as a T-sound; only standalone forms do.
        val arPart = Regex("\\b(are|ar|r)\\b").containsMatchIn(n)
        val qPart = Regex("\\b(cue|queue|kew|q)\\b").containsMatchIn(n)
        // All three sounds must be present in any order, so "q are d" is also accepted.
        if (tPart && arPart && qPart) return true
        return n in WAKE
    }

    /** Parse a transcript. Arabic atoms first, then exact phrase, else best token-overlap command. */
    fun match(raw: String): Match? {
        // An Arabic transcript the keyword parser cannot place still gets the exact and overlap
        // checks against the ar phrases.
        matchAr(raw)?.let { return it }
        val lower = raw.lowercase().trim()
        // A transcript that is blank or just the "[unk]" token gives null.
        if (lower.isBlank() || lower == "[unk]") return null
        // The exact check ignores case and outer spaces but not inner spacing or punctuation.
        CMDS.find { c -> c.all().any { it.lowercase() == lower } }?.let { return toMatch(it) }
        // The transcript becomes a set of words, so repeated words count once.
        val l = lower.split(" ").filter { it.isNotBlank() }.toSet()
        var best: Cmd? = null
        var bestScore = 0.0
        for (c in CMDS) {
            for (phrase in c.all()) {
                val p = phrase.lowercase().split(" ").toSet()
                // The score is the share of the phrase's words found in the transcript; extra
                // transcript words cost nothing. For "open window", "open driver window" scores
                // 2/3 ≈ 0.67 and is reached first, so Driver window Open wins its tie with the
                // passenger phrase.
                val score = p.intersect(l).size.toDouble() / p.size
                if (score > bestScore) { bestScore = score; best = c }
            }
        }
        // Below 0.6 nothing is returned; "open" alone reaches at best 1/2 against "open roof" and
        // gives null.
        return if (bestScore >= 0.6 && best != null) toMatch(best) else null
    }

    /**
     * English phrases come before Arabic ones, so for the same row the English phrase is scored
     * first.
     */
    private fun Cmd.all() = phrases + ar

    /**
     * Specials speak their SPOKEN text or the key itself; controls speak "control action", such as
     * "Trunk Open".
     */
    private fun toMatch(c: Cmd) = Match(
        control = c.control, action = c.action, special = c.special,
        spoken = c.special?.let { SPOKEN[it] ?: it } ?: "${c.control} ${c.action}",
    )

    /**
     * Pull the command out of a wake-word utterance: drop the name, filler words,
     * and the Arabic wake addressings. "tee are cue open the roof" -> "open the roof".
     */
    fun stripWake(raw: String): String {
        // Drop the latin name/filler words (not a bare "t") and the Arabic wake addressings.
        var s = raw.lowercase().replace(".", " ")
        // Word boundaries keep these words from being cut out of longer words, but they are
        // removed anywhere in the text, so "tea are queue. close trunk" becomes "close trunk" and
        // a later standalone "are" is dropped as well.
        for (w in listOf("tee", "tea", "are", "ar", "cue", "queue", "kew") + WAKE_AR) {
            s = s.replace(Regex("\\b" + Regex.escape(w) + "\\b"), " ")
        }
        // Removing words leaves runs of spaces, which are collapsed to one before trimming.
        return s.replace(Regex("\\s+"), " ").trim()
    }
}
