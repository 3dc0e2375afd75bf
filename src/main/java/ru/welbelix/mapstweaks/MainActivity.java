/*
 * Builds a settings screen whose switches, checkboxes, radio buttons, delay slider and eight
 * three-state toggles each mirror one preference key through Prefs. onCreate binds the views,
 * restores each control from its key, and only then attaches a listener that writes changes back.
 * Most listeners then call updateEnabledStates, which works out which controls are usable from the
 * master switch, the group switches and the parent options. Slider writes are throttled:
 * onProgressChanged only records the value in sliderDelay and schedules one task on the
 * main-thread handler, and applySliderDelay writes it and reschedules itself while the value keeps
 * changing. Toggle states are read from the primary backend and written to every backend.
 */
package ru.welbelix.mapstweaks;

import a.b.k.n;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicLong;

import app.hook.prefs.Prefs;
import app.hook.prefs.PrefsBackend;
import ru.welbelix.mapstweaks.ui.TripleButton;

/**
 * Holds every settings view as a public field, filled once in onCreate; the other methods assume
 * onCreate has already bound them.
 */
public class MainActivity extends n {

    public Switch moduleEnabledSwitch;
    public Switch logsSwitch;

    public Switch googleEnabledSwitch;
    public CheckBox googleHideBottomSlide;
    public CheckBox googleSliderDelayCheck;
    public Button defaultSliderDelayButton;
    public SeekBar sliderDelaySeekBar;
    public TextView sliderDelayText;
    /**
     * Bound to the main looper, so the delayed slider writes run on the UI thread, where they may
     * update the TextView.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Non-null exactly while a slider write is scheduled; only one is kept, so dragging does not
     * queue a task per tick.
     */
    public Runnable pendingSliderUpdate;
    /**
     * Latest slider value in milliseconds, 100 to 2000 once set from the slider; the pending task
     * compares against it to see whether another write is needed.
     */
    public AtomicLong sliderDelay = new AtomicLong(0);
    public CheckBox googleHideBottomBar;
    public CheckBox googleHideBottomBarPermanently;
    public CheckBox googleTopCheck;
    public RadioButton googleHideTopRadio;
    public RadioButton googleMoveTopRadio;
    public CheckBox googleHideLogo;
    public CheckBox googleHideUpdateServices;
    public CheckBox googleHideLiveArButton;

    public Switch yandexEnabledSwitch;
    public CheckBox yandexHideBottom;
    public CheckBox yandexKeepHomeAndWork;
    public CheckBox yandexHideTopSearch;
    public CheckBox yandexHideTexts;
    public CheckBox yandexPassportCheck;
    public CheckBox yandexHideLogo;
    public CheckBox yandexMapsLaunchCheck;
    public View navBarButtonsText;
    public View navBarDiscoveryText;
    public View navBarSearchText;
    public View navBarRoutesText;
    public View navBarNaviText;
    public View navBarTransportText;
    public View navBarRefuelText;
    public View navBarTaxiText;
    public View navBarAliceText;
    public TripleButton discoveryNavBarToggle;
    public TripleButton searchNavBarToggle;
    public TripleButton routesNavBarToggle;
    public TripleButton naviNavBarToggle;
    public TripleButton transportNavBarToggle;
    public TripleButton refuelNavBarToggle;
    public TripleButton taxiNavBarToggle;
    public TripleButton aliceNavBarToggle;

    public Switch yandexNaviEnabledSwitch;
    public CheckBox yandexNaviLaunchCheck;

    public TextView creditsText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Every field is bound before any listener is attached, because the listeners call
        // updateEnabledStates, which reads nearly all of them.
        moduleEnabledSwitch = findViewById(R.id.swEnabled);
        logsSwitch = findViewById(R.id.swLogs);

