/*
 * Robolectric tests of the module's Yandex Maps hooks. MapActivity builds, in its own onCreate, a
 * map screen whose views carry the app's resource ids. start sets the installed version name,
 * loads the module, and creates and starts the activity so that callActivityOnCreate and onStart
 * run through their hooks. Tests then add views, run layout passes, or call hooked methods
 * directly, and assert on placement, visibility, translation, alpha, layout sizes and the static
 * flags of TabNavigationTweaks. Preferences are saved before start, which is when the module
 * loads.
 */
package app.garrilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import de.robv.android.xposed.FrameworkHost;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.garrilix.panel.TabNavigationTweaks;
import app.hook.prefs.Prefs;
import ru.welbelix.mapstweaks.R;
import ru.yandex.yandexmaps.common.views.FluidContainer;
import ru.yandex.yandexmaps.common.views.PaddingtonView;
import ru.yandex.yandexmaps.common.views.ShutterImitationFrameLayout;
import ru.yandex.yandexmaps.common.views.SuggestRecyclerView;
import ru.yandex.yandexmaps.common.views.controls.SwipeThroughFrameLayout;

@RunWith(RobolectricTestRunner.class)
public class YandexMapsTest {
    /**
     * FRAME_ON_LAYOUT is FrameLayout's own onLayout, which FrameworkHost.layout runs for a
     * FrameLayout unless a subclass declares a nearer one.
     */
    static final Method CALL_ON_CREATE = XposedHelpers.findMethodExact(Instrumentation.class, "callActivityOnCreate", Activity.class, Bundle.class);
    static final Method ON_START = XposedHelpers.findMethodExact(Activity.class, "onStart");
    static final Method SET_VISIBILITY = XposedHelpers.findMethodExact(View.class, "setVisibility", int.class);
    static final Method SET_LAYOUT_RESOURCE = XposedHelpers.findMethodExact(ViewStub.class, "setLayoutResource", int.class);
    static final Method FRAME_ON_LAYOUT = XposedHelpers.findMethodExact(FrameLayout.class, "onLayout", boolean.class, int.class, int.class, int.class, int.class);

    /** The map screen, as much of it as the module looks up; it builds its views in its own onCreate. */
    public static class MapActivity extends Activity {
        /**
         * tabRow is the innermost row of tab TextViews, two LinearLayouts below the
         * tab_navigation_layout frame.
         */
        FrameLayout root, searchLine;
        LinearLayout tabRow;
        View menu, voice, banner, profile, routes, taxi, transport;
        SuggestRecyclerView suggest;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            root = add(new FrameLayout(this), R.id.map_activity_root, null);
            setContentView(root);
            // The search line sits in an id-less LinearLayout under root. The top-search-off test
            // expects it to stay there.
            LinearLayout searchParent = add(new LinearLayout(this), 0, root);
            searchLine = add(new FrameLayout(this), R.id.search_line_view, searchParent);
            menu = add(new View(this), R.id.search_line_menu_button_or_search_icon, searchLine);
            // The voice view gets its own id-less FrameLayout wrapper inside the search line; the
            // tab-row test expects that wrapper to end up last in tabRow.
            voice = add(new FrameLayout(this), R.id.search_line_voice_search_button_layout, add(new FrameLayout(this), 0, searchLine));
            banner = add(new View(this), R.id.ad_banner_container, root);
            profile = add(new View(this), R.id.control_profile, root);
            suggest = add(new SuggestRecyclerView(this), R.id.tab_navigation_suggest, root);
            // One suggestion is present from the start, so the tests can see it emptied once the
            // module has loaded.
            suggest.getAdapter().items.add("Cafe");
            ViewGroup tabs = add(new FrameLayout(this), R.id.tab_navigation_layout, root);
            tabRow = add(new LinearLayout(this), 0, add(new LinearLayout(this), 0, tabs));
            add(new TextView(this), R.id.tab_navigation_tab_search, tabRow);
            routes = add(new TextView(this), R.id.tab_navigation_tab_routes, tabRow);
            // Routes starts GONE, so forcing it VISIBLE can be observed.
            routes.setVisibility(View.GONE);
            taxi = add(new TextView(this), R.id.tab_navigation_tab_taxi, tabRow);
            transport = add(new TextView(this), R.id.tab_navigation_tab_transport, tabRow);
            // Each tab gets text and a top drawable, so that emptying the texts can be checked.
            for (int i = 0; i < tabRow.getChildCount(); i++) {
                ((TextView) tabRow.getChildAt(i)).setText("Tab");
                ((TextView) tabRow.getChildAt(i)).setCompoundDrawablesWithIntrinsicBounds(null, getDrawable(R.drawable.search_24), null, null);
            }
        }

