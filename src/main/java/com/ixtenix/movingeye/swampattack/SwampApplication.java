package com.ixtenix.movingeye.swampattack;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.ixtenix.funnetworks.util.Logger;
import com.soltavia.swampattack.MainActivity;

public class SwampApplication extends Application {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        Logger.debug("Swamp", "application multidex init");
        MultiDex.install(this);
    }

    /** Called only where the process is emulated (a host), never on a device. */
    @Override
    public void onTerminate() {
        MainActivity.stopANRWatchDog();
        super.onTerminate();
    }
}
