/*
 * Tests the reference page: the alien grid sorted by name, the search dialog with its three
 * buttons and the empty view, and the detail dialog opened by tapping a card. reference() starts
 * the app and switches to that page; search opens the dialog, types the query unless it is null,
 * then presses a button.
 */
package net.mibevia.cosmicgenerator

import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1000dp")
class ReferenceTest {
    private fun reference(): CosmicActivity = startApp().get().apply { showPage(R.id.nav_reference) }

    private fun CosmicActivity.search(query: String?, button: Int) {
        clickMenu(R.id.aliens_reference_search)
        val dialog = latestDialog()
        query?.let { dialog.findViewById<EditText>(R.id.txtSearch)!!.setText(it) }
        dialog.click(button)
    }

    private fun CosmicActivity.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun listsTheFilteredAliensByNameInColumns() {
        // The alliance game adds two aliens to the nine listed by default, giving the eleven
        // below.
        prefs().edit().putBoolean("generator_pref_game_alliance", true).commit()
        val activity = reference()

        val list = activity.findViewById<RecyclerView>(R.id.listAlien)
        // Three columns at this screen size.
        assertEquals(3, (list.layoutManager as StaggeredGridLayoutManager).spanCount)
        assertEquals(listOf("ANCHORITE", "BELLOWS", "CARTWRIGHT", "DOWSER", "EMBER", "FERRIER", "GOSSAMER",
            "HERON", "INKWELL", "JACKDAW", "KILN"), activity.cardNames())
    }

    @Test
    fun searchKeepsAliensMatchingAnyWordUntilCleared() {
        val activity = reference()

        // Two words: an alien is kept when it matches either one.
        activity.search("ferry GATE", BUTTON_POSITIVE)
        assertEquals(listOf("CARTWRIGHT", "FERRIER"), activity.cardNames())

        // No match hides the list and shows the empty view.
        activity.search("nowhere", BUTTON_POSITIVE)
        assertEquals(View.GONE, activity.visibility(R.id.listAlien))
        assertEquals(View.VISIBLE, activity.visibility(R.id.empty_view))

        // Cancel discards the typed ferry: the empty view stays, and the field reopens with the
        // last applied query.
        activity.search("ferry", BUTTON_NEGATIVE)
        assertEquals(View.VISIBLE, activity.visibility(R.id.empty_view))
        activity.clickMenu(R.id.aliens_reference_search)
        assertEquals("nowhere", latestDialog().findViewById<EditText>(R.id.txtSearch)!!.text.toString())
        // The neutral button clears the search; the adapter count shows all nine aliens are back.
        latestDialog().click(BUTTON_NEUTRAL)

        assertEquals(View.VISIBLE, activity.visibility(R.id.listAlien))
        assertEquals(View.GONE, activity.visibility(R.id.empty_view))
        assertEquals(9, activity.findViewById<RecyclerView>(R.id.listAlien).adapter!!.itemCount)
    }

    @Test
    fun tappingACardOpensItsDetailInTheLevelStyle() {
        val activity = reference()
        // Taps the card with that name and returns the root view of the detail dialog that opens.
        fun open(name: String): View {
            activity.cards().first { it.findViewById<TextView>(R.id.txtName).text.toString() == name }.performClick()
            idle()
            return latestDialog().findViewById<View>(R.id.txtDescription)!!.rootView
        }
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
        // One flag per id, true when the view is VISIBLE.
        fun View.shown(vararg ids: Int) = ids.map { findViewById<View>(it).visibility == View.VISIBLE }

        val bellows = open("BELLOWS")
        // The name and the dialog's positive button take the same level colour.
        assertEquals(activity.getColor(R.color.alien_level_1), bellows.findViewById<TextView>(R.id.txtName).currentTextColor)
        assertEquals(activity.getColor(R.color.alien_level_1), latestDialog().getButton(BUTTON_POSITIVE).currentTextColor)
        assertEquals("POWER TO BLOW", bellows.text(R.id.txtPower))
        assertEquals("Encounter", bellows.text(R.id.txtGame))
        assertEquals("Adds four to the total of the side it joins.", bellows.text(R.id.txtDescription))
        assertEquals("Main player, Mandatory", bellows.text(R.id.alien_player))
        assertEquals("Phases: Reveal", bellows.text(R.id.alien_phases))
        // Bellows shows the first two stars and no alert icon; Gossamer below shows all four
        // views, Anchorite one star, and Heron hides its player and phases rows.
        assertEquals(listOf(true, true, false, false),
            bellows.shown(R.id.alien_level_star_1, R.id.alien_level_star_2, R.id.alien_level_star_3, R.id.iconAlert))

        assertEquals(listOf(true, true, true, true), open("GOSSAMER")
            .shown(R.id.alien_level_star_1, R.id.alien_level_star_2, R.id.alien_level_star_3, R.id.iconAlert))
        assertEquals(listOf(true, false, false), open("ANCHORITE")
            .shown(R.id.alien_level_star_1, R.id.alien_level_star_2, R.id.alien_level_star_3))
        assertEquals(listOf(false, false), open("HERON").shown(R.id.alien_player, R.id.alien_phases))
    }
}
