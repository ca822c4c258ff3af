// Stand-in for the WelreNex ad SDK core, which is not available: only the members the project calls.
package welrenex;

import android.os.Handler;
import android.os.Looper;

public class MainLooperHandler extends Handler {

    public MainLooperHandler(Looper looper) {
        super(looper);
    }
}
