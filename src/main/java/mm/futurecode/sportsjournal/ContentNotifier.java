/*
 * Provides channel and content-check entry points whose bodies do nothing.
 */
package mm.futurecode.sportsjournal;

import android.content.Context;

public final class ContentNotifier {
    public static void channels(Context context) { }
    public static void check(Context context) { }
}
