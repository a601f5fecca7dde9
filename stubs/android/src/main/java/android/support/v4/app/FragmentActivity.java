/*
 * Stand-in for the old support library's FragmentActivity, which no registry here serves. Glide 3.7
 * names it in its with(...) overloads and instanceof checks; the app's activities are androidx ones.
 */
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
