package dev.baddad.trqbyd.ui

/**
 * Minimal runtime localization: the UI is written in English (source strings) and
 * translated to Arabic at render time via this map. Unmapped strings fall back to
 * English.
 */
object Loc {
    /**
     * Keys must match the English source text exactly, case included. A renamed UI string silently
     * falls back to English. Both "Stop" and "Off" map to the same Arabic word.
     */
    private val AR = mapOf(
        // section headers
        "Windows" to "النوافذ", "Roof" to "السقف", "Locks" to "الأقفال", "Lights" to "الإضاءة", "Climate" to "التكييف",
        // labels
        "Driver window" to "نافذة السائق", "Passenger window" to "نافذة الراكب",
        "Rear left" to "الخلفية اليسرى", "Rear right" to "الخلفية اليمنى",
        "Sunroof" to "فتحة السقف", "Sunshade" to "ستارة السقف", "Doors" to "الأبواب", "Trunk" to "الصندوق",
        "Interior light" to "الإضاءة الداخلية", "Ambient light" to "الإضاءة المحيطة", "Daytime lights" to "أضواء النهار",
        "A/C power" to "تشغيل التكييف", "A/C air" to "تدوير الهواء", "A/C temp" to "حرارة التكييف",
        // actions
        "Open" to "فتح", "Close" to "إغلاق", "Tilt" to "إمالة", "Stop" to "إيقاف",
        "Unlock" to "فتح القفل", "Lock" to "قفل", "On" to "تشغيل", "Off" to "إيقاف",
        "Recirculate" to "إعادة تدوير", "Fresh" to "هواء خارجي",
        // metric labels
        "Battery" to "البطارية", "Health" to "الصحة", "Odometer" to "العداد",
        "Power" to "الطاقة", "Speed" to "السرعة", "Gear" to "الترس", "12V" to "12 فولت",
        "Cabin" to "المقصورة", "Outside" to "الخارج", "A/C set" to "ضبط التكييف", "A/C on" to "حالة التكييف",
        "Air mode" to "وضع الهواء", "Fan" to "المروحة",
    )

    /**
     * With arabic false the map is never read. With true, a missing key returns the source
     * unchanged, e.g. "Fan" becomes "المروحة" but "Seat" stays "Seat".
     */
    fun tr(source: String, arabic: Boolean): String =
        if (arabic) AR[source] ?: source else source
}
