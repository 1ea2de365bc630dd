package net.mibevia.cosmicgenerator.fragments;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import kotlin.jvm.internal.Intrinsics;

/**
 * Accepts a scenario only when its level is enabled, its game is listed, its setup passes the
 * setup filter and its name is not excluded.
 */
public final class AlienFilter {
    private int setupFilter;
    private boolean[] levels = new boolean[]{true, true, true};
    private Set<String> games = (Set)(new HashSet<String>(10));
    private Set excludedNames = (Set)(new HashSet(10));

    public final void setSetupFilter(int setupFilter) {
        this.setupFilter = setupFilter;
    }

    public final void setGames(Set<String> _games) {
        Intrinsics.checkParameterIsNotNull(_games, "_games");
        // The stored set is a read-only view of the caller's set, so later changes to that set
        // still show through here.
        Set unmodifiable = Collections.unmodifiableSet(_games);
        Intrinsics.checkExpressionValueIsNotNull((Object) unmodifiable, "Collections.unmodifiableSet(_games)");
        this.games = unmodifiable;
    }

    public final void setLevels(boolean... _levels) {
        Intrinsics.checkParameterIsNotNull(_levels, "_levels");
        // Copied so later writes to the caller's array do not change the enabled levels.
        this.levels = (boolean[]) _levels.clone();
    }

    // Setup filter: 0 accepts any setup, 1 rejects only "color" setups, anything else rejects every setup.
    public final boolean accepts(Scenario alien) {
        Intrinsics.checkParameterIsNotNull(alien, "alien");
        // The length check runs first, so a level number past the array is rejected instead of
        // indexing out of bounds.
        return alien.getLevel() < this.levels.length && this.levels[alien.getLevel()] && this.games.contains(alien.getGame()) && (this.setupFilter == 0 || Intrinsics.areEqual(alien.getSetup(), "") || this.setupFilter == 1 && !Intrinsics.areEqual(alien.getSetup(), "color")) && !this.excludedNames.contains(alien.getName());
    }

    public final void setExcludedNames(Set<String> set) {
        // A null set leaves the previous exclusions in place.
        if(set!=null) {
            Set unmodifiable = Collections.unmodifiableSet(set);
            Intrinsics.checkExpressionValueIsNotNull((Object) unmodifiable, "Collections.unmodifiableSet(names)");
            this.excludedNames = unmodifiable;
        }
    }
}
