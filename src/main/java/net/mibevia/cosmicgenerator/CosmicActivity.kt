package net.mibevia.cosmicgenerator

import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.preference.PreferenceManager
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import net.mibevia.cosmicgenerator.fragments.AliensGeneratorFragment
import net.mibevia.cosmicgenerator.fragments.AliensReferenceFragment
import net.mibevia.cosmicgenerator.fragments.AliensSettingsFragment
import net.mibevia.cosmicgenerator.fragments.HelpFragment

class CosmicActivity : AppCompatActivity() {

    // Default page, also used when no saved page can be read
    private val defaultPage = R.id.nav_generator

    /**
     * Bundle key for currentPosition, written in onSaveInstanceState and read in
     * onRestoreInstanceState.
     */
    private val pageStateKey = "CURRENT_PAGE"

    // Storing the current page
    private var currentPosition = defaultPage
    private var currentFragment: Fragment? = null

    // Components
    var menu: Menu? = null
        private set

    /**
     * Tells the current activity to switch to the specified page.
     */
    private fun showPage(page: Int) {
        // Set first: the item lookup below and onCreateOptionsMenu, through invalidateOptionsMenu,
        // both read it.
        currentPosition = page

        // Process depending on which item was selected.
        val newFragment: Fragment
        val title: String
        when (page) {
            R.id.nav_help -> {
                title = getString(R.string.page_help)
                newFragment = HelpFragment()
            }

            R.id.nav_reference -> {
                title = getString(R.string.page_reference)
                newFragment = AliensReferenceFragment()
            }

            R.id.nav_settings -> {
                title = getString(R.string.page_settings)
                newFragment = AliensSettingsFragment()
            }

            else -> { // Let's display the generator by default
                title = getString(R.string.page_generator)
                newFragment = AliensGeneratorFragment()
            }
        }
        currentFragment = newFragment

        // Checking the matching bottom navigation item.
        val navigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        // The page id is used as a bottom navigation item id.
        val selectedItem = navigation.menu.findItem(currentPosition)
        selectedItem.isChecked = true

        // Updating the displayed page and its title
        setTitle(title)
        val fm = supportFragmentManager
        // The title also serves as the fragment tag.
        if (fm != null && currentFragment != null) {
            fm.beginTransaction()
                    .replace(R.id.container, currentFragment!!, title)
                    .commit()
        }

        // Updating the toolbar menu
        invalidateOptionsMenu()
    }

    override fun onBackPressed() {
        // Secondary pages go back to the default page.
        if (currentPosition == R.id.nav_reference || currentPosition == R.id.nav_generator) {
            super.onBackPressed()
        } else
            showPage(defaultPage)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Loading the default values.
        PreferenceManager.setDefaultValues(this, R.xml.pref_aliens, false)

        // Bind the activity to its layout
        setContentView(R.layout.activity_aliens)

        // Bind the toolbar to the top of the app
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Prepare the bottom bar buttons
        val navigation = findViewById<BottomNavigationView>(R.id.bottom_navigation)
        navigation.setOnNavigationItemSelectedListener { item: MenuItem ->
            showPage(item.itemId)
            // Returning true shows the tapped item as selected.
            true
        }

        // If the activity is created for the first time
        if (savedInstanceState == null)
            // On recreation the page is shown from onRestoreInstanceState instead.
            showPage(defaultPage)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Kept so it can be read through the public getter.
        this.menu = menu

        // Create the different types of menus depending on the current page.
        menu.clear()
        when (currentPosition) {
            R.id.nav_generator -> {
                val inflater = menuInflater
                inflater.inflate(R.menu.aliens_generator, menu)
                // On the generator page showPage always set an AliensGeneratorFragment. This runs
                // after inflating so the items exist.
                if (currentFragment != null) (currentFragment as AliensGeneratorFragment).restoreMenuItems()
            }

            R.id.nav_reference -> {
                val inflater = menuInflater
                inflater.inflate(R.menu.aliens_reference, menu)
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Ask the current fragment to process the click event before the parent activity.
        if (currentFragment != null && currentFragment is ActionFragment) {
            // A fragment returning true consumes the click.
            if ((currentFragment as ActionFragment).onMenuItemSelected(item.itemId))
                return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        // Stateless or restored activity
        var page = defaultPage
        if (savedInstanceState != null)
            // Falls back to the default page when the key is absent.
            page = savedInstanceState.getInt(pageStateKey, defaultPage)

        showPage(page)
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(pageStateKey, currentPosition)
        super.onSaveInstanceState(outState)
    }

    override fun setTitle(title: CharSequence) {
        // The title is shown in the support action bar, when there is one
        val actionBar = supportActionBar
        actionBar?.title = title

    }
}
