/*
 * Hooks a host map activity so that the bottom tab bar takes over controls from the top search
 * line, the search line and suggestion views are hidden, and chosen tab buttons are kept visible
 * or gone. hookTabNavigation is the entry point. It reads preferences and parses the host version
 * into flags, resolves view ids by name into the static fields, and builds resultMap from view id
 * to 1 (show) or -1 (hide). It then hooks onStart, onConfigurationChanged and
 * isChangingConfigurations so that applyTabNavigation runs again. applyTabNavigation installs
 * layout hooks that call tweakTabLayout, which moves buttons into tab slots, pins visibility
 * through a View.setVisibility hook and hides views by reparenting them with moveToHiddenGroup.
 * The static ids and flags are state shared by all methods, so hookTabNavigation must fill them
 * first; each stored hook is passed to XposedMod.unhookRef before its replacement is set.
 */
package app.garrilix.panel;

import a.f.l.t;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.ActivityUtils;

import app.hook.HookAdapter;
import app.hook.IntPair;
import app.hook.ReflectUtils;
import app.hook.ViewAction;
import app.hook.prefs.Prefs;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import ru.welbelix.mapstweaks.XposedMod;

public class TabNavigationTweaks {
    /**
     * View ids resolved by name in hookTabNavigation. They stay 0 until then, and several checks
     * below treat 0 as "not present in this host version".
     */
    public static int tabControlsContainerId = 0;
    public static int searchLineId = 0;
    public static int searchIntegrationId = 0;
    public static int menuButtonId = 0;
    public static int voiceSearchId = 0;
    public static int tabLayoutId = 0;

    /**
     * Moved into the hidden group only when hideTopSearch and altDesign are both set.
     */
    public static int controlProfileId = 0;

    /**
     * Ids of the individual tab buttons; hookTabNavigation uses them as keys of resultMap, paired
     * with their preference names.
     */
    public static int experimentalTabId = 0;
    public static int searchTabId = 0;
    public static int routesTabId = 0;
    public static int freeDriveTabId = 0;
    public static int refuelTabId = 0;
    public static int transportTabId = 0;
    public static int taxiTabId = 0;

    /**
     * Resolved with getResIdByName rather than getIdByName, unlike the other ids.
     */
    public static int coloredLayoutId = 0;
    public static int coloredBottomSearchLayoutId = 0;
    /**
     * Preferred parent for the hidden wrapper that moveToHiddenGroup creates; the activity root
     * view is the fallback.
     */
    public static int mapActivityRootId = 0;
    /**
     * Moved into the hidden group by applyTabNavigation when hideLogo is set.
     */
    public static int adBannerContainerId = 0;
    public static int suggestMainId = 0;

    /**
     * Both containers are skipped when findLinearLayout searches for the tab text row, and
     * hideNonTabChildren moves them into the hidden group.
     */
    public static int searchLineContainerId = 0;
    public static int bottomSearchLineSuggestId = 0;

    /**
     * Id of the zero-size FrameLayout that holds hidden views. moveToHiddenGroup assigns it on
     * first use and reuses it while findViewById can still find that id.
     */
    public static int groupWrapperId = 0;

    /**
     * Handles of the activity and layout hooks; the matching install code clears each one before
     * setting a new handle, so repeated setup does not stack duplicate hooks.
     */
    public static final AtomicReference<XC_MethodHook.Unhook> startHookRef = new AtomicReference<>();
    public static final AtomicReference<XC_MethodHook.Unhook> configChangedHookRef = new AtomicReference<>();
    public static final AtomicReference<XC_MethodHook.Unhook> changingConfigHookRef = new AtomicReference<>();
    public static final AtomicReference<XC_MethodHook.Unhook> layoutFrameHookRef = new AtomicReference<>();
    public static final AtomicReference<XC_MethodHook.Unhook> layoutLinearHookRef = new AtomicReference<>();

    /**
     * Refreshed on each applyTabNavigation call. backgroundColor fills the rounded tab backing
     * views, and activeIconColor tints the added search icon unless it is 0.
     */
    public static int backgroundColor = 0;
    public static int activeIconColor = 0;
    /**
     * Set to true only when the search tab preference reads exactly 1. A read of 0 leaves the
     * previous value in place.
     */
    public static boolean searchButtonEnabled = false;

    /**
     * Handles of the hooks that tweakTabLayout installs during layout passes; each is replaced on
     * every pass that reaches its install code.
     */
    public static final AtomicReference<XC_MethodHook.Unhook> titleHookRef = new AtomicReference<>();
    public static final AtomicReference<XC_MethodHook.Unhook> parentLayoutHookRef = new AtomicReference<>();
    public static final AtomicReference<XC_MethodHook.Unhook> visibilityHookRef = new AtomicReference<>();
    public static final AtomicReference<XC_MethodHook.Unhook> modeSwitchHookRef = new AtomicReference<>();
    public static final AtomicReference<XC_MethodHook.Unhook> attachedHookRef = new AtomicReference<>();

    /**
     * Version flags parsed from the host versionName; all three stay false when the version cannot
     * be parsed.
     */
    public static boolean isVersion104 = false;
    public static boolean isVersion107 = false;
    public static boolean isVersion14 = false;

    /**
     * True when the id name "tab_navigation_suggest" exists. It selects both the suggestion
     * container name and how tweakAdapter reaches the adapter.
     */
    public static boolean newSuggestLayout = false;

    /**
     * Looked up only on version 14 and above; the ViewStub hook is installed only when this class
     * is found.
     */
    public static Class<?> controllerClass = null;


    /**
     * Design flags read by the layout code. Only when either is set do slots get rounded backing
     * views and zeroed side margins, and only then can the extra search tab be added.
     */
    public static boolean oldDesign = false;
    public static boolean altDesign = false;

    /**
     * Re-applies every tweak for the activity: it refreshes theme colors, (re)installs the layout
     * hooks, collapses suggestion views and hides the logo container. It runs after onStart, after
     * onConfigurationChanged, and whenever isChangingConfigurations returns true, so colors are
     * recomputed in case the night mode changed.
     */
    public static void applyTabNavigation(final Activity activity,
                                          final boolean hideBottom, final boolean hideTopSearch, final boolean hideBottomTexts, final boolean hideSuggest, final boolean hideLogo,
                                          final Map<Integer, Integer> resultMap, final boolean logs) {
        // A missing "night" bool resource (id 0) counts as day theme.
        int resId = activity.getResources().getIdentifier("night", "bool", activity.getPackageName());
        boolean isNightTheme = resId != 0 && activity.getResources().getBoolean(resId);

        // The dark material background is used at night and "bg_additional" by day. A missing
        // color name gives 0.
        backgroundColor = ActivityUtils.getColorByName(activity, isNightTheme ? "background_material_dark" : "bg_additional", 0);
        activeIconColor = ActivityUtils.getColorByName(activity, "icon_active", 0);

        // The layout hooks are skipped only when hideTopSearch is true, searchLineId,
        // tabControlsContainerId and tabLayoutId are all 0, and resultMap is non-empty or
        // hideBottomTexts is set. For example, hideTopSearch false alone is enough to install
        // them.
        if (!hideTopSearch || searchLineId != 0 || (resultMap.isEmpty() && !hideBottomTexts) || tabControlsContainerId != 0 || tabLayoutId != 0) {
            XposedMod.unhookRef(layoutFrameHookRef);
            // Runs for every FrameLayout layout pass in the process. tweakTabLayout returns early
            // for views whose id does not match, so unrelated frames cost only an id check.
            layoutFrameHookRef.set(XposedMod.hookOnLayout(FrameLayout.class, view -> {
                if(view instanceof ViewGroup) tweakTabLayout(activity,(ViewGroup) view, hideBottom, hideTopSearch, hideBottomTexts, resultMap);
            }));

            XposedMod.unhookRef(layoutLinearHookRef);
            layoutLinearHookRef.set(XposedMod.hookOnLayout(LinearLayout.class, view -> {
                if(view instanceof ViewGroup) tweakTabLayout(activity,(ViewGroup) view, hideBottom, hideTopSearch, hideBottomTexts, resultMap);
            }));
        }

        // Suggestion containers are shrunk and their adapters hooked only when the bottom area is
        // hidden.
        if (hideBottom) {
            tweakSuggestViews(activity, hideSuggest, logs);
        }

        // A null result from findViewById is ignored by moveToHiddenGroup, so a missing banner
        // container is harmless.
        if (hideLogo) {
            moveToHiddenGroup(activity, activity.findViewById(adBannerContainerId));
        }
    }

