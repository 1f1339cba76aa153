package tech.lorvovio.android.id_guard.model

import java.security.SecureRandom

/**
 * Return whether the string contains two identical adjacent characters.
 */
internal val String.hasPatternAA: Boolean get() {
    // Index 0 has no previous character, so it is skipped; an empty string returns false.
    this.forEachIndexed { index: Int, ch: Char ->
        if (index != 0 && ch == this[index - 1]) return true
    }
    return false
}

/**
 * Get a true random char in the string.
 */
internal val String.trueRandomElement: Char get() {
    // With length 7, n is 99995, and draws of 99995 or more are retried so each index is equally
    // likely.
    var n = 100000 / this.length * this.length // largest multiple of the length not above 100000
    var r = SecureRandom().nextInt(100000)
    while (r >= n) r = SecureRandom().nextInt(100000) // reject to keep the distribution uniform
    return this[r % this.length]
}
