/*
 * Tracks a deck of alien names split over four lists: pool holds drawable names, current the
 * latest draw, restricted the names set aside because they conflict with the current draw, and
 * given the earlier draws. drawAliens first moves current and restricted into given, then draws
 * from pool. endDraw instead returns current and restricted to pool and takes the draw off the
 * counter. reset rebuilds pool from AlienCatalog's preference-filtered names, while load and save
 * copy the lists, the hidden flag and both counters from and to the default shared preferences.
 * The constructor leaves every list empty, so nothing can be drawn until load or reset fills the
 * pool.
 */
package net.mibevia.cosmicgenerator.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import net.mibevia.cosmicgenerator.R;

public final class DrawDeck {
    private final Context context;
    private final SharedPreferences preferences;
    private final ArrayList<String> pool;
    private final ArrayList<String> current;
    private final ArrayList<String> restricted;
    private final ArrayList<String> given;
    private int numberToDraw;
    private boolean currentHidden;
    private int redrawCount;
    private int drawCount;
    /**
     * Counts retries for hasExceededAttempts; save does not persist it.
     */
    private int attempts;

    public DrawDeck(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.pool = new ArrayList<>(AlienCatalog.instance.getAlienCount());
        this.current = new ArrayList<>(2);
        this.restricted = new ArrayList<>(2);
        this.given = new ArrayList<>(2);
        // -1 means the setting has not been read yet; getNumberToDraw replaces it with the stored
        // value, default 2.
        this.numberToDraw = -1;
    }

    public final int getDrawCount() {
        return this.drawCount;
    }

    public final void endDraw(boolean isRedraw) {
        this.pool.addAll(this.current);
        this.pool.addAll(this.restricted);
        this.current.clear();
        this.restricted.clear();
        // Undoes the increment made by drawAliens; isRedraw also counts the undone draw in
        // redrawCount.
        --this.drawCount;
        if (isRedraw) {
            ++this.redrawCount;
        }

    }

    public final boolean setNumberToDraw(int number) {
        this.numberToDraw = number;
        int poolSize = this.getPoolSize();
        // Clamps to the pool. With 5 names, a request of 6 or 8 becomes 5 and a request of 5 stays
        // 5; any request below 1 becomes 1. With an empty pool only the lower bound applies, so 3
        // stays 3.
        if (1 <= poolSize && number - 1 >= poolSize) {
            this.numberToDraw = poolSize;
        } else if (number < 1) {
            this.numberToDraw = 1;
        }

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(this.context.getString(R.string.generator_pref_number_to_draw), this.numberToDraw);
        editor.apply();
        // True when clamping changed the requested number; the stored setting is the clamped
        // value.
        return this.numberToDraw != number;
    }

    public final int getRedrawCount() {
        return this.redrawCount;
    }

    public final void setCurrentHidden(boolean hidden) {
        this.currentHidden = hidden;
    }

    public final void load() {
        // Appends to whatever the lists already hold, and the names come back from string sets in
        // no fixed order.
        this.pool.addAll(this.preferences.getStringSet(this.context.getString(R.string.generator_pref_pool), new HashSet<String>(0)));
        this.given.addAll(this.preferences.getStringSet(this.context.getString(R.string.generator_pref_given), new HashSet<String>(0)));
        this.current.addAll(this.preferences.getStringSet(this.context.getString(R.string.generator_pref_current), new HashSet<String>(0)));
        this.restricted.addAll(this.preferences.getStringSet(this.context.getString(R.string.generator_pref_restricted), new HashSet<String>(0)));
        this.currentHidden = this.preferences.getBoolean(this.context.getString(R.string.generator_pref_current_are_hidden), false);
        this.drawCount = this.preferences.getInt(this.context.getString(R.string.generator_pref_number_of_draws), 0);
        this.redrawCount = this.preferences.getInt(this.context.getString(R.string.generator_pref_number_of_redraws), 0);
        this.resetAttempts();
    }

    public final void save() {
        SharedPreferences.Editor editor = this.preferences.edit();
        // The lists are stored as string sets, so their order is lost and duplicate names collapse
        // into one.
        editor.putStringSet(this.context.getString(R.string.generator_pref_pool), new HashSet<>(this.pool));
        editor.putStringSet(this.context.getString(R.string.generator_pref_given), new HashSet<>(this.given));
        editor.putStringSet(this.context.getString(R.string.generator_pref_restricted), new HashSet<>(this.restricted));
        editor.putStringSet(this.context.getString(R.string.generator_pref_current), new HashSet<>(this.current));
        editor.putBoolean(this.context.getString(R.string.generator_pref_current_are_hidden), this.currentHidden);
        editor.putInt(this.context.getString(R.string.generator_pref_number_of_draws), this.drawCount);
        editor.putInt(this.context.getString(R.string.generator_pref_number_of_redraws), this.redrawCount);
        editor.apply();
    }

