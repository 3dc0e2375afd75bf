// Stand-in for AndroidX ViewCompat, under the obfuscated name the files use; AndroidX is served
// only by Google's repository, not reachable here. a() is generateViewId.
package a.f.l;

import android.view.View;

public final class t {
    public static int a() {
        return View.generateViewId();
    }
}
