/*
 * Starts the app through GameHost and checks that the Robolectric application and the loader's
 * activity are the game's classes. It then opens a two-button dialog through libO7 and clicks the
 * positive button, expecting the click to reach the native side as an event.
 */
package com.soltavia.swampattack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ideaworks3d.marmalade.LoaderAPI;
import com.ixtenix.movingeye.swampattack.SwampApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void appStartsAndTheGamesDialogAnswersThroughTheNativeCallback() throws Exception {
        GameHost.startApp();
        assertTrue(RuntimeEnvironment.getApplication() instanceof SwampApplication);
        assertTrue(LoaderAPI.getActivity() instanceof MainActivity);

        libO7 lib = new libO7();
        // The command returns 0 at once; the button choice arrives later as a native callback, not
        // as this return value.
        assertEquals(0, GameHost.call(lib, "libO7_ShowDialog \"Swamp\" \"Quit?\" \"No\" \"Yes\""));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The positive button is expected to come back as LIBO7_EVENT_DialogBtn2.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // the dialog is the game thread's, which gets the click
        GameHost.waitFor(() -> GameHost.called("native_libO7_SendEventToApp(" + libO7.LIBO7_EVENT_DialogBtn2 + ")"));
    }
}
