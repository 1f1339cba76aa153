/*
 * Rates password strength and generates random passwords. checkStrength first looks the password
 * up in a local read-only SQLite table of salted hashes; a hit yields a Result built from a single
 * "disclosed" dictionary match, otherwise Nbvcxz estimates the strength as usual. generate builds
 * a character string for each enabled charset, asks makePositions which charset each position
 * uses, and fills every position through trueRandomElement. When adjacent repeats are not allowed,
 * the whole generation is redone until none remain.
 */
package tech.lorvovio.android.id_guard.model

import android.database.sqlite.SQLiteCantOpenDatabaseException
import android.database.sqlite.SQLiteDatabase
import java.util.Locale
import java.security.SecureRandom
import me.gosimple.nbvcxz.Nbvcxz
import me.gosimple.nbvcxz.matching.match.DictionaryMatch
import me.gosimple.nbvcxz.scoring.Result
import tech.lorvovio.android.id_guard.utils.CipherUtil
import tech.lorvovio.android.id_guard.utils.Log
import tech.lorvovio.android.id_guard.utils._assert
import tech.lorvovio.android.id_guard.utils.decodeHex
import tech.lorvovio.android.id_guard.utils.hexString

object PasswordHelper {
    private val dbFileName = "password_SHA256_DB.db"
    private val tag = "PasswordHelper"
    private val random = SecureRandom()
    /**
     * Opened once on first use; if the file cannot be opened the value is null and isDisclosed
     * reports every password as not disclosed.
     */
    private val dbConnection: SQLiteDatabase? by lazy {
        return@lazy try {
            SQLiteDatabase.openDatabase(
                    IdGuardApplication.context.getDatabasePath(dbFileName).path, null, SQLiteDatabase.OPEN_READONLY, null
            )
        } catch (e: SQLiteCantOpenDatabaseException) {
            null
        }

    }
    /**
     * Prepended to the SHA-1 digest before SHA-256 hashing, so lookups only match rows hashed with
     * the same salt.
     */
    private val salt = "fcf2af65a8d256d5ff23b2abdffbb67e1d6afe165df69f15edffc03db0b1c058".decodeHex()

    fun checkStrength(password: String): Result {
        val nbvcxz = Nbvcxz()
        if (password.isDisclosed()) {
            // The replacement Result has exactly one match, labelled "disclosed", which spans the
            // whole password from index 0 to lastIndex in place of Nbvcxz's own analysis.
            return Result(
                    nbvcxz.configuration, password, password, listOf(
                    DictionaryMatch(
                            password, nbvcxz.configuration, 0,
                            password.lastIndex, password.lowercase(Locale.ROOT), 0,
                            mutableListOf(), true, false, "disclosed", 0
                    )
            ))
        }
        return nbvcxz.estimate(password)
    }

    private fun String.isDisclosed(): Boolean {
        val passwordSha1 = CipherUtil.sha1(this.toByteArray()) // SHA-1 only serves as a lookup key here, not to protect data
        val finalData = salt + passwordSha1
        val sha256 = CipherUtil.sha256(finalData).hexString
        // The hex digest is bound as a query argument; use closes the cursor, any row counts as
        // disclosed, and a null connection yields false.
        return dbConnection?.rawQuery("SELECT password FROM password WHERE password=?", arrayOf(sha256))?.use { cursor -> cursor.count > 0 }
                ?: false
    }

