package net.mibevia.cosmicgenerator

import android.content.SharedPreferences
import android.support.design.widget.BottomNavigationView
import android.support.v7.app.AlertDialog
import android.support.v7.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import net.mibevia.cosmicgenerator.fragments.AlienCatalog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPausedAsyncTask
import java.util.concurrent.TimeUnit

/**
 * Starts the app as the launcher does, on a catalog loaded afresh (the catalog is static, so
 * an earlier test's would stay), with the app's background tasks run as soon as they are started.
 */
fun startApp(): ActivityController<CosmicActivity> {
    freshCatalog()
    return Robolectric.buildActivity(CosmicActivity::class.java).setup().also { idle() }
}

fun freshCatalog() {
    ShadowPausedAsyncTask.overrideExecutor { it.run() }
    AlienCatalog::class.java.getDeclaredField("aliens").apply { isAccessible = true }.set(null, null)
}

/** A catalog of this version with the one alien Zephyr. */
fun catalog(version: Int) = """{"version": $version, "list": [{"name": "Zephyr", "game": "Encounter",
    "level": 1, "power": "Power to Blow", "description": "Moves a ship."}]}"""

/** Runs what the main thread has due, and its next frames, so that lists are laid out. */
fun idle() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

fun prefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

/** Leaves only these of the bundled Encounter aliens in the deck. */
fun keepOnly(vararg names: String) {
    val encounter = setOf("Anchorite", "Bellows", "Cartwright", "Dowser", "Ember", "Ferrier", "Gossamer", "Heron", "Inkwell")
    prefs().edit().putStringSet("generator_pref_excluded_names", encounter - names.toSet()).commit()
}

fun CosmicActivity.status() = findViewById<TextView>(R.id.txtStatus).text.toString()

fun CosmicActivity.showPage(item: Int) {
    findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item
    idle()
}

fun CosmicActivity.clickMenu(item: Int) {
    shadowOf(this).clickMenuItem(item)
    idle()
}

fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

fun AlertDialog.click(button: Int) {
    getButton(button).performClick()
    idle()
}

/** The cards a list shows, as their name views. */
fun CosmicActivity.cards(): List<View> = findViewById<RecyclerView>(R.id.listAlien).let { list ->
    (0 until list.childCount).map { list.getChildAt(it) }
}

fun CosmicActivity.cardNames() = cards().map { it.findViewById<TextView>(R.id.txtName).text.toString() }

fun CosmicActivity.snackbarText() = findViewById<TextView>(android.support.design.R.id.snackbar_text)?.text?.toString()

fun CosmicActivity.visibleMenuItems() = menu!!.let { m -> (0 until m.size()).filter { m.getItem(it).isVisible }.map { m.getItem(it).itemId } }
