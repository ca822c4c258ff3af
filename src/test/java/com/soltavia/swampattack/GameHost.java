/*
 * Drives the app under Robolectric the way the device and the native game would, for both
 * FunNetworksTest and the run entry point. startApp sets the shared static state, the activity
 * controller `app` and the game's HandlerThread, and must come first, because call posts to that
 * thread and restart and back use `app`. A call line is split by ARG into words; host words are
 * handled on the spot, and anything else is matched to a non-native libO7 method by name and
 * argument count, converted, and run as a FutureTask on the game thread. While that task runs, the
 * main looper is pumped in 20 ms steps, the same stepping that sleep and waitFor use.
 */
package com.soltavia.swampattack;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.cybeto.sdk.common.util.Utils;
import com.ideaworks3d.marmalade.LoaderAPI;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Util;
import com.ixtenix.movingeye.swampattack.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;

/**
 * The program's start under Robolectric, the host: Android starts SwampApplication, then Main
 * through create, start and resume; then, as the native game would, the libO7 calls listed one a
 * line in the file named by -Dgame.calls are made on the game's thread, each printed with its
 * return value, while the game's stand-in prints each native callback as it arrives. Lines may
 * also play the host's part: {@code sleep N}, {@code restart [N]}, {@code back} and
 * {@code file NAME TEXT}. -Dbackend.dir starts the backend stand-in on that folder first, on the
 * port -Dbackend.port when given. Tests use the same steps.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {

    /**
     * Group 1 is a double-quoted string that may contain backslash escapes; group 2 is any bare
     * token. `"level-won" true` gives level-won and true. An empty `""` still matches group 1, so
     * an empty argument is kept.
     */
    private static final Pattern ARG = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)");

    /** The running app, as the host launched it. */
    static ActivityController<Main> app;

    /** The native game's thread, which makes the libO7 calls; it has a looper, as the engine's has. */
    private static HandlerThread gameThread;

    /**
     * Starts the app as Android launches it, and the game's thread; Robolectric has created
     * SwampApplication.
     */
    public static ActivityController<Main> startApp() {
        // Callbacks from earlier starts are cleared, so called only sees what arrived since this
        // start.
        LoaderAPI.clearCallbacks();
        if (gameThread != null) {
            // The previous start's thread is stopped, so no call can run on a thread that belongs
            // to an earlier app.
            gameThread.quit();
        }
        gameThread = new HandlerThread("game");
        gameThread.start();
        // The same lifecycle order as a launch; idle then runs what onCreate and onResume posted.
        app = Robolectric.buildActivity(Main.class).create().start().resume();
        idle();
        return app;
    }

    /**
     * Points the app at the backend stand-in through the settings it reads: the stored base URLs,
     * the grid URL prefix and bee7's backend override.
     */
    public static void pointAt(BackendServer backend) {
        // Tests call this before startApp. The grid prefix ends in the same path as
        // FunNetworksTest's GRID_PATH, and the version code stored is the app's own.
        Context context = RuntimeEnvironment.getApplication();
        FunNetworks.setBaseUrl(context, backend.getBaseUrl());
        FunNetworks.setHplList(context, backend.getBaseUrl());
        FunNetworks.setVC(context, Util.getVersionCode(context));
        FunNetworks.setGridURLPrefix(backend.getBaseUrl() + "/rest/talkingFriends/v3/Android");
        Utils.overrideBackendUrl(context, backend.getBaseUrl());
    }

    /** Runs what the app has posted to the main thread. */
    public static void idle() {
        // Runs only what is due at the looper's current time; delayed work needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger taps the view: down, and up 10 ms later; then the main thread runs for 500 ms. */
    public static void tap(View view) {
        // Both events share t as their down time, and the up event is stamped 10 ms later. Idling
        // for 500 ms then lets the click handler and anything it posted with delays up to 500 ms
        // run.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Waits for background work while the main thread keeps running what it is given, its clock
     * moving on with the time waited.
     */
    public static void sleep(long millis) throws InterruptedException {
        // Wall time passes for background threads, while the main looper's clock moves on in 20 ms
        // steps, roughly in step with it; the last idle runs anything still due.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        idle();
    }

    /** A state that a test waits for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Lets time pass as {@link #sleep} does until the condition holds, for at most the given time. */
    public static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is tested before any waiting, so one that already holds returns at once.
        // Each round is sleep(50), which is about three 20 ms steps.
        while (!condition.holds() && System.currentTimeMillis() < end) {
            sleep(50);
        }
        // The condition is tested once more after the deadline, so a state reached on the last
        // step still passes.
        assertTrue("timed out", condition.holds());
    }

    /** {@link #waitFor(Condition, long)} for at most 30 seconds. */
    public static void waitFor(Condition condition) throws Exception {
        waitFor(condition, 30000);
    }

    /** Writes a file into a folder that the backend stand-in answers from. */
    public static void write(File dir, String path, String content) throws Exception {
        File file = new File(dir, path);
        // Creates nested folders such as rest/data/1; an existing file is overwritten, which is
        // how tests change the backend's answer.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Whether the backend stand-in got a request for the path that holds the text. */
    public static boolean requested(BackendServer backend, String path, String text) {
        for (String request : backend.getRequests()) {
            // The path must follow a space and a slash, as in a request line, while the text may
            // appear anywhere in the same request, so an empty text matches any request to the
            // path.
            if (request.contains(" /" + path) && request.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the game has got the native callback. */
    public static boolean called(String callback) {
        // An exact match, so the callback string must be formatted as recorded, e.g.
        // native_libO7_SendSpecialOfferToApp("pack1", 299).
        return LoaderAPI.getCallbacks().contains(callback);
    }

    /**
     * Makes one call as the game does, from a line such as {@code libO7_ShowDialog "T" "Text" "No" "Yes"}:
     * the method's name, then its arguments (quoted strings, numbers, true or false, null). It
     * runs on the game's thread while the main thread runs what the app posts, and returns the
     * call's result. The host's lines instead: {@code sleep N} waits N milliseconds;
     * {@code restart [N]} stops the app as the player leaves it and, N milliseconds later if given,
     * launches it again, its data kept;
     * {@code back} presses the device's back key on the dialog shown, else on the app;
     * {@code file NAME TEXT} writes the text into the app's files, as the game saves.
     */
    public static Object call(libO7 lib, String line) throws Exception {
        List<String> words = new ArrayList<>();
        Matcher m = ARG.matcher(line.trim());
        while (m.find()) {
            // Quoted words have \" and then \\ unescaped; bare words are kept as they are.
            words.add(m.group(1) != null ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2));
        }
        String name = words.remove(0);
        switch (name) {
            case "sleep":
                sleep(Long.parseLong(words.get(0)));
                return null;
            case "restart":
                // Leaving the app runs pause, stop and destroy. startApp then makes a new
                // controller and game thread, while the app's stored data is not reset.
                app.pause().stop().destroy();
                if (!words.isEmpty()) {
                    sleep(Long.parseLong(words.get(0)));
                }
                startApp();
                return null;
            case "back":
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The back key goes to the latest dialog only while it is still showing; otherwise
                // the activity gets it.
                if (dialog != null && dialog.isShowing()) {
                    dialog.onBackPressed();
                } else {
                    app.get().onBackPressed();
                }
                idle();
                return null;
            case "file":
                // The first word is a name under the app's files folder and the second is the
                // whole text, so text with spaces must be quoted.
                File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), words.get(0));
                Files.write(file.toPath(), words.get(1).getBytes(StandardCharsets.UTF_8));
                return null;
            default:
                break;
        }
        for (Method method : libO7.class.getDeclaredMethods()) {
            // A method is chosen only by name and argument count; native methods are skipped, as
            // they are the game's callbacks.
            if (method.getName().equals(name) && method.getParameterCount() == words.size()
                    && !Modifier.isNative(method.getModifiers())) {
                Class<?>[] types = method.getParameterTypes();
                Object[] args = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    args[i] = convert(types[i], words.get(i));
                }
                // Allows methods that are not public to be invoked.
                method.setAccessible(true);
                FutureTask<Object> call = new FutureTask<>(() -> method.invoke(lib, args));
                new Handler(gameThread.getLooper()).post(call);
                while (true) {
                    try {
                        // Waits 20 ms at a time. On timeout the main looper runs for 20 ms, so a
                        // call that waits for main-thread work can finish instead of hanging.
                        // After the result, idle runs what the call posted.
                        Object result = call.get(20, TimeUnit.MILLISECONDS);
                        idle();
                        return result;
                    } catch (TimeoutException e) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    } catch (ExecutionException e) {
                        // The exception raised inside the libO7 method is unwrapped from the
                        // reflection and task wrappers, so tests see the library's own exception.
                        Throwable cause = e.getCause() instanceof InvocationTargetException ? e.getCause().getCause() : e.getCause();
                        throw cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
                    }
                }
            }
        }
        // Reached when no non-native method has this name and number of arguments.
        throw new IllegalArgumentException("no libO7 call " + name + " with " + words.size() + " arguments");
    }

    private static Object convert(Class<?> type, String word) {
        // A null word is given to any parameter type, but invoke accepts null only for object
        // parameters.
        if (word.equals("null")) {
            return null;
        } else if (type == int.class) {
            return Integer.parseInt(word);
        } else if (type == boolean.class) {
            // Anything other than true, in any letter case, becomes false.
            return Boolean.parseBoolean(word);
        } else if (type == long.class) {
            return Long.parseLong(word);
        } else if (type == float.class) {
            return Float.parseFloat(word);
        }
        // Every other type, in practice String, receives the word unchanged.
        return word;
    }

    /** The start command: see README.md. */
    @Test
    public void run() throws Exception {
        String dir = System.getProperty("backend.dir");
        BackendServer backend = dir == null || dir.isEmpty() ? null
                : BackendServer.start(new File(dir), Integer.getInteger("backend.port", 0));
        try {
            if (backend != null) {
                pointAt(backend);
            }
            // A device has an Android ID; Robolectric's has none.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, "host-android-id");
            // The app starts even without a calls file, so the run also checks that it launches.
            startApp();
            assertNotNull("the app did not start", MainActivity.getInstance());
            System.out.println("app started: " + app.get().getClass().getName());
            String calls = System.getProperty("game.calls");
            if (calls == null || calls.isEmpty()) {
                return;
            }
            libO7 lib = new libO7();
            for (String line : Files.readAllLines(new File(calls).toPath(), StandardCharsets.UTF_8)) {
                // Blank lines and lines starting with # are skipped.
                if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                    continue;
                }
                System.out.println("game -> " + line.trim());
                // Each call is printed with its result, and null for host lines.
                System.out.println("       = " + call(lib, line));
            }
            // Ends the app as the player leaves it, after the last line; the finally block stops
            // the backend even when a call throws.
            app.pause().stop().destroy();
        } finally {
            if (backend != null) {
                backend.stop();
            }
        }
    }
}
