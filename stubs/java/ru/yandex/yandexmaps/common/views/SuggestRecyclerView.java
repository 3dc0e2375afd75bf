// Stand-in for the Yandex Maps suggestion list (the app can't be had here): a view with the adapter
// members the module reaches: getAdapter, the adapter's public list, mObservable, getItemCount and
// notifyDataSetChanged. Calls to methods that can be hooked go through XposedBridge.invokeHooked,
// as the runtime routes them on a device.
package ru.yandex.yandexmaps.common.views;

import android.content.Context;
import android.widget.FrameLayout;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;

public class SuggestRecyclerView extends FrameLayout {
    private final Adapter adapter = new Adapter();

    public SuggestRecyclerView(Context context) {
        super(context);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public static class Adapter {
        public final ArrayList<Object> items = new ArrayList<>();
        public final Observable mObservable = new Observable();

        public int getItemCount() {
            return items.size();
        }

        public void notifyDataSetChanged() {
            XposedBridge.invokeHooked(XposedHelpers.findMethodExact(Observable.class, "notifyChanged"), mObservable);
        }
    }

    public static class Observable {
        public void notifyChanged() {
        }
    }
}
