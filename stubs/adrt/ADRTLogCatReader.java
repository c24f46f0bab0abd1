// Stand-in for the IDE's log reader that the app's screens and service call at start-up. The IDE
// (a host program) is not part of this build, so this one does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
    public static void onContext(Context context, String ideId) {
    }
}
