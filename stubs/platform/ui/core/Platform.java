// Stand-in written for this project for the platform's graphics/storage layer:
// holds the application Context used by the storage and sound code.
package platform.ui.core;

import android.content.Context;

import com.mr.anhei.MMSMS.small.Diablo3_MMSMS_Small;

public final class Platform {
    public static Context context;

    private Platform() {
    }

    /** Idempotent: takes the application context of the running activity once it exists. */
    public static void init() {
        if (context == null) {
            Diablo3_MMSMS_Small activity = Diablo3_MMSMS_Small.instance;
            if (activity != null) {
                context = activity.getApplicationContext();
            }
        }
    }
}
