package net.mibevia.cosmicgenerator.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import net.mibevia.cosmicgenerator.R;

/**
 * Single shared instance; the alien map is static, loaded on the first lookup of any kind, then
 * kept.
 */
public final class AlienCatalog {
    private static HashMap<String, Scenario> aliens;
    public static final AlienCatalog instance = new AlienCatalog();

    private AlienCatalog() {
    }

    private final void loadAliens(Context ctx) {
        aliens = AliensUpdater.INSTANCE.loadAliens(ctx);
    }

    private final AlienFilter buildFilter(Context ctx, int datastorePrefix) {
        ctx.getString(datastorePrefix);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        AlienFilter filter = new AlienFilter();
        // All three levels default to enabled, as in AlienFilter's own default.
        filter.setLevels(preferences.getBoolean(ctx.getString(R.string.generator_pref_level0), true),
                preferences.getBoolean(ctx.getString(R.string.generator_pref_level1), true),
                preferences.getBoolean(ctx.getString(R.string.generator_pref_level2), true));
        // Only Encounter is on by default; the other games must be enabled.
        HashSet games = new HashSet(6);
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
        // Stored as a string and parsed base 10; a non-numeric value throws NumberFormatException.
        // The default "0" accepts every setup.
        filter.setSetupFilter(Integer.parseInt(preferences.getString(ctx.getString(R.string.generator_pref_exclude_setup), "0"), 10));
        filter.setExcludedNames(preferences.getStringSet(ctx.getString(R.string.generator_pref_excluded_names), (Set) (new HashSet(0))));
        return filter;
    }

    // Before the aliens are loaded, a default estimate is used.
    public final int getAlienCount() {
        return aliens == null ? 195 : aliens.size();
    }

    /**
     * Returns the names passing the current filter settings, in the map's iteration order, which
     * HashMap leaves unspecified.
     */
    public final ArrayList<String> listNames(Context ctx, int datastorePrefix) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        if (aliens == null) {
            this.loadAliens(ctx);
        }

        AlienFilter filter = this.buildFilter(ctx, datastorePrefix);
        ArrayList list = new ArrayList(this.getAlienCount());
        Iterator iterator = aliens.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String name = (String) entry.getKey();
            Scenario alien = (Scenario) entry.getValue();
            if (filter.accepts(alien)) {
                list.add(name);
            }
        }

        return list;
    }

    /**
     * Every name must exist in the catalog; an unknown one throws NullPointerException.
     */
    public final List<Scenario> getAliens(ArrayList<String> names, Context ctx) {
        Intrinsics.checkParameterIsNotNull(names, "names");
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        if (aliens == null) {
            this.loadAliens(ctx);
        }

        Collections.sort(names);
        Iterable<String> iterable = (Iterable) names;
        // For a collection this sizes the list to the number of names.
        List retval = (List) (new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10)));
        Iterator<String> iterator = iterable.iterator();

        while (iterator.hasNext()) {
            String element = iterator.next();
            HashMap<String, Scenario> map = aliens;
            if (map == null) {
                Intrinsics.throwNpe();
            }

            Scenario alien = map.get(element);
            if (alien == null) {
                Intrinsics.throwNpe();
            }

            retval.add(alien);
        }

        return retval;
    }

    /**
     * Throws NullPointerException for a name not in the catalog.
     */
    public final Scenario getAlien(String name, Context ctx) {
        Intrinsics.checkParameterIsNotNull(name, "name");
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        if (aliens == null) {
            this.loadAliens(ctx);
        }

        HashMap<String, Scenario> map = aliens;
        if (map == null) {
            Intrinsics.throwNpe();
        }

        Scenario alien = map.get(name);
        if (alien == null) {
            Intrinsics.throwNpe();
        }

        return alien;
    }

    /**
     * A new map holding the accepted entries; the Scenario objects are the catalog's own.
     */
    public final HashMap<String, Scenario> getAlienMap(Context ctx, int datastorePrefix) {
        Intrinsics.checkParameterIsNotNull(ctx, "ctx");
        if (aliens == null) {
            this.loadAliens(ctx);
        }

        AlienFilter filter = this.buildFilter(ctx, datastorePrefix);
        HashMap map = new HashMap(this.getAlienCount());
        Iterator iterator = aliens.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            Scenario value = (Scenario) entry.getValue();
            if (filter.accepts(value)) {
                map.put(key, value);
            }
        }

        return map;
    }
}
