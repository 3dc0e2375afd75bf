/*
 * Hides the map's bottom panel and moves its logo and position control off screen, driven by
 * constructor hooks on SwipeThroughFrameLayout. Each new instance reads the preferences, can make
 * itself nearly transparent, is tagged with bvf and registers a layout task through
 * XposedMod.hookOnLayout that ignores untagged views. On layout the task moves the logo and
 * control once per controls container, then scrolls the panel down once per panel and calls
 * restorePanel, which makes it opaque again and puts the moved views back. The two static weak
 * references carry the moved views from moveLogoAndControl to restorePanel.
 */
package app.garrilix.panel;

import a.b.k.q;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.hook.ViewAction;
import app.hook.prefs.Prefs;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.ref.WeakReference;
import java.util.Set;

import ru.welbelix.mapstweaks.XposedMod;

public class BottomPanelTweaks {

    /**
     * Set by moveLogoAndControl and cleared by restorePanel; being static, only the view moved
     * last is tracked, and being weak, it does not keep that view alive.
     */
    public static WeakReference<View> logoRef = new WeakReference<>(null);
    public static WeakReference<View> positionControlRef = new WeakReference<>(null);

    /**
     * The bt1 tag limits the alpha change and its log line to once per panel instance.
     */
    public static void hideBottomPanel(ViewGroup bottomPanel, boolean logs) {
        if (XposedHelpers.getAdditionalInstanceField(bottomPanel, "bt1") == null) {
            bottomPanel.setAlpha(0.001f);
            q.e.log("Hide bottom panel", logs);
            XposedHelpers.setAdditionalInstanceField(bottomPanel, "bt1", true);
        }
    }

    /**
     * Shifts the logo left by offset and, when moveControl is set, the position control right by
     * the same amount. The ct tag makes this run once per container, and it is set only at the
     * end, so an early return for a missing container or empty children lets a later layout pass
     * try again.
     */
    public static void moveLogoAndControl(Activity activity, boolean moveControl, boolean logs) {
        ViewGroup container = (ViewGroup) q.e.findViewByIdName(activity, "showcase_controls_container");
        if (container == null) {
            return;
        }
        if (XposedHelpers.getAdditionalInstanceField(container, "ct") != null) {
            return;
        }
        if (container.getChildAt(0) == null) {
            return;
        }
        ViewGroup fluidContainer = findFluidContainer(container);
        if (fluidContainer == null || fluidContainer.getChildCount() == 0) {
            return;
        }
        int offset = q.e.dpToPx(activity, 10000);

        for (int i = 0; i < fluidContainer.getChildCount(); i++) {
            View logo = fluidContainer.getChildAt(i);
            // The logo is taken to be the first child with no id whose class simple name is
            // AppCompatImageView; at most one child is moved.
            if (logo.getId() == View.NO_ID && "AppCompatImageView".equals(logo.getClass().getSimpleName())) {
                logo.setTranslationX(-offset);
                logoRef = new WeakReference<>(logo);
                q.e.log("Found logo", logs);
                break;
            }
        }
        View positionControl = q.e.findViewByIdName(container, "control_position");
        // Only restorePanel puts the control back, so it moves only while the panel is hidden.
        if (moveControl && positionControl != null) {
            positionControl.setTranslationX(offset);
            positionControlRef = new WeakReference<>(positionControl);
            q.e.log("Found pos control", logs);
        }
        XposedHelpers.setAdditionalInstanceField(container, "ct", true);
    }

