// Stand-in for the AndroidX AppCompatImageView, under the obfuscated name the files use; AndroidX
// is served only by Google's repository, not reachable here.
package a.b.p;

import android.content.Context;
import android.widget.ImageView;

public class l extends ImageView {
    public l(Context context) {
        super(context);
    }
}
