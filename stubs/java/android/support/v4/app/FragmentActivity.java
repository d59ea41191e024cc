/* Stand-in for the support library's FragmentActivity (support-fragment cannot load here); MapSMemo calls only Activity's own members. */
package android.support.v4.app;

import android.app.Activity;

/**
 * Has no getSupportFragmentManager, unlike the support library's class.
 */
public class FragmentActivity extends Activity {
}