    /**
     * bt2 is set only when a pass gets past the recycler checks without throwing, so a missing or
     * empty recycler lets a later layout pass retry; any exception is swallowed and leaves bt2
     * unset.
     */
    public static void scrollBottomPanel(Activity activity, ViewGroup bottomPanel, boolean hideLogo, boolean logs) {
        try {
            if (XposedHelpers.getAdditionalInstanceField(bottomPanel, "bt2") != null) {
                return;
            }
            ViewGroup recycler = (ViewGroup) q.e.findViewByIdName(activity, "showcase_recycler");
            if (recycler == null) {
                return;
            }
            int count = recycler.getChildCount();
            if (count == 0) {
                return;
            }
            // With two or fewer recycler children nothing is scrolled and the panel is restored at
            // once.
            if (count > 2) {
                View view0 = recycler.getChildAt(0);
                View viewN = recycler.getChildAt(recycler.getChildCount() - 1);
                int[] coords = new int[2];
                Point displaySize = q.e.displaySize(activity);
                Point systemBarsSize = q.e.systemBarsSize(activity);

                int height = systemBarsSize.y + displaySize.y;
                view0.getLocationOnScreen(coords);
                // The swipe runs vertically at this x, the first child's left edge plus half the
                // panel width, from yN down to height.
                int x = coords[0] + bottomPanel.getWidth() / 2;
                int y0 = coords[1];
                coords = new int[]{0, 0};
                viewN.getLocationOnScreen(coords);
                // yN is the higher of the first and last children's tops on screen; for example
                // tops of 1200 and 900 give yN 900.
                int yN = Math.min(y0, coords[1]);
                coords = new int[]{0, 0};
                View searchPanel = q.e.findViewByIdName(activity, "showcase_search_panel");
                boolean hidden = false;
                if (searchPanel != null) {
                    searchPanel.getLocationOnScreen(coords);
                    int yS = coords[1];
                    // A yN within 10 dp of the search panel's top counts as already hidden, so no
                    // gesture is sent and the panel is restored right away.
                    if (Math.abs(yN - yS) < q.e.dpToPx(activity, 10)) {
                        hidden = true;
                    }
                }
                if (!hidden) {
                    activity.runOnUiThread(() -> {
                        q.e.log("Scroll down bottom panel", logs);
                        // Once versionChecked is set, a back press is used instead of the swipe.
                        if (NewTabsState.versionChecked.get()) {
                            activity.onBackPressed();
                        } else {
                            q.e.swipe(bottomPanel, x, x, yN, height, 1);
                        }
                        Object handler = XposedHelpers.getObjectField(activity, "mHandler");
                        if (handler instanceof Handler) {
                            ((Handler) handler).postDelayed(() -> {
                                try {
                                    q.e.log("Restore 1", logs);
                                    restorePanel(bottomPanel, hideLogo);
                                } catch (Throwable ignored) {
                                }
                            }, 750);
                        } else {
                            q.e.log("Restore 2", logs);
                            restorePanel(bottomPanel, hideLogo);
                        }
                    });
                } else {
                    q.e.log("Bottom slider already hidden", logs);
                    q.e.log("Restore 3", logs);
                    restorePanel(bottomPanel, hideLogo);
                }
            } else {
                q.e.log("Restore 4", logs);
                restorePanel(bottomPanel, hideLogo);
            }
            // Set once the gesture has been posted, not when the delayed restore runs, so later
            // layouts do not scroll the panel again.
            XposedHelpers.setAdditionalInstanceField(bottomPanel, "bt2", true);
        } catch (Exception ignored) {
        }
    }

