/*
 * End-to-end tests of the generator page through CosmicActivity: each seeds preferences before
 * startApp, then drives menu clicks, dialogs and the number field and reads back the status line,
 * snackbar, card names and visible menu items. Every test here runs at the w900dp-h1000dp screen
 * size.
 */
package net.mibevia.cosmicgenerator

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.support.design.widget.TextInputLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1000dp")
class GeneratorTest {
    private val pick = R.id.action_pick
    private val hide = R.id.action_hide
    private val show = R.id.action_show
    private val redo = R.id.action_redo

    private fun CosmicActivity.numberField() = findViewById<TextInputLayout>(R.id.numChooseWrapper).editText!!

    private fun CosmicActivity.type(text: String) {
        numberField().setText(text)
        idle()
    }

    @Test
    fun firstOpenBuildsTheDeckThroughTheFiltersAndSaysReady() {
        prefs().edit().putBoolean("generator_pref_game_alliance", true).putBoolean("generator_pref_level0", false)
            .putString("generator_pref_exclude_setup", "1").putStringSet("generator_pref_excluded_names", setOf("Ember"))
            .commit()
        // The deck is untouched on first open, so onCreateView builds it at once: hence the Ready
        // snackbar, and Pick without Hide, Show or Redo.
        val activity = startApp().get()

        // Bellows, Gossamer, Heron, Inkwell, Jackdaw: no level 0, no Storm, no color setup, no Ember.
        assertEquals("5 aliens left, 0 draws", activity.status())
        assertEquals("Ready: a new deck is shuffled", activity.snackbarText())
        assertEquals(listOf(pick, R.id.action_start, R.id.action_reset), activity.visibleMenuItems())
    }

    @Test
    fun pickShowsTheDrawAndRedoDrawsAgain() {
        // With prevent_conflicts off a draw of two takes exactly two from the pool, 9 to 7.
        prefs().edit().putBoolean("generator_pref_prevent_conflicts", false).commit()
        val activity = startApp().get()

        activity.clickMenu(pick)
        assertEquals(2, activity.cardNames().size)
        assertEquals("7 aliens left, 1 draw", activity.status())
        // A shown draw makes Hide and Redo visible; take(3) ignores the items after them.
        assertEquals(listOf(pick, hide, redo), activity.visibleMenuItems().take(3))

        // Redo puts the draw back and draws again, so the counts stay at 7 and 1 and a redraw is
        // appended.
        activity.clickMenu(redo)
        assertEquals(2, activity.cardNames().size)
        assertEquals("7 aliens left, 1 draw (1 redraw)", activity.status())
    }

    @Test
    fun numberFieldSetsTheDrawClampedToTheDeck() {
        prefs().edit().putBoolean("generator_pref_prevent_conflicts", false).commit()
        val activity = startApp().get()

        // 50 exceeds the 9-alien pool and is written back as 9; the empty text is skipped by the
        // watcher, so Pick still draws all nine.
        activity.type("50")
        assertEquals("9", activity.numberField().text.toString())
        activity.type("")
        activity.clickMenu(pick)
        assertEquals(9, activity.cardNames().size)

        // Now the pool is empty, yet 0 is still raised to 1.
        activity.type("0")
        assertEquals("1", activity.numberField().text.toString())
        // A lone sign is no number yet: it is left as typed, and the draw keeps its number.
        activity.type("-")
        assertEquals("-", activity.numberField().text.toString())
        assertEquals(1, prefs().getInt("generator_pref_number_to_draw", 0))
    }

    @Test
    fun hiddenDrawIsShownOnlyForALetterOfOneOfItsAliens() {
        keepOnly("Bellows", "Heron")
        val activity = startApp().get()
        activity.clickMenu(pick)

        activity.clickMenu(hide)
        assertEquals(emptyList<String>(), activity.cardNames())
        assertTrue(activity.visibleMenuItems().contains(show))

        activity.clickMenu(show)
        // Neither drawn name starts with the letter at index 'Z' - 'A', so the cards stay hidden.
        latestDialog().listView.performItemClick(null, 'Z' - 'A', 0)
        idle()
        assertEquals("Wrong letter", activity.snackbarText())
        assertEquals(emptyList<String>(), activity.cardNames())

        activity.clickMenu(show)
        // Heron matches H, and the whole draw is shown, not only Heron.
        latestDialog().listView.performItemClick(null, 'H' - 'A', 0)
        idle()
        assertEquals(listOf("BELLOWS", "HERON"), activity.cardNames())
    }

    @Test
    fun startGameHandsOutTheDrawWithItsRestrictionsAndDropsSetupAliens() {
        keepOnly("Gossamer", "Dowser", "Heron", "Inkwell")
        prefs().edit().putInt("generator_pref_number_to_draw", 1).commit()
        val activity = startApp().get()

        // An untouched deck resets without a dialog.
        activity.clickMenu(R.id.action_reset)
        assertNull(ShadowDialog.getLatestDialog())
        activity.clickMenu(pick)
        repeat(100) { if (activity.cardNames() != listOf("GOSSAMER")) activity.clickMenu(redo) }
        // Gossamer sets Dowser aside.
        assertTrue(activity.status().startsWith("2 aliens left, 1 draw"))

        activity.clickMenu(R.id.action_start)
        latestDialog().click(BUTTON_POSITIVE)
        // Inkwell needs a setup: only Heron is left.
        assertTrue(activity.status().startsWith("1 alien left, 1 draw"))

        // Each Cancel counts an attempt; the third passes the limit, so the given pile, Gossamer
        // with the Dowser it set aside, is shown.
        activity.clickMenu(R.id.action_reset)
        repeat(3) {
            assertEquals(emptyList<String>(), activity.cardNames())
            latestDialog().click(BUTTON_NEGATIVE)
            if (it < 2) activity.clickMenu(R.id.action_reset)
        }
        assertEquals(listOf("DOWSER", "GOSSAMER"), activity.cardNames())

        activity.clickMenu(R.id.action_reset)
        latestDialog().click(BUTTON_POSITIVE)
        // Confirming rebuilds the deck from the four kept names, Inkwell included again.
        assertEquals("4 aliens left, 0 draws", activity.status())
    }

    @Test
    fun deckSurvivesLeavingThePageAndRecreation() {
        val controller = startApp()
        controller.get().clickMenu(pick)
        controller.get().clickMenu(hide)
        val status = controller.get().status()

        // Leaving the page pauses the fragment, which saves the deck; after recreation load brings
        // back the same counts and the hidden draw.
        controller.get().showPage(R.id.nav_help)
        controller.get().showPage(R.id.nav_generator)
        controller.recreate()
        idle()
        val activity = controller.get()
        assertEquals(status, activity.status())
        assertEquals(emptyList<String>(), activity.cardNames())
        assertTrue(activity.visibleMenuItems().contains(show))

        // The flag is set directly; returning runs onResume, and since the deck was touched a
        // reset dialog with the setting-changed title appears instead of a silent reset.
        prefs().edit().putBoolean("generator_pref_setting_changed", true).commit()
        activity.showPage(R.id.nav_settings)
        activity.showPage(R.id.nav_generator)
        assertEquals("Settings changed: reset the deck?",
            latestDialog().findViewById<TextView>(android.support.v7.appcompat.R.id.alertTitle)!!.text)
    }
}
