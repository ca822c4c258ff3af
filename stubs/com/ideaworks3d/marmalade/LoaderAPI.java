/*
 * Stand-in for the Marmalade engine's LoaderAPI (a host program, not rebuilt here): the running
 * loader activity, the loading of the game's native library, and the place where the native
 * game stand-in reports each libO7 callback it receives.
 */
package com.ideaworks3d.marmalade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LoaderAPI {

    /** The game's library, as System.mapLibraryName names it. */
    public static final String GAME_LIBRARY = "swampattack";

    private static LoaderActivity activity;
    private static boolean loaded;
    private static final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());

    private LoaderAPI() {
    }

    public static LoaderActivity getActivity() {
        return activity;
    }

    static void setActivity(LoaderActivity a) {
        activity = a;
    }

    static void clearActivity(LoaderActivity a) {
        if (activity == a) {
            activity = null;
        }
    }

    /**
     * Loads the game's library from java.library.path. Each class loader gets its own copy of the
     * file, since one library can be bound to one class loader only.
     */
    static synchronized void loadGameLibrary() {
        if (loaded) {
            return;
        }
        String name = System.mapLibraryName(GAME_LIBRARY);
        for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
            File lib = new File(dir, name);
            if (lib.isFile()) {
                try {
                    File copy = File.createTempFile("game", name);
                    copy.deleteOnExit();
                    Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    System.load(copy.getAbsolutePath());
                    loaded = true;
                    return;
                } catch (IOException e) {
                    throw new UnsatisfiedLinkError("cannot copy " + lib + ": " + e);
                }
            }
        }
        throw new UnsatisfiedLinkError(name + " not found in java.library.path");
    }

    /**
     * Called by the native game for each callback, with the call as text, for example
     * "native_libO7_SendEventToApp(51)".
     */
    public static void onNativeCallback(String call) {
        callbacks.add(call);
        System.out.println("game <- " + call);
    }

    /** The callbacks that the game has received so far, in order. */
    public static List<String> getCallbacks() {
        synchronized (callbacks) {
            return new ArrayList<>(callbacks);
        }
    }

    public static void clearCallbacks() {
        callbacks.clear();
    }
}
