/*
 * Reads the target app's version name to set static feature flags, picks a layout class from them
 * and hooks each of its constructors; every new instance passes its class and a ViewHandler to
 * XposedMod.hookOnLayout. The handler reads preferences and applies tweaks in a fixed order: the
 * top categories, the bottom slider, the footer bar, the logos and the AR button. The handlers
 * share the static flags, the saved map-button translation and two AtomicReference handles that
 * keep the BottomSlideHook and the latest TargetSlideHook. Markers stored as additional instance
 * fields on views ("bs", "bb", "ty") record finished steps. They also tag translations made
 * through setTranslationYSafely, which TargetSlideHook then ignores.
 */
package app.garrilix;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import app.hook.ReflectUtils;
import app.hook.prefs.Prefs;

import a.b.k.q;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import ru.welbelix.mapstweaks.XposedMod;

/**
 * Holds only static members, so all handlers and hooks created below share one copy of its state.
 */
public class LayoutHooks {

    /**
     * Set only by the version check in hookHomeLayout and never reset to false. Each newer version
     * range sets a superset of the flags of the older ranges, so legacyTabMode is true from 10.36
     * on and mapsVersionNew only from 11.50 on.
     */
    public static boolean useHomeSheet, mapsVersion12, mapsVersionNew,
            legacyTabMode, bottomSheetSupported, altFooterMode;
    /**
     * Map button translation captured on the first pass that finds the button while legacyTabMode
     * is set; it stays null until then. applyMapAlpha restores X from it, and the slider logic
     * compares the button's current Y against it.
     */
    public static Float savedTranslationY, savedTranslationX;

    /**
     * Holds the BottomSlideHook on the target class, or null while none is installed. The handler
     * installs the hook only while this is null and passes the reference to q.e.unhook when the
     * slide preference is off.
     */
    public static AtomicReference<XC_MethodHook.Unhook> bottomSlideUnhook = new AtomicReference<>();
    /**
     * Holds the latest TargetSlideHook on View.setTranslationY. Each mapsVersion12 pass hands the
     * old reference to q.e.unhook before it stores the new handle, so only the newest handle is
     * kept here.
     */
    public static AtomicReference<XC_MethodHook.Unhook> translationUnhook = new AtomicReference<>();

    /**
     * Called from every constructor hook while PREF_GOOGLE_HIDE_GMS_UPDATE is set, so it can run
     * more than once. It returns without hooking if the platform Dialog class or its no-argument
     * show() cannot be found.
     */
    public static void hookDialogs(final XC_LoadPackage.LoadPackageParam lpparam) {
        Class<?> dialogClass = XposedHelpers.findClassIfExists("android.app.Dialog", lpparam.classLoader);
        if (dialogClass == null) {
            return;
        }

        // The IfExists lookup gives null instead of throwing when no exact show() with no
        // parameters exists.
        Method showMethod = XposedHelpers.findMethodExactIfExists(dialogClass, "show");
        if (showMethod != null) {
            XposedBridge.hookMethod(showMethod, new UpdateDialogDismisser());
        }
    }

