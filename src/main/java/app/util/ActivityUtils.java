package app.util;

import a.b.k.q;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.robv.android.xposed.XposedHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * View and resource helpers for the tab navigation tweaks. Lookups by name search the activity's
 * own package and give 0 or null when nothing has that name.
 */
public final class ActivityUtils {

    public static void log(String message, boolean enabled) {
        q.e.log(message, enabled);
    }

    public static Activity getActivity(View view) {
        return q.e.getActivity(view);
    }

    /**
     * The handler the Activity keeps in its mHandler field, or null.
     */
    public static Handler getHandler(Activity activity) {
        Object handler = XposedHelpers.getObjectField(activity, "mHandler");
        return handler instanceof Handler ? (Handler) handler : null;
    }

    /**
     * The group that holds the activity's content view.
     */
    public static View getRootView(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    public static int dpToPx(Context context, int dp) {
        return q.e.dpToPx(context, dp);
    }

    public static int parseInt(String text, int defaultValue) {
        return q.e.parseInt(text, defaultValue);
    }

    public static int getIdByName(Context context, String name) {
        return q.e.getIdByName(context, name);
    }

    /**
     * The id of the layout resource with that name, or 0.
     */
    public static int getResIdByName(Context context, String name) {
        return context.getResources().getIdentifier(name, "layout", context.getPackageName());
    }

    public static int getColorByName(Context context, String name, int defaultColor) {
        int id = context.getResources().getIdentifier(name, "color", context.getPackageName());
        return id != 0 ? context.getColor(id) : defaultColor;
    }

    public static Drawable getDrawableByName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return id != 0 ? context.getDrawable(id) : null;
    }

    public static void setViewSize(View view, int width, int height) {
        q.e.setSize(view, width, height);
    }

    /**
     * Only a child of a LinearLayout has a weight; other views are left alone.
     */
    public static void setLayoutWeight(View view, float weight) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) lp).weight = weight;
            view.setLayoutParams(lp);
        }
    }

    public static void setImageTint(ImageView view, ColorStateList tint) {
        view.setImageTintList(tint);
    }

    public static void setCompoundDrawablesTint(TextView view, ColorStateList tint) {
        view.setCompoundDrawableTintList(tint);
    }

    /**
     * The group's direct children that are instances of the type, in order.
     */
    public static <T> List<T> findChildrenOfType(ViewGroup group, Class<T> type) {
        List<T> children = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) {
                children.add(type.cast(group.getChildAt(i)));
            }
        }
        return children;
    }

    /**
     * The group itself or a view below it whose tag equals the given one, or null.
     */
    public static View findChildWithTag(ViewGroup group, Object tag) {
        return group.findViewWithTag(tag);
    }
}
