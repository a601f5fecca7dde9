/*
 * Stand-in for the old support library's Fragment, which no registry here serves. Glide 3.7 names it
 * in its with(...) overloads and instanceof checks; the app itself uses androidx fragments.
 */
package android.support.v4.app;

public class Fragment {
}
