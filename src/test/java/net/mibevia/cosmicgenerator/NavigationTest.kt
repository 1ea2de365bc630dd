/*
 * Tests the bottom navigation bar: for each page the toolbar title, the toolbar items and the
 * checked tab, then back presses, recreation, the bar sliding away with nested scrolls, snackbar
 * placement above it and the rows of the help page.
 */
package net.mibevia.cosmicgenerator

import android.graphics.PorterDuffColorFilter
import android.support.design.widget.BottomNavigationView
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.Snackbar
import android.support.v4.view.ViewCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    /**
     * single throws unless exactly one tab is checked, so this also asserts that.
     */
    private fun CosmicActivity.checkedPage() =
        findViewById<BottomNavigationView>(R.id.bottom_navigation).menu.let { m ->
            (0 until m.size()).map { m.getItem(it) }.single { it.isChecked }.itemId
        }

    /**
     * Lists every toolbar item id, hidden or not.
     */
    private fun CosmicActivity.menuItems() = menu!!.let { m -> (0 until m.size()).map { m.getItem(it).itemId } }

    @Test
    fun bottomBarOpensEachPageAndBackReturnsToTheGenerator() {
        val controller = startApp()
        val activity = controller.get()
        // The generator page comes last, so the loop ends back on it; its six ids are in menu
        // order, whatever their visibility.
        val pages = listOf(
            Triple(R.id.nav_reference, "Reference", listOf(R.id.aliens_reference_search)),
            Triple(R.id.nav_settings, "Settings", emptyList()),
            Triple(R.id.nav_help, "Help", emptyList()),
            Triple(R.id.nav_generator, "Generator", listOf(R.id.action_pick, R.id.action_hide, R.id.action_show,
                R.id.action_redo, R.id.action_start, R.id.action_reset)))
        for ((page, title, items) in pages) {
            activity.showPage(page)
            assertEquals(title, activity.supportActionBar!!.title)
            assertEquals(items, activity.menuItems())
            assertEquals(page, activity.checkedPage())
        }

        // Back from Settings or Help returns to the generator page and checks its tab.
        for (page in listOf(R.id.nav_settings, R.id.nav_help)) {
            activity.showPage(page)
            activity.onBackPressed()
            idle()
            assertEquals("Generator", activity.supportActionBar!!.title)
            assertEquals(R.id.nav_generator, activity.checkedPage())
        }
        // The reference page survives recreation, and from there back finishes the activity rather
        // than returning to the generator.
        activity.showPage(R.id.nav_reference)
        controller.recreate()
        idle()
        assertEquals("Reference", controller.get().supportActionBar!!.title)
        assertEquals(R.id.nav_reference, controller.get().checkedPage())

        assertFalse(controller.get().isFinishing)
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun bottomBarSlidesAwayAsTheListScrollsDownAndHoldsSnackbarsAboveIt() {
        val activity = startApp().get()
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_navigation)
        val list = activity.findViewById<RecyclerView>(R.id.listAlien)

        // Feeds dy as a nested pre-scroll, which the bar reacts to.
        fun scroll(dy: Int) {
            list.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL)
            list.dispatchNestedPreScroll(0, dy, IntArray(2), null)
            list.stopNestedScroll()
        }
        // The bar moves down by the scrolled 20, stops at its own height for 1000 and returns to 0
        // when scrolled back.
        scroll(20)
        assertEquals(20f, bar.translationY)
        scroll(1000)
        assertEquals(bar.height.toFloat(), bar.translationY)
        scroll(-1000)
        assertEquals(0f, bar.translationY)

        // The deck is untouched, so reset shows the Ready snackbar at once; its layout is found as
        // the grandparent of its text view.
        activity.clickMenu(R.id.action_reset)
        val snackbar = activity.findViewById<View>(android.support.design.R.id.snackbar_text).parent.parent as Snackbar.SnackbarLayout
        assertEquals(R.id.bottom_navigation, (snackbar.layoutParams as CoordinatorLayout.LayoutParams).anchorId)
        assertTrue(snackbar.bottom <= bar.top)
    }

    @Test
    @Config(qualifiers = "w900dp-h1000dp")
    fun helpListsTheSixActionsWithTheirIcons() {
        val activity = startApp().get()
        activity.showPage(R.id.nav_help)

        // childCount counts only rows laid out, so seeing all six relies on this tall screen.
        val list = activity.findViewById<RecyclerView>(R.id.listActions)
        val titles = (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.txtTitle) }
        assertEquals(listOf("Pick", "Hide", "Show", "Redo", "Reset", "Start game"), titles.map { it.text.toString() })
        assertEquals("Hides the drawn aliens before the device is handed to the next player.",
            list.getChildAt(1).findViewById<TextView>(R.id.txtDescription).text.toString())
        // compoundDrawables[0] is the left icon: Pick's has no filter, the other five are tinted
        // darkGray.
        val icons = titles.map { it.compoundDrawables[0] }
        assertNull(icons[0].colorFilter)
        for (icon in icons.drop(1)) {
            assertEquals(activity.getColor(R.color.darkGray), (icon.colorFilter as PorterDuffColorFilter).color)
        }
    }
}
