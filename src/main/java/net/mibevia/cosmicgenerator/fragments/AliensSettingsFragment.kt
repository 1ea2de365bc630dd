/*
 * Builds the alien generator's settings screen from an XML preference resource and keeps each
 * preference's summary in step with its value. On creation it fills the exclusion multi-select
 * with the alien names stored in the default shared preferences and sets the starting summaries.
 * It then attaches listeners: generator settings also raise a "setting changed" flag, while the
 * update-frequency setting only refreshes its summary. Tapping the update-now preference starts a
 * web update task, which writes its status back into that preference's summary.
 */
package net.mibevia.cosmicgenerator.fragments

import android.content.SharedPreferences
import android.os.Bundle
import android.support.v14.preference.MultiSelectListPreference
import android.support.v7.preference.ListPreference
import android.support.v7.preference.Preference
import android.support.v7.preference.PreferenceFragmentCompat
import android.support.v7.preference.PreferenceManager
import net.mibevia.cosmicgenerator.R

class AliensSettingsFragment : PreferenceFragmentCompat() {

    /**
     * The listener runs before the new value is stored, so the summary is built from newValue
     * rather than read back from preferences. Returning true lets the change be kept.
     */
    private val summaryUpdater = Preference.OnPreferenceChangeListener { pref, newValue ->
        updateSummary(pref, newValue)
        true
    }

    /**
     * Writes the changed flag to default preferences, then refreshes the summary the same way
     * summaryUpdater does. Returning true keeps the change.
     */
    private val changedListener = Preference.OnPreferenceChangeListener { p, value ->
        val prefs = defaultPrefs
        val editor = prefs.edit()
        editor.putBoolean(getString(R.string.generator_pref_setting_changed), true)
        editor.apply()

        updateSummary(p, value)
        true
    }

    /**
     * Looked up again on each access through requireContext, so it works only while the fragment
     * is attached.
     */
    private val defaultPrefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(requireContext())


    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.pref_aliens)

        // Data prefs
        val prefs = defaultPrefs
        // The updater's save task writes these names. Before any catalog has been saved the set is
        // empty, so the exclusion list offers no choices.
        val savedNames = prefs.getStringSet(getString(R.string.data_alien_names), HashSet<String>(0))
        // Sorted so names show alphabetically. The same array serves as both labels and values, so
        // a stored exclusion is the alien's name itself.
        val sortedNames = savedNames.sorted()
        val alienNames = sortedNames.toTypedArray<CharSequence>()

        val excludePref = findPreference(getString(R.string.generator_pref_excluded_names)) as MultiSelectListPreference
        excludePref.entries = alienNames
        excludePref.entryValues = alienNames

        val excludedAliens = prefs.getStringSet(getString(R.string.generator_pref_excluded_names), HashSet<String>(0))
        updateMultiSummary(excludePref, excludedAliens)

        val setupTypePref = findPreference(getString(R.string.generator_pref_exclude_setup))
        // The defaults "0" and "1" apply when nothing is stored. A value with no matching entry
        // clears the summary.
        updateSummary(setupTypePref, prefs.getString(getString(R.string.generator_pref_exclude_setup), "0"))
        val updateFreqPref = findPreference(getString(R.string.data_pref_update_frequency))
        updateSummary(updateFreqPref, prefs.getString(getString(R.string.data_pref_update_frequency), "1"))


        // Every key listed here must exist in the pref_aliens resource, because each lookup result
        // is used directly.
        val generationIds = intArrayOf(R.string.generator_pref_level0, R.string.generator_pref_level1,
                R.string.generator_pref_level2, R.string.generator_pref_game_encounter,
                R.string.generator_pref_game_alliance, R.string.generator_pref_game_conflict,
                R.string.generator_pref_game_dominion, R.string.generator_pref_game_eons,
                R.string.generator_pref_game_incursion, R.string.generator_pref_game_storm,
                R.string.generator_pref_exclude_setup, R.string.generator_pref_excluded_names,
                R.string.generator_pref_prevent_conflicts)

        for (id in generationIds) {
            val pref = findPreference(getString(id))
            pref.setOnPreferenceChangeListener(changedListener)
        }

        // This setting gets only summaryUpdater, so changing the update frequency never raises the
        // generator's changed flag.
        val frequencyUpdaterPref = findPreference(getString(R.string.data_pref_update_frequency))
        frequencyUpdaterPref.setOnPreferenceChangeListener(summaryUpdater)

        val updateNowPref = findPreference(getString(R.string.data_pref_update_now))
        // Passing the preference lets the task show progress and the final result in its summary.
        // Returning false reports the click as unhandled.
        updateNowPref.setOnPreferenceClickListener { preference ->
            AliensUpdater.WebUpdateTask().execute(requireContext(), preference)
            preference.setSummary(R.string.web_updating_status)
            false
        }
    }

    /**
     * Joins the display labels of the selected values, in the set's iteration order, and skips
     * values that no entry matches, such as an excluded name absent from the current catalog.
     * Example: {"A","B"} builds "A, B, ", which is trimmed to "A, B".
     */
    private fun updateMultiSummary(preference: MultiSelectListPreference, values: Set<String>) {
        val vals = values.toTypedArray()
        val names = preference.entries
        val summaryBuilder = StringBuilder("")
        for (s in vals) {
            val id = preference.findIndexOfValue(s)
            if (id > -1) {
                summaryBuilder.append(names[id]).append(", ")
            }
        }
        // remove the last comma
        val summary = summaryBuilder.toString()
        // A builder with at least one label ends in ", ", so dropping two characters removes the
        // trailing separator. An empty result falls back to the placeholder.
        val res = if (summary.length > 2) {
            summary.substring(0, summary.length - 2)
        } else {
            "None selected"
        }


        preference.summary = res
    }

    /**
     * Example: if the value "1" is at index 1 of the entry values, the summary becomes the label
     * at index 1 of entries.
     */
    private fun updateListSummary(preference: ListPreference, value: String) {
        //index of summary is derived from its value
        val prefIndex = preference.findIndexOfValue(value)
        val summaryArray = preference.entries
        if (prefIndex >= 0) {
            preference.summary = summaryArray[prefIndex]
        } else {
            preference.summary = null
        }
    }

    /**
     * Any other preference type keeps its summary. A multi-select's new value is assumed to be a
     * Set<String>.
     */
    private fun updateSummary(preference: Preference, newValue: Any?) {
        when (preference) {
            is ListPreference ->
                // update summary for list preferences
                updateListSummary(preference, newValue.toString())
            is MultiSelectListPreference -> updateMultiSummary(preference, newValue as Set<String>)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
