/*
 * Drives MainActivity under Robolectric and checks what it shows and saves. It covers the defaults
 * on a first start and how turning a switch off disables the options under it. It checks that each
 * change reaches Prefs and comes back in a freshly opened activity, that the slider saves after a
 * wait, that the three-state tab toggles are stored as numbers, and that the credits hold their
 * links. The last test reads the same values as another app's process would, first through the
 * module's package context and then with that context made unreachable.
 */
package ru.welbelix.mapstweaks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.CompoundButton;

import java.time.Duration;

import de.robv.android.xposed.FrameworkHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.hook.prefs.Prefs;
import ru.welbelix.mapstweaks.ui.TripleButton;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs before every test; the last test also calls it directly to begin a second process
     * before reading again.
     */
    @Before
    public void newProcess() {
        FrameworkHost.newProcess();
    }

    /**
     * setup() takes the activity through create, start and resume, so its controls already hold
     * what was loaded from Prefs; each call gives a new instance that reads the saved values anew.
     */
    MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void firstStartShowsDefaultsAndEnabledRules() {
        MainActivity a = open();
        assertTrue(a.moduleEnabledSwitch.isChecked());
        assertFalse(a.logsSwitch.isChecked());
        assertTrue(a.googleEnabledSwitch.isChecked() && a.googleHideBottomSlide.isChecked() && a.googleSliderDelayCheck.isChecked());
        // Progress 200 shows as 300 ms: the delay is the progress plus 100, as the slider test
        // confirms with progress 300 showing 400 ms.
        assertEquals("Delay: 300 ms", a.sliderDelayText.getText().toString());
        assertEquals(200, a.sliderDelaySeekBar.getProgress());
        assertTrue(a.googleMoveTopRadio.isChecked() && !a.googleHideTopRadio.isChecked());
        assertTrue(a.yandexHideBottom.isChecked() && a.yandexHideTopSearch.isChecked() && a.yandexHideTexts.isChecked());
        assertFalse(a.yandexHideLogo.isChecked() || a.yandexNaviEnabledSwitch.isChecked());
        // A tab toggle's first state shows as AUTO, which the tab test finds stored as 0.
        assertEquals("AUTO", a.aliceNavBarToggle.getText().toString());
        // each option follows its parent switch
        assertFalse(a.googleHideBottomBarPermanently.isEnabled());
        assertFalse(a.googleHideTopRadio.isEnabled());
        // This check stays disabled while the Navigator switch is off; once the save test turns
        // that switch on and reopens the screen, the check is enabled.
        assertFalse(a.yandexNaviLaunchCheck.isEnabled());
        assertFalse(a.yandexPassportCheck.isEnabled());
        assertTrue(a.yandexKeepHomeAndWork.isEnabled() && a.sliderDelaySeekBar.isEnabled());

        // Unchecking the master switch disables every listed control, down to the nested options
        // and the tab toggles, not only the top-level switches.
        a.moduleEnabledSwitch.setChecked(false);
        for (android.view.View v : new android.view.View[]{a.logsSwitch, a.googleEnabledSwitch, a.googleHideBottomSlide,
                a.defaultSliderDelayButton, a.yandexEnabledSwitch, a.yandexHideBottom, a.yandexNaviEnabledSwitch, a.taxiNavBarToggle}) {
            assertFalse(v.isEnabled());
        }
        // The taxi label is checked by its alpha: with the module off it is drawn at half opacity.
        assertEquals(0.5f, a.navBarTaxiText.getAlpha(), 0f);
    }

    @Test
    public void switchesAndOptionsAreSavedAndShownAgain() {
        MainActivity a = open();
        // All twelve are checked here and must come back checked in the new activity below; the
        // three lines after them turn off controls that start on.
        CompoundButton[] controls = {a.logsSwitch, a.googleHideBottomBar, a.googleTopCheck, a.googleHideLogo,
                a.googleHideUpdateServices, a.googleHideLiveArButton, a.yandexHideLogo, a.yandexMapsLaunchCheck,
                a.yandexNaviEnabledSwitch, a.yandexNaviLaunchCheck, a.googleHideBottomBarPermanently, a.yandexKeepHomeAndWork};
        for (CompoundButton control : controls) {
            control.setChecked(true);
        }
        a.googleHideTopRadio.setChecked(true);
        a.googleHideBottomSlide.setChecked(false);
        a.yandexHideTexts.setChecked(false);
        // Prefs is read at once, with no idling of the main looper, so a switch's change is
        // written without the delay the slider has.
        assertTrue(Prefs.readBoolean(a, "PREF_GOOGLE_HIDE_LIVE_AR_BUTTON", false));
        assertFalse(Prefs.readBoolean(a, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE", true));

        // A second activity only sees what was written to Prefs, so a control whose change was not
        // saved would show its default here.
        MainActivity again = open();
        CompoundButton[] restored = {again.logsSwitch, again.googleHideBottomBar, again.googleTopCheck, again.googleHideLogo,
                again.googleHideUpdateServices, again.googleHideLiveArButton, again.yandexHideLogo, again.yandexMapsLaunchCheck,
                again.yandexNaviEnabledSwitch, again.yandexNaviLaunchCheck, again.googleHideBottomBarPermanently, again.yandexKeepHomeAndWork};
        for (CompoundButton control : restored) {
            assertTrue(control.isChecked());
        }
        assertTrue(again.googleHideTopRadio.isChecked() && !again.googleMoveTopRadio.isChecked());
        assertFalse(again.googleHideBottomSlide.isChecked() || again.yandexHideTexts.isChecked());
        // With the bottom slide option off, its delay check is already disabled when the screen
        // loads, not only when the option is toggled.
        assertFalse(again.googleSliderDelayCheck.isEnabled());
        assertTrue(again.yandexNaviLaunchCheck.isEnabled());
    }

    @Test
    public void sliderSnapsShowsAndSavesAfterTheWait() {
        MainActivity a = open();
        // The listener is called directly, as if the user dragged to 349, and the bar lands on
        // 300.
        shadowOf(a.sliderDelaySeekBar).getOnSeekBarChangeListener().onProgressChanged(a.sliderDelaySeekBar, 349, true);
        assertEquals(300, a.sliderDelaySeekBar.getProgress());
        // Right after the drag the stored delay still reads back as the default 300 ms; the save
        // waits on the main looper.
        assertEquals(300L, Prefs.primary().readLong(a, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_DELAY", 300L));
        // Advancing the looper 100 ms lets the pending save run: progress 300 plus 100 gives 400
        // ms, in both the label and Prefs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("Delay: 400 ms", a.sliderDelayText.getText().toString());
        assertEquals(400L, Prefs.primary().readLong(a, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_DELAY", 300L));
        // A new activity turns the saved 400 ms back into progress 300.
        assertEquals(300, open().sliderDelaySeekBar.getProgress());

        // The default button resets the label, the bar and the stored value together; reading with
        // a default of 0 shows that 300 was really written, not just absent.
        a.defaultSliderDelayButton.performClick();
        assertEquals("Delay: 300 ms", a.sliderDelayText.getText().toString());
        assertEquals(200, a.sliderDelaySeekBar.getProgress());
        assertEquals(300L, Prefs.primary().readLong(a, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_DELAY", 0L));
    }

    @Test
    public void tabTogglesCycleAndAreSavedAsNumbers() {
        MainActivity a = open();
        // Each click moves the toggle from AUTO to ON, then OFF, then back to AUTO, saved as 0, 1,
        // -1 and 0.
        a.searchNavBarToggle.performClick();
        assertEquals(1, Prefs.primary().readInt(a, "PREF_YANDEX_MANAGE_SEARCH_BTN", 0));
        // Clicking the tab's text label advances the same toggle as clicking the toggle itself.
        a.navBarSearchText.performClick();
        assertEquals("OFF", a.searchNavBarToggle.getText().toString());
        assertEquals(-1, Prefs.primary().readInt(a, "PREF_YANDEX_MANAGE_SEARCH_BTN", 0));
        a.navBarTaxiText.performClick();
        // Reopening shows that the taxi label's click saved ON for taxi and left the search toggle
        // at OFF.
        assertEquals(TripleButton.State.OFF, open().searchNavBarToggle.state);
        assertEquals(TripleButton.State.ON, open().taxiNavBarToggle.state);
        a.searchNavBarToggle.performClick();
        // Reading with a default of 5 shows that AUTO is stored as an explicit 0, not as a removed
        // key.
        assertEquals(0, Prefs.primary().readInt(a, "PREF_YANDEX_MANAGE_SEARCH_BTN", 5));
        assertEquals(TripleButton.State.AUTO, open().searchNavBarToggle.state);
    }

    @Test
    public void creditsHoldTwoLinks() {
        // The links are taken from the credits text's URL spans, in the order they appear in the
        // text.
        Spanned credits = (Spanned) open().creditsText.getText();
        URLSpan[] links = credits.getSpans(0, credits.length(), URLSpan.class);
        assertEquals(2, links.length);
        assertEquals("https://forum-one.example/index.php?s=&showtopic=1&view=findpost&p=1", links[0].getURL());
        assertEquals("https://forum-two.example/t/thread.1/", links[1].getURL());
    }

    /** A hooked app's context: another package, reaching the module's provider through its package context. */
    static Context otherApp(String packageName) {
        // Only the package name differs from the settings app, so Prefs is asked from a context
        // whose package is the hooked app's while everything else comes from the application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return packageName;
            }
        };
    }

    @Test
    public void anotherProcessReadsTheSavedValuesThroughEitherBackend() {
        MainActivity a = open();
        // The values are written three ways: a switch, a toggle click (AUTO to ON, saved as 1) and
        // a direct Prefs.writeLong.
        a.logsSwitch.setChecked(true);
        a.routesNavBarToggle.performClick();
        Prefs.writeLong(a, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_DELAY", 700L);

        Context maps = otherApp("com.google.android.apps.maps");
        // Read from the Google Maps package's context, as the hooked app would read them.
        assertTrue(Prefs.readBooleanChecked(maps, "PREF_LOGS_ENABLE", false));
        assertEquals(1, Prefs.findAvailable().readIntDirect(maps, "PREF_YANDEX_MANAGE_ROUTES_BTN", 0));
        assertEquals(700L, Prefs.findAvailable().readLong(maps, "PREF_GOOGLE_HIDE_BOTTOM_SLIDE_DELAY", 0L));

        // Starts a second process, so the reads below begin from FrameworkHost's new state.
        newProcess();
        // This context refuses every createPackageContext, so the module's package context cannot
        // be loaded.
        Context unreachable = new ContextWrapper(maps) {
            @Override
            public Context createPackageContext(String packageName, int flags) throws android.content.pm.PackageManager.NameNotFoundException {
                throw new android.content.pm.PackageManager.NameNotFoundException(packageName);
            }
        };
        // The saved values still come back, a key never written gives its default of 5, and the
        // failure shows in the Xposed log.
        assertTrue(Prefs.readBooleanChecked(unreachable, "PREF_LOGS_ENABLE", false));
        assertEquals(1, Prefs.findAvailable().readIntDirect(unreachable, "PREF_YANDEX_MANAGE_ROUTES_BTN", 0));
        assertEquals(5, Prefs.findAvailable().readIntDirect(unreachable, "PREF_YANDEX_MANAGE_TAXI_BTN", 5));
        assertTrue(ShadowLog.getLogsForTag("Xposed").toString().contains("Cannot load module context"));
    }
}
