/*
 * Prints the settings screen as text: after a full activity setup it walks the content view tree
 * depth first and writes one line for each checkbox, switch, slider or text, marking the disabled
 * ones.
 */
package ru.welbelix.mapstweaks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings app's start: opens MainActivity under Robolectric, from the real manifest and
 * resources, and prints what a user sees. Run it with mvn -q test -Dtest=SettingsScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreen {

    @Test
    public void show() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println(activity.getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    static void print(View view) {
        String state = view.isEnabled() ? "" : "  (disabled)";
        // CompoundButton is tested before TextView because it is one; otherwise switches and
        // checkboxes would print without their check mark.
        if (view instanceof CompoundButton) {
            System.out.println((((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + ((TextView) view).getText() + state);
        } else if (view instanceof SeekBar) {
            // A slider prints as progress over maximum, with a progress of 200 on a first start.
            System.out.println("slider " + ((SeekBar) view).getProgress() + "/" + ((SeekBar) view).getMax() + state);
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText() + state);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
