package app.garrilix;

import android.app.Activity;

/**
 * Posted once the bottom slider is hidden with a delay: brings back the map controls that
 * LayoutHooks.applyMapAlpha(act, false) faded.
 */
public final class DelayedHideRunnable implements Runnable {

    public final Activity activity;

    public DelayedHideRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        LayoutHooks.applyMapAlpha(activity, true);
    }
}