    /**
     * lpparam supplies the class loader for the layout class lookup and for hookDialogs, and
     * mapsContext is used for the version check. Flags must be set before the class choice below,
     * because useHomeSheet decides which class is hooked.
     */
    public static void hookHomeLayout(XC_LoadPackage.LoadPackageParam lpparam,
                                      final XC_LoadPackage.LoadPackageParam lpparamGMaps,
                                      final Context mapsContext) {

        // Détecter la version exacte de Google Maps
        if (!useHomeSheet) {
            // Runs only while useHomeSheet is false, so once a version of 10.50 or later has been
            // detected the check is skipped on later calls. Any failure is logged and leaves the
            // flags as they were.
            try {
                PackageManager pm = mapsContext.getPackageManager();
                // An unknown package makes getPackageInfo throw NameNotFoundException, which the
                // catch below logs.
                PackageInfo pi = pm.getPackageInfo(mapsContext.getPackageName(), 0);
                if (pi != null) {
                    String versionName = pi.versionName;
                    // A version name without a dot sets no flags.
                    if (versionName.contains(".")) {
                        String[] parts = versionName.split("\\.");
                        if (parts.length >= 2) {
                            // Example: "11.52.3" splits into "11", "52", "3"; if the parts read as
                            // major 11 and minor 52, the first branch below sets all six flags.
                            int major = q.e.parseInt(parts[0], 0);
                            int minor = q.e.parseInt(parts[1], 0);
                            // Branches run from newest to oldest, so the first match wins. For
                            // example 10.49 misses the 10.50 branch and lands in the 10.48 one,
                            // which sets altFooterMode, bottomSheetSupported and legacyTabMode.
                            // Versions below 10.36 set nothing.
                            if (major > 11 || major == 11 && minor >= 50) {
                                mapsVersionNew = true;
                                mapsVersion12 = true;
                                useHomeSheet = true;
                                altFooterMode = true;
                                bottomSheetSupported = true;
                                legacyTabMode = true;
                            } else if (major > 10) {
                                mapsVersion12 = true;
                                useHomeSheet = true;
                                altFooterMode = true;
                                bottomSheetSupported = true;
                                legacyTabMode = true;
                            } else if (major == 10 && minor >= 50) {
                                useHomeSheet = true;
                                altFooterMode = true;
                                bottomSheetSupported = true;
                                legacyTabMode = true;
                            } else if (major == 10 && minor >= 48) {
                                altFooterMode = true;
                                bottomSheetSupported = true;
                                legacyTabMode = true;
                            } else if (major == 10 && minor >= 38) {
                                bottomSheetSupported = true;
                                legacyTabMode = true;
                            } else if (major == 10 && minor >= 36) {
                                legacyTabMode = true;
                            }
                        }
                    }
                }
            } catch (Exception t) {
                XposedBridge.log(t);
            }
        }

        // MainLayout is used unless useHomeSheet is still false, i.e. the version is below 10.50
        // or the check failed. In that case HomeBottomSheetView is looked up instead, and a class
        // that is not found ends the method.
        Class<?> layoutClass = XposedHelpers.findClassIfExists(
                "com.google.android.apps.gmm.base.layout.MainLayout", lpparam.classLoader);
        if (!useHomeSheet) {
            layoutClass = XposedHelpers.findClassIfExists(
                    "com.google.android.apps.gmm.home.views.HomeBottomSheetView", lpparam.classLoader);
        }
        if (layoutClass == null) {
            return;
        }

        // Final copy for the anonymous classes. It is also the class searched for the (int,
        // boolean, TimeInterpolator) method that gets BottomSlideHook, and the type filter
        // TargetSlideHook applies.
        final Class<?> targetClass = layoutClass;
        // Runs after each constructor of the layout class, so every new instance registers its own
        // handler. Instances that are not ViewGroups are skipped.
        XposedBridge.hookAllConstructors(layoutClass, new XC_MethodHook() {
            @Override
            public void afterHookedMethod(final MethodHookParam param) {
                try {
                    if (!(param.thisObject instanceof ViewGroup)) {
                        return;
                    }

                    // Read against the Activity that q.e.getActivity returns for the newly built
                    // view.
                    if (Prefs.readBooleanChecked(q.e.getActivity((View) param.thisObject),
                            "PREF_GOOGLE_HIDE_GMS_UPDATE", false)) {
                        hookDialogs(lpparam);
                    }

                    // The runtime class of the instance is passed, so a subclass of the layout
                    // class is handled under its own class.
                    XposedMod.hookOnLayout(param.thisObject.getClass(),
                            new XposedMod.ViewHandler() {
                                @Override
                                public void handle(View view) {
                                    ViewGroup root = view instanceof ViewGroup ?
                                            (ViewGroup) view : null;
                                    if (root == null) {
                                        return;
                                    }

                                    // Chercher le bon layout en fonction de la version de Maps
                                    ViewGroup layout;
                                    // Without mapsVersion12 the hooked instance itself is the
                                    // sheet.
                                    if (mapsVersion12) {
                                        layout = (ViewGroup) q.e.findViewByIdName(root,
                                                "content_container");
                                        // Si "content_container" n'est pas disponible, on utilise
                                        // "explore_tab_home_bottom_sheet"
                                        if (layout == null && useHomeSheet) {
                                            layout = (ViewGroup) q.e.findViewByIdName(root,
                                                    "explore_tab_home_bottom_sheet");
                                        }
                                    } else {
                                        layout = root;
                                    }
                                    if (layout == null) {
                                        return;
                                    }

                                    // Valider les préférences et accéder au contexte
                                    boolean logsEnabled = Prefs.readBooleanChecked(layout.getContext(),
                                            "PREF_LOGS_ENABLE", false);
                                    // Both master switches default to true; turning either off
                                    // stops the handler before it changes any view.
                                    if (!Prefs.readBooleanChecked(layout.getContext(),
                                            "PREF_GOOGLE_ENABLE", true)) {
                                        return;
                                    }
                                    if (!Prefs.readBooleanChecked(layout.getContext(),
                                            "PREF_MODULE_ENABLE", true)) {
                                        return;
                                    }

                                    // Every step below looks up views or reads preferences through
                                    // the Activity, so without one the handler does nothing.
                                    Activity act = q.e.getActivity(layout);
                                    if (act == null) {
                                        return;
                                    }
                                    q.e.log("Hooked proper layout", logsEnabled);

                                    // Actions sur les catégories situées en haut de la carte
                                    if (Prefs.readBooleanChecked(layout.getContext(),
                                            "PREF_GOOGLE_ACT_TOP", false)) {
                                        try {
                                            // Hide or shift is read from the Activity, while the
                                            // enabling preference above is read from the layout's
                                            // context.
                                            boolean hide = Prefs.readBooleanChecked(act,
                                                    "PREF_GOOGLE_HIDE_TOP", false);
                                            View topCategories = q.e.findViewByIdName(act, "below_search_omnibox_container");
                                            if (topCategories != null) {
                                                // The offset is q.e.dpToPx of 200 when hiding and of
                                                // 8 when only shifting. It is negated below because
                                                // a negative translationY moves the view up.
                                                int offset = q.e.dpToPx(act, hide ? 200 : 8);
                                                q.e.log((hide ? "Hide " : "Shift ") + "top categories",
                                                        logsEnabled);
                                                setTranslationYSafely(topCategories, -offset);
                                            }
                                        } catch (Exception t) {
                                            XposedBridge.log(t);
                                        }
                                    }

                                    // Action sur le volet inférieur de l'interface principale
                                    boolean hideBottom = Prefs.readBooleanChecked(layout.getContext(),
                                            "PREF_GOOGLE_HIDE_BOTTOM_BAR", false);
                                    // Looked up once and shared by the slider logic, which uses
                                    // its position, and by the bottom-bar step. It may be null,
                                    // and both users check for that.
                                    View bottomBar = q.e.findViewByIdName(act, "footer_container");

                                    // Defaults to true. The else branch at the end removes the
                                    // BottomSlideHook when this preference is off.
                                    if (Prefs.readBooleanChecked(layout.getContext(),
                                            "PREF_GOOGLE_HIDE_BOTTOM_SLIDE", true)) {

                                        // -1 means no delayed hide: postDelayedHide returns at
                                        // once for any value of 0 or less, and the legacy branch
                                        // skips applyMapAlpha unless the delay is positive.
                                        long delay = -1;
                                        if (Prefs.readBooleanChecked(layout.getContext(),
                                                "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_USE_DELAY", true)) {
                                            Context context = layout.getContext();
                                            Prefs.initBackends(context);
                                            // Defaults to 300. The value later goes to
                                            // Handler.postDelayed, so it is in milliseconds.
                                            delay = Prefs.findAvailable()
                                                    .readLongDirect(context, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_DELAY", 300L);
                                        }

                                        try {
                                            // Newer versions act only after the layout has a
                                            // non-zero height and before it carries the "bs"
                                            // marker.
                                            if (mapsVersionNew) {
                                                if (layout.getHeight() != 0 &&
                                                        XposedHelpers.getAdditionalInstanceField(layout, "bs") == null) {
                                                    final Point size = q.e.displaySize(act);
                                                    final int[] location = new int[2];
                                                    layout.getLocationOnScreen(location);
                                                    // "size.x, size.y" - dimensions de l'écran
                                                    final boolean beyondScreen =
                                                            location[1] < size.y;
                                                    if (beyondScreen) {
                                                        // Half the display width, e.g. 540 for width 1080;
                                                        // it is passed as both x arguments of q.e.swipe,
                                                        // with y arguments 1 and size.y.
                                                        final float dest = size.x / 2.0F;
                                                        q.e.swipe(layout, dest, dest, 1.0F, size.y, 1);
                                                    }
                                                    // Tenter de mettre en œuvre cette action une seule
                                                    // fois
                                                    if (beyondScreen) {
                                                        XposedHelpers.setAdditionalInstanceField(
                                                                layout, "bs", 1);
                                                    }
                                                }
                                            } else {
                                                // Every break out of this labeled block skips
                                                // setting "bs", so those cases are tried again on a
                                                // later pass of the handler.
                                                slider:
                                                if (XposedHelpers.getAdditionalInstanceField(layout, "bs") == null) {
                                                    Point size = q.e.displaySize(act);
                                                    int systemBarsHeight = q.e.systemBarsSize(act).y;
                                                    int deviceWidth = size.x;
                                                    // Example: size.y 2000 with systemBarsHeight 0 gives a
                                                    // targetTop of 2000.
                                                    int targetTop = size.y + systemBarsHeight;
                                                    View mapButton = null;
                                                    // In legacy tab mode the first pass only records the
                                                    // map button's translation and then stops; slider
                                                    // work starts on a later pass once savedTranslationY
                                                    // is set.
                                                    if (legacyTabMode) {
                                                        mapButton = q.e.findViewByIdName(act, "on_map_action_button");
                                                        // Si on n'a pas encore obtenu la translation du bouton
                                                        if (mapButton != null && savedTranslationY == null) {
                                                            Float translationY;
                                                            // The cast applies before the negation. A
                                                            // translationY of -13.4 becomes -13 and then 13, so
                                                            // it matches if q.e.dpToPx(act, 5) returned 13; the
                                                            // saved Y is then the negated q.e.dpToPx of 77.
                                                            if (altFooterMode && q.e.dpToPx(act, 5) == (int) mapButton.getTranslationY() * -1) {
                                                                translationY = q.e.dpToPx(act, 77) * -1.0F;
                                                            } else if (bottomSheetSupported && size.y == (int) mapButton.getTranslationY() * -1) {
                                                                translationY = q.e.dpToPx(act, 54) * -1.0F;
                                                            } else {
                                                                translationY = mapButton.getTranslationY();
                                                            }
                                                            savedTranslationY = translationY;
                                                            savedTranslationX = mapButton.getTranslationX();
                                                            // With a positive delay, the sheet, scale bar and
                                                            // secondary buttons are faded and the map button is
                                                            // moved aside by applyMapAlpha.
                                                            if (delay > 0) {
                                                                applyMapAlpha(act, false);
                                                            }
                                                            break slider;
                                                        }
                                                    }

                                                    // Attendre que le premier enfant existe et ne soit
                                                    // pas la carte du trafic
                                                    if (layout.getChildAt(0) == null) {
                                                        break slider;
                                                    }
                                                    // getIdentifier returns 0 for an unknown name, and
                                                    // then only a first child whose id is 0 would match.
                                                    int resId = act.getResources()
                                                            .getIdentifier("traffic_hub_card_container",
                                                                         "id", act.getPackageName());
                                                    if (layout.getChildAt(0).getId() == resId) {
                                                        break slider;
                                                    }
                                                    int[] childLocation = new int[2];
                                                    // The first child's position on screen is the start
                                                    // of the slide: its left edge feeds centerX and its
                                                    // top becomes originY.
                                                    layout.getChildAt(0).getLocationOnScreen(childLocation);
                                                    // Example: child left 0 and size.x 1080 give centerX 540.
                                                    int centerX = childLocation[0] + deviceWidth/2;
                                                    int originY = childLocation[1];
                                                    // Cleared because the same array is reused for the
                                                    // bottom bar's position below.
                                                    childLocation[0] = 0;
                                                    childLocation[1] = 0;

                                                    boolean noFollowUpAction;
                                                    if (!mapsVersion12) {
                                                        boolean adjacentToBottom;
                                                        if (bottomBar != null) {
                                                            bottomBar.getLocationOnScreen(childLocation);
                                                            // Within q.e.dpToPx(act, 10) of the bar's top on
                                                            // screen counts as already at the bottom.
                                                            adjacentToBottom = Math.abs(originY - childLocation[1]) < q.e.dpToPx(act, 10);
                                                        } else {
                                                            // Without a bar, the slider counts as at the bottom
                                                            // when its top is within 3% of targetTop. For
                                                            // example targetTop 2000 and originY 1960 give
                                                            // 40/2000 = 0.02, which counts as at the bottom;
                                                            // originY 1900 gives 0.05, which does not.
                                                            adjacentToBottom = (float) (targetTop - originY) / targetTop < 0.03;
                                                        }
                                                        // Stays true except in legacy mode when the button
                                                        // is not above its saved Y. That case leaves "bs"
                                                        // unset for a retry and skips postDelayedHide.
                                                        noFollowUpAction = true;
                                                        if (adjacentToBottom) {
                                                            q.e.log("Bottom slider already hidden",
                                                                    logsEnabled);
                                                        } else {
                                                            // Le panneau est encore sur l'écran
                                                            if (legacyTabMode) {
                                                                // A smaller translationY than the saved one means
                                                                // the button sits higher than when it was recorded,
                                                                // and only then is the slider animated.
                                                                if (savedTranslationY != null && mapButton != null
                                                                        && mapButton.getTranslationY() < savedTranslationY) {
                                                                    q.e.log("Hide bottom slider", logsEnabled);
                                                                    final ViewGroup bottomContainer = layout;
                                                                    // runOnUiThread runs the swipe at once when already
                                                                    // on the UI thread and posts it otherwise. centerX,
                                                                    // originY and targetTop are effectively final locals
                                                                    // captured by the Runnable.
                                                                    act.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            animateTranslationUp(bottomContainer, centerX, originY, targetTop);
                                                                        }
                                                                    });
                                                                } else {
                                                                    noFollowUpAction = false;
                                                                }
                                                            } else {
                                                                q.e.log("Hide bottom slider", logsEnabled);
                                                                final ViewGroup bottomContainer = layout;
                                                                act.runOnUiThread(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        animateTranslationDown(bottomContainer, centerX, originY, targetTop);
                                                                    }
                                                                });
                                                            }
                                                        }
                                                        if (noFollowUpAction) {
                                                            // Starts the delayed hide after a slide or an
                                                            // already-hidden result; postDelayedHide ignores
                                                            // delays of 0 or less.
                                                            postDelayedHide(act, delay);
                                                        }
                                                    } else {
                                                        // Example: a bar with top 1900 and translationY 150
                                                        // reaches 2050, which is at least a targetTop of
                                                        // 2000, so its translation is reset to 0.
                                                        if (bottomBar != null && bottomBar.getTop() + bottomBar
                                                                .getTranslationY() >= targetTop) {
                                                            setTranslationYSafely(bottomBar, 0);
                                                        }
                                                        // Surveiller les déplacements verticaux du panneau
                                                        Method methodSetY = XposedHelpers.findMethodExactIfExists(
                                                                View.class, "setTranslationY", float.class);
                                                        if (methodSetY != null) {
                                                            // The old handle goes to q.e.unhook before the new
                                                            // one is stored, so each pass swaps the previous
                                                            // TargetSlideHook for one that holds this pass's
                                                            // activity, button and targetTop.
                                                            q.e.unhook(translationUnhook);
                                                            XC_MethodHook.Unhook newUnhook = XposedBridge.hookMethod(
                                                                    methodSetY, new TargetSlideHook(targetClass,
                                                                                                    act, mapButton,
                                                                                                    delay, targetTop,
                                                                                                    logsEnabled));
                                                            translationUnhook.set(newUnhook);
                                                        }

                                                        // A true result means the sheet was just moved, so
                                                        // "bs" stays unset and this branch runs again on
                                                        // later passes. False means the sheet is already at
                                                        // or below targetTop, and the layout is marked done.
                                                        noFollowUpAction = !hideBottomSlider(
                                                                act, layout, mapButton,
                                                                delay, targetTop, logsEnabled);
                                                    }

                                                    // Once "bs" is set, later passes skip the whole
                                                    // slider block for this layout instance, but the
                                                    // BottomSlideHook check below still runs.
                                                    if (noFollowUpAction) {
                                                        // Marquer la tâche comme terminée
                                                        XposedHelpers.setAdditionalInstanceField(
                                                                layout, "bs", 1);
                                                    }
                                                }
                                            }
                                        } catch (Exception t) {
                                            XposedBridge.log(t);
                                        }

                                        // Installed only while no handle is stored.
                                        // BottomSlideHook then sets the int argument to 0 whenever
                                        // the boolean argument is false.
                                        if (bottomSlideUnhook.get() == null) {
                                            Method methodStart = ReflectUtils.findMethod(
                                                    targetClass, true,
                                                    new Class<?>[]{int.class, boolean.class, TimeInterpolator.class});
                                            if (methodStart != null) {
                                                XC_MethodHook.Unhook newUnhook = XposedBridge.hookMethod(
                                                        methodStart, new BottomSlideHook());
                                                bottomSlideUnhook.set(newUnhook);
                                            }
                                        }
                                    } else {
                                        // Supprimer le BottomSlideHook quand hiding du panneau
                                        // a été désactivé après avoir été activé plus tôt
                                        q.e.unhook(bottomSlideUnhook);
                                    }

                                    if (hideBottom && bottomBar != null) {
                                        // In permanent mode the "bb" marker is never set, so the
                                        // bar is pushed down again on every pass.
                                        boolean permanent = Prefs.readBooleanChecked(layout.getContext(),
                                                "PREF_GOOGLE_HIDE_BOTTOM_BAR_PERM", false);
                                        try {
                                            if (!permanent &&
                                                    XposedHelpers.getAdditionalInstanceField(layout, "bb") != null) {
                                                // Une tâche précédente a été terminée - ne refaites pas cela
                                            } else {
                                                int barHeight = bottomBar.getHeight();
                                                // Acts only when the bar has a measured height and
                                                // is not already translated down by that height. For
                                                // example height 150 with translationY 0 moves both
                                                // bar and layout down by 150. Newer versions skip
                                                // the move, but the marker below is still set.
                                                if (barHeight > 0 && bottomBar.getTranslationY() < barHeight) {
                                                    if (!mapsVersionNew) {
                                                        setTranslationYSafely(bottomBar, barHeight);
                                                        // The layout moves by the same amount as the bar, so
                                                        // it keeps its position relative to the bar.
                                                        setTranslationYSafely(layout, barHeight);
                                                        q.e.log("Hide bottom bar", logsEnabled);
                                                    }
                                                }
                                                // Marquer comme fait, sauf en mode permanent
                                                if (!permanent) {
                                                    XposedHelpers.setAdditionalInstanceField(layout,
                                                            "bb", true);
                                                }
                                            }
                                        } catch (Exception t) {
                                            XposedBridge.log(t);
                                        }
                                    }

                                    // Alpha 0 hides the views while they keep their place in the
                                    // layout. The log reports how many of the two views were
                                    // found, e.g. "Hide logos (1/2)" when only the watermark
                                    // exists.
                                    if (Prefs.readBooleanChecked(act, "PREF_GOOGLE_HIDE_LOGO", false)) {
                                        try {
                                            View watermark = q.e.findViewByIdName(act, "watermark_image");
                                            if (watermark != null) {
                                                watermark.setAlpha(0);
                                            }
                                            View copyright = q.e.findViewByIdName(act, "map_copyright_content");
                                            if (copyright != null) {
                                                copyright.setAlpha(0);
                                            }
                                            q.e.log("Hide logos (" + ((watermark != null ? 1 : 0) +
                                                    (copyright != null ? 1 : 0)) + "/2)", logsEnabled);
                                        } catch (Exception t) {
                                            XposedBridge.log(t);
                                        }
                                    }

                                    if (Prefs.readBooleanChecked(act, "PREF_GOOGLE_HIDE_LIVE_AR_BUTTON", false)) {
                                        try {
                                            // An id of 0 skips the step.
                                            int resId = q.e.getIdByName(act, "ar_view_action_button_container");
                                            if (resId != 0) {
                                                View arButton = act.findViewById(resId);
                                                if (arButton instanceof ViewGroup) {
                                                    // The container is collapsed in three ways:
                                                    // q.e.setSize with 0, View.GONE, and removal of all
                                                    // children.
                                                    q.e.setSize(arButton, 0);
                                                    arButton.setVisibility(View.GONE);
                                                    int cnt = ((ViewGroup) arButton).getChildCount();
                                                    // Removes from the last index down so the remaining
                                                    // indices stay valid; with 3 children it removes 2,
                                                    // then 1, then 0.
                                                    while (--cnt >= 0) {
                                                        ((ViewGroup) arButton).removeViewAt(cnt);
                                                    }
                                                    q.e.log("Hide Live (AR) button", logsEnabled);
                                                }
                                            }
                                        } catch (Exception t) {
                                            XposedBridge.log(t);
                                        }
                                    }
                                }
                            });
                } catch (IllegalArgumentException t) {
                    XposedBridge.log(t);
                }
            }
        });
    }

    /**
     * Posts a DelayedHideRunnable on the Activity's own "mHandler" field, read by reflection.
     * Nothing happens when the delay is 0 or less, or when the field is unreadable or is not a
     * Handler.
     */
    public static void postDelayedHide(Activity act, long delay) {
        if (delay <= 0) {
            return;
        }
        Handler handler = null;
        try {
            Object field = XposedHelpers.getObjectField(act, "mHandler");
            if (field instanceof Handler) {
                handler = (Handler) field;
            }
        } catch (Exception t) { }
        if (handler != null) {
            handler.postDelayed(new DelayedHideRunnable(act), delay);
        }
    }

    /**
     * False fades the sheet, scale bar and secondary buttons to alpha 0.01 and pushes the map
     * button right by ten display widths; true restores alpha 1 and the saved X. Example: saved X
     * 0 and width 1080 give a translationX of 10800 while hidden. The button moves only after
     * savedTranslationX has been recorded.
     */
    public static void applyMapAlpha(Activity act, boolean mapVisible) {
        View bottomSheet = q.e.findViewByIdName(act, "home_bottom_sheet_container");
        View mapButton = q.e.findViewByIdName(act, "on_map_action_button");
        View rightButton = q.e.findViewByIdName(act, "on_map_secondary_action_button_container");
        View scaleBar = q.e.findViewByIdName(act, "scalebar_widget");
        if (bottomSheet != null) {
            bottomSheet.setAlpha(mapVisible ? 1.0F : 0.01F);
        }
        if (scaleBar != null) {
            scaleBar.setAlpha(mapVisible ? 1.0F : 0.01F);
        }
        if (rightButton != null) {
            rightButton.setAlpha(mapVisible ? 1.0F : 0.01F);
        }
        if (savedTranslationX != null && mapButton != null) {
            int deviceWidth = q.e.displaySize(act).x;
            mapButton.setTranslationX(savedTranslationX + (mapVisible ? 0 : deviceWidth * 10));
        }
    }

    /**
     * Sets the "ty" marker on the view for the duration of the call. TargetSlideHook runs after
     * setTranslationY, so it still sees the marker and ignores this change. The finally block
     * clears the marker even if the call throws.
     */
    public static void setTranslationYSafely(View view, int value) {
        XposedHelpers.setAdditionalInstanceField(view, "ty", true);
        try {
            view.setTranslationY(value);
        } finally {
            XposedHelpers.setAdditionalInstanceField(view, "ty", null);
        }
    }

    /**
     * Passes centerX as both x arguments and originY, targetTop as the y arguments of q.e.swipe.
     */
    public static void animateTranslationUp(ViewGroup bottomContainer, int centerX, int originY, int targetTop) {
        q.e.swipe(bottomContainer, centerX, centerX, originY, targetTop, 1);
    }

    // Retourne true si le panneau inférieur vient d'être masqué
    public static boolean hideBottomSlider(Activity act, ViewGroup bottomContainer,
                                           View mapButton, long delay, int targetTop, boolean logsEnabled) {
        // The visual top is getTop plus translationY. Example: top 1200, translation 0 and
        // targetTop 2000 give 1200 < 2000, so the translation becomes 800 and the visual top lands
        // at 2000. A top already at or below targetTop returns false and changes nothing.
        float currentBottom = bottomContainer.getTop() + bottomContainer.getTranslationY();
        if (!(currentBottom < targetTop)) {
            return false;
        }
        // Se déplacer quand le panneau est visible
        setTranslationYSafely(bottomContainer, targetTop - bottomContainer.getTop());
        q.e.log("Hide bottom slider", logsEnabled);

        // The delayed hide runs only when a negative button translation was saved and the button
        // is known.
        if (savedTranslationY != null &&
                savedTranslationY < 0 && mapButton != null) {
            postDelayedHide(act, delay);
        }
        return true;
    }

    /**
     * Sends the same q.e.swipe arguments as animateTranslationUp.
     */
    public static void animateTranslationDown(ViewGroup bottomContainer, int centerX, int originY, int targetTop) {
        q.e.swipe(bottomContainer, centerX, centerX, originY, targetTop, 1);
    }

    /**
     * Exact, case-sensitive match against the literal. A null name returns false because equals is
     * called on the literal.
     */
    public static boolean isMapsPackage(final String packageName) {
        return "com.google.android.apps.maps".equals(packageName);
    }
}
