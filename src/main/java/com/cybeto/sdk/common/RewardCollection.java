/*
 * Wraps a snapshot of the rewards: the given collection is copied, so later changes to it don't
 * show here.
 */
package com.cybeto.sdk.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The rewards that one claim gave.
 */
public class RewardCollection implements Iterable<Reward> {

    private final ArrayList<Reward> rewards;

    public RewardCollection(Collection<Reward> rewards) {
        this.rewards = new ArrayList<Reward>(rewards);
    }

    @Override
    public Iterator<Reward> iterator() {
        // The iterator is the internal list's own, so its remove changes this collection.
        return rewards.iterator();
    }

    @Override
    public String toString() {
        return "RewardCollection " + rewards;
    }
}
