/*
 * Shows AlertDialogPlugin's text dialog on a Unity activity and checks that OK sends the edited
 * text, not the initial one, to the named Unity object and method, and that it closes the dialog.
 */
package com.ralberix.worldneverland.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AlertDialogPluginTest {

    @Test
    public void okSendsTheEditedTextToUnity() {
        UnityPlayerNativeActivity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
        AlertDialogPlugin.showDialog(activity, "Hero", "NameInput", "OnNameEntered");

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText text = (EditText) shadowOf(dialog).getView();
        assertEquals("Hero", text.getText().toString());
        // Nothing reaches Unity while the dialog is open.
        assertTrue(ShadowLog.getLogsForTag("UnitySendMessage").isEmpty());

        text.setText("Alice");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any tasks the click queued on the main looper before the log is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // Logged messages take the form Object.Method(argument).
        assertEquals("NameInput.OnNameEntered(Alice)", ShadowLog.getLogsForTag("UnitySendMessage").get(0).msg);
        assertFalse(dialog.isShowing());
    }
}
