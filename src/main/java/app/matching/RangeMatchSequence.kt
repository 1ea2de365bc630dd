package app.matching

/**
 * A sequence of the ranges of a CharSequence that lie between the matches found by [matcher].
 *
 * @property[input] A character sequence that is being parsed.
 * @property[startIndex] A search starting position from the input sequence, coerced into `0..input.length`.
 * @property[limit] If positive, the maximum number of ranges returned; the last one covers the rest of the input.
 * @property[matcher] A function that is applied to the input and the current search position. It returns
 *                    the start index and the length of the next match, or `null` if there are no more matches.
 */
private class RangeMatchSequence(
        val input: CharSequence,
        val startIndex: Int,
        val limit: Int,
        val matcher: (CharSequence, Int) -> Pair<Int, Int>?
) : Sequence<IntRange> {
    /**
     * Each call builds fresh state, so the sequence can be iterated more than once.
     */
    override fun iterator(): Iterator<IntRange> = object : Iterator<IntRange> {

        /**
         * Start of the next range to be returned.
         */
        private var nextSearchIndex: Int = startIndex.coerceAtLeast(0).coerceAtMost(input.length)

        // Holds the range found by hasNext until next hands it out.
        private var pendingRange: IntRange? = null

        // With a positive limit, searching stops after limit - 1 matches so the final range takes
        // the rest of the input.
        private var foundMatchesCount: Int = 0

        /**
         * Next start of match search in the input sequence.
         * This value is zero-based.
         *
         * Always holds `nextStartIndex >= 0` during an iteration,
         * or `-1` if there is no more matches.
         *
         * The value `nextStartIndex == input.length + 1` does not mean the position is invalid,
         * but just that the last range, from [nextSearchIndex] to the end of the input, is still to be returned.
         */
        private var nextStartIndex = nextSearchIndex


        // -1 unknown, 0 done, 1 continue
        private var iterState: Int = -1

        // For "a,b" with a match at 1 of length 1, this yields 0..0 and then 2..2, after which
        // nextStartIndex is -1.
        private fun computeNext() {
            val startIndex = nextStartIndex

            if (startIndex < 0) {
                iterState = 0

                pendingRange = null

                return
            }

            // With limit 2, one match is found and then the remainder becomes the second and last
            // range.
            val range =
                    if (limit > 0 && foundMatchesCount >= limit - 1) {
                        null
                    } else if (nextStartIndex <= input.length) {
                        // The matcher is only called while the position is within 0..input.length,
                        // never at input.length + 1.
                        matcher(input, nextStartIndex)
                    } else {
                        null
                    }
            if (range == null) {
                // This is empty when nextSearchIndex equals input.length, for example 3..2 for
                // "ab,".
                pendingRange = nextSearchIndex..input.lastIndex
                nextStartIndex = -1
                iterState = 1
                return
            }

            foundMatchesCount++

            val (foundStart, foundLength) = range
            // The matched characters are left out of both neighbouring ranges.
            pendingRange = nextSearchIndex until foundStart

            nextSearchIndex = foundStart + foundLength
            // Next step begins at the end of the match, one further for an empty match.
            nextStartIndex = nextSearchIndex + if (foundLength == 0) 1 else 0

            iterState = 1
        }

        override fun hasNext(): Boolean {
            if (iterState == -1)
                computeNext()
            return iterState == 1
        }

        fun nextRange(): IntRange {
            if (iterState == -1)
                computeNext()
            if (iterState == 0)
                throw NoSuchElementException()

            // When iterState is 1, computeNext has always set a range, so the cast holds.
            return (pendingRange as IntRange).also {
                pendingRange = null
                // Resetting to unknown makes the next hasNext or next search again.
                iterState = -1
            }
        }

        override fun next() = nextRange()
    }
}