        googleEnabledSwitch = findViewById(R.id.swGoogleEnabled);
        googleHideBottomSlide = findViewById(R.id.cbGoogleHideBottomSlide);
        googleSliderDelayCheck = findViewById(R.id.swGoogleSliderDelay);
        sliderDelaySeekBar = findViewById(R.id.seekBarSliderDelay);
        sliderDelayText = findViewById(R.id.textSliderDelay);
        defaultSliderDelayButton = findViewById(R.id.btnDefSliderDelay);
        googleHideBottomBar = findViewById(R.id.cbGoogleHideBottomBar);
        googleHideBottomBarPermanently = findViewById(R.id.cbGoogleHideBottomBarPermanently);
        googleTopCheck = findViewById(R.id.cbGoogleTop);
        googleHideTopRadio = findViewById(R.id.rbGoogleHideTop);
        googleMoveTopRadio = findViewById(R.id.rbGoogleMoveTop);
        googleHideLogo = findViewById(R.id.cbGoogleHideLogo);
        googleHideUpdateServices = findViewById(R.id.cbGoogleHideUpdateServices);
        googleHideLiveArButton = findViewById(R.id.cbGoogleHideLiveArLayout);

        yandexEnabledSwitch = findViewById(R.id.swYandexEnabled);
        yandexHideBottom = findViewById(R.id.cbYandexHideBottom);
        yandexKeepHomeAndWork = findViewById(R.id.cbYandexKeepHomeAndWork);
        yandexHideTopSearch = findViewById(R.id.cbYandexHideTopSearch);
        yandexHideTexts = findViewById(R.id.cbYandexHideTexts);
        yandexPassportCheck = findViewById(R.id.cbYandexPassportCheck);
        yandexHideLogo = findViewById(R.id.cbYandexHideLogo);
        yandexMapsLaunchCheck = findViewById(R.id.cbYandexMapsLaunch);
        navBarButtonsText = findViewById(R.id.textNavBarButtons);
        navBarDiscoveryText = findViewById(R.id.textNavBarButtonDiscovery);
        navBarSearchText = findViewById(R.id.textNavBarButtonSearch);
        navBarRoutesText = findViewById(R.id.textNavBarButtonRoutes);
        navBarNaviText = findViewById(R.id.textNavBarButtonNavi);
        navBarTransportText = findViewById(R.id.textNavBarButtonTransport);
        navBarRefuelText = findViewById(R.id.textNavBarButtonRefuel);
        navBarTaxiText = findViewById(R.id.textNavBarButtonTaxi);
        navBarAliceText = findViewById(R.id.textNavBarButtonAlice);
        discoveryNavBarToggle = findViewById(R.id.toggleNavBarButtonDiscovery);
        searchNavBarToggle = findViewById(R.id.toggleNavBarButtonSearch);
        routesNavBarToggle = findViewById(R.id.toggleNavBarButtonRoutes);
        naviNavBarToggle = findViewById(R.id.toggleNavBarButtonNavi);
        transportNavBarToggle = findViewById(R.id.toggleNavBarButtonTransport);
        refuelNavBarToggle = findViewById(R.id.toggleNavBarButtonRefuel);
        taxiNavBarToggle = findViewById(R.id.toggleNavBarButtonTaxi);
        aliceNavBarToggle = findViewById(R.id.toggleNavBarButtonAlice);
        yandexNaviEnabledSwitch = findViewById(R.id.swYandexNaviEnabled);
        yandexNaviLaunchCheck = findViewById(R.id.cbYandexNaviLaunch);

        creditsText = findViewById(R.id.textCredits);

