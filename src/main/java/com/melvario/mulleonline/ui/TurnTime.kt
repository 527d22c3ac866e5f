package com.melvario.mulleonline.ui

import java.time.Instant
import kotlin.math.max

// Whole seconds left until the deadline, rounded up; 0 if missing, past or unparsable.
fun secondsUntil(deadline: String?, nowEpochMs: Long = System.currentTimeMillis()): Int {
    if (deadline == null) return 0
    return try {
        // Adding 999 before dividing rounds up, so 1001 ms left shows as 2 seconds.
        max(0, ((Instant.parse(deadline).toEpochMilli() - nowEpochMs + 999) / 1000).toInt())
    } catch (_: Throwable) {
        0
    }
}

fun formatTurnTime(seconds: Int): String {
    // Negative input shows as 0:00, and 125 becomes 2:05.
    return "%d:%02d".format(seconds.coerceAtLeast(0) / 60, seconds.coerceAtLeast(0) % 60)
}
