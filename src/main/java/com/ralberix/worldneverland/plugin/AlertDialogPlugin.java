/*
 * Shows a text entry dialog for a Unity game: on the activity's UI thread it builds an EditText
 * prefilled with msg, and pressing ok sends the entered text through UnitySendMessage to the
 * object and method named by objName and funcName.
 */
package com.ralberix.worldneverland.plugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

public class AlertDialogPlugin {

    public static void showDialog(final Activity activity,final String msg, final String objName,final String funcName)
    {
        // The dialog is built on the UI thread, so showDialog returns before it appears.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                final EditText edittext = new EditText(activity.getApplicationContext());
                edittext.setText(msg);

                // There is no negative button; closing the dialog any other way sends nothing back
                // to Unity.
                new AlertDialog.Builder(activity)
                        .setTitle("Enter Text")
                        .setView(edittext)
                        .setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                UnityPlayer.UnitySendMessage(objName, funcName,edittext.getText().toString());
                                dialog.dismiss();
                            }
                        })

                        .create()
                        .show();
            }
        });
    }

}
