/*
 * Drives the settings page and the catalog update through Robolectric. Preferences are changed the
 * way the page's own listeners see them, and the network is faked through a shadow
 * ConnectivityManager. Catalogs are downloaded from a DataServer child process on a loopback port.
 * serveCatalog stores that process in server so that stopServer can end it after each test.
 * pointUpdateAt must run before the update it steers, since the URL is read from shared
 * preferences.
 */
package net.mibevia.cosmicgenerator

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v14.preference.MultiSelectListPreference
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import net.mibevia.cosmicgenerator.fragments.AliensUpdater
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: Process? = null

    @After
    fun stopServer() {
        server?.destroy()
    }

    /**
     * Binding port 0 lets the system pick a free port; the socket is closed again, so nothing
     * listens there until a server is started on it.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }

    /** Starts the data server stand-in as the README says, serving a catalog of this version. */
    private fun serveCatalog(version: Int): Int {
        val catalog = File.createTempFile("aliens", ".json").apply {
            deleteOnExit()
            writeText(catalog(version))
        }
        val port = freePort()
        // Runs DataServer.java with the same JVM that runs the tests, passing the port and the
        // catalog path as its two arguments.
        val java = File(System.getProperty("java.home"), "bin/java").path
        server = ProcessBuilder(java, "stubs/DataServer.java", "$port", catalog.path).start().apply {
            // DataServer prints its one line only after server.start(), so this read blocks until
            // the server accepts connections.
            inputStream.bufferedReader().readLine()
        }
        return port
    }

    private fun pointUpdateAt(port: Int) {
        // The path matches the only context DataServer serves; commit writes at once, so the next
        // update reads this URL.
        prefs().edit().putString("data_pref_server_url", "http://127.0.0.1:$port/cosmic/data/aliens2.json").commit()
    }

    private fun useNetwork(type: Int, connected: Boolean = true, roaming: Boolean = false) {
        val state = if (connected) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        // The arguments are state, type, subtype 0, available and connected, so a disconnected
        // network is also reported as not connected.
        val info = ShadowNetworkInfo.newInstance(state, type, 0, true, connected)
        info.setRoaming(roaming)
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(info)
    }

    private fun settings(): PreferenceFragmentCompat {
        val activity = startApp().get()
        activity.showPage(R.id.nav_settings)
        return activity.supportFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat
    }

    private fun PreferenceFragmentCompat.pref(key: String) = findPreference(key) as Preference

    private fun Preference.choose(value: Any) {
        // callChangeListener runs the page's listener first, and the value is stored only if the
        // listener accepts it, as with a choice made in the dialog.
        if (callChangeListener(value)) when (this) {
            is ListPreference -> setValue(value as String)
            is MultiSelectListPreference -> values = @Suppress("UNCHECKED_CAST") (value as Set<String>)
        }
    }

    @Test
    fun summariesFollowTheValuesAndGenerationChangesRaiseTheFlag() {
        val page = settings()
        val excluded = page.pref("generator_pref_excluded_names") as MultiSelectListPreference
        assertEquals(12, excluded.entries.size)
        assertEquals("Anchorite", excluded.entries[0])
        assertEquals("None selected", excluded.summary)
        assertEquals("Accept all setups", page.pref("generator_pref_exclude_setup").summary)

        page.pref("data_pref_update_frequency").choose("7")
        assertEquals("Every week", page.pref("data_pref_update_frequency").summary)
        // Changing the update frequency leaves the generation flag down, while the excluded names
        // and setup changes below raise it.
        assertFalse(prefs().getBoolean("generator_pref_setting_changed", false))

        excluded.choose(setOf("Kiln"))
        assertEquals("Kiln", excluded.summary)
        page.pref("generator_pref_exclude_setup").choose("2")
        assertEquals("Reject all setups", page.pref("generator_pref_exclude_setup").summary)
        assertTrue(prefs().getBoolean("generator_pref_setting_changed", false))
    }

    @Test
    fun updateNowKeepsTheServedCatalogOrSaysItFailed() {
        // Nothing listens on this port, so this first update has to fail.
        pointUpdateAt(freePort())
        val page = settings()
        val updateNow = page.pref("data_pref_update_now")

        updateNow.performClick()
        assertEquals("Updating…", updateNow.summary)
        idle()
        assertEquals("Failed to update", updateNow.summary)

        pointUpdateAt(serveCatalog(2))
        updateNow.performClick()
        idle()
        assertEquals("Updated", updateNow.summary)
        assertEquals(2, prefs().getInt("data_pref_version", -1))
        assertTrue(prefs().getLong("data_pref_last_update", -1) > 0)
        // A restarted app reloads the catalog, and the served one holds only Zephyr, hence one
        // alien left.
        assertTrue(startApp().get().status().startsWith("1 alien left"))
    }

    @Test
    fun dueWebUpdateStartsWithTheCatalogLoad() {
        useNetwork(ConnectivityManager.TYPE_WIFI)
        // On free Wi-Fi the update is due, so startApp alone is enough to download the version 3
        // catalog into aliens2.json.
        pointUpdateAt(serveCatalog(3))

        startApp()
        assertTrue(String(app.openFileInput("aliens2.json").readBytes()).contains("Zephyr"))
        assertEquals(3, prefs().getInt("data_pref_version", -1))
    }

    @Test
    fun webUpdateIsDueWhenOldOnAFreeConnectedNetwork() {
        // isWebUpdateDue is private on the AliensUpdater object, so it is reached by reflection
        // and invoked with that object as the receiver.
        val due = AliensUpdater::class.java.getDeclaredMethod("isWebUpdateDue", Context::class.java)
            .apply { isAccessible = true }
        fun due() = due.invoke(AliensUpdater, app) as Boolean
        fun updated(daysAgo: Long) = prefs().edit()
            .putLong("data_pref_last_update", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo)).commit()

        useNetwork(ConnectivityManager.TYPE_WIFI)
        assertTrue(due())
        updated(1)
        assertFalse(due())
        // Under the default frequency an update one day old is not yet due, but a two-day-old one
        // is; frequency 7 then makes two days too recent.
        updated(2)
        assertTrue(due())
        prefs().edit().putString("data_pref_update_frequency", "7").commit()
        assertFalse(due())

        // With no last update stored, only the network decides: a mobile, roaming or disconnected
        // network makes the update not due.
        prefs().edit().remove("data_pref_last_update").commit()
        useNetwork(ConnectivityManager.TYPE_MOBILE)
        assertFalse(due())
        useNetwork(ConnectivityManager.TYPE_WIFI, roaming = true)
        assertFalse(due())
        useNetwork(ConnectivityManager.TYPE_WIFI, connected = false)
        assertFalse(due())
    }
}
