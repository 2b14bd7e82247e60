/*
 * Maps a navigation notification to an integer maneuver kind, trying a cascade of sources and
 * returning the first that yields a kind, tagged with that source's name and the icon hash.
 * classify hashes the icon once into 256 alpha bits, then reuses that hash for the exact lookup in
 * the caller's iconMap, the Hamming-nearest lookup and the returned Result. Text matching runs on
 * the lowercased title and text, while the geometry fallback rescales the icon to a 24x24 alpha
 * grid and looks for a ring, a wide bar row or a dense cluster. The object keeps no mutable state,
 * so calls need no particular order.
 */
package dev.baddad.trqbyd.hud

import android.graphics.Bitmap

/**
 * Client-side maneuver detection (turn direction + u-turn + roundabout) for navigation
 * notifications, with English, Arabic and Russian text keywords.
 *
 * Resolution order:
 *   1. resource name
 *   2. iconHash->maneuver map
 *   3. direction-aware text keywords
 *   4. nearest known hash within Hamming distance
 *   5. icon geometry (roundabout / L / R / slight / sharp)
 *   6. straight
 */
object Maneuver {
    // Maneuver kind codes.
    const val K_LEFT = 1
    const val K_RIGHT = 2
    const val K_SLIGHT_LEFT = 3
    const val K_SLIGHT_RIGHT = 5
    const val K_SHARP_LEFT = 7
    const val K_SHARP_RIGHT = 8
    const val K_UTURN_LEFT = 9
    const val K_UTURN_RIGHT = 10
    const val K_STRAIGHT = 11
    const val K_ROUNDABOUT_L = 16
    const val K_ROUNDABOUT_R = 18
    const val K_ROUNDABOUT_STRAIGHT = 20
    const val K_DEST = 48

    /**
     * kind is one of the K_ codes, src is "resname", "map", "text", "near", "geom" or "default",
     * and hash is null when there was no icon, hashing threw, or the resource name decided before
     * hashing ran.
     */
    data class Result(val kind: Int, val src: String, val hash: String?)

    // Resource-name fragments mapped to maneuver kinds; the first match wins.
    private val NAME_MAP = listOf(
        "roundabout_straight" to K_ROUNDABOUT_STRAIGHT,
        "roundabout_s" to K_ROUNDABOUT_STRAIGHT,
        "roundabout" to K_ROUNDABOUT_R,
        "rotary" to K_ROUNDABOUT_R,
        "traffic_circle" to K_ROUNDABOUT_R,
        "u_turn_right" to K_UTURN_RIGHT,
        "uturn_right" to K_UTURN_RIGHT,
        "u_turn_left" to K_UTURN_LEFT,
        "uturn_left" to K_UTURN_LEFT,
        "u_turn" to K_UTURN_LEFT,
        "uturn" to K_UTURN_LEFT,
        "sharp_right" to K_SHARP_RIGHT,
        "sharp_left" to K_SHARP_LEFT,
        "slight_right" to K_SLIGHT_RIGHT,
        "slight_left" to K_SLIGHT_LEFT,
        "merge_right" to K_SLIGHT_RIGHT,
        "merge_left" to K_SLIGHT_LEFT,
        "merge" to K_SLIGHT_RIGHT,
        "ramp_right" to K_SLIGHT_RIGHT,
        "ramp_left" to K_SLIGHT_LEFT,
        "fork_right" to K_SLIGHT_RIGHT,
        "fork_left" to K_SLIGHT_LEFT,
        "exit_right" to K_SLIGHT_RIGHT,
        "exit_left" to K_SLIGHT_LEFT,
        "keep_right" to K_SLIGHT_RIGHT,
        "keep_left" to K_SLIGHT_LEFT,
        "turn_right" to K_RIGHT,
        "turn_left" to K_LEFT,
        "arrow_right" to K_RIGHT,
        "arrow_left" to K_LEFT,
        "destination" to K_DEST,
        "arrive" to K_DEST,
        "finish" to K_DEST,
        "flag" to K_DEST,
        "depart" to K_STRAIGHT,
        "straight" to K_STRAIGHT,
        "continue" to K_STRAIGHT,
        "forward" to K_STRAIGHT,
    )

