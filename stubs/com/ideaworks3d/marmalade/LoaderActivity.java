/*
 * Stand-in for the Marmalade engine's loader activity (the engine is a host program, not rebuilt
 * here). It does what the engine does for the Java side: loads the game's native library and
 * makes itself the activity that LoaderAPI hands out. The game itself is the native stand-in in
 * stubs/marmalade/native, whose callbacks arrive in LoaderAPI.onNativeCallback.
 */
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LoaderAPI.setActivity(this);
        LoaderAPI.loadGameLibrary();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LoaderAPI.setActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LoaderAPI.clearActivity(this);
    }
}
