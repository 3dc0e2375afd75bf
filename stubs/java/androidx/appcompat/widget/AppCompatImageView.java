// Stand-in for the AndroidX image view bundled in Yandex Maps (neither can be had here); the
// module finds the logo by this simple name.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {
    public AppCompatImageView(Context context) {
        super(context);
    }
}
