package net.mibevia.cosmicgenerator.fragments;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Accepts a scenario only when its level is enabled, its game is listed, its setup passes the
 * setup filter and its name is not excluded.
 */
public final class AlienFilter {
    private int setupFilter;
    private boolean[] levels = new boolean[]{true, true, true};
    private Set<String> games = new HashSet<>(10);
    private Set<String> excludedNames = new HashSet<>(10);

    public final void setSetupFilter(int setupFilter) {
        this.setupFilter = setupFilter;
    }

    public final void setGames(Set<String> _games) {
        // The stored set is a read-only view of the caller's set, so later changes to that set
        // still show through here.
        this.games = Collections.unmodifiableSet(_games);
    }

    public final void setLevels(boolean... _levels) {
        // Copied so later writes to the caller's array do not change the enabled levels.
        this.levels = _levels.clone();
    }

    // Setup filter: 0 accepts any setup, 1 rejects only "color" setups, anything else rejects every setup.
    public final boolean accepts(Scenario alien) {
        // The length check runs first, so a level number past the array is rejected instead of
        // indexing out of bounds.
        return alien.getLevel() < this.levels.length && this.levels[alien.getLevel()] && this.games.contains(alien.getGame()) && (this.setupFilter == 0 || !alien.hasSetup() || this.setupFilter == 1 && !"color".equals(alien.getSetup())) && !this.excludedNames.contains(alien.getName());
    }

    public final void setExcludedNames(Set<String> set) {
        // A null set leaves the previous exclusions in place.
        if(set!=null) {
            this.excludedNames = Collections.unmodifiableSet(set);
        }
    }
}
