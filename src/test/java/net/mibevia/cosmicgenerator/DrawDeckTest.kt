/*
 * Drives DrawDeck directly on the application context, with no page. deck() limits a fresh catalog
 * to the given names before reset, so the pool holds only them, and drawUntil retries random draws
 * until a wanted one comes up.
 */
package net.mibevia.cosmicgenerator

import net.mibevia.cosmicgenerator.fragments.DrawDeck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DrawDeckTest {
    private val app = RuntimeEnvironment.getApplication()

    /** A new deck of these bundled Encounter aliens, drawing [number] at a time. */
    private fun deck(number: Int, vararg names: String) = DrawDeck(app).apply {
        freshCatalog()
        keepOnly(*names)
        reset()
        setNumberToDraw(number)
    }

    /** Draws until the draw is [names], putting back every other draw. */
    private fun DrawDeck.drawUntil(vararg names: String) {
        // Bounded at 200 tries: on no match the last draw is left in place, so the test's later
        // asserts fail instead of looping forever.
        repeat(200) {
            if (drawAliens() == names.toList()) return
            endDraw(false)
        }
    }

    @Test
    fun numberToDrawIsClampedOnlyByANonEmptyPool() {
        // A false return means the number stands as passed: with a one-alien pool 1 needs no
        // change, and once Heron is given out the empty pool lets 5 through unclamped.
        val deck = deck(1, "Heron")
        assertFalse(deck.setNumberToDraw(1))
        deck.drawAliens()
        deck.moveCurrentToGiven()

        assertFalse(deck.setNumberToDraw(5))
        assertEquals(5, deck.numberToDraw)
    }

    @Test
    fun drawNeedsAPoolAsLargeAsTheNumberAndAFailedDrawCountsNothing() {
        val deck = deck(2, "Bellows", "Heron")
        deck.drawAliens()
        // The pool is empty after the first draw of two, so the second returns no aliens and
        // drawCount stays 1.
        assertEquals(emptyList<String>(), deck.drawAliens())
        assertEquals(listOf("Bellows", "Heron"), deck.given.sorted())
        assertEquals(1, deck.drawCount)

        // Gossamer sets Dowser aside, which leaves nothing for the second alien.
        val conflicting = deck(2, "Gossamer", "Dowser")
        var tries = 0
        while (conflicting.drawAliens().isNotEmpty() && tries++ < 200) conflicting.endDraw(false)
        assertEquals(0, conflicting.drawCount)
        assertEquals(2, conflicting.poolSize)
    }

    @Test
    fun endDrawReturnsTheDrawAndWhatItSetAside() {
        val deck = deck(1, "Gossamer", "Dowser", "Heron")
        // Gossamer is drawn and Dowser set aside, leaving only Heron: 3 - 2 = 1. endDraw(true)
        // puts both back, drops the draw and counts a redraw.
        deck.drawUntil("Gossamer")
        assertEquals(1, deck.poolSize)

        deck.endDraw(true)
        assertEquals(3, deck.poolSize)
        assertEquals(0, deck.drawCount)
        assertEquals(1, deck.redrawCount)
    }

    @Test
    fun saveAndLoadKeepEveryList() {
        val deck = deck(1, "Gossamer", "Dowser", "Heron", "Bellows")
        deck.drawUntil("Bellows")
        deck.moveCurrentToGiven()
        deck.drawUntil("Gossamer")
        deck.setCurrentHidden(true)
        deck.save()

        val loaded = DrawDeck(app).apply { load() }
        assertEquals(listOf("Gossamer"), loaded.current)
        assertEquals(deck.given, loaded.given)
        assertEquals(deck.poolSize, loaded.poolSize)
        assertTrue(loaded.isCurrentHidden)
        // The set-aside Dowser survives save and load: ending the draw returns Gossamer and
        // Dowser, two more than the saved pool.
        loaded.endDraw(false)
        assertEquals(deck.poolSize + 2, loaded.poolSize)
    }

    @Test
    fun settingChangedIsReportedOnce() {
        val deck = deck(1)
        prefs().edit().putBoolean("generator_pref_setting_changed", true).commit()

        assertTrue(deck.consumeSettingChanged())
        assertFalse(deck.consumeSettingChanged())
    }
}
