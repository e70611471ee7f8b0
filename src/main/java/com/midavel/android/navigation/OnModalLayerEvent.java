package com.midavel.android.navigation;

/**
 * Posted on the navigator stack's events when a modal layer opens or the last one closes.
 */
public class OnModalLayerEvent {
    /**
     * True when a modal layer opened, false when the last closed.
     */
    private final boolean opened;

    public OnModalLayerEvent(boolean opened) {
        this.opened = opened;
    }

    public boolean isOpened() {
        return opened;
    }
}