    /**
     * Hides a view by reparenting it into a shared FrameLayout with 0x0 layout params. It also
     * sets alpha 0, GONE and a -100000 offset on both axes, so the view stays unseen even if one
     * of those properties is later restored. A null view does nothing.
     */
    public static void moveToHiddenGroup(final Activity activity, final View view) {
        if (view != null) {
            ViewParent viewParent = view.getParent();
            // The wrapper is looked up again on each call. If it is no longer in this activity's
            // hierarchy (for example after recreation), a new wrapper is built and groupWrapperId
            // is overwritten.
            final View foundWrapper = groupWrapperId != 0 ? activity.findViewById(groupWrapperId) : null;
            ViewGroup groupWrapper;

            if (foundWrapper instanceof ViewGroup) {
                groupWrapper = (ViewGroup) foundWrapper;
            } else {
                groupWrapper = new FrameLayout(activity);
                // Zero width and height keep the wrapper from taking space in its parent.
                groupWrapper.setLayoutParams(new ViewGroup.LayoutParams(0, 0));

                View container = activity.findViewById(mapActivityRootId);

                // Falls back to the activity root when the map root is missing or is not a
                // ViewGroup; the cast below relies on that root being a ViewGroup.
                if(!(container instanceof ViewGroup)) container = ActivityUtils.getRootView(activity);

                // The new id is stored so that later calls find and reuse this wrapper instead of
                // creating another.
                groupWrapperId = t.a();
                groupWrapper.setId(groupWrapperId);
                ((ViewGroup) container).addView(groupWrapper);
            }

            // A view already inside the wrapper is left alone, so repeated calls during layout
            // passes are no-ops.
            if (viewParent != groupWrapper) {
                viewParent = view.getParent();

                // The view must be detached first, because ViewGroup.addView throws
                // IllegalStateException for a child that still has a parent.
                if (viewParent instanceof ViewGroup)
                    ((ViewGroup) viewParent).removeView(view);

                groupWrapper.addView(view);

                view.setAlpha(0f);
                view.setVisibility(View.GONE);
                // Same -100000 offset that resetTranslationY applies to the search integration
                // line.
                view.setTranslationX(-100000);
                view.setTranslationY(-100000);
            }
        }
    }

