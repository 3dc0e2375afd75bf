/*
 * Checks which hooks the module installs when the framework loads each app: none for an unrelated
 * package, and for Google Maps and Yandex Maps the list that FrameworkHost.hooked() reports. A
 * second attachBaseContext in the same process must not install them again, which the count of 1
 * on each entry shows.
 */
package ru.welbelix.mapstweaks;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.ContextWrapper;

import de.robv.android.xposed.FrameworkHost;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XposedModTest {

    @Before
    public void newProcess() {
        FrameworkHost.newProcess();
    }

    /** Another context of the same process, an activity's say, attached after the app's. */
    static void attachAnotherContext() {
        // Calls the hooked ContextWrapper.attachBaseContext on a new wrapper with the application
        // as its base, the way a later context of the same app reaches the hook.
        XposedBridge.invokeHooked(XposedHelpers.findMethodExact(ContextWrapper.class, "attachBaseContext", Context.class),
                new ContextWrapper(null), RuntimeEnvironment.getApplication());
    }

    @Test
    public void eachAppIsRoutedToItsHooksOnceOnItsFirstContext() throws Throwable {
        // A package the module does not handle gets no hooks at all.
        FrameworkHost.loadApp("com.example.other");
        assertEquals(Collections.emptyList(), FrameworkHost.hooked());

        FrameworkHost.newProcess();
        FrameworkHost.appVersion("11.52");
        FrameworkHost.loadApp("com.google.android.apps.maps");
        attachAnotherContext();
        // Even after the second attach, every entry reads 1.
        assertEquals(Arrays.asList("ContextWrapper.attachBaseContext: 1", "MainLayout constructor: 1"), FrameworkHost.hooked());

        FrameworkHost.newProcess();
        FrameworkHost.loadApp("ru.yandex.yandexmaps");
        attachAnotherContext();
        // Yandex Maps also gets callActivityOnCreate and the bottom panel's constructor, each
        // once.
        assertEquals(Arrays.asList("ContextWrapper.attachBaseContext: 1", "Instrumentation.callActivityOnCreate: 1", "SwipeThroughFrameLayout constructor: 1"),
                FrameworkHost.hooked());
    }
}