    fun generate(options: PasswordOptions): String {
        Log.d(tag, "generate options ${options}")
        // With no charset enabled, or with length 0, the result is the empty string.
        if (options.useNumber.not() && options.useLetter.not() && options.symbols.isEmpty() && options.emojis.isEmpty()) {
            return ""
        }
        if (options.length == 0) {
            return ""
        }
        // Digits and letters are fixed sets, while symbols and emojis use the caller's strings as
        // given, one candidate per character.
        val elements = mutableMapOf<PasswordCharset, String>()
        if (options.useNumber) {
            elements[PasswordCharset.Number] = "0123456789"
        }
        if (options.useLetter) {
            elements[PasswordCharset.Letter] =
                    "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        }
        if (options.symbols.isNotEmpty()) {
            elements[PasswordCharset.Symbol] = options.symbols
        }
        if (options.emojis.isNotEmpty()) {
            elements[PasswordCharset.Emoji] = options.emojis
        }

        // positions has options.length entries and holds only enabled charsets, so the !! lookup
        // below always finds a string.
        val positions = makePositions(options)

        var generated = ""

        (0 until options.length).forEach { i ->
            val chars = elements[positions[i]]!!

            generated += chars.trueRandomElement
        }
        // e.g. "a1b1" passes but "a11b" triggers a complete regeneration through recursion.
        if (!options.allowAA && generated.hasPatternAA) {
            Log.d(tag, "bad pattern AA")
            return generate(options)
        }
        return generated
    }

    private fun makePositions(options: PasswordOptions): List<PasswordCharset> {
        // The pool has one slot per character of each enabled set, so a uniform pick chooses each
        // charset in proportion to its size; with digits and letters alone a position is a digit
        // with probability 10/62.
        val elements =
                (0 until if (options.useNumber) 10 else 0).map { PasswordCharset.Number } + (0 until if (options.useLetter) 52 else 0).map { PasswordCharset.Letter } +
                        (0 until options.symbols.length).map { PasswordCharset.Symbol } + (0 until options.emojis.length).map { PasswordCharset.Emoji }

        // Non-empty because generate returns early when every charset is disabled.
        _assert(elements.isNotEmpty())

        val list = (0 until options.length)
                .map {
                    elements[random.nextInt(elements.count())]
                }

        // ALL options' charset should be included in passwords
        val usedOptions = setOf<PasswordCharset>(
                PasswordCharset.Number, PasswordCharset.Letter, PasswordCharset.Symbol, PasswordCharset.Emoji
        ).filter{
            (options.useNumber || it != PasswordCharset.Number)
        }.filter{
            options.useLetter || it != PasswordCharset.Letter
        }.filter{
            options.symbols.isNotEmpty() || it != PasswordCharset.Symbol
        }.filter{
            options.emojis.isNotEmpty() || it != PasswordCharset.Emoji
        }

        // Every enabled charset must appear at least once, unless the length is shorter than the
        // number of enabled charsets, in which case the first draw is kept.
        return if (options.length < usedOptions.size || usedOptions.all { list.contains(it) }) {
            list
        } else {
            Log.d(tag, "bad ${list}. try again")
            makePositions(options)
        }
    }

    /**
     * Chooses each position uniformly among the enabled charsets, ignoring their sizes, and draws
     * again until every enabled charset appears.
     */
    private fun initPositions(options: PasswordOptions): Array<PasswordCharset> {
        val allChars = mutableListOf<PasswordCharset>()

        if (options.useNumber) {
            allChars.add(PasswordCharset.Number)
        }
        if (options.useLetter) {
            allChars.add(PasswordCharset.Letter)
        }
        if (options.symbols.isNotEmpty()) {
            allChars.add(PasswordCharset.Symbol)
        }
        if (options.emojis.isNotEmpty()) {
            allChars.add(PasswordCharset.Emoji)
        }
        // Filled with Number only as a placeholder; the loop overwrites every slot.
        var pos: Array<PasswordCharset> = Array(options.length) { PasswordCharset.Number }

        (0 until options.length).forEach { i ->
            pos[i] = allChars[random.nextInt((allChars.count()))]
        }

        if (!allChars.all { pos.contains(it) }) {
            Log.d(tag, options.toString())
            return initPositions(options)
        }

        return pos
    }
}

/**
 * Return whether the string contains two identical adjacent characters.
 */
internal val String.hasPatternAA: Boolean get() {
    // Compares each character with the one before it; empty and one-character strings return
    // false.
    this.forEachIndexed { index: Int, ch: Char ->
        if (index != 0 && ch == this[index - 1]) return true
    }
    return false
}

/**
 * Get a true random char in the string.
 */
internal val String.trueRandomElement: Char get() {
    var n = 100000 / this.length * this.length // largest multiple of the length not above 100000
    var r = SecureRandom().nextInt(100000)
    while (r >= n) r = SecureRandom().nextInt(100000) // reject to keep the distribution uniform
    // With a length of 62, n is 1612 × 62 = 99944, so each of the 62 indices is reached by exactly
    // 1612 accepted values of r.
    return this[r % this.length]
}