    /**
     * Hashing runs only after the resource-name check, so a name hit skips all bitmap work. A null
     * title or text is interpolated as the word "null", which matches no keyword.
     */
    fun classify(
        title: String?,
        text: String?,
        icon: Bitmap?,
        iconMap: Map<String, Int>,
        resName: String? = null,
    ): Result {
        // 1 resource name
        nameToKind(resName)?.let { return Result(it, "resname", null) }
        val hash = icon?.let { iconHash(it) }
        // 2 known icon->maneuver map
        if (hash != null) iconMap[hash]?.let { return Result(it, "map", hash) }
        // 3 direction-aware text keywords
        fromText("$title $text")?.let { return Result(it, "text", hash) }
        // 4 nearest known hash (Hamming <= 16 of 256 bits)
        if (hash != null) nearest(hash, iconMap)?.let { return Result(it, "near", hash) }
        // 5 geometry of the icon's opaque pixels
        if (icon != null) fromGeometry(icon)?.let { return Result(it, "geom", hash) }
        // 6 default
        return Result(K_STRAIGHT, "default", hash)
    }

    /**
     * Substring containment, so list order matters: "ic_u_turn_right" must reach "u_turn_right"
     * before the shorter "u_turn", and "roundabout_straight" must precede "roundabout".
     */
    fun nameToKind(resName: String?): Int? {
        val s = resName?.lowercase() ?: return null
        for ((n, k) in NAME_MAP) if (n in s) return k
        return null
    }

    // Keyword matching on the notification text. Right/Left tested independently so combined phrases
    // ("slight right", "sharp left", "take the ramp/roundabout/u-turn") resolve.
    private fun fromText(text: String): Int? {
        val s = text.lowercase()
        // Plain substring test, so "left" also matches inside longer words such as "leftmost".
        fun has(vararg ws: String) = ws.any { it in s }
        val right = has("right", "يمين", "направо", "правее", "вправо")
        val left = has("left", "يسار", "налево", "левее", "влево")
        val modifier = has("slight", "keep", "stay", "merge", "fork", "ramp", "exit", "انحرف", "ابق", "держитесь", "съезд")
        return when {
            // U-turns are checked first and default to left unless a right word appears anywhere
            // in the text.
            has("u-turn", "u turn", "make a u", "التفاف", "الالتفاف", "разворот") ->
                if (right) K_UTURN_RIGHT else K_UTURN_LEFT
            // Example: "Take the roundabout, exit right" gives K_ROUNDABOUT_R here, before the
            // "exit" modifier can make it a slight right.
            has("roundabout", "rotary", "traffic circle", "دوار", "مستدير", "круг") ->
                if (right) K_ROUNDABOUT_R else K_ROUNDABOUT_L
            // When both direction words appear, this branch comes first, so left wins.
            has("sharp", "حاد", "резко") && left -> K_SHARP_LEFT
            has("sharp", "حاد", "резко") && right -> K_SHARP_RIGHT
            modifier && left -> K_SLIGHT_LEFT
            modifier && right -> K_SLIGHT_RIGHT
            !left && ("левее" in s) -> K_SLIGHT_LEFT
            !right && ("правее" in s) -> K_SLIGHT_RIGHT
            // Checked before plain left/right, so "destination is on the left" gives K_DEST.
            has("destination", "arrive", "الوجهة", "وصلت", "прибыт", "финиш") -> K_DEST
            left -> K_LEFT
            right -> K_RIGHT
            // Straight words rank last, so "continue, then turn left" resolves to K_LEFT.
            has("straight", "continue", "استمر", "تابع", "прямо") -> K_STRAIGHT
            else -> null
        }
    }

