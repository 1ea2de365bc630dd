package net.mibevia.cosmicgenerator

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import android.view.inputmethod.InputMethodManager
import java.util.Locale
import kotlin.math.max

/**
 * One column per 280dp, at least one. A 900dp-wide screen gives 3 columns, a 411dp one gives 1.
 */
fun getColumnCount(ctx: Context): Int {
    val dm = ctx.resources.displayMetrics
    val dpWidth = Math.round(dm.widthPixels / dm.density)
    return max(dpWidth / 280, 1)
}

/**
 * Transforms the string to small caps: everything is upper cased and the letters that were
 * lower case, except at the start of a word, are drawn smaller.
 *
 * @return An upper-cased rich text with small caps.
 */
fun String.toSmallCaps(): SpannableString {
    val chars = toCharArray()

    // Start and end indexes of the lower-case runs inside words
    val runStarts = IntArray(chars.size)
    // Sized for the worst case of one run per character.
    val runEnds = IntArray(chars.size)

    // Current status
    var inWord = false
    var runCount = 0

    // Retrieve the indexes to transform in the array
    for (i in chars.indices) {
        val cur = chars[i]
        // Only a-z counts, and never at index 0 or right after a space, so initials keep full
        // size.
        if ('a' <= cur && 'z' >= cur && i > 0 && chars[i - 1] != ' ') {
            if (!inWord) {
                inWord = true
                runStarts[runCount] = i
            }
        } else if (inWord) {
            inWord = false

            // End of the current run
            runEnds[runCount] = i
            runCount++
        }
    }

    // Close the last run when the text ends inside it
    if (inWord)
        runEnds[runCount++] = chars.size

    // Upper case everything
    // Span indexes come from the lower-case text, so they rely on upper-casing keeping each
    // position.
    val caps = uppercase(Locale.getDefault())

    // Set up the spans
    val result = SpannableString(caps)
    // Only the runs found above get a span.
    for (i in 0..<runCount) {
        // For "Hello world" the runs are [1,5) and [7,11).
        result.setSpan(RelativeSizeSpan(0.75f), runStarts[i], runEnds[i], Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
    }

    return result
}

fun hideKeyboard(ctx: Context, parent: View) {
    val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // HIDE_NOT_ALWAYS leaves the keyboard open if the user explicitly opened it.
    imm.hideSoftInputFromWindow(parent.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
}
