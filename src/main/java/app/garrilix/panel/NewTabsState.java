package app.garrilix.panel;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide state of the new tab design checks that BottomPanelTweaks reads.
 */
public final class NewTabsState {
    public static final AtomicBoolean versionChecked = new AtomicBoolean(false);
    public static final AtomicBoolean mapsChecked = new AtomicBoolean(false);
    public static boolean newDesignDetected = false;
}