    /**
     * Returns 64 hex chars (16x16 pixels, one bit each, set when alpha exceeds 90), or null if
     * scaling or pixel reads throw.
     */
    fun iconHash(bmp: Bitmap): String? {
        return try {
            val small = Bitmap.createScaledBitmap(bmp, 16, 16, true)
            try {
                // Pack 256 alpha-threshold bits (row-major, row0 cols0..15) MSB-first into a hex string.
                val sb = StringBuilder(64)
                var nib = 0
                var bits = 0
                for (y in 0 until 16) {
                    for (x in 0 until 16) {
                        val alpha = (small.getPixel(x, y) ushr 24) and 0xFF
                        // Bits fill the nibble MSB-first: opaque, clear, opaque, opaque gives
                        // 1011, appended as 'b'.
                        nib = (nib shl 1) or (if (alpha > 90) 1 else 0)
                        if (++bits == 4) {
                            sb.append("0123456789abcdef"[nib]); nib = 0; bits = 0
                        }
                    }
                }
                sb.toString()
            } finally {
                // createScaledBitmap can hand back the source bitmap when no resize is needed, and
                // only a separate copy is recycled so the caller's bitmap stays usable.
                if (small !== bmp) small.recycle()
            }
        } catch (e: Throwable) {
            null
        }
    }

    private fun nearest(hash: String, iconMap: Map<String, Int>): Int? {
        var bestKind: Int? = null
        // Starts at 17, so a candidate needs at most 16 differing bits; with strict comparison,
        // ties keep the entry met first in map iteration order.
        var bestDist = HAMMING_MAX + 1 // require <= HAMMING_MAX dissimilar bits
        for ((h, k) in iconMap) {
            // Keys of another length cannot be compared char by char and are skipped.
            if (h.length != hash.length) continue
            var d = 0
            for (i in hash.indices) {
                d += Integer.bitCount(hexVal(hash[i]) xor hexVal(h[i]))
                // Stops counting once this key can no longer beat the current best.
                if (d >= bestDist) break
            }
            if (d < bestDist) {
                bestDist = d; bestKind = k
            }
        }
        return bestKind
    }

    // ---- geometry ----
    private const val GRID_SIZE = 24
    /**
     * Used as the Hamming limit out of the 256 hash bits.
     */
    private const val HAMMING_MAX = 16

    /**
     * Same alpha threshold as iconHash, but on a 24x24 grid indexed [y][x]; null when scaling
     * throws.
     */
    private fun grid(bmp: Bitmap): Array<BooleanArray>? {
        return try {
            val small = Bitmap.createScaledBitmap(bmp, GRID_SIZE, GRID_SIZE, true)
            try {
                Array(GRID_SIZE) { y -> BooleanArray(GRID_SIZE) { x -> ((small.getPixel(x, y) ushr 24) and 0xFF) > 90 } }
            } finally {
                if (small !== bmp) small.recycle()
            }
        } catch (e: Throwable) {
            null
        }
    }

