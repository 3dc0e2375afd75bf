/*
 * Robolectric tests that load Google Maps of a chosen version through FrameworkHost and check what
 * the layout hooks do. Each test stores preferences, builds the main layout through its hooked
 * constructor, adds child views under the app's ids at fixed heights and top margins, then runs
 * layout passes and checks translation, alpha and visibility. Delayed work is checked by moving
 * the main looper's clock forward. The activity, main and the child fields are shared between the
 * helpers and are set again by newProcess and start.
 */
package app.garrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.TimeInterpolator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.google.android.apps.gmm.base.layout.MainLayout;
import com.google.android.apps.gmm.home.views.HomeBottomSheetView;

import de.robv.android.xposed.FrameworkHost;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import app.hook.prefs.Prefs;
import ru.welbelix.mapstweaks.R;

@RunWith(RobolectricTestRunner.class)
public class GoogleMapsTest {
    /**
     * Looked up once; tests call it through invokeHooked so that the hooks installed on slide run
     * around it.
     */
    static final Method SLIDE = XposedHelpers.findMethodExact(MainLayout.class, "slide", int.class, boolean.class, TimeInterpolator.class);

    Activity activity;
    FrameLayout main;
    FrameLayout content;
    View footer, top, watermark, copyright, mapButton, sheet;
    FrameLayout ar;

    /**
     * Every test begins in a fresh simulated process, and tests that call newProcess again get one
     * more.
     */
    @Before
    public void newProcess() {
        FrameworkHost.newProcess();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Preferences are read at each layout pass: topCategoriesHideOrShiftUp changes one after start
     * and the next pass already reflects it.
     */
    void save(String key, boolean value) {
        Prefs.writeBoolean(activity, key, value);
    }

    /** Google Maps of that version starts and shows its main layout, or on older versions its home sheet. */
    void start(String version) throws Throwable {
        FrameworkHost.appVersion(version);
        FrameworkHost.loadApp("com.google.android.apps.maps");
        // loadApp sets useHomeSheet from the version: by the table in
        // versionNameSetsTheFlagsAndPicksTheLayoutClass, 11.20 and 11.52 give MainLayout, while
        // 10.49 and 10.30 give HomeBottomSheetView.
        Class<? extends FrameLayout> layoutClass = LayoutHooks.useHomeSheet ? MainLayout.class : HomeBottomSheetView.class;
        // The constructor goes through invokeHooked so that the hooks registered by loadApp run; a
        // constructor takes no receiver, hence null.
        main = (FrameLayout) XposedBridge.invokeHooked(layoutClass.getConstructor(Context.class), null, activity);
        activity.setContentView(main);
        // In the 320 by 470 layout, content (170 tall at 300) and footer (50 tall at 420) both end
        // at 470, the bottom edge.
        content = (FrameLayout) add(new FrameLayout(activity), R.id.content_container, 170, 300);
        content.addView(new View(activity));
        footer = add(new View(activity), R.id.footer_container, 50, 420);
        top = add(new View(activity), R.id.below_search_omnibox_container, 40, 0);
        watermark = add(new View(activity), R.id.watermark_image, 10, 280);
        copyright = add(new View(activity), R.id.map_copyright_content, 10, 290);
        sheet = add(new View(activity), R.id.home_bottom_sheet_container, 20, 260);
        // ar gets two children so that the logo test can check they are removed.
        ar = (FrameLayout) add(new FrameLayout(activity), R.id.ar_view_action_button_container, 30, 200);
        ar.addView(new View(activity));
        ar.addView(new View(activity));
    }

    View add(View view, int id, int height, int topMargin) {
        view.setId(id);
        // Every child is 320 wide, the full layout width.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(320, height);
        lp.topMargin = topMargin;
        main.addView(view, lp);
        return view;
    }

    void layout() {
        FrameworkHost.layout(main, 320, 470);
    }

    @Test
    public void versionNameSetsTheFlagsAndPicksTheLayoutClass() throws Throwable {
        // Each row holds a version and the six flags expected, in the order of the array below, as
        // 1 or 0.
        for (String[] row : new String[][]{{"11.52", "111111"}, {"11.20", "110111"}, {"10.49", "000111"}, {"10.30", "000000"}}) {
            FrameworkHost.newProcess();
            FrameworkHost.appVersion(row[0]);
            FrameworkHost.loadApp("com.google.android.apps.maps");
            boolean[] flags = {LayoutHooks.useHomeSheet, LayoutHooks.mapsVersion12, LayoutHooks.mapsVersionNew,
                    LayoutHooks.legacyTabMode, LayoutHooks.bottomSheetSupported, LayoutHooks.altFooterMode};
            StringBuilder seen = new StringBuilder();
            for (boolean flag : flags) {
                seen.append(flag ? '1' : '0');
            }
            assertEquals(row[0], row[1], seen.toString());
            boolean homeSheet = row[1].charAt(0) == '1';
            // Only one of the two constructors is hooked, and which one follows the first flag.
            assertEquals(homeSheet ? 1 : 0, FrameworkHost.hookCount(MainLayout.class.getConstructor(Context.class)));
            assertEquals(homeSheet ? 0 : 1, FrameworkHost.hookCount(HomeBottomSheetView.class.getConstructor(Context.class)));
        }
    }

    @Test
    public void topCategoriesHideOrShiftUp() throws Throwable {
        save("PREF_GOOGLE_ACT_TOP", true);
        save("PREF_GOOGLE_HIDE_TOP", true);
        start("11.20");
        layout();
        // With hiding on, the top container moves up 200 px and no "ty" extra field is recorded;
        // once HIDE_TOP is cleared, the next pass leaves an 8 px upward shift.
        assertEquals(-200f, top.getTranslationY(), 0f);
        assertEquals(null, XposedHelpers.getAdditionalInstanceField(top, "ty"));
        save("PREF_GOOGLE_HIDE_TOP", false);
        layout();
        assertEquals(-8f, top.getTranslationY(), 0f);
    }

    @Test
    public void bottomSlideIsPushedDownAndControlsComeBackAfterTheDelay() throws Throwable {
        // A 500 ms delay, checked at 499 ms and again at 500 ms.
        Prefs.writeLong(activity, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_DELAY", 500L);
        start("11.20");
        mapButton = add(new View(activity), R.id.on_map_action_button, 20, 100);
        mapButton.setTranslationY(-40);
        layout();
        // The first pass fades the sheet to 0.01 and moves the map button 3200 px to the right,
        // ten times the layout width.
        assertEquals(0.01f, sheet.getAlpha(), 0f);
        assertEquals(3200f, mapButton.getTranslationX(), 0f);
        layout();
        // The second pass pushes content down until its top reaches 470, the layout's bottom: 300
        // plus a 170 px translation.
        assertEquals(470f, content.getTop() + content.getTranslationY(), 0f);
        // After 499 ms nothing has come back; one more millisecond reaches the delay, and the
        // sheet and the button return.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(0.01f, sheet.getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1f, sheet.getAlpha(), 0f);
        assertEquals(0f, mapButton.getTranslationX(), 0f);

        // slide with true moves the whole layout down by the given 120 px, and with false brings
        // it back to 0.
        XposedBridge.invokeHooked(SLIDE, main, 120, true, null);
        assertEquals(120f, main.getTranslationY(), 0f);
        XposedBridge.invokeHooked(SLIDE, main, 120, false, null);
        assertEquals(0f, main.getTranslationY(), 0f);
        ((MainLayout) main).animateBasedOnTime(120);
        assertEquals(470f, main.getTranslationY(), 0f);
        main.setTranslationY(0);
        ((MainLayout) main).endAnimated(120);
        assertEquals(470f, main.getTranslationY(), 0f);

        // with no footer container, the slide is pushed down all the same
        FrameworkHost.newProcess();
        start("11.20");
        main.removeView(footer);
        layout();
        assertEquals(470f, content.getTop() + content.getTranslationY(), 0f);
    }

    /** Google Maps' activity with the provider out of reach: its own preference files, and no module package context. */
    public static class UnreachableProviderActivity extends Activity {
        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences("com.google.android.apps.maps." + name, MODE_PRIVATE);
        }

        @Override
        public Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
            throw new PackageManager.NameNotFoundException(packageName);
        }
    }