    /**
     * Only PaddingtonView children are descended into, and the first one's result is returned even
     * when null, so siblings after it are not checked. It returns the first FluidContainer met, or
     * null.
     */
    public static ViewGroup findFluidContainer(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            View view = container.getChildAt(i);
            String name = view.getClass().getSimpleName();
            if ("PaddingtonView".equals(name)) {
                return findFluidContainer((ViewGroup) view);
            } else if ("FluidContainer".equals(name)) {
                return (ViewGroup) view;
            }
        }
        return null;
    }

    /**
     * Returns null when the class is not found, otherwise the unhooks of all its constructor
     * hooks.
     */
    public static Set<XC_MethodHook.Unhook> hookSwipeThroughLayout(final XC_LoadPackage.LoadPackageParam lpparam) {
        Class<?> classSwipeFrameLayout;
        try {
            classSwipeFrameLayout = XposedHelpers.findClass("ru.yandex.yandexmaps.common.views.controls.SwipeThroughFrameLayout", lpparam.classLoader);
        } catch (Throwable t) {
            classSwipeFrameLayout = null;
        }
        if (classSwipeFrameLayout == null) {
            return null;
        }
        return XposedBridge.hookAllConstructors(classSwipeFrameLayout, new XC_MethodHook() {

            @Override
            @SuppressWarnings("ConstantConditions")
            public void afterHookedMethod(MethodHookParam param) {
                // Once newDesignDetected is set, instances built afterwards are left untouched.
                if (NewTabsState.newDesignDetected) {
                    return;
                }
                try {
                    if (!(param.thisObject instanceof FrameLayout)) {
                        return;
                    }
                    ViewGroup viewGroup = (ViewGroup) param.thisObject;
                    Context context = viewGroup.getContext();
                    boolean logs = Prefs.readBooleanChecked(context, "PREF_LOGS_ENABLE", false);
                    // After versionChecked is set, the tweak stops when a tab_navigation_tab_city
                    // view is present; mapsChecked records that result so later constructions skip
                    // the lookup.
                    if (NewTabsState.versionChecked.get()) {
                        if (NewTabsState.mapsChecked.get()) {
                            q.e.log("New tabs already shown", logs);
                            return;
                        }
                        Activity activity = q.e.getActivity(viewGroup);
                        if (activity != null && q.e.findViewByIdName(activity, "tab_navigation_tab_city") != null) {
                            NewTabsState.mapsChecked.set(true);
                            q.e.log("New tabs already shown", logs);
                            return;
                        }
                    }
                    boolean moduleEnabled, yandexEnabled, hideBottomPanel, hideLogo;
                    yandexEnabled = Prefs.readBooleanChecked(viewGroup.getContext(), "PREF_YANDEX_ENABLE", true);
                    if (!yandexEnabled) {
                        return;
                    }
                    moduleEnabled = Prefs.readBooleanChecked(viewGroup.getContext(), "PREF_MODULE_ENABLE", true);
                    if (!moduleEnabled) {
                        return;
                    }
                    hideLogo = Prefs.readBooleanChecked(viewGroup.getContext(), "PREF_YANDEX_HIDE_LOGO", false);
                    hideBottomPanel = Prefs.readBooleanChecked(viewGroup.getContext(), "PREF_YANDEX_HIDE_BOTTOM", true);

                    if (hideBottomPanel) {
                        hideBottomPanel(viewGroup, logs);
                    }
                    // The layout task below acts only on views carrying this bvf tag.
                    XposedHelpers.setAdditionalInstanceField(param.thisObject, "bvf", true);

                    // The task captures the preference values read at construction time and does
                    // not read them again.
                    ViewAction task = view -> {
                        if (!(view instanceof ViewGroup)) {
                            return;
                        }
                        ViewGroup frameLayout = (ViewGroup) view;

                        Activity activity = q.e.getActivity(frameLayout);
                        if (activity == null) {
                            return;
                        }
                        if (XposedHelpers.getAdditionalInstanceField(frameLayout, "bvf") == null) {
                            return;
                        }
                        if (!yandexEnabled) {
                            return;
                        }
                        if (!moduleEnabled) {
                            return;
                        }
                        // moveLogoAndControl runs when either option is on, but the position
                        // control moves only together with the hidden panel.
                        if (hideBottomPanel || hideLogo) {
                            moveLogoAndControl(activity, hideBottomPanel, logs);
                        }
                        // An empty panel is not scrolled, although the logo and control may
                        // already have been moved above.
                        if (frameLayout.getChildCount() == 0) {
                            return;
                        }
                        if (hideBottomPanel) {
                            scrollBottomPanel(activity, frameLayout, hideLogo, logs);
                        }
                    };

                    XposedMod.hookOnLayout(FrameLayout.class, task);
                } catch (IllegalArgumentException ignored) {

                }
            }
        });
    }

    /**
     * The logo is put back only when hideLogo is off, so with it on the logo stays off screen; the
     * position control is always put back. Each restored reference is cleared, so a second call
     * leaves those views alone.
     */
    public static void restorePanel(ViewGroup bottomPanel, boolean hideLogo) {
        bottomPanel.setAlpha(1f);
        if (!hideLogo) {
            if (logoRef.get() != null) {
                logoRef.get().setTranslationX(0);
                logoRef.clear();
            }
        }
        if (positionControlRef.get() != null) {
            positionControlRef.get().setTranslationX(0);
            positionControlRef.clear();
        }
    }
}