    private fun fromGeometry(bmp: Bitmap): Int? {
        val g = grid(bmp) ?: return null
        var count = 0
        // Bounding box of lit cells; x0/y0 start past the grid and x1/y1 at -1 so the first lit
        // cell sets them.
        var x0 = GRID_SIZE; var y0 = GRID_SIZE; var x1 = -1; var y1 = -1
        for (y in 0 until GRID_SIZE) for (x in 0 until GRID_SIZE) if (g[y][x]) {
            count++; if (x < x0) x0 = x; if (x > x1) x1 = x; if (y < y0) y0 = y; if (y > y1) y1 = y
        }
        // Fewer than 12 lit cells is treated as too little shape, and classify then falls back to
        // straight.
        if (count < 12) return null

        // Closed ring (roundabout): enclosed empty cells >= 4.
        if (enclosedHole(g) >= 4) return K_ROUNDABOUT_L
        // Row with >= 14 lit cells: the lean of the lit cells above the first such row gives left/right.
        val barRows = (0 until GRID_SIZE).filter { y -> (0 until GRID_SIZE).count { g[y][it] } >= 14 }
        if (barRows.isNotEmpty()) {
            // The topmost wide row is taken as the bar; the lit cells above it form the shaft.
            val b = barRows.min()
            var shaftLit = 0; var shaftCx = 0
            for (y in 0 until b) for (x in 0 until GRID_SIZE) if (g[y][x]) { shaftLit++; shaftCx += x }
            // Example: x0=2, x1=21 gives centre 11.5, and a shaft mean x of 15 gives K_RIGHT. With
            // no lit cells above the bar, the window scan decides instead.
            if (shaftLit > 0) return if (shaftCx.toDouble() / shaftLit > (x0 + x1) / 2.0) K_RIGHT else K_LEFT
        }
        // Densest 7x7 window: its centre relative to the bounding box gives the lean;
        // a centre in the upper part means slight, otherwise sharp.
        var bd = -1; var bcy = 0; var bcx = 0
        // Scans all 18x18 window positions; strict > keeps the first densest window in row-major
        // order, and its centre is offset by 3.
        for (cy in 0..GRID_SIZE - 7) for (cx in 0..GRID_SIZE - 7) {
            var s = 0
            for (y in cy until cy + 7) for (x in cx until cx + 7) if (g[y][x]) s++
            if (s > bd) { bd = s; bcy = cy + 3; bcx = cx + 3 }
        }
        // Example: x0=2, x1=20, bcx=16 gives rel=14/18≈0.78 (right); y0=2, y1=22, bcy=5 gives
        // rely=0.15 (upper), so K_SLIGHT_RIGHT. coerceAtLeast(1) avoids dividing by zero for a
        // one-cell-wide box.
        val rel = (bcx - x0).toDouble() / (x1 - x0).coerceAtLeast(1)
        val rely = (bcy - y0).toDouble() / (y1 - y0).coerceAtLeast(1)
        return if (rely < 0.45) {
            when { rel < 0.38 -> K_SLIGHT_LEFT; rel > 0.62 -> K_SLIGHT_RIGHT; else -> K_STRAIGHT }
        } else when { rel < 0.38 -> K_SHARP_LEFT; rel > 0.62 -> K_SHARP_RIGHT; else -> K_STRAIGHT }
    }

    // Number of empty cells not reachable from the grid border (= enclosed holes)
    private fun enclosedHole(g: Array<BooleanArray>): Int {
        // Breadth-first flood fill over empty cells with 4-neighbour steps; queue entries encode a
        // cell as y*GRID_SIZE+x.
        val visited = Array(GRID_SIZE) { BooleanArray(GRID_SIZE) }
        val q = ArrayDeque<Int>()
        for (i in 0 until GRID_SIZE) {
            fun push(x: Int, y: Int) {
                if (x in 0 until GRID_SIZE && y in 0 until GRID_SIZE && !visited[y][x] && !g[y][x]) {
                    visited[y][x] = true; q.add(y * GRID_SIZE + x)
                }
            }
            // All empty border cells seed the flood fill.
            push(i, 0); push(i, GRID_SIZE - 1); push(0, i); push(GRID_SIZE - 1, i)
        }
        while (q.isNotEmpty()) {
            val v = q.removeFirst(); val x = v % GRID_SIZE; val y = v / GRID_SIZE
            fun push(px: Int, py: Int) {
                if (px in 0 until GRID_SIZE && py in 0 until GRID_SIZE && !visited[py][px] && !g[py][px]) {
                    visited[py][px] = true; q.add(py * GRID_SIZE + px)
                }
            }
            push(x + 1, y); push(x - 1, y); push(x, y + 1); push(x, y - 1)
        }
        var enc = 0
        // Empty cells the fill never reached are walled in by lit cells on all four sides.
        for (y in 0 until GRID_SIZE) for (x in 0 until GRID_SIZE) if (!g[y][x] && !visited[y][x]) enc++
        return enc
    }

    /**
     * Case-insensitive; any non-hex char counts as 0 in the distance.
     */
    private fun hexVal(c: Char): Int = when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> 0
    }
}
