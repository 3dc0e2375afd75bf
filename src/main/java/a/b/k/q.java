package a.b.k;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ru.welbelix.mapstweaks.XposedMod;

/**
 * The module's view, log and hook helpers that the hooks call.
 */
public class q {

    public static final class e {

        /**
         * Sends the message to the framework's log only when the flag is set.
         */
        public static void log(String message, boolean log) {
            if (log) {
                XposedBridge.log(message);
            }
        }

        /**
         * The stack frames of the throwable, innermost first, in a list the caller may change.
         */
        public static List<StackTraceElement> stackFrames(Throwable throwable) {
            return new ArrayList<>(Arrays.asList(throwable.getStackTrace()));
        }

        /**
         * Whether one of the "Class.method" entries names that method.
         */
        public static boolean containsMethod(List<String> history, String methodName) {
            for (String frame : history) {
                if (frame.endsWith("." + methodName)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The Activity behind the view's context, or null when there is none.
         */
        public static Activity getActivity(View view) {
            Context context = view.getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
            return null;
        }

        /**
         * The activity's view with that id name, or null.
         */
        public static View findViewByIdName(Activity activity, String idName) {
            int id = getIdByName(activity, idName);
            return id != 0 ? activity.findViewById(id) : null;
        }

        /**
         * The view with that id name under the given view (or the view itself), or null.
         */
        public static View findViewByIdName(View parent, String idName) {
            int id = getIdByName(parent.getContext(), idName);
            return id != 0 ? parent.findViewById(id) : null;
        }

        /**
         * dp to px, rounded.
         */
        public static int dpToPx(Context context, int dp) {
            return Math.round(dp * context.getResources().getDisplayMetrics().density);
        }

        /**
         * Makes the view size by size px.
         */
        public static void setSize(View view, int size) {
            setSize(view, size, size);
        }

        public static void setSize(View view, int width, int height) {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            if (lp == null) {
                lp = new ViewGroup.LayoutParams(width, height);
            } else {
                lp.width = width;
                lp.height = height;
            }
            view.setLayoutParams(lp);
        }

        /**
         * A swipe from (fromX, fromY) to (toX, toY), screen coordinates, dispatched to the view: a
         * down, the given number of moves, then an up.
         */
        public static void swipe(View view, float fromX, float toX, float fromY, float toY, int moves) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            long downTime = SystemClock.uptimeMillis();
            for (int i = 0; i <= moves + 1; i++) {
                int action = i == 0 ? MotionEvent.ACTION_DOWN : i <= moves ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
                float part = Math.min(1f, (float) i / moves);
                MotionEvent event = MotionEvent.obtain(downTime, downTime + i * 10L, action,
                        fromX + (toX - fromX) * part - location[0], fromY + (toY - fromY) * part - location[1], 0);
                view.dispatchTouchEvent(event);
                event.recycle();
            }
        }

        public static void unhook(AtomicReference<XC_MethodHook.Unhook> unhookRef) {
            XposedMod.unhookRef(unhookRef);
        }

        /**
         * The number in the text, or the default when it is not one.
         */
        public static int parseInt(String text, int defaultValue) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException | NullPointerException e) {
                return defaultValue;
            }
        }

        /**
         * The first view below the group, depth first, that is an instance of the class; null for a
         * null group or class.
         */
        public static View findChildOfClass(ViewGroup group, Class<?> viewClass) {
            if (group == null || viewClass == null) {
                return null;
            }
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (viewClass.isInstance(child)) {
                    return child;
                }
                View found = child instanceof ViewGroup ? findChildOfClass((ViewGroup) child, viewClass) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        /**
         * What the system bars take of the whole display: its real size less the size apps get.
         */
        public static Point systemBarsSize(Activity activity) {
            Point real = new Point();
            activity.getWindowManager().getDefaultDisplay().getRealSize(real);
            Point size = displaySize(activity);
            return new Point(real.x - size.x, real.y - size.y);
        }

        /**
         * The size of the display that apps get, in px.
         */
        public static Point displaySize(Activity activity) {
            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            return size;
        }

        /**
         * The view id with that name in the context's package, or 0.
         */
        public static int getIdByName(Context context, String idName) {
            return context.getResources().getIdentifier(idName, "id", context.getPackageName());
        }
    }
}