    /**
     * Runs on each layout pass of FrameLayouts and LinearLayouts. It moves the voice and menu
     * buttons from the search line into new weighted slots at the front of the tab row, hides the
     * search line, pins tab visibility from resultMap, optionally adds a search tab, and on 10.4+
     * evens out slot weights and restyles icons. Many steps check current parents or tags, so that
     * passes after the first change little.
     */
    public static void tweakTabLayout(final Activity activity, final ViewGroup viewGroup, final boolean hideBottom, final boolean hideTopSearch, final boolean hideBottomTexts, final Map<Integer, Integer> resultMap) {
        final int viewGroupId = viewGroup.getId();

        // The pass continues when the id is the controls container or the tab layout. Otherwise it
        // continues only if bottomSearchLineSuggestId is 0 or the id is one of the two search
        // containers. For example, with bottomSearchLineSuggestId 0, every layout pass gets past
        // this filter.
        if (viewGroupId != tabControlsContainerId && viewGroupId != tabLayoutId) {
            if (bottomSearchLineSuggestId != 0 && viewGroupId != bottomSearchLineSuggestId && viewGroupId != searchLineContainerId) {
                return;
            }
        }

        // textLayout is the LinearLayout row holding the tab TextViews; everything below needs it,
        // and nothing happens when it is not found.
        final ViewGroup tabLayout = activity.findViewById(tabLayoutId);
        final LinearLayout textLayout = findLinearLayout(tabLayout);

        if (textLayout != null) {
            final FrameLayout searchLine = activity.findViewById(searchLineId);
            final View menuButtonOld = activity.findViewById(menuButtonId);
            final View voiceSearchButtonOld = activity.findViewById(voiceSearchId);

            // Starts as the row's measured height. On 10.4+ with hidden texts it is forced to 48dp
            // times 1.25, which is 60dp, or 180 px at density 3.
            int iconHeight = textLayout.getHeight();

            if (isVersion104 && hideBottomTexts) {
                iconHeight = (int) (ActivityUtils.dpToPx(textLayout.getContext(), 48) * 1.25f);
                ViewGroup.LayoutParams lp = textLayout.getLayoutParams();
                // The height is written only when it differs, because setLayoutParams requests a
                // new layout, which would run this hook again.
                if (lp.height != iconHeight) {
                    lp.height = iconHeight;
                    textLayout.setLayoutParams(lp);
                }
            }

            // Set when the tab row changed in this pass; on 10.4+ it triggers the weight and icon
            // restyling at the end.
            boolean triggerLayout = false;

            // The top controls are moved only when hiding the top search and at least one of the
            // three views exists in this activity.
            if (hideTopSearch && (searchLine != null || menuButtonOld != null || voiceSearchButtonOld != null)) {
                // Voice search
                Integer setting = null;
                try {
                    // The voice button shares its id with the assistant tab preference. A stored
                    // -1 means the user hid it, so it is not moved into the tab row.
                    if (resultMap.containsKey(voiceSearchId)) {
                        setting = resultMap.get(voiceSearchId);
                    }
                } catch (Throwable ignored) { }

                // A missing entry counts as 0, meaning the default behaviour of moving the button.
                if (setting == null) setting = 0;

                if (setting != -1 && voiceSearchButtonOld != null) {
                    // From 10.4 the button sits one level deeper, so its grandparent is compared
                    // with the search line. After the move its ancestor is no longer the search
                    // line, so the move happens once per button.
                    ViewParent parent = isVersion104 ? voiceSearchButtonOld.getParent().getParent() : voiceSearchButtonOld.getParent();

                    // The view is removed from its direct parent, which on 10.4+ is the inner
                    // layout rather than the search line.
                    if (parent == searchLine) {
                        parent = voiceSearchButtonOld.getParent();

                        if (parent instanceof ViewGroup)
                            ((ViewGroup) parent).removeView(voiceSearchButtonOld);

                        FrameLayout tabFrameLayout = new FrameLayout(activity);
                        // Inserting at index 0 makes this the first slot, with MATCH_PARENT width
                        // and a weight of 1 so it shares the row equally with the tabs.
                        textLayout.addView(tabFrameLayout, 0, ViewGroup.LayoutParams.MATCH_PARENT);

                        ActivityUtils.setLayoutWeight(tabFrameLayout, 1f);

                        // The backing view is added before the button, so it is drawn beneath it,
                        // because FrameLayout draws children in insertion order.
                        addRoundBackground(tabFrameLayout);

                        tabFrameLayout.addView(voiceSearchButtonOld);

                        ViewGroup.LayoutParams voiceLayoutParams = voiceSearchButtonOld.getLayoutParams();
                        if (voiceLayoutParams instanceof FrameLayout.LayoutParams) {
                            ((FrameLayout.LayoutParams) voiceLayoutParams).gravity = Gravity.CENTER;

                            // Side margins are cleared so that the centered gravity actually
                            // centers the button within its slot.
                            if(oldDesign || altDesign) {
                                ((FrameLayout.LayoutParams) voiceLayoutParams).setMargins(
                                        0,
                                        ((FrameLayout.LayoutParams) voiceLayoutParams).topMargin,
                                        0,
                                        ((FrameLayout.LayoutParams) voiceLayoutParams).bottomMargin);

                                // From API 17, start and end margins take precedence over left and
                                // right when resolved, so they are cleared too.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    ((FrameLayout.LayoutParams) voiceLayoutParams).setMarginStart(0);
                                    ((FrameLayout.LayoutParams) voiceLayoutParams).setMarginEnd(0);
                                }
                            }

                            voiceSearchButtonOld.setLayoutParams(voiceLayoutParams);
                        }

                        // Scaled by 1.3 around its center; this does not change the measured size.
                        voiceSearchButtonOld.setScaleX(1.3f);
                        voiceSearchButtonOld.setScaleY(1.3f);

                        // When the voice button is a container, the ripple goes on its first child
                        // instead of on the container.
                        if (voiceSearchButtonOld instanceof ViewGroup) {
                            ViewGroup voiceSearchGroup =
                                    (ViewGroup) voiceSearchButtonOld;

                            if (voiceSearchGroup.getChildCount() > 0) {
                                setRippleBackground(voiceSearchGroup.getChildAt(0));
                            }
                        }

                        // Marks the row as changed for the 10.4+ re-weighting block below.
                        triggerLayout = true;
                    }
                }

                //Menu button
                String menuTitle = null;
                // If the row already has a TextView whose text equals this string, that existing
                // menu tab is kept visible instead of moving the search line's menu button.
                int resId = activity.getResources().getIdentifier("tab_navigation_tab_menu_title", "string", activity.getPackageName());

                if (resId != 0)
                    menuTitle = activity.getString(resId);

                final AtomicReference<View> menuOldTitle = new AtomicReference<>(null);

                // The loop stops at the first exact text match; without the string resource, no
                // match is attempted.
                if (menuTitle != null) {
                    for (int j = 0; j < textLayout.getChildCount(); j++) {
                        final View view = textLayout.getChildAt(j);

                        if (view instanceof TextView) {
                            TextView textView = (TextView) view;

                            if (TextUtils.equals(textView.getText(), menuTitle)) {
                                menuOldTitle.set(textView);
                                break;
                            }
                        }
                    }
                }

                // The existing menu tab is re-shown on every layout of the tab layout, because the
                // hook compares the laid-out view with the current tab layout instance.
                if (menuOldTitle.get() != null) {
                    XposedMod.unhookRef(titleHookRef);
                    // The hook targets the runtime class of textLayout, so it fires for every view
                    // of that class, and the identity check narrows it to the tab layout.
                    final XC_MethodHook.Unhook unhook = XposedMod.hookOnLayout(textLayout.getClass(), view -> {
                        if (view == activity.findViewById(tabLayoutId)) {
                            final View menuNewTitle = menuOldTitle.get();

                            if (menuNewTitle != null) {
                                showView(menuNewTitle);
                            }
                        }
                    });
                    titleHookRef.set(unhook);

                } else if (menuButtonOld != null && menuButtonOld.getParent() == searchLine) {
                    ViewParent parent = menuButtonOld.getParent();

                    if (parent instanceof ViewGroup)
                        ((ViewGroup) parent).removeView(menuButtonOld);

                    FrameLayout tabFrameLayout = new FrameLayout(activity);
                    // Also inserted at index 0. When the voice button was moved earlier in this
                    // pass, the menu slot ends up first and the voice slot second.
                    textLayout.addView(tabFrameLayout, 0);

                    // addView with an index gives default LinearLayout params; the height is
                    // changed on that same params object, which is already attached.
                    tabFrameLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

                    ActivityUtils.setLayoutWeight(tabFrameLayout, 1f);

                    addRoundBackground(tabFrameLayout);

                    tabFrameLayout.addView(menuButtonOld);

                    // Same centering and margin rules as the voice button slot above.
                    ViewGroup.LayoutParams menuLayoutParams = menuButtonOld.getLayoutParams();
                    if (menuLayoutParams instanceof FrameLayout.LayoutParams) {
                        ((FrameLayout.LayoutParams) menuLayoutParams).gravity = Gravity.CENTER;

                        if(oldDesign || altDesign) {
                            ((FrameLayout.LayoutParams) menuLayoutParams).setMargins(
                                    0,
                                    ((FrameLayout.LayoutParams) menuLayoutParams).topMargin,
                                    0,
                                    ((FrameLayout.LayoutParams) menuLayoutParams).bottomMargin);

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                ((FrameLayout.LayoutParams) menuLayoutParams).setMarginStart(0);
                                ((FrameLayout.LayoutParams) menuLayoutParams).setMarginEnd(0);
                            }
                        }

                        menuButtonOld.setLayoutParams(menuLayoutParams);
                    }

                    menuButtonOld.setScaleX(1.3f);
                    menuButtonOld.setScaleY(1.3f);

                    // Unlike the voice button, the ripple is set on the menu button itself.
                    setRippleBackground(menuButtonOld);

                    triggerLayout = true;
                }

                //Скрываем строку поиска
                if (searchLine != null) {
                    // The layout hook targets the runtime class of the search line's parent, so
                    // each layout of any view of that class hides the search line again and pushes
                    // the integration line off-screen.
                    final ViewParent searchLineContainerParent = searchLine.getParent();
                    if (searchLineContainerParent instanceof ViewGroup) {
                        final AtomicReference<View> searchFrameRef = new AtomicReference<>(searchLine);
                        XposedMod.unhookRef(parentLayoutHookRef);
                        // The previous parent-layout hook is cleared first, so only the latest
                        // search line reference is acted on.
                        final XC_MethodHook.Unhook unhook = XposedMod.hookOnLayout(searchLineContainerParent.getClass(), view -> {
                            final View frame = searchFrameRef.get();
                            final ViewAction viewAction = viewFrame -> {
                                // The view is hidden only while it is still the live view for
                                // searchLineId, so a reference from an older layout does not hide
                                // anything in the current one.
                                if (viewFrame == activity.findViewById(searchLineId)) {
                                    viewFrame.setAlpha(0f);
                                    viewFrame.setVisibility(View.GONE);
                                }
                            };
                            if (frame != null) {
                                viewAction.accept(frame);
                            }

                            // Looked up on each pass, because the integration line can be created
                            // after this hook was installed.
                            final View searchIntegrationLine = activity.findViewById(searchIntegrationId);
                            if (searchIntegrationLine != null) {
                                resetTranslationY(searchIntegrationLine);
                            }

                        });
                        parentLayoutHookRef.set(unhook);
                    }
                }
            }

            // The alternative design also hides the profile control together with the top search.
            if (hideTopSearch && altDesign) {
                if(controlProfileId != 0) {
                    View view = activity.findViewById(controlProfileId);

                    if (view != null) {
                        moveToHiddenGroup(activity, view);
                    }
                }
            }

            // The alternative design also hides the main suggestion panel together with the bottom
            // area.
            if (hideBottom && altDesign) {
                if (suggestMainId != 0) {
                    View view = activity.findViewById(suggestMainId);

                    if (view != null) {
                        moveToHiddenGroup(activity, view);
                    }
                }
            }

            // Each resultMap entry pins a view: 1 forces VISIBLE, -1 forces GONE, and any other
            // non-zero value is ignored. Only views found in this activity go into visibilityMap,
            // which the setVisibility hook below reads.
            if (resultMap.size() > 0) {
                final HashMap<Integer, Integer> visibilityMap = new HashMap<>(resultMap.size());

                for (final Map.Entry<Integer, Integer> entry : resultMap.entrySet()) {
                    final int viewId = entry.getKey();
                    final int visibilityValue = entry.getValue();

                    // 0 means the user left that tab at its default, so it is not touched.
                    if (visibilityValue == 0) continue;

                    final View view = activity.findViewById(viewId);

                    if (view != null) {
                        int visibility = view.getVisibility();

                        // triggerLayout is set only when the visibility actually changes.
                        if (visibilityValue == 1) {
                            if (visibility != View.VISIBLE) {
                                view.setVisibility(View.VISIBLE);
                                triggerLayout = true;
                            }

                            visibilityMap.put(viewId, View.VISIBLE);
                        } else if (visibilityValue == -1) {
                            if (visibility != View.GONE) {
                                view.setVisibility(View.GONE);
                                triggerLayout = true;
                            }

                            visibilityMap.put(viewId, View.GONE);
                        }
                    }
                }

                // The previous setVisibility hook is cleared so that only the newest visibilityMap
                // is in force.
                XposedMod.unhookRef(visibilityHookRef);
                // Hooks View.setVisibility for every view in the process and matches only by id.
                // For example, with a tab pinned to GONE, a host call setVisibility(VISIBLE) on
                // any view with that id gets a result set, which makes Xposed skip the original
                // call, while setVisibility(GONE) runs normally.
                XC_MethodHook.Unhook unhook = XposedHelpers.findAndHookMethod(View.class, "setVisibility", new Object[]{int.class, new HookAdapter() {
                    @Override
                    public void onBefore(XC_MethodHook.MethodHookParam param) {
                        if (param != null && param.thisObject != null && param.args.length > 0) {
                            final View view = (View) param.thisObject;
                            final int visibility = (int) param.args[0];
                            // An id missing from the map returns null, which lets the call through
                            // unchanged.
                            final Integer oldVisibility = visibilityMap.get(view.getId());

                            if (oldVisibility != null && oldVisibility != visibility)
                                param.setResult(oldVisibility);
                        }
                    }
                }});
                visibilityHookRef.set(unhook);
            }

