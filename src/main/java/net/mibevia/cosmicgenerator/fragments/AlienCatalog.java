/*
 * Keeps one process-wide map from alien name to Scenario and hands out names, single scenarios or
 * filtered maps from it. The map is loaded through AliensUpdater on first use. Each public lookup
 * that takes a Context first loads the map if the static field is still null, so any of them can
 * be called first; getAlienCount never loads it. listNames and getAlienMap build an AlienFilter
 * from the default shared preferences on every call, so changed settings apply at the next call
 * without reloading the map.
 */
package net.mibevia.cosmicgenerator.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.mibevia.cosmicgenerator.R;

public final class AlienCatalog {
    /**
     * Static, so every caller shares it; it stays null until the first lookup that takes a
     * Context.
     */
    private static HashMap<String, Scenario> aliens;
    public static final AlienCatalog instance = new AlienCatalog();

    private AlienCatalog() {
    }

    private final void loadAliens(Context ctx) {
        aliens = AliensUpdater.INSTANCE.loadAliens(ctx);
    }

    /**
     * Builds a fresh filter on each call. Levels 0 to 2 default to enabled, Encounter is the only
     * game enabled by default, and the setup filter is read as a decimal string that defaults to
     * "0". A stored value that is not a decimal integer makes Integer.parseInt throw
     * NumberFormatException.
     */
    private final AlienFilter buildFilter(Context ctx, int datastorePrefix) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        AlienFilter filter = new AlienFilter();
        filter.setLevels(preferences.getBoolean(ctx.getString(R.string.generator_pref_level0), true),
                preferences.getBoolean(ctx.getString(R.string.generator_pref_level1), true),
                preferences.getBoolean(ctx.getString(R.string.generator_pref_level2), true));
        HashSet<String> games = new HashSet<>(6);
        if (preferences.getBoolean(ctx.getString(R.string.generator_pref_game_encounter), true))
            games.add("Encounter");

        if (preferences.getBoolean(ctx.getString(R.string.generator_pref_game_alliance), false))
            games.add("Alliance");

        if (preferences.getBoolean(ctx.getString(R.string.generator_pref_game_conflict), false))
            games.add("Conflict");

        if (preferences.getBoolean(ctx.getString(R.string.generator_pref_game_dominion), false))
            games.add("Dominion");

        if (preferences.getBoolean(ctx.getString(R.string.generator_pref_game_incursion), false))
            games.add("Incursion");

        if (preferences.getBoolean(ctx.getString(R.string.generator_pref_game_storm), false))
            games.add("Storm");

        if (preferences.getBoolean(ctx.getString(R.string.generator_pref_game_eons), false))
            games.add("Eons");

        filter.setGames(games);
        filter.setSetupFilter(Integer.parseInt(preferences.getString(ctx.getString(R.string.generator_pref_exclude_setup), "0"), 10));
        // A missing excluded-names entry yields an empty set, so no name is excluded.
        filter.setExcludedNames(preferences.getStringSet(ctx.getString(R.string.generator_pref_excluded_names), new HashSet<String>(0)));
        return filter;
    }

    // Before the aliens are loaded, a default estimate is used.
    public final int getAlienCount() {
        // The count only sizes initial capacities, here and for DrawDeck's pool, so a wrong
        // estimate affects nothing but allocation.
        return aliens == null ? 195 : aliens.size();
    }

    public final ArrayList<String> listNames(Context ctx, int datastorePrefix) {
        if (aliens == null) {
            this.loadAliens(ctx);
        }

        AlienFilter filter = this.buildFilter(ctx, datastorePrefix);
        // Names come out in HashMap iteration order, not sorted.
        ArrayList<String> list = new ArrayList<>(this.getAlienCount());
        for (Map.Entry<String, Scenario> entry : aliens.entrySet()) {
            String name = entry.getKey();
            Scenario alien = entry.getValue();
            if (filter.accepts(alien)) {
                list.add(name);
            }
        }

        return list;
    }

    public final List<Scenario> getAliens(ArrayList<String> names, Context ctx) {
        if (aliens == null) {
            this.loadAliens(ctx);
        }

        // Sorts the caller's own list in place, so the caller sees its names reordered and the
        // result follows name order.
        Collections.sort(names);
        List<Scenario> retval = new ArrayList<>(names.size());
        for (String element : names) {
            Scenario alien = aliens.get(element);
            // An unknown name throws before anything is returned, so a caller gets every requested
            // scenario or none.
            if (alien == null) {
                throw new NullPointerException();
            }

            retval.add(alien);
        }

        return retval;
    }

    public final Scenario getAlien(String name, Context ctx) {
        if (aliens == null) {
            this.loadAliens(ctx);
        }

        Scenario alien = aliens.get(name);
        // A missing name is never returned as null the way Map.get would return it.
        if (alien == null) {
            throw new NullPointerException();
        }

        return alien;
    }

    public final HashMap<String, Scenario> getAlienMap(Context ctx, int datastorePrefix) {
        if (aliens == null) {
            this.loadAliens(ctx);
        }

        AlienFilter filter = this.buildFilter(ctx, datastorePrefix);
        HashMap<String, Scenario> map = new HashMap<>(this.getAlienCount());
        for (Map.Entry<String, Scenario> entry : aliens.entrySet()) {
            String key = entry.getKey();
            Scenario value = entry.getValue();
            if (filter.accepts(value)) {
                map.put(key, value);
            }
        }

        return map;
    }
}
