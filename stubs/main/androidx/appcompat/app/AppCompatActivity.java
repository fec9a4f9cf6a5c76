// Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: the app's
// screens only need a plain android.app.Activity under this name.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