            // The search tab is added only in old or alt design, when the search tab preference is
            // 1 and the search line exists. findChildWithTag prevents a second copy on later
            // passes, because the slot is tagged with the search line view.
            if (hideTopSearch && (oldDesign || altDesign) && searchButtonEnabled && searchLine != null && ActivityUtils.findChildWithTag(textLayout, searchLine) == null) {
                Drawable searchDrawable = ActivityUtils.getDrawableByName(activity, "search_24");

                if (searchDrawable != null) {
                    FrameLayout tabFrameLayout = new FrameLayout(activity);

                    // This tag marks the slot as already added; the duplicate check above relies
                    // on it.
                    tabFrameLayout.setTag(searchLine);

                    // Index 1 places it after the first slot, which is the menu or voice slot when
                    // one was moved in.
                    textLayout.addView(tabFrameLayout, 1);

                    tabFrameLayout.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

                    ActivityUtils.setLayoutWeight(tabFrameLayout, 1f);

                    addRoundBackground(tabFrameLayout);

                    setRippleBackground(tabFrameLayout);

                    // Tapping the slot forwards the click to the hidden search line, which keeps
                    // its own click handling.
                    tabFrameLayout.setOnClickListener(view -> {
                        searchLine.performClick();
                    });

                    final a.b.p.l imageView = new a.b.p.l(tabFrameLayout.getContext());

                    tabFrameLayout.addView(imageView);

                    // A 36dp icon centered inside the 48dp rounded backing.
                    int iconSize = ActivityUtils.dpToPx(tabFrameLayout.getContext(), 36);
                    ActivityUtils.setViewSize(imageView, iconSize, iconSize);

                    ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();

                    if (imageLayoutParams instanceof FrameLayout.LayoutParams) {
                        ((FrameLayout.LayoutParams) imageLayoutParams).gravity = Gravity.CENTER;

                        imageView.setLayoutParams(imageLayoutParams);
                    }

                    // The tint is skipped when "icon_active" resolved to 0.
                    if (activeIconColor != 0)
                        ActivityUtils.setImageTint(imageView, ColorStateList.valueOf(activeIconColor));

                    imageView.setImageDrawable(searchDrawable);
                }
            }

