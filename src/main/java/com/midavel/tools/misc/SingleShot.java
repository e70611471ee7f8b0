package com.midavel.tools.misc;

/**
 * Runs an action on the first fire only.
 */
public class SingleShot {

    private boolean fired;

    public synchronized void fire(Runnable action) {
        if (fired) return;
        // The flag is set before the action runs, so an action that throws, or fires again from
        // inside, still counts as the one shot.
        fired = true;
        action.run();
    }
}
