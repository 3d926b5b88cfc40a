/*
 * Checks that a sequential TransitionSet's duration replaces each child's own duration, including
 * a child set to 50 earlier, and that this still holds after createAnimators has run twice.
 */
package org.ixnolio.txat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import unnamed.TransitionSet;

public class TransitionSetTest {
    @Test
    public void aSetsDurationIsEveryChildsOnEveryRun() {
        TransitionSet set = new TransitionSet();
        TransitionSet first = new TransitionSet();
        TransitionSet second = new TransitionSet();
        first.setDuration(50);
        set.transitions.add(first);
        set.transitions.add(second);
        set.playTogether = false;
        set.setDuration(300);
        // A second run shows that the applied duration stays in place.
        set.createAnimators(null, null, null, null, null);
        set.createAnimators(null, null, null, null, null);
        assertEquals(300, first.duration);
        assertEquals(300, second.duration);
    }
}