        <T extends View> T add(T view, int id, ViewGroup parent) {
            // Mapping 0 to NO_ID gives id-less containers. The view is returned with its own type,
            // so calls nest, as in add(child, id, add(parent, 0, grandparent)).
            view.setId(id == 0 ? View.NO_ID : id);
            if (parent != null) {
                parent.addView(view);
            }
            return view;
        }
    }

    MapActivity activity;

    @Before
    public void newProcess() {
        FrameworkHost.newProcess();
    }

    void save(String key, boolean value) {
        Prefs.writeBoolean(RuntimeEnvironment.getApplication(), key, value);
    }

    /**
     * Tab toggles are ints under Prefs.primary(). The tests use 1 to force a tab shown and -1 to
     * hide it; a tab with no saved value is left alone.
     */
    void saveTab(String key, int value) {
        Prefs.primary().writeInt(RuntimeEnvironment.getApplication(), key, value);
    }

    /** Yandex Maps of that version starts: the map screen is created, as the runtime creates it, and started. */
    void start(String version) throws Throwable {
        FrameworkHost.appVersion(version);
        FrameworkHost.loadApp("ru.yandex.yandexmaps");
        // The controller is not asked to create the activity. onCreate comes from
        // callActivityOnCreate instead, invoked through its hooks with the activity's own
        // mInstrumentation as receiver.
        ActivityController<MapActivity> controller = Robolectric.buildActivity(MapActivity.class);
        activity = controller.get();
        XposedBridge.invokeHooked(CALL_ON_CREATE, XposedHelpers.getObjectField(activity, "mInstrumentation"), activity, null);
        controller.start().postCreate(null).resume().visible();
        // After Robolectric's remaining lifecycle steps, onStart is invoked once more through its
        // hooks, now with the views attached and visible.
        XposedBridge.invokeHooked(ON_START, activity);
    }

    void layout() {
        FrameworkHost.layout(activity.root, 320, 470);
    }

    @Test
    public void bottomPanelIsHiddenSwipedDownAndRestored() throws Throwable {
        // One round without and one with the logo option. Each round is a fresh process, so the
        // first round's callbacks don't act in the second.
        for (boolean hideLogo : new boolean[]{false, true}) {
            FrameworkHost.newProcess();
            save("PREF_YANDEX_HIDE_LOGO", hideLogo);
            start("14.2.1");
            // The panel comes from its Context constructor invoked through hooks with no receiver.
            // It is expected at alpha 0.001 until restored.
            SwipeThroughFrameLayout panel = (SwipeThroughFrameLayout) XposedBridge.invokeHooked(
                    SwipeThroughFrameLayout.class.getConstructor(Context.class), null, activity);
            assertEquals(0.001f, panel.getAlpha(), 0f);
            panel.addView(new View(activity));
            List<MotionEvent> swipe = new ArrayList<>();
            // Events are copied with MotionEvent.obtain because a dispatched event may be
            // recycled; the copies are read only after layout.
            panel.setOnTouchListener((v, event) -> swipe.add(MotionEvent.obtain(event)));
            FrameLayout controls = activity.add(new FrameLayout(activity), R.id.showcase_controls_container, activity.root);
            FluidContainer fluid = activity.add(new FluidContainer(activity), 0, activity.add(new PaddingtonView(activity), 0, controls));
            activity.add(new ImageView(activity), 0, fluid);
            View logo = activity.add(new AppCompatImageView(activity), 0, fluid);
            View position = activity.add(new View(activity), R.id.control_position, controls);
            FrameLayout recycler = activity.add(new FrameLayout(activity), R.id.showcase_recycler, activity.root);
            for (int i = 0; i < 3; i++) {
                recycler.addView(new View(activity), new FrameLayout.LayoutParams(100, 10));
            }
            View search = activity.add(new View(activity), R.id.showcase_search_panel, activity.root);
            activity.root.addView(panel);
            // With a 300 translation the slider is not collapsed, so the pass is expected to drive
            // a swipe.
            recycler.setTranslationY(300);
            layout();
            // The logo and the position control go 10000 px off to opposite sides, and the panel
            // gets a gesture from ACTION_DOWN to ACTION_UP that ends lower than it began.
            assertEquals(-10000f, logo.getTranslationX(), 0f);
            assertEquals(10000f, position.getTranslationX(), 0f);
            assertEquals(MotionEvent.ACTION_DOWN, swipe.get(0).getAction());
            assertEquals(MotionEvent.ACTION_UP, swipe.get(swipe.size() - 1).getAction());
            assertTrue(swipe.get(swipe.size() - 1).getRawY() > swipe.get(0).getRawY());
            // Advancing the main looper by 750 ms runs the delayed restore. The panel is opaque
            // again, the position control is back at 0, and the logo stays off only with the logo
            // option.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(750));
            assertEquals(1f, panel.getAlpha(), 0f);
            assertEquals(hideLogo ? -10000f : 0f, logo.getTranslationX(), 0f);
            assertEquals(0f, position.getTranslationX(), 0f);
        }

        // the slider is found already collapsed: restored at once, without a swipe
        SwipeThroughFrameLayout panel = (SwipeThroughFrameLayout) XposedBridge.invokeHooked(
                SwipeThroughFrameLayout.class.getConstructor(Context.class), null, activity);
        panel.addView(new View(activity));
        // Translation 0 is the collapsed case. This runs in the last round's process, where the
        // logo option is on.
        activity.findViewById(R.id.showcase_recycler).setTranslationY(0);
        List<MotionEvent> swipe = new ArrayList<>();
        panel.setOnTouchListener((v, event) -> swipe.add(event));
        activity.root.addView(panel);
        layout();
        assertEquals(1f, panel.getAlpha(), 0f);
        assertTrue(swipe.isEmpty());
    }

    @Test
    public void logoOptionAloneLeavesThePositionControlInPlace() throws Throwable {
        // With bottom hiding off and the logo option on, only the logo moves away and the panel is
        // not faded.
        save("PREF_YANDEX_HIDE_BOTTOM", false);
        save("PREF_YANDEX_HIDE_LOGO", true);
        start("14.2.1");
        FrameLayout panel = (FrameLayout) XposedBridge.invokeHooked(SwipeThroughFrameLayout.class.getConstructor(Context.class), null, activity);
        FrameLayout controls = activity.add(new FrameLayout(activity), R.id.showcase_controls_container, activity.root);
        View logo = activity.add(new AppCompatImageView(activity), 0, activity.add(new FluidContainer(activity), 0, controls));
        View position = activity.add(new View(activity), R.id.control_position, controls);
        activity.root.addView(panel);
        layout();
        assertEquals(-10000f, logo.getTranslationX(), 0f);
        assertEquals(0f, position.getTranslationX(), 0f);
        assertEquals(1f, panel.getAlpha(), 0f);
    }

    @Test
    public void searchLineMovesIntoTheTabRowAndTextsGo() throws Throwable {
        start("14.2.1");
        layout();
        // The first pass moves the menu's parent to the start of tabRow and the voice wrapper to
        // its end. It also sets the row height to 60 and empties the tab texts.
        assertSame(activity.tabRow, activity.menu.getParent().getParent());
        assertSame(activity.tabRow, activity.voice.getParent().getParent());
        assertEquals(0, activity.tabRow.indexOfChild((View) activity.menu.getParent()));
        assertEquals(activity.tabRow.getChildCount() - 1, activity.tabRow.indexOfChild((View) activity.voice.getParent()));
        assertEquals(60, activity.tabRow.getLayoutParams().height);
        assertEquals("", ((TextView) activity.taxi).getText().toString());
        // Later passes keep the search line GONE, even after it is made VISIBLE again.
        layout();
        assertEquals(View.GONE, activity.searchLine.getVisibility());
        activity.searchLine.setVisibility(View.VISIBLE);
        layout();
        assertEquals(View.GONE, activity.searchLine.getVisibility());

        // reapplied after a configuration change, and when isChangingConfigurations answers true
        // the activity declares neither: the hooks sit on what it inherits
        Method changing = XposedHelpers.findMethodExact(Activity.class, "isChangingConfigurations");
        // With the field still false, the hooked isChangingConfigurations leaves the 100 px
        // height. Setting the private field makes the real method answer true, and then the height
        // is zeroed.
        activity.suggest.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        XposedBridge.invokeHooked(changing, activity);
        assertEquals(100, activity.suggest.getLayoutParams().height);
        Field changingField = Activity.class.getDeclaredField("mChangingConfigurations");
        changingField.setAccessible(true);
        changingField.setBoolean(activity, true);
        XposedBridge.invokeHooked(changing, activity);
        assertEquals(0, activity.suggest.getLayoutParams().height);
        activity.suggest.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        XposedBridge.invokeHooked(XposedHelpers.findMethodExact(Activity.class, "onConfigurationChanged", Configuration.class),
                activity, new Configuration());
        assertEquals(0, activity.suggest.getLayoutParams().height);
        // Reapplying adds no second callback to FrameLayout.onLayout.
        assertEquals(1, FrameworkHost.hookCount(FRAME_ON_LAYOUT));
    }

    @Test
    public void tabTextsGoAtOnceWithTheSearchLineLeftInPlace() throws Throwable {
        // At 15.3.2 with the top search option off, the texts still go on the first pass, while
        // the search line keeps its LinearLayout under root.
        save("PREF_YANDEX_HIDE_TOP_SEARCH", false);
        start("15.3.2");
        layout();
        assertEquals("", ((TextView) activity.taxi).getText().toString());
        assertSame(activity.root, activity.searchLine.getParent().getParent());
    }

    @Test
    public void searchScreenHidesEveryChildButTheResults() throws Throwable {
        start("15.3.2");
        ShutterImitationFrameLayout shutter = activity.add(new ShutterImitationFrameLayout(activity), 0, activity.root);
        FrameLayout first = activity.add(new FrameLayout(activity), 0, shutter);
        // Of the shutter's first child's four children, only the last, the results frame, stays
        // after onAttachedToWindow. The other three are each moved into a group carrying
        // groupWrapperId.
        View[] hidden = {activity.add(new LinearLayout(activity), R.id.tab_navigation_search_line_container, first),
                activity.add(new FrameLayout(activity), R.id.tab_navigation_bottom_search_line_suggest_container, first),
                activity.add(new View(activity), 0, first)};
        View results = activity.add(new FrameLayout(activity), 0, first);
        XposedBridge.invokeHooked(XposedHelpers.findMethodExact(ShutterImitationFrameLayout.class, "onAttachedToWindow"), shutter);
        assertEquals(1, first.getChildCount());
        assertSame(results, first.getChildAt(0));
        for (View view : hidden) {
            assertEquals(TabNavigationTweaks.groupWrapperId, ((View) view.getParent()).getId());
        }
    }

    @Test
    public void tabTogglesForceVisibilityAndAddTheSearchTabOnce() throws Throwable {
        // Transport has no saved value and is set INVISIBLE to show that it is left as is.
        saveTab("PREF_YANDEX_MANAGE_ROUTES_BTN", 1);
        saveTab("PREF_YANDEX_MANAGE_TAXI_BTN", -1);
        saveTab("PREF_YANDEX_MANAGE_SEARCH_BTN", 1);
        start("14.2.1");
        activity.transport.setVisibility(View.INVISIBLE);
        XposedBridge.invokeHooked(SET_LAYOUT_RESOURCE, new ViewStub(activity), R.layout.tab_navigation_colored_layout);
        layout();
        layout();
        assertEquals(View.VISIBLE, activity.routes.getVisibility());
        assertEquals(View.GONE, activity.taxi.getVisibility());
        assertEquals(View.INVISIBLE, activity.transport.getVisibility());
        // Through the hooked setVisibility, the forced routes tab cannot be hidden, while the
        // unforced transport tab takes GONE.
        XposedBridge.invokeHooked(SET_VISIBILITY, activity.routes, View.GONE);
        XposedBridge.invokeHooked(SET_VISIBILITY, activity.transport, View.GONE);
        assertEquals(View.VISIBLE, activity.routes.getVisibility());
        assertEquals(View.GONE, activity.transport.getVisibility());

        // The added search tab is expected at index 1, tagged with the search line view.
        View searchTab = activity.tabRow.getChildAt(1);
        assertSame(activity.searchLine, searchTab.getTag());
        assertTrue(((ViewGroup) searchTab).getChildAt(1) instanceof a.b.p.l);
        int tabs = activity.tabRow.getChildCount();
        // Another pass must not add a second search tab.
        layout();
        assertEquals(tabs, activity.tabRow.getChildCount());
    }

    @Test
    public void suggestionsAreClearedAndKeptCleared() throws Throwable {
        start("14.2.1");
        // After start, the suggestion from onCreate is gone and the list's width is 0.
        SuggestRecyclerView.Adapter adapter = activity.suggest.getAdapter();
        assertTrue(adapter.items.isEmpty());
        assertEquals(0, activity.suggest.getLayoutParams().width);

        activity.suggest.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        adapter.items.add("Search nearby");
        adapter.notifyDataSetChanged();
        assertTrue(adapter.items.isEmpty());
        assertEquals(0, activity.suggest.getLayoutParams().width);

        activity.suggest.setLayoutParams(new FrameLayout.LayoutParams(100, 100));
        adapter.items.add("Cafe");
        // The hooked getItemCount still reports the new item, so clearing is not done inline. It
        // happens once the main looper runs its queued work.
        assertEquals(1, XposedBridge.invokeHooked(XposedHelpers.findMethodExact(SuggestRecyclerView.Adapter.class, "getItemCount"), adapter));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.items.isEmpty());
        assertEquals(0, activity.suggest.getLayoutParams().width);
    }

    @Test
    public void logoOptionMovesTheAdBannerIntoTheHiddenGroup() throws Throwable {
        // With the logo option on, the banner is moved under a new group in root with 0x0 layout
        // params, and is itself GONE and fully transparent.
        save("PREF_YANDEX_HIDE_LOGO", true);
        start("14.2.1");
        ViewGroup group = (ViewGroup) activity.banner.getParent();
        assertSame(activity.root, group.getParent());
        assertEquals(0, group.getLayoutParams().width);
        assertEquals(0, group.getLayoutParams().height);
        assertEquals(View.GONE, activity.banner.getVisibility());
        assertEquals(0f, activity.banner.getAlpha(), 0f);
    }

    @Test
    public void viewStubLayoutSetsTheDesignFromVersion14() throws Throwable {
        // From 14.2.1 the hooked setLayoutResource sets the design flags from the layout chosen.
        // The bottom search layout sets altDesign, after which a pass hides the profile control;
        // the colored layout sets oldDesign; activity_main clears both.
        start("14.2.1");
        ViewStub stub = new ViewStub(activity);
        XposedBridge.invokeHooked(SET_LAYOUT_RESOURCE, stub, R.layout.tab_navigation_colored_bottom_search_layout);
        assertTrue(TabNavigationTweaks.altDesign && !TabNavigationTweaks.oldDesign);
        layout();
        assertEquals(View.GONE, activity.profile.getVisibility());
        XposedBridge.invokeHooked(SET_LAYOUT_RESOURCE, stub, R.layout.tab_navigation_colored_layout);
        assertTrue(TabNavigationTweaks.oldDesign && !TabNavigationTweaks.altDesign);
        XposedBridge.invokeHooked(SET_LAYOUT_RESOURCE, stub, R.layout.activity_main);
        assertFalse(TabNavigationTweaks.oldDesign || TabNavigationTweaks.altDesign);

        FrameworkHost.newProcess();
        // At 13.5 setLayoutResource is not hooked at all.
        start("13.5");
        assertEquals(0, FrameworkHost.hookCount(SET_LAYOUT_RESOURCE));
    }

    @Test
    public void versionPartsSetTheTabFlagsAndTheVoiceButtonName() throws Throwable {
        // Each row gives a version name, the expected isVersion104, isVersion107 and isVersion14
        // flags as 0 or 1, and the id name expected in voiceSearchId. For example, 10.7 expects
        // 110: the first two flags set, isVersion14 not. The 14.x row expects no flags and the
        // older id.
        String[][] rows = {{"9.12", "000", "search_line_voice_search_button"}, {"10.4.1", "100", "search_line_voice_search_button"},
                {"10.7", "110", "search_line_voice_search_button_layout"}, {"14", "111", "search_line_voice_search_button_layout"},
                {"14.x", "000", "search_line_voice_search_button"}};
        start("1.0");
        XC_LoadPackage.LoadPackageParam lpparam = new XC_LoadPackage.LoadPackageParam();
        lpparam.classLoader = getClass().getClassLoader();
        for (String[] row : rows) {
            FrameworkHost.appVersion(row[0]);
            // hookTabNavigation is called directly for each row, so it reads the version name set
            // just before.
            TabNavigationTweaks.hookTabNavigation(lpparam, activity);
            String flags = (TabNavigationTweaks.isVersion104 ? "1" : "0") + (TabNavigationTweaks.isVersion107 ? "1" : "0")
                    + (TabNavigationTweaks.isVersion14 ? "1" : "0");
            // The version is the assertion message, so a failure names its row.
            assertEquals(row[0], row[1], flags);
            assertEquals(row[0], activity.getResources().getIdentifier(row[2], "id", activity.getPackageName()), TabNavigationTweaks.voiceSearchId);
        }
    }

    @Test
    public void switchesOffHookNothing() throws Throwable {
        // Each switch is tried alone in a fresh process. With it off, the panel keeps alpha 1 and
        // no onLayout or onStart callback is registered.
        for (String off : new String[]{"PREF_YANDEX_ENABLE", "PREF_MODULE_ENABLE"}) {
            FrameworkHost.newProcess();
            save(off, false);
            start("14.2.1");
            View panel = (View) XposedBridge.invokeHooked(SwipeThroughFrameLayout.class.getConstructor(Context.class), null, activity);
            assertEquals(1f, panel.getAlpha(), 0f);
            assertEquals(0, FrameworkHost.hookCount(FRAME_ON_LAYOUT) + FrameworkHost.hookCount(ON_START));
            // Preferences outlive newProcess, so the switch is set back on before the other one is
            // tried.
            save(off, true);
        }
    }
}
