// Stand-in for the AndroidX AppCompatActivity that the settings screen extends, under the
// obfuscated name the files use; AndroidX is served only by Google's repository, not reachable
// here. A plain Activity gives everything MainActivity calls.
package a.b.k;

import android.app.Activity;

public class n extends Activity {
}