    @Test
    public void savedDelayHoldsWhenTheProviderIsOutOfReach() throws Throwable {
        // The delay is written through the default activity before it is replaced; the test
        // expects 1300 ms to hold anyway and the failed module context to be logged.
        Prefs.writeLong(activity, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_DELAY", 1300L);
        activity = Robolectric.buildActivity(UnreachableProviderActivity.class).setup().get();
        start("11.20");
        mapButton = add(new View(activity), R.id.on_map_action_button, 20, 100);
        mapButton.setTranslationY(-40);
        layout();
        layout();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1299));
        assertEquals(0.01f, sheet.getAlpha(), 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1f, sheet.getAlpha(), 0f);
        assertTrue(ShadowLog.getLogsForTag("Xposed").toString().contains("Cannot load module context"));
    }

    @Test
    public void olderVersionsSwipeTheSheetAwayAndBringTheControlsBack() throws Throwable {
        save("PREF_GOOGLE_HIDE_LOGO", true);
        Prefs.writeLong(activity, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_DELAY", 500L);
        start("10.40");
        List<MotionEvent> swipe = new ArrayList<>();
        // Copies are kept because the sender can recycle an event once it has been dispatched.
        main.setOnTouchListener((v, event) -> swipe.add(MotionEvent.obtain(event)));
        mapButton = add(new View(activity), R.id.on_map_action_button, 20, 100);
        mapButton.setTranslationY(-40);
        layout();
        assertEquals(0f, watermark.getAlpha(), 0f);
        assertEquals(0.01f, sheet.getAlpha(), 0f);
        // The button's translation changes from -40 to -60 between the two passes; the checks
        // after the second pass find the swipe.
        mapButton.setTranslationY(-60);
        layout();
        assertEquals(MotionEvent.ACTION_DOWN, swipe.get(0).getAction());
        assertEquals(MotionEvent.ACTION_UP, swipe.get(swipe.size() - 1).getAction());
        // The last event lies lower on screen than the first, so the swipe runs downward.
        assertTrue(swipe.get(swipe.size() - 1).getRawY() > swipe.get(0).getRawY());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1f, sheet.getAlpha(), 0f);
        assertEquals(0f, mapButton.getTranslationX(), 0f);
    }

    @Test
    public void bottomBarGoesDownOnceOrAlways() throws Throwable {
        save("PREF_GOOGLE_HIDE_BOTTOM_SLIDE", false);
        save("PREF_GOOGLE_HIDE_BOTTOM_BAR", true);
        start("11.20");
        layout();
        // Footer and content both move down 50 px, the footer's height.
        assertEquals(50f, footer.getTranslationY(), 0f);
        assertEquals(50f, content.getTranslationY(), 0f);
        footer.setTranslationY(0);
        // With the footer reset and PERM off, the pass leaves it alone, so it is pushed down only
        // once; with PERM on, the next pass pushes it down again.
        layout();
        assertEquals(0f, footer.getTranslationY(), 0f);
        save("PREF_GOOGLE_HIDE_BOTTOM_BAR_PERM", true);
        layout();
        assertEquals(50f, footer.getTranslationY(), 0f);

        FrameworkHost.newProcess();
        start("11.52");
        layout();
        // With the same saved preferences, 11.52 leaves the footer in place.
        assertEquals(0f, footer.getTranslationY(), 0f);
    }

    @Test
    public void logosAndLiveArButtonAreHiddenAndLogged() throws Throwable {
        save("PREF_GOOGLE_HIDE_LOGO", true);
        save("PREF_GOOGLE_HIDE_LIVE_AR_BUTTON", true);
        save("PREF_LOGS_ENABLE", true);
        start("11.20");
        layout();
        assertEquals(0f, watermark.getAlpha(), 0f);
        assertEquals(0f, copyright.getAlpha(), 0f);
        // The AR container is gone and both of its children are removed.
        assertEquals(View.GONE, ar.getVisibility());
        assertEquals(0, ar.getChildCount());
        String log = ShadowLog.getLogsForTag("Xposed").toString();
        // These lines are logged because PREF_LOGS_ENABLE was saved as true.
        assertTrue(log, log.contains("Hooked proper layout") && log.contains("Hide logos (2/2)") && log.contains("Hide Live (AR) button"));
    }

    /** A dialog's public field holds an object with the window and a title, as Google Maps' dialogs do. */
    public static class TitledDialog extends Dialog {
        /**
         * The hook is expected to find the window and title through this public field.
         */
        public Object controller;

        TitledDialog(Context context, String title) {
            super(context);
            Window window = getWindow();
            controller = new Object() {
                final Window dialogWindow = window;
                final String dialogTitle = title;
            };
        }
    }

    @Test
    public void updateDialogIsDismissedAndOthersStay() throws Throwable {
        save("PREF_GOOGLE_HIDE_GMS_UPDATE", true);
        start("11.20");
        // Robolectric's resources hold only this package: the dialog's context answers Google Maps' name.
        Resources resources = activity.getResources();
        Context mapsContext = new ContextWrapper(activity) {
            final Resources mapsResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public int getIdentifier(String name, String defType, String defPackage) {
                    // Any package asked for is replaced by the test's own, so Google Maps'
                    // resource names resolve to this package's R ids.
                    return super.getIdentifier(name, defType, activity.getPackageName());
                }
            };

            @Override
            public Resources getResources() {
                return mapsResources;
            }
        };
        Method show = Dialog.class.getMethod("show");
        TitledDialog update = new TitledDialog(mapsContext, "Update Google Play services");
        TitledDialog other = new TitledDialog(mapsContext, "Rate this place");
        // Only the dialog with the update title ends up not showing after show runs through its
        // hook.
        XposedBridge.invokeHooked(show, update);
        XposedBridge.invokeHooked(show, other);
        assertFalse(update.isShowing());
        assertTrue(other.isShowing());
    }

    @Test
    public void switchesOffLeaveTheLayoutAlone() throws Throwable {
        save("PREF_GOOGLE_HIDE_LOGO", true);
        // Each master switch is turned off in turn while HIDE_LOGO is on.
        for (String off : new String[]{"PREF_GOOGLE_ENABLE", "PREF_MODULE_ENABLE"}) {
            FrameworkHost.newProcess();
            save(off, false);
            start("11.20");
            layout();
            layout();
            // With either switch off, the watermark stays fully opaque and content is not moved,
            // even after two passes.
            assertEquals(1f, watermark.getAlpha(), 0f);
            assertEquals(0f, content.getTranslationY(), 0f);
            // Turned back on so that the next case has only its own switch off.
            save(off, true);
        }
    }
}
