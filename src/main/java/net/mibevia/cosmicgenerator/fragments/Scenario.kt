package net.mibevia.cosmicgenerator.fragments

/**
 * An entry with its power, description, phases, setup and restrictions, ordered by name and searchable by keywords.
 */
class Scenario(val name: String, val game: String, val level: Int, val power: String, val description: String,
               val mandatory: String, val use: String, phases: String, val setup: String, restrictions: String) : Comparable<Scenario> {

    /**
     * Splits on commas and rejoins with ", ", so "a,b" becomes "a, b". Spaces already in the input
     * are kept, so "a, b" becomes "a,  b".
     */
    val phaseSummary = phases.split(",").joinToString(", ")
    /**
     * Splitting an empty string would give one empty element, so empty input becomes an empty
     * array.
     */
    val restrictions: Array<String> = if (restrictions.isNotEmpty()) {
        restrictions.split(",").toTypedArray()
    } else {
        emptyArray()
    }
        get() = field.clone()

    override fun compareTo(other: Scenario): Int = this.toString().compareTo(other.toString())

    override fun equals(other: Any?): Boolean =
            null != other && javaClass == other.javaClass && this.toString() == other.toString()

    /**
     * Equality and ordering both use name, so hashing on name keeps equal entries in the same
     * bucket.
     */
    override fun hashCode(): Int = name.hashCode()

    fun matchesSearch(test: String): Boolean {
        val localTest = test.toLowerCase()

        // One matching word is enough. Words are split on runs of spaces, so only a blank search
        // gives the empty token, which matches every entry.
        return localTest.trim().split(Regex(" +")).any {
            name.toLowerCase().contains(it)
                    || power.toLowerCase().contains(it)
                    || description.toLowerCase().contains(it)
        }
    }

    fun hasSetup(): Boolean = setup != ""

    fun hasRestrictions(): Boolean = restrictions.isNotEmpty()

    override fun toString(): String = name
}