        // Each control gets its saved value before its listener is attached, so restoring does not
        // write the value back or call updateEnabledStates halfway through setup.
        moduleEnabledSwitch.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_MODULE_ENABLE", true));
        moduleEnabledSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_MODULE_ENABLE", isChecked);
            updateEnabledStates();
        });

        logsSwitch.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_LOGS_ENABLE", false));
        // No control depends on the logs switch, so its listener only persists the value and skips
        // updateEnabledStates.
        logsSwitch.setOnCheckedChangeListener((v, isChecked) ->
                Prefs.writeBoolean(MainActivity.this, "PREF_LOGS_ENABLE", isChecked));

        googleEnabledSwitch.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_GOOGLE_ENABLE", true));
        googleEnabledSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_GOOGLE_ENABLE", isChecked);
            updateEnabledStates();
        });

        googleHideBottomSlide.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE", true));
        googleHideBottomSlide.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE", isChecked);
            updateEnabledStates();
        });

        // Reads the delay through the primary backend, with 300 ms as the fallback, before the
        // label and seek bar are set from it.
        sliderDelay.set(Prefs.primary().readLong(MainActivity.this, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_DELAY", 300L));
        sliderDelayText = findViewById(R.id.textSliderDelay);
        sliderDelayText.setText(getString(R.string.slider_delay, sliderDelay.get()));
        googleSliderDelayCheck.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_USE_DELAY", true));
        googleSliderDelayCheck.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_USE_DELAY", isChecked);
            updateEnabledStates();
        });

        // Progress 0..1900 is offset by 100, giving delays of 100 to 2000 ms; for example, a saved
        // 300 shows as progress 200.
        sliderDelaySeekBar.setMax(1900);
        sliderDelaySeekBar.setProgress((int) (sliderDelay.get() - 100));

        sliderDelaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
                // The setProgress call below re-enters this method with fromUser false; returning
                // here keeps that snap from being handled again, and also ignores the other
                // programmatic setProgress calls.
                if (!fromUser) return;

                // snap to whole hundreds of milliseconds
                progress = 100 + progress;
                // Math.round rounds halves up: raw progress 149 becomes 249, then 2.49, so 200 ms;
                // raw 150 becomes 250, then 2.5, so 300 ms.
                progress = Math.round(progress / 100f) * 100;

                // Moves the thumb onto the snapped position so the bar and the stored delay agree.
                seekBar.setProgress(progress - 100);

                final long newDelay = progress;

                sliderDelay.set(newDelay);

                // Only the first change in a burst schedules a write. Later changes just update
                // sliderDelay, and applySliderDelay takes whatever value is current when it runs,
                // so preferences are written at most about every 100 ms while dragging.
                if (pendingSliderUpdate == null) {
                    pendingSliderUpdate = createSliderDelayTask(sliderDelayText, newDelay);
                    uiHandler.postDelayed(pendingSliderUpdate, 100);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        defaultSliderDelayButton = findViewById(R.id.btnDefSliderDelay);
        defaultSliderDelayButton.setOnClickListener(v -> {
            // Cancels a scheduled write first; otherwise it could fire afterwards and overwrite
            // the default with a value dragged to earlier.
            if (pendingSliderUpdate != null) {
                uiHandler.removeCallbacks(pendingSliderUpdate);
                pendingSliderUpdate = null;
            }

            // The default is written at once rather than through the throttled path; the
            // setProgress below is not from the user, so the seek-bar listener ignores it.
            sliderDelay.set(300);
            sliderDelayText.setText(getString(R.string.slider_delay, sliderDelay.get()));
            Prefs.writeLong(MainActivity.this, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_DELAY", sliderDelay.get());

            sliderDelaySeekBar.setProgress((int) (sliderDelay.get() - 100));
        });

        googleHideBottomBar.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_BOTTOM_BAR", false));
        googleHideBottomBar.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_BOTTOM_BAR", isChecked);
            updateEnabledStates();
        });

        googleHideBottomBarPermanently.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_BOTTOM_BAR_PERM", false));
        googleHideBottomBarPermanently.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_BOTTOM_BAR_PERM", isChecked);
            updateEnabledStates();
        });

        googleTopCheck.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_GOOGLE_ACT_TOP", false));
        googleTopCheck.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_GOOGLE_ACT_TOP", isChecked);
            updateEnabledStates();
        });

        // The radios start enabled only when the top option is on; the updateEnabledStates call at
        // the end of onCreate then applies the full rule, including the master and group switches.
        googleMoveTopRadio.setEnabled(googleTopCheck.isChecked());
        googleHideTopRadio.setEnabled(googleTopCheck.isChecked());

        googleHideTopRadio.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_TOP", false));
        // The two radios start as opposites, and only the hide radio has a listener. The choice is
        // therefore saved only as PREF_GOOGLE_HIDE_TOP, and a move choice is stored when the hide
        // radio's checked state turns false.
        googleMoveTopRadio.setChecked(!googleHideTopRadio.isChecked());
        googleHideTopRadio.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_TOP", isChecked);
            updateEnabledStates();
        });

        googleHideLogo.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_LOGO", false));
        googleHideLogo.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_LOGO", isChecked);
            updateEnabledStates();
        });

        googleHideUpdateServices.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_GMS_UPDATE", false));
        googleHideUpdateServices.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_GMS_UPDATE", isChecked);
            updateEnabledStates();
        });

        googleHideLiveArButton.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_LIVE_AR_BUTTON", false));
        googleHideLiveArButton.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_GOOGLE_HIDE_LIVE_AR_BUTTON", isChecked);
            updateEnabledStates();
        });

        yandexEnabledSwitch.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_YANDEX_ENABLE", true));
        yandexEnabledSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_YANDEX_ENABLE", isChecked);
            updateEnabledStates();
        });

        yandexHideBottom.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_YANDEX_HIDE_BOTTOM", true));
        yandexHideBottom.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_YANDEX_HIDE_BOTTOM", isChecked);
            updateEnabledStates();
        });

        yandexKeepHomeAndWork.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_YANDEX_KEEP_HOME_AND_WORK", false));
        // No control depends on this checkbox, so its listener only persists the value.
        yandexKeepHomeAndWork.setOnCheckedChangeListener((v, isChecked) ->
                Prefs.writeBoolean(MainActivity.this, "PREF_YANDEX_KEEP_HOME_AND_WORK", isChecked));

        yandexHideTopSearch.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_YANDEX_HIDE_TOP_SEARCH", true));
        yandexHideTopSearch.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_YANDEX_HIDE_TOP_SEARCH", isChecked);
            updateEnabledStates();
        });

        yandexHideTexts.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_YANDEX_HIDE_BOTTOM_TEXTS", true));
        yandexHideTexts.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_YANDEX_HIDE_BOTTOM_TEXTS", isChecked);
            updateEnabledStates();
        });

        yandexPassportCheck.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_YANDEX_PASSPORT_CHECK", false));
        yandexPassportCheck.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_YANDEX_PASSPORT_CHECK", isChecked);
            updateEnabledStates();
        });

        yandexHideLogo.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_YANDEX_HIDE_LOGO", false));
        yandexHideLogo.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_YANDEX_HIDE_LOGO", isChecked);
            updateEnabledStates();
        });

        yandexMapsLaunchCheck.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_YANDEX_MAPS_LAUNCH_COUNTER", false));
        yandexMapsLaunchCheck.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_YANDEX_MAPS_LAUNCH_COUNTER", isChecked);
            updateEnabledStates();
        });

        // Tapping a label forwards the click to its toggle, so each label and button act as one
        // control.
        navBarDiscoveryText.setOnClickListener(v -> discoveryNavBarToggle.performClick());
        navBarSearchText.setOnClickListener(v -> searchNavBarToggle.performClick());
        navBarRoutesText.setOnClickListener(v -> routesNavBarToggle.performClick());
        navBarNaviText.setOnClickListener(v -> naviNavBarToggle.performClick());
        navBarTransportText.setOnClickListener(v -> transportNavBarToggle.performClick());
        navBarRefuelText.setOnClickListener(v -> refuelNavBarToggle.performClick());
        navBarTaxiText.setOnClickListener(v -> taxiNavBarToggle.performClick());
        navBarAliceText.setOnClickListener(v -> aliceNavBarToggle.performClick());
        // Each saved integer is turned into a toggle state by readToggleState before the shared
        // listener is attached.
        discoveryNavBarToggle.setState(
            readToggleState("PREF_YANDEX_MANAGE_EXPERIMENTAL_BTN"));
        searchNavBarToggle.setState(
            readToggleState("PREF_YANDEX_MANAGE_SEARCH_BTN"));
        routesNavBarToggle.setState(
            readToggleState("PREF_YANDEX_MANAGE_ROUTES_BTN"));
        naviNavBarToggle.setState(
            readToggleState("PREF_YANDEX_MANAGE_FREE_DRIVE_BTN"));
        transportNavBarToggle.setState(
            readToggleState("PREF_YANDEX_MANAGE_TRANSPORT_BTN"));
        refuelNavBarToggle.setState(
            readToggleState("PREF_YANDEX_MANAGE_REFUEL_BTN"));
        taxiNavBarToggle.setState(
            readToggleState("PREF_YANDEX_MANAGE_TAXI_BTN"));
        aliceNavBarToggle.setState(
            readToggleState("PREF_YANDEX_MANAGE_ALICE_BTN"));
        // The tag carries the preference key, which lets one shared listener serve all eight
        // toggles; the listener casts the tag to String to find which key to write.
        discoveryNavBarToggle.setTag("PREF_YANDEX_MANAGE_EXPERIMENTAL_BTN");
        searchNavBarToggle.setTag("PREF_YANDEX_MANAGE_SEARCH_BTN");
        routesNavBarToggle.setTag("PREF_YANDEX_MANAGE_ROUTES_BTN");
        naviNavBarToggle.setTag("PREF_YANDEX_MANAGE_FREE_DRIVE_BTN");
        transportNavBarToggle.setTag("PREF_YANDEX_MANAGE_TRANSPORT_BTN");
        refuelNavBarToggle.setTag("PREF_YANDEX_MANAGE_REFUEL_BTN");
        taxiNavBarToggle.setTag("PREF_YANDEX_MANAGE_TAXI_BTN");
        aliceNavBarToggle.setTag("PREF_YANDEX_MANAGE_ALICE_BTN");
        // Writes go to every backend from Prefs.getBackends, while readToggleState reads only the
        // primary one. The stored numbers match what readToggleState expects only if ON has
        // ordinal 1 and OFF ordinal 2 in TripleButton.State; any other state stores 0, which reads
        // back as AUTO.
        TripleButton.StateListener navBarToggleListener = (button, state) -> {
            String key = (String) button.getTag();
            // stored as 1 (state ordinal 1), -1 (state ordinal 2) or 0 otherwise
            int ordinal = state.ordinal();
            int value = 1;
            if (ordinal != 1) {
                value = ordinal != 2 ? 0 : -1;
            }
            for (PrefsBackend backend: Prefs.getBackends()) {
                backend.writeInt(MainActivity.this, key, value);
            }
            updateEnabledStates();
        };
        // The listener is attached after setState and setTag above, so restoring saved states is
        // not routed through this write path.
        discoveryNavBarToggle.setStateListener(navBarToggleListener);
        searchNavBarToggle.setStateListener(navBarToggleListener);
        routesNavBarToggle.setStateListener(navBarToggleListener);
        naviNavBarToggle.setStateListener(navBarToggleListener);
        transportNavBarToggle.setStateListener(navBarToggleListener);
        refuelNavBarToggle.setStateListener(navBarToggleListener);
        taxiNavBarToggle.setStateListener(navBarToggleListener);
        aliceNavBarToggle.setStateListener(navBarToggleListener);

        yandexNaviEnabledSwitch.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_YANDEX_NAVI_ENABLE", false));
        // The navi launch checkbox below is usable only while this switch is on, hence the call to
        // updateEnabledStates.
        yandexNaviEnabledSwitch.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_YANDEX_NAVI_ENABLE", isChecked);
            updateEnabledStates();
        });

        yandexNaviLaunchCheck.setChecked(
            Prefs.readBoolean(MainActivity.this, "PREF_YANDEX_NAVI_LAUNCH_COUNTER", false));
        yandexNaviLaunchCheck.setOnCheckedChangeListener((v, isChecked) -> {
            Prefs.writeBoolean(MainActivity.this, "PREF_YANDEX_NAVI_LAUNCH_COUNTER", isChecked);
            updateEnabledStates();
        });

        // The credits string resource is formatted with two URLs and parsed as HTML; the
        // LinkMovementMethod on the next line makes the resulting links respond to taps.
        creditsText.setText(Html.fromHtml(getResources().getString(R.string.credits, "https://forum-one.example/index.php?s=&amp;showtopic=1&amp;view=findpost&amp;p=1", "https://forum-two.example/t/thread.1/")));
        creditsText.setMovementMethod(LinkMovementMethod.getInstance());

        // No listener ran while values were restored, so one final pass sets the enabled state of
        // every dependent control from the restored values.
        updateEnabledStates();
    }

    /**
     * Reads the key from the primary backend with fallback 0. A stored -1 gives OFF, 1 gives ON,
     * and 0 or any other number gives AUTO, so unknown stored values fall back to AUTO.
     */
    public final TripleButton.State readToggleState(String pref) {
        int value = Prefs
            .primary()
            .readInt(this, pref, 0);

        if (value == -1) {
            return TripleButton.State.OFF;
        } else if (value == 1) {
            return TripleButton.State.ON;
        } else {
            return TripleButton.State.AUTO;
        }
    }

    /**
     * Captures the text view and the delay at scheduling time; the task writes that captured
     * value, and applySliderDelay compares it with sliderDelay to detect later moves.
     */
    public final Runnable createSliderDelayTask(final TextView textView, final long delay) {
        return () -> applySliderDelay(textView, delay);
    }

    /**
     * Used for the nav-bar labels and toggles: besides disabling them, it fades them to half
     * opacity, whereas the checkboxes and switches in updateEnabledStates are only disabled.
     */
    public final void setViewEnabled(
        View view,
        boolean enabled
    ) {
        float alpha = enabled ? 1f : 0.5f;

        view.setEnabled(enabled);
        view.setAlpha(alpha);
    }

    /**
     * Runs on the main thread through uiHandler. Example: a task is posted with 200 and the user
     * drags to 500 before it runs; it writes 200, sees 500, and posts a new task that writes 500
     * and then clears pendingSliderUpdate.
     */
    public void applySliderDelay(TextView textView, long delay) {
        textView.setText(getString(R.string.slider_delay, delay));
        Prefs.writeLong(MainActivity.this, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_DELAY", delay);
        // the slider moved again while this update was pending: apply the latest value
        if (sliderDelay.get() != delay) {
            pendingSliderUpdate = createSliderDelayTask(textView, sliderDelay.get());
            uiHandler.postDelayed(pendingSliderUpdate, 100);
        } else {
            pendingSliderUpdate = null;
        }
    }

    /**
     * Recomputes usability as a chain of conditions: each control needs the master switch, its
     * group switch and, where nested, its parent option to be checked. For example, the seek bar,
     * its label and the reset button need moduleEnabledSwitch, googleEnabledSwitch,
     * googleHideBottomSlide and googleSliderDelayCheck all on. Only enabled state changes here;
     * checked values are left as they are.
     */
    public final void updateEnabledStates() {
        boolean isModuleEnable = moduleEnabledSwitch.isChecked();
        boolean isGoogleEnable = googleEnabledSwitch.isChecked();
        boolean isGoogleHideBottomSlide = googleHideBottomSlide.isChecked();
        boolean isGoogleSliderDelay = googleSliderDelayCheck.isChecked();
        boolean isGoogleHideBottomBar = googleHideBottomBar.isChecked();
        boolean isGoogleActTop = googleTopCheck.isChecked();
        boolean isYandexEnable = yandexEnabledSwitch.isChecked();
        boolean isYandexHideBottom = yandexHideBottom.isChecked();
        boolean isYandexHideTopSearch = yandexHideTopSearch.isChecked();
        boolean isYandexNavi = yandexNaviEnabledSwitch.isChecked();

        // The logs switch and the three group switches depend only on the master switch.
        logsSwitch.setEnabled(isModuleEnable);

        googleEnabledSwitch.setEnabled(isModuleEnable);
        googleHideBottomSlide.setEnabled(isModuleEnable && isGoogleEnable);
        // The use-delay checkbox is nested under googleHideBottomSlide, and the three slider views
        // below under both of them.
        googleSliderDelayCheck.setEnabled(isModuleEnable
            && isGoogleEnable && isGoogleHideBottomSlide);
        sliderDelaySeekBar.setEnabled(isModuleEnable
            && isGoogleEnable && isGoogleHideBottomSlide && isGoogleSliderDelay);
        sliderDelayText.setEnabled(isModuleEnable
            && isGoogleEnable && isGoogleHideBottomSlide && isGoogleSliderDelay);
        defaultSliderDelayButton.setEnabled(isModuleEnable
            && isGoogleEnable && isGoogleHideBottomSlide && isGoogleSliderDelay);
        googleHideBottomBar.setEnabled(isModuleEnable && isGoogleEnable);
        // The permanent option is usable only while googleHideBottomBar is checked.
        googleHideBottomBarPermanently.setEnabled(isModuleEnable && isGoogleEnable && isGoogleHideBottomBar);
        googleTopCheck.setEnabled(isModuleEnable && isGoogleEnable);
        // Both radios follow googleTopCheck, so a saved choice stays visible but locked while the
        // top option is off.
        googleHideTopRadio.setEnabled(isModuleEnable && isGoogleEnable && isGoogleActTop);
        googleMoveTopRadio.setEnabled(isModuleEnable && isGoogleEnable && isGoogleActTop);
        googleHideLogo.setEnabled(isModuleEnable && isGoogleEnable);
        googleHideUpdateServices.setEnabled(isModuleEnable && isGoogleEnable);
        googleHideLiveArButton.setEnabled(isModuleEnable && isGoogleEnable);

        yandexEnabledSwitch.setEnabled(isModuleEnable);
        yandexHideBottom.setEnabled(isModuleEnable && isYandexEnable);
        // Keep-home-and-work is nested under yandexHideBottom, inside the group switch.
        yandexKeepHomeAndWork.setEnabled(isModuleEnable && isYandexEnable && isYandexHideBottom);
        yandexHideTopSearch.setEnabled(isModuleEnable && isYandexEnable);
        yandexHideTexts.setEnabled(isModuleEnable && isYandexEnable);
        yandexPassportCheck.setEnabled(false);
        yandexHideLogo.setEnabled(isModuleEnable && isYandexEnable);
        yandexMapsLaunchCheck.setEnabled(isModuleEnable && isYandexEnable);
        // The nav-bar labels and toggles all follow just the master and group switches and are
        // faded through setViewEnabled.
        setViewEnabled(navBarButtonsText, isModuleEnable && isYandexEnable);
        setViewEnabled(navBarDiscoveryText, isModuleEnable && isYandexEnable);
        setViewEnabled(navBarSearchText, isModuleEnable && isYandexEnable);
        setViewEnabled(navBarRoutesText, isModuleEnable && isYandexEnable);
        setViewEnabled(navBarNaviText, isModuleEnable && isYandexEnable);
        setViewEnabled(navBarTransportText, isModuleEnable && isYandexEnable);
        setViewEnabled(navBarRefuelText, isModuleEnable && isYandexEnable);
        setViewEnabled(navBarTaxiText, isModuleEnable && isYandexEnable);
        setViewEnabled(navBarAliceText, isModuleEnable && isYandexEnable);
        setViewEnabled(discoveryNavBarToggle, isModuleEnable && isYandexEnable);
        setViewEnabled(searchNavBarToggle, isModuleEnable && isYandexEnable);
        setViewEnabled(routesNavBarToggle, isModuleEnable && isYandexEnable);
        setViewEnabled(naviNavBarToggle, isModuleEnable && isYandexEnable);
        setViewEnabled(transportNavBarToggle, isModuleEnable && isYandexEnable);
        setViewEnabled(refuelNavBarToggle, isModuleEnable && isYandexEnable);
        setViewEnabled(taxiNavBarToggle, isModuleEnable && isYandexEnable);
        setViewEnabled(aliceNavBarToggle, isModuleEnable && isYandexEnable);

        yandexNaviEnabledSwitch.setEnabled(isModuleEnable);
        // The navi launch checkbox needs both the master switch and yandexNaviEnabledSwitch.
        yandexNaviLaunchCheck.setEnabled(isModuleEnable && isYandexNavi);
    }
}