            //Изменение текстовой информации
            if (isVersion104 && triggerLayout) {
                for (int i = 0; i < textLayout.getChildCount(); i++) {
                    ActivityUtils.setLayoutWeight(textLayout.getChildAt(i), 1f);
                }

                if (hideBottomTexts) {
                    setTabTextPadding(tabLayout, iconHeight);
                }

                // The row is found again after the changes above. A height of 0 means it has not
                // been measured yet, so the restyle waits for a later pass.
                final LinearLayout textLayout2 = findLinearLayout(tabLayout);
                if (textLayout2 != null && textLayout2.getHeight() != 0) {
                    final Activity targetActivity = ActivityUtils.getActivity(textLayout2);

                    if (targetActivity != null) {
                        // The children are copied into a list first and the copy is iterated.
                        final List<View> views = new ArrayList<>(textLayout2.getChildCount());

                        for (int i = 0; i < textLayout2.getChildCount(); i++) {
                            views.add(textLayout2.getChildAt(i));
                        }

                        for (View view : views) {
                            // The whole restyle runs only on API 23 and above.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (view instanceof TextView) {
                                    if (!(oldDesign || altDesign)) {
                                        TextView textView = (TextView) view;

                                        // getCompoundDrawables returns four entries: left, top,
                                        // right, bottom. Each LayerDrawable among them has its
                                        // gradient layers made transparent.
                                        Drawable[] drawables = textView.getCompoundDrawables();

                                        textView.setCompoundDrawables(
                                                stripGradients(drawables[0]),
                                                stripGradients(drawables[1]),
                                                stripGradients(drawables[2]),
                                                stripGradients(drawables[3]));

                                        // Activated tabs use "ui_blue" and all others
                                        // "common_toolbar_button"; Color.BLUE and Color.WHITE are
                                        // the fallbacks when those names are missing.
                                        int[][] states = new int[][]{
                                                new int[]{android.R.attr.state_activated},
                                                new int[]{-android.R.attr.state_activated}};

                                        int[] colors = new int[]{
                                                ActivityUtils.getColorByName(targetActivity, "ui_blue", Color.BLUE),
                                                ActivityUtils.getColorByName(targetActivity, "common_toolbar_button", Color.WHITE)};

                                        ActivityUtils.setCompoundDrawablesTint(textView, new ColorStateList(states, colors));
                                    }
                                } else if (view instanceof ViewGroup) {
                                    // Non-text slots, such as the moved voice and menu frames,
                                    // have the side margins of their children cleared so the
                                    // content stays centered.
                                    ViewGroup layout = (ViewGroup) view;

                                    for (int i = 0; i < layout.getChildCount(); i++) {
                                        View child = layout.getChildAt(i);
                                        ViewGroup.LayoutParams lp = child.getLayoutParams();

                                        if (lp instanceof ViewGroup.MarginLayoutParams) {
                                            ((ViewGroup.MarginLayoutParams) lp).setMargins(
                                                    0,
                                                    ((ViewGroup.MarginLayoutParams) lp).topMargin,
                                                    0,
                                                    ((ViewGroup.MarginLayoutParams) lp).bottomMargin);

                                            child.setLayoutParams(lp);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the group itself when it is a LinearLayout. Otherwise it returns the first
     * LinearLayout, found inside a LinearLayout from the first search, that contains a TextView;
     * layouts with either search container id are skipped at both levels. For example, tabLayout
     * (FrameLayout) to row A to row B with TextViews returns B. It returns null for a null group
     * or when nothing matches.
     */
    public static LinearLayout findLinearLayout(final ViewGroup viewGroup) {
        if (viewGroup == null) return null;

        // When the tab layout is itself a LinearLayout, it is returned even if it holds no
        // TextView.
        if (viewGroup instanceof LinearLayout) {
            return (LinearLayout) viewGroup;
        } else {
            // How deep findChildrenOfType searches is decided by ActivityUtils; this method only
            // applies the two-level filter to its results.
            final List<LinearLayout> list = ActivityUtils.findChildrenOfType(viewGroup, LinearLayout.class);

            for (int i = 0; i < list.size(); i++) {
                final LinearLayout layout = list.get(i);
                int layoutId = layout.getId();

                // Search containers are excluded so that the row of search suggestions is never
                // mistaken for the tab row.
                if (layoutId != searchLineContainerId && layoutId != bottomSearchLineSuggestId) {
                    final List<LinearLayout> sublist = ActivityUtils.findChildrenOfType(layout, LinearLayout.class);

                    for (int j = 0; j < sublist.size(); j++) {
                        final LinearLayout sublayout = sublist.get(j);
                        int sublayoutId = sublayout.getId();

                        if (sublayoutId != searchLineContainerId && sublayoutId != bottomSearchLineSuggestId) {
                            // Any TextView found inside qualifies the layout as the tab row.
                            final List<TextView> textviews = ActivityUtils.findChildrenOfType(sublayout, TextView.class);

                            if (textviews.size() > 0)
                                return sublayout;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Reads a field reflectively. It returns null for a null field or receiver, and also when
     * setAccessible or get throws.
     */
    public static Object getFieldValue(final Field field, final Object receiver) {
        if (field != null && receiver != null) {
            try {
                field.setAccessible(true);
                return field.get(receiver);
            } catch (final Exception e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Removes tab labels and centers each top icon in a row of the given height. The top padding
     * is (padding minus icon height) / 2. For example, with padding 180 and a 72 px icon, the
     * default design scales the icon to 93 and gets padding 43, while old or alt design keeps 72
     * and gets 54. Each TextView in the row must have a top compound drawable.
     */
    public static void setTabTextPadding(final ViewGroup viewGroup, final int padding) {
        // A height of 0 (an unmeasured row) makes the call do nothing.
        if (padding == 0) return;

        LinearLayout targetContainer = findLinearLayout(viewGroup);
        if (targetContainer == null) return;

        // The TextViews are collected first and then modified in a separate loop.
        List<TextView> textViews = new ArrayList<>(targetContainer.getChildCount());

        for (int i = 0; i < targetContainer.getChildCount(); i++) {
            View view = targetContainer.getChildAt(i);
            if (view instanceof TextView) {
                textViews.add((TextView) view);
            }
        }

        for (TextView textview : textViews) {
            textview.setText(null);

            // Index 1 is the top drawable.
            Drawable drawable = textview.getCompoundDrawables()[1];

            int targetIconHeight = drawable.getIntrinsicHeight();

            // Only the default design enlarges the icon by 1.3; setBounds changes the drawable's
            // bounds in place.
            if (!(oldDesign || altDesign)) {
                int targetIconWidth = (int)(drawable.getIntrinsicWidth() * 1.3f);
                targetIconHeight = (int)(drawable.getIntrinsicHeight() * 1.3f);
                drawable.setBounds(0, 0, targetIconWidth, targetIconHeight);
            }

            // Only the top padding changes; the other three keep their current values.
            textview.setPadding(
                    textview.getPaddingLeft(),
                    (padding - targetIconHeight) / 2,
                    textview.getPaddingRight(),
                    textview.getPaddingBottom());
            textview.setCompoundDrawablePadding(0);
        }

        // The row's own top padding is cleared, so the icon offset comes only from the TextView
        // padding.
        targetContainer.setPadding(
                targetContainer.getPaddingLeft(),
                0,
                targetContainer.getPaddingRight(),
                targetContainer.getPaddingBottom());

        // When the row is nested, its top margin and background are cleared, and the same is done
        // one level up unless that level is the tab layout itself.
        if (targetContainer != viewGroup) {
            ViewGroup.LayoutParams layoutParams = targetContainer.getLayoutParams();

            if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams)layoutParams).topMargin = 0;

                targetContainer.setLayoutParams(layoutParams);
            }

            // The background is removed so the row does not show a backdrop behind the centered
            // icons.
            targetContainer.setBackground(null);

            // The parent is cast to ViewGroup without a check; a nested row's parent is a
            // ViewGroup in the hierarchy walked above.
            ViewGroup otherContainer = (ViewGroup)targetContainer.getParent();

            // The tab layout itself keeps its margin and background.
            if (otherContainer != viewGroup) {
                layoutParams = otherContainer.getLayoutParams();

                if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
                    ((ViewGroup.MarginLayoutParams)layoutParams).topMargin = 0;

                    otherContainer.setLayoutParams(layoutParams);
                }

                otherContainer.setBackground(null);
            }
        }
    }

    /**
     * Sets the borderless ripple background only when that drawable name resolves; otherwise the
     * view keeps its current background.
     */
    public static void setRippleBackground(final View view) {
        final Drawable targetBackground = ActivityUtils.getDrawableByName(view.getContext(), "common_borderless_ripple_background");

        if (targetBackground != null)
            view.setBackground(targetBackground);
    }

    /**
     * In old or alt design only, adds a centered 48dp square with 14dp corners filled with
     * backgroundColor as the first child. Callers add it before the slot content so it is drawn
     * underneath.
     */
    public static void addRoundBackground(final FrameLayout frameLayout) {
        if (oldDesign || altDesign) {
            final View backView = new View(frameLayout.getContext());
            frameLayout.addView(backView);

            // setViewSize is applied before the gravity change, so the params read next already
            // carry the 48dp size.
            final int size = ActivityUtils.dpToPx(frameLayout.getContext(), 48);
            ActivityUtils.setViewSize(backView, size, size);
            final ViewGroup.LayoutParams layoutParams = backView.getLayoutParams();

            if (layoutParams instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) layoutParams).gravity = Gravity.CENTER;
                backView.setLayoutParams(layoutParams);
            }

            // backgroundColor comes from the most recent applyTabNavigation call, so slots created
            // later pick up the current theme color.
            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(backgroundColor);
            gradientDrawable.setCornerRadius(ActivityUtils.dpToPx(frameLayout.getContext(), 14));

            // Each slot gets its own GradientDrawable instance.
            backView.setBackground(gradientDrawable);
        }
    }

    /**
     * Calls setVisibility only when the view is not already visible; it runs from a layout hook.
     */
    public static void showView(final View view) {
        if (view.getVisibility() != View.VISIBLE)
            view.setVisibility(View.VISIBLE);
    }

    /**
     * Moves the view to the same -100000 vertical offset used by moveToHiddenGroup, writing the
     * property only when it differs.
     */
    public static void resetTranslationY(final View view) {
        if (view.getTranslationY() != -100000)
            view.setTranslationY(-100000);
    }

    /**
     * Collapses the route or tab suggestion container, whose name is chosen by newSuggestLayout,
     * and the floating suggestion list. For each one found, it filters and hooks the adapter
     * through tweakAdapter, then sets a 0x0 size.
     */
    public static void tweakSuggestViews(final Activity activity, final boolean hideSuggest, final boolean logs) {
        final View suggestView = activity.findViewById(ActivityUtils.getIdByName(activity, newSuggestLayout ? "tab_navigation_suggest" : "tab_navigation_route_suggest_container"));

        if (suggestView != null) {
            tweakAdapter(suggestView, hideSuggest, logs);
            // The size is set after tweakAdapter, which needs the view but not its size.
            ActivityUtils.setViewSize(suggestView, 0, 0);
        }

        // The floating list is handled independently, so either of the two may be missing.
        final View floatingSuggestView = activity.findViewById(ActivityUtils.getIdByName(activity, "floating_suggest_recycler_view"));

        if (floatingSuggestView != null) {
            tweakAdapter(floatingSuggestView, hideSuggest, logs);
            ActivityUtils.setViewSize(floatingSuggestView, 0, 0);
        }
    }

    /**
     * Applies the 10.4+ icon-only row height once at setup, without waiting for a layout pass. It
     * uses the same 60dp value as tweakTabLayout, so both paths agree and neither rewrites the
     * other's layout params.
     */
    public static void applyTopPadding(final Activity activity, final boolean hideBottomTexts) {
        if (isVersion104 && hideBottomTexts) {
            final ViewGroup tabLayout = activity.findViewById(tabLayoutId);
            final LinearLayout textLayout = findLinearLayout(tabLayout);

            if (textLayout != null) {
                // 48dp times 1.25: for example, at density 2 this gives 96 times 1.25, which is
                // 120 px.
                int iconHeight = (int) (ActivityUtils.dpToPx(textLayout.getContext(), 48) * 1.25f);
                ViewGroup.LayoutParams lp = textLayout.getLayoutParams();

                if (lp.height != iconHeight) {
                    lp.height = iconHeight;
                    textLayout.setLayoutParams(lp);
                }

                textLayout.setPadding(
                        tabLayout.getPaddingLeft(),
                        iconHeight + 100,
                        tabLayout.getPaddingRight(),
                        tabLayout.getPaddingBottom());

                // Centers the icons within the new height.
                setTabTextPadding(tabLayout, iconHeight);
            }
        }
    }

    /**
     * Called after the shutter frame attaches. It walks the children of that frame's first child
     * in reverse and hides the top search container, the bottom suggest container, and any child
     * that is not a ViewGroup. Nothing happens unless a top or bottom hide is active and its
     * container id was resolved.
     */
    public static void hideNonTabChildren(final Activity activity, final ViewGroup viewGroup, final boolean hideBottom, final boolean hideTopSearch, final boolean hideBottomTexts, final Map<Integer, Integer> resultMap) {
        // A frame with no children, or whose first child is not a ViewGroup, is left alone.
        final View rootView = viewGroup.getChildCount() > 0 ? viewGroup.getChildAt(0) : null;

        if (rootView instanceof ViewGroup) {
            // The hide is active only when both the preference is set and the container id
            // resolved to a non-zero value.
            final boolean hideTop = (hideTopSearch && searchLineContainerId != 0);
            final boolean hideBottomSuggest = (hideBottom && bottomSearchLineSuggestId != 0);

            if (hideTop || hideBottomSuggest) {
                final ViewGroup layout = (ViewGroup) rootView;

                // The walk goes in reverse because moveToHiddenGroup removes children from this
                // layout, and removal shifts only the indices that were already visited.
                for (int i = layout.getChildCount() - 1; i >= 0; i--) {
                    View view = layout.getChildAt(i);
                    final int id = view.getId();
                    boolean hide = false;

                    if (hideTop && searchLineContainerId == id) {
                        hide = true;
                    } else if (hideBottomSuggest && bottomSearchLineSuggestId == id) {
                        hide = true;
                    } else if (!(view instanceof ViewGroup)) {
                        // Plain views at this level, as opposed to containers, are hidden as soon
                        // as either hide is active.
                        hide = true;
                    }

                    if (hide) {
                        moveToHiddenGroup(activity, view);
                    }
                }
            }
        }
    }

    /**
     * Returns the value of the first public field (getFields includes inherited ones) that holds
     * an ArrayList, or null if none does. Unreadable fields are skipped. The JDK gives getFields
     * no fixed order, so an object with several list fields may yield any of them.
     */
    public static ArrayList findArrayListField(final Object obj) {
        ArrayList result = null;
        // obj must be non-null; tweakAdapter passes the adapter only after its null check.
        for (final Field field : obj.getClass().getFields()) {
            Object value = null;

            if (field != null) {
                try {
                    field.setAccessible(true);

                    value = field.get(obj);
                } catch (Exception ignored) {
                }
            }

            // Fields holding null or non-list values are passed over, so the first non-empty match
            // in iteration order wins.
            if (value instanceof ArrayList) {
                result = (ArrayList) value;
                break;
            }
        }

        return result;
    }

    /**
     * Entry point for an activity. It checks the two enable switches, derives version flags,
     * resolves all ids, reads the tab preferences into resultMap and, when a top or bottom hide is
     * on, installs the lifecycle, ViewStub and shutter hooks. It also applies the top padding
     * right away. Each install clears the previous hook from the same reference first.
     */
    public static void hookTabNavigation(XC_LoadPackage.LoadPackageParam lpparam, final Activity activity) {
        // Both enable switches default to true, so the tweaks run unless they are turned off
        // explicitly.
        if (!Prefs.readBooleanChecked(activity, "PREF_YANDEX_ENABLE", true))
            return;

        if (!Prefs.readBooleanChecked(activity, "PREF_MODULE_ENABLE", true))
            return;

        // The result is used later by tweakSuggestViews and tweakAdapter.
        newSuggestLayout = ActivityUtils.getIdByName(activity, "tab_navigation_suggest") != 0;

        String versionStr = null;
        try {
            versionStr = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception ignored) {
        }

        final IntPair version;
        if (versionStr != null) {
            // The pattern is a regex, so it splits on literal dots. Missing second or third parts
            // stay 0, and a part that does not parse makes the version null.
            final String[] verArr = TextUtils.split(versionStr, "\\.");
            int verPart1 = -1;
            int verPart2 = 0;
            int verPart3 = 0;

            if (verArr != null && verArr.length > 0) {
                verPart1 = ActivityUtils.parseInt(verArr[0], -1);

                if (verArr.length > 1)
                    verPart2 = ActivityUtils.parseInt(verArr[1], -1);

                if (verArr.length > 2)
                    verPart3 = ActivityUtils.parseInt(verArr[2], -1);
            }

            // For example, "10.7.1" gives (10,7,1), "14.2" gives (14,2,0), and "10.x.3" leaves
            // verPart2 at -1, so version is null.
            if (verPart1 > -1 && verPart2 > -1 && verPart3 > -1) {
                version = new IntPair(verPart1, verPart2, verPart3);
            } else {
                version = null;
            }
        } else {
            version = null;
        }

        // Tracing the flags: 10.7.1 makes the 10.4 and 10.7 flags true and the 14 flag false; 10.3
        // makes all three false; 14.2 makes all three true; 11.0 makes the first two true.
        isVersion104 = version != null ? version.first > 10 || (version.first == 10 && version.second >= 4) : false;
        isVersion107 = version != null ? version.first > 10 || (version.first == 10 && version.second >= 7) : false;
        isVersion14 = version != null ? version.first >= 14 : false;

        // All ids are resolved again on each call and overwrite the shared static fields.
        tabControlsContainerId = ActivityUtils.getIdByName(activity, "tab_navigation_controls_container");
        searchLineId = ActivityUtils.getIdByName(activity, "search_line_view");
        searchIntegrationId = ActivityUtils.getIdByName(activity, "search_integration_search_line");
        menuButtonId = ActivityUtils.getIdByName(activity, "search_line_menu_button_or_search_icon");
        // From 10.7 the voice button id points at its surrounding layout.
        voiceSearchId =ActivityUtils.getIdByName(activity, isVersion107
                ? "search_line_voice_search_button_layout"
                : "search_line_voice_search_button");
        tabLayoutId = ActivityUtils.getIdByName(activity, "tab_navigation_layout");
        controlProfileId = ActivityUtils.getIdByName(activity, "control_profile");
        experimentalTabId = ActivityUtils.getIdByName(activity, "tab_navigation_tab_experimental");
        searchTabId = ActivityUtils.getIdByName(activity, "tab_navigation_tab_search");
        routesTabId = ActivityUtils.getIdByName(activity, "tab_navigation_tab_routes");
        freeDriveTabId = ActivityUtils.getIdByName(activity, "tab_navigation_tab_free_drive");
        refuelTabId = ActivityUtils.getIdByName(activity, "tab_navigation_tab_refuel");
        transportTabId = ActivityUtils.getIdByName(activity, "tab_navigation_tab_transport");
        taxiTabId = ActivityUtils.getIdByName(activity, "tab_navigation_tab_taxi");
        // These two use getResIdByName, unlike the surrounding lookups.
        coloredLayoutId = ActivityUtils.getResIdByName(activity, "tab_navigation_colored_layout");
        coloredBottomSearchLayoutId = ActivityUtils.getResIdByName(activity, "tab_navigation_colored_bottom_search_layout");
        mapActivityRootId = ActivityUtils.getIdByName(activity, "map_activity_root");
        adBannerContainerId = ActivityUtils.getIdByName(activity, "ad_banner_container");
        suggestMainId = ActivityUtils.getIdByName(activity, "tab_navigation_suggest_main");
        searchLineContainerId = ActivityUtils.getIdByName(activity, "tab_navigation_search_line_container");
        bottomSearchLineSuggestId = ActivityUtils.getIdByName(activity, "tab_navigation_bottom_search_line_suggest_container");

        // Top and bottom hiding and hidden tab texts are on by default, and logo hiding is off.
        final boolean hideBottom = Prefs.readBooleanChecked(activity, "PREF_YANDEX_HIDE_BOTTOM", true);
        final boolean hideTopSearch = Prefs.readBooleanChecked(activity, "PREF_YANDEX_HIDE_TOP_SEARCH", true);
        final boolean hideBottomTexts = Prefs.readBooleanChecked(activity, "PREF_YANDEX_HIDE_BOTTOM_TEXTS", true);
        // Fixed at false. With that value, filterSuggestions clears any non-empty suggestion list
        // completely and reports a change.
        final boolean hideSuggest = false;
        final boolean hideLogo = Prefs.readBooleanChecked(activity, "PREF_YANDEX_HIDE_LOGO", false);

        // Maps each tab preference name to its view id; the voice id is paired with the assistant
        // button preference.
        final Map<String, Integer> tabSettings = new HashMap<>(8);
        tabSettings.put("PREF_YANDEX_MANAGE_EXPERIMENTAL_BTN", experimentalTabId);
        tabSettings.put("PREF_YANDEX_MANAGE_SEARCH_BTN", searchTabId);
        tabSettings.put("PREF_YANDEX_MANAGE_ROUTES_BTN", routesTabId);
        tabSettings.put("PREF_YANDEX_MANAGE_FREE_DRIVE_BTN", freeDriveTabId);
        tabSettings.put("PREF_YANDEX_MANAGE_REFUEL_BTN", refuelTabId);
        tabSettings.put("PREF_YANDEX_MANAGE_TRANSPORT_BTN", transportTabId);
        tabSettings.put("PREF_YANDEX_MANAGE_TAXI_BTN", taxiTabId);
        tabSettings.put("PREF_YANDEX_MANAGE_ALICE_BTN", voiceSearchId);

        final Map<Integer, Integer> resultMap = new HashMap<>(tabSettings.size());

        // Iterates a copy of the entries. Only non-zero preference values enter resultMap, keyed
        // by view id. If two preferences resolve to the same id, for example two unresolved ids of
        // 0, the entry read last overwrites the earlier one, and HashMap gives no fixed order.
        for (final Map.Entry<String, Integer> entry : new ArrayList<>(tabSettings.entrySet())) {
            final String entryKey = entry.getKey();
            // Backends are initialized before each read, right before findAvailable picks one.
            Prefs.initBackends(activity);
            final int readValue = Prefs.findAvailable().readIntDirect(activity, entryKey, 0);

            // 0 is the read default, so unset preferences leave their view untouched.
            if (readValue != 0) {
                resultMap.put(entry.getValue(), readValue);

                // Reached only for non-zero reads, so searchButtonEnabled is true for 1 and false
                // for -1.
                if(entry.getValue() == searchTabId)
                    searchButtonEnabled = readValue == 1;
            }
        }

        final boolean logs = Prefs.readBooleanChecked(activity, "PREF_LOGS_ENABLE", false);

        // Without a top or bottom hide, no hooks are installed and applyTopPadding does not run.
        if (hideBottom || hideTopSearch) {
            try {
                // From version 14 the host class is looked up first; if it is found,
                // ViewStub.setLayoutResource is hooked with ModeSwitchHook, resolving ViewStub
                // through that class's loader.
                if (isVersion14) {
                    controllerClass = XposedHelpers.findClassIfExists("ru.yandex.yandexmaps.tabnavigation.api.TabNavigationController", lpparam.classLoader);

                    if (controllerClass != null) {
                        Class<?> viewStubClass = XposedHelpers.findClassIfExists("android.view.ViewStub", controllerClass.getClassLoader());

                        if (viewStubClass != null) {
                            // Only the exact (int) overload is hooked, and only when it exists.
                            Method setLayoutResourceMethod = XposedHelpers.findMethodExactIfExists(viewStubClass, "setLayoutResource", int.class);

                            if (setLayoutResourceMethod != null) {
                                XposedMod.unhookRef(modeSwitchHookRef);
                                modeSwitchHookRef.set(XposedBridge.hookMethod(setLayoutResourceMethod, new ModeSwitchHook()));
                            }
                        }
                    }
                }

                // The onStart hook is cleared before the lookup, so a failed lookup leaves no
                // onStart hook installed.
                XposedMod.unhookRef(startHookRef);
                Method onStartMethod = XposedHelpers.findMethodExactIfExists(activity.getClass(), "onStart");

                // findMethodExactIfExists checks only methods declared by the given class, so the
                // parent class is tried as a fallback; deeper ancestors are not searched.
                if (onStartMethod == null) onStartMethod = XposedHelpers.findMethodExactIfExists(activity.getClass().getSuperclass(), "onStart");

                if (onStartMethod != null) {
                    XC_MethodHook.Unhook unhook = XposedBridge.hookMethod(onStartMethod, new HookAdapter() {
                        @Override
                        public void onAfter(XC_MethodHook.MethodHookParam param) {
                            applyTabNavigation(activity, hideBottom, hideTopSearch, hideBottomTexts, hideSuggest, hideLogo, resultMap, logs);
                        }
                    });

                    startHookRef.set(unhook);
                }

                // A missing method makes getMethod throw NoSuchMethodException; the catch below
                // then logs it, and the hooks that follow in this block are not installed.
                XposedMod.unhookRef(configChangedHookRef);
                // getMethod also finds the declaration that the activity class inherits.
                XC_MethodHook.Unhook unhook = XposedBridge.hookMethod(activity.getClass().getMethod("onConfigurationChanged", Configuration.class), new HookAdapter() {
                            @Override
                            public void onAfter(XC_MethodHook.MethodHookParam param) {
                                applyTabNavigation(activity, hideBottom, hideTopSearch, hideBottomTexts, hideSuggest, hideLogo, resultMap, logs);
                            }
                });
                configChangedHookRef.set(unhook);

                XposedMod.unhookRef(changingConfigHookRef);
                // The tweaks are reapplied whenever the host reports that a configuration change
                // is in progress.
                unhook = XposedBridge.hookMethod(activity.getClass().getMethod("isChangingConfigurations"), new HookAdapter() {
                    @Override
                    public void onAfter(XC_MethodHook.MethodHookParam param) {
                        if (param != null) {
                            // A non-Boolean or false result leaves everything as it is.
                            if (param.getResult() instanceof Boolean && ((Boolean) param.getResult())) {
                                applyTabNavigation(activity, hideBottom, hideTopSearch, hideBottomTexts, hideSuggest, hideLogo, resultMap, logs);
                            }
                        }
                    }
                });
                changingConfigHookRef.set(unhook);

                // Applied at once, so the row has its final height before the first onStart pass.
                applyTopPadding(activity, hideBottomTexts);

                // When the shutter frame class exists, its onAttachedToWindow is hooked to hide
                // the non-tab children of each attached instance.
                Class<?> shutterClass = XposedHelpers.findClassIfExists("ru.yandex.yandexmaps.common.views.ShutterImitationFrameLayout", lpparam.classLoader);

                if (shutterClass != null) {
                    // Only a method declared by that class itself is hooked.
                    Method onAttachedMethod = XposedHelpers.findMethodExactIfExists(shutterClass, "onAttachedToWindow");

                    if (onAttachedMethod != null) {
                        XposedMod.unhookRef(attachedHookRef);
                        attachedHookRef.set(XposedBridge.hookMethod(onAttachedMethod, new HookAdapter() {
                            @Override
                            public void onAfter(XC_MethodHook.MethodHookParam param) {
                                // Instances that are not ViewGroups are ignored.
                                final ViewGroup view = param.thisObject instanceof ViewGroup ? (ViewGroup) param.thisObject : null;

                                if (view != null)
                                    hideNonTabChildren(activity, view, hideBottom, hideTopSearch, hideBottomTexts, resultMap);
                            }
                        }));
                    }
                }
            } catch (Exception e) {
                // Any exception stops the remaining setup; hooks installed before the failure stay
                // active.
                XposedBridge.log(e);
            }
        }
    }

    /**
     * Returns whether the list was changed, which tells tweakAdapter to notify the adapter. With
     * hideSuggest set, it cuts the list at the first item whose toString starts with "Search": for
     * example, [A, B, Search x, C] becomes [A, B], and [Search x, C] becomes empty. Without a
     * match it returns false. With hideSuggest off, any non-empty list is cleared; a null or empty
     * list returns false.
     */
    public static boolean filterSuggestions(final ArrayList list, final boolean hideSuggest, final boolean logs) {
        boolean changed = true;

        // Items are logged only in this branch, and only when logs is set.
        if (hideSuggest) {
            if (list != null && !list.isEmpty()) {
                if (logs) {
                    ActivityUtils.log("Suggestions updated (" + list.size() + " items)!", true);

                    for (int i = 0; i < list.size(); i++) {
                        ActivityUtils.log("[MapsTweaks] " + i + ") " + list.get(i).toString(), true);
                    }
                }

                // Everything from the first "Search..." item onwards is dropped
                int searchIndex = -1;

                // Null items are skipped, and the first match ends the search.
                for (int i = 0; i < list.size(); i++) {
                    final Object item = list.get(i);

                    if (item != null && item.toString().startsWith("Search")) {
                        searchIndex = i;
                        break;
                    }
                }

                // A match at index 1 or later keeps only the items before it.
                if (searchIndex > 0 && searchIndex <= list.size() - 1) {
                    list.subList(searchIndex, list.size()).clear();
                    return changed;
                }

                // A match at index 0 removes everything.
                if (searchIndex == 0) {
                    list.clear();
                    return changed;
                }
            }

            changed = false;
        } else {
            // A null or empty list counts as unchanged, so the adapter is not notified.
            if (list == null || list.isEmpty())
                changed = false;

            // Reached only for a non-null, non-empty list.
            if (changed)
                list.clear();
        }

        return changed;
    }

    /**
     * Reaches the adapter of a suggestion view, filters its backing ArrayList, and posts
     * notifyDataSetChanged on the activity handler when something changed. It then hooks the
     * methods of the adapter's observable and its getItemCount, storing those handles on the view
     * itself, so a repeat call replaces the hooks rather than adding more. It returns false when
     * no adapter is found.
     */
    public static boolean tweakAdapter(final View view, final boolean hideSuggest, final boolean logs) {
        Object result = null;

        // The new layout tries getAdapter first and falls back to the mAdapter field. The old
        // layout requires getAdapter to be declared on the view's own class.
        if (newSuggestLayout) {
            final Method getAdapter = ReflectUtils.findMethodByName("getAdapter", view, false);

            result = ReflectUtils.invokeMethod(getAdapter, view);

            // getField finds only public fields, so without a public mAdapter the adapter stays
            // null.
            if (result == null) {
                Field adapterField = null;

                if (view != null) {
                    try {
                        adapterField = view.getClass().getField("mAdapter");
                    } catch (NoSuchFieldException ignored) {
                    }
                }

                result = ReflectUtils.getFieldValue(adapterField, view);
            }
        } else {
            final Method getAdapterMethod = XposedHelpers.findMethodExactIfExists(view.getClass(), "getAdapter");

            // Without a getAdapter declared on the view's own class, nothing is filtered or
            // hooked.
            if (getAdapterMethod == null) return false;

            try {
                result = getAdapterMethod.invoke(view);
            } catch (Exception ignored) {
            }
        }

        if (result == null) return false;

        // findArrayListField may return null here; filterSuggestions then reports no change.
        final ArrayList<Object> data = findArrayListField(result);

        // The notification is posted to the activity handler, so it runs in a later message
        // instead of inside the current call.
        if(filterSuggestions(data, hideSuggest, logs)) {
            final Object finalResult = result;
            final Runnable notifyTask = () -> {
                final Method method = ReflectUtils.findMethodByName("notifyDataSetChanged", finalResult, false);

                if (method != null) {
                    ReflectUtils.invokeMethod(method, finalResult);
                }
            };

            final Activity targetActivity = ActivityUtils.getActivity(view);

            // No activity or handler means the list stays filtered but no notification is sent.
            final Handler handler = targetActivity != null ? ActivityUtils.getHandler(targetActivity) : null;

            if (handler != null)
                handler.post(notifyTask);
        }

        // The hooks get only a weak reference to the view, so they do not keep the view reachable.
        final WeakReference<View> viewRef = new WeakReference<>(view);

        // findField also searches superclasses of the adapter class for mObservable.
        final Field observableField = XposedHelpers.findField(result.getClass(), "mObservable");
        final Object observable = getFieldValue(observableField, result);

        if (observable != null) {
            final String observableClassName = observable.getClass().getName();
            final List<XC_MethodHook.Unhook> unhooks = new ArrayList<>();

            // getMethods returns public methods, including inherited ones, and the next check
            // keeps only those declared by the observable's own class.
            for (final Method observableMethod : observable.getClass().getMethods()) {
                // Each matching method is hooked with TapOnConditionHook. The hook applies to the
                // method itself, so it fires for every instance of that class in the process.
                if (TextUtils.equals(observableMethod.getDeclaringClass().getName(), observableClassName)) {
                    XC_MethodHook.Unhook unhook = XposedBridge.hookMethod(observableMethod, new TapOnConditionHook(viewRef, result, hideSuggest, logs));

                    unhooks.add(unhook);
                }
            }

            // The handles are stored on this view instance under a fixed key, so the next
            // tweakAdapter call for the same view can release them.
            AtomicReference<List<XC_MethodHook.Unhook>> unhookRef = (AtomicReference<List<XC_MethodHook.Unhook>>) XposedHelpers.getAdditionalInstanceField(view, "adapterHookRef1");

            if (unhookRef == null) {
                unhookRef = new AtomicReference<>();
                XposedHelpers.setAdditionalInstanceField(view, "adapterHookRef1", unhookRef);
            }

            // The previous handles for this view are passed to unhookRefs before the new list
            // replaces them.
            XposedMod.unhookRefs(unhookRef);
            unhookRef.set(unhooks);
        }

        // Second per-view slot, for the getItemCount hook.
        AtomicReference<XC_MethodHook.Unhook> unhookRef = (AtomicReference<XC_MethodHook.Unhook>) XposedHelpers.getAdditionalInstanceField(view, "adapterHookRef2");

        if (unhookRef == null) {
            unhookRef = new AtomicReference<>();
            XposedHelpers.setAdditionalInstanceField(view, "adapterHookRef2", unhookRef);
        }

        // The previous getItemCount hook is cleared even when no new one is installed below.
        XposedMod.unhookRef(unhookRef);

        // When the method is found, getItemCount is hooked with DelayedCheckHook, which receives
        // the weak view reference.
        final Method countMethod = ReflectUtils.findMethodByName("getItemCount", result, true);

        if(countMethod != null) {
            // The hook is installed on the method, so it also covers other adapters of the same
            // class.
            final XC_MethodHook.Unhook unhook = XposedBridge.hookMethod(countMethod, new DelayedCheckHook(viewRef, hideSuggest, logs));
            unhookRef.set(unhook);
        }

        return true;
    }

    /**
     * Replaces every GradientDrawable layer of a LayerDrawable with a transparent ColorDrawable in
     * place, keeping the layer count. For example, [gradient, icon] becomes [transparent, icon].
     * Any other drawable, null included, is returned unchanged.
     */
    public static Drawable stripGradients(final Drawable drawable) {
        if (drawable instanceof LayerDrawable) {
            final LayerDrawable layerDrawable = (LayerDrawable) drawable;
            final int len = layerDrawable.getNumberOfLayers();
            final List<Drawable> drawables = new ArrayList<>(len);

            for (int i = 0; i < len; i++) {
                // The layers are collected first and written back in a second loop.
                Drawable layer = layerDrawable.getDrawable(i);

                // Only gradient layers are swapped; other layer types are kept as they are.
                if (layer instanceof GradientDrawable) {
                    layer = new ColorDrawable(Color.TRANSPARENT);
                }

                drawables.add(layer);
            }

            // If setDrawable fails, the exception is ignored and the drawable keeps its gradient
            // layers.
            try {
                for (int i = 0; i < drawables.size(); i++)
                    layerDrawable.setDrawable(i, drawables.get(i));
            } catch (final Exception ignored) {
            }
        }

        // Returns the same instance, so callers can pass the result straight back to
        // setCompoundDrawables.
        return drawable;
    }
}