    public final void reset() {
        this.given.clear();
        this.current.clear();
        this.restricted.clear();
        this.pool.clear();
        // The pool is refilled with only the names the current filter settings accept.
        this.pool.addAll(AlienCatalog.instance.listNames(this.context, R.string.generator_datastore));
        this.drawCount = 0;
        this.redrawCount = 0;
        this.resetAttempts();
    }

    public final void resetAttempts() {
        this.attempts = 0;
    }

    public final void incrementAttempts() {
        ++this.attempts;
    }

    public final boolean hasExceededAttempts() {
        // True once incrementAttempts has run three times since the last resetAttempts.
        return this.attempts > 2;
    }

    public final boolean consumeSettingChanged() {
        // Reads and clears the flag in one step, so only one call reports each change.
        if (this.preferences.getBoolean(this.context.getString(R.string.generator_pref_setting_changed), false)) {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean(this.context.getString(R.string.generator_pref_setting_changed), false);
            editor.apply();
            return true;
        } else {
            return false;
        }
    }

    public final void moveCurrentToGiven() {
        // Restricted names go to given, not back to the pool, once a new draw starts.
        given.addAll(current);
        given.addAll(restricted);
        restricted.clear();
        current.clear();
    }

    // Keeps only the aliens of the pool that need no special setup.
    public final void removeUnavailable() {
        Iterator<String> iter = pool.iterator();
        while (iter.hasNext()) {
            String item = iter.next();
            // getAlien throws NullPointerException for a pool name the catalog does not hold.
            if (AlienCatalog.instance.getAlien(item, this.context).hasSetup())
                iter.remove();
        }
    }

    public final ArrayList<String> drawAliens() {
        this.moveCurrentToGiven();
        // Compares against the pool size before restrictions shrink it. If neither getNumberToDraw
        // nor setNumberToDraw has run, numberToDraw is still -1, the check fails and an empty list
        // is returned.
        if (this.pool.size() >= this.numberToDraw && this.numberToDraw >= 1) {
            boolean preventConflicts = this.preferences.getBoolean(this.context.getString(R.string.generator_pref_prevent_conflicts), true);
            int num = this.numberToDraw;
            // Counted first, so that endDraw, when the draw fails below, takes back this draw.
            ++this.drawCount;
            for (int i = 0; i < num; ++i) {
                int id = (int) Math.floor(Math.random() * (double) this.pool.size());
                // Math.random stays below 1, so id is out of range only when the pool is empty.
                // With 2 names and 2 to draw, if the first drawn name restricts the other, the
                // pool is empty on the second pass and id is 0. endDraw then puts both names back
                // in the pool.
                if (id >= this.pool.size() || id < 0) {
                    this.endDraw(false);
                    return new ArrayList<>(0);
                }

                String item = this.pool.remove(id);
                this.current.add(item);
                Scenario scene = AlienCatalog.instance.getAlien(item, this.context);
                // Aliens conflicting with the drawn one are set aside for this draw.
                if (preventConflicts && scene.hasRestrictions()) {
                    for (String r : scene.getRestrictions()) {
                        // Only names still in the pool are moved, so a restriction that is already
                        // current or given stays where it is.
                        if (pool.remove(r))
                            restricted.add(r);
                    }
                }
            }

            // Returns a copy, so callers cannot change the deck's lists.
            return new ArrayList<>(this.current);
        } else {
            return new ArrayList<>(0);
        }
    }

    public final boolean hasCurrent() {
        return !this.current.isEmpty();
    }

    public final ArrayList<String> getCurrent() {
        return new ArrayList<>(this.current);
    }

    public final boolean isCurrentHidden() {
        return this.currentHidden;
    }

    public final boolean hasEnoughAliens() {
        // Taking the max with 1 treats the unset -1 as a request for one alien.
        return this.pool.size() >= Math.max(this.numberToDraw, 1);
    }

    public final int getPoolSize() {
        return this.pool.size();
    }

    public final ArrayList<String> getGiven() {
        return new ArrayList<>(this.given);
    }

    public final boolean isUntouched() {
        // True when no name sits outside the pool.
        return this.current.size() + this.given.size() + this.restricted.size() <= 0;
    }

    public final int getNumberToDraw() {
        if (this.numberToDraw == -1) {
            // The value is kept after the first read; later changes reach the field only through
            // setNumberToDraw.
            this.numberToDraw = this.preferences.getInt(this.context.getString(R.string.generator_pref_number_to_draw), 2);
        }

        return this.numberToDraw;
    }
}
