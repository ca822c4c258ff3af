/*
 * Listener a one-button dialog reports to: onOk for the button, onCancel for any other close.
 */
package com.ixtenix.talkingfriends.gui.dialog;

/**
 * Answer of a dialog with one OK button: OK, or closed without it.
 */
public interface OkDialogCallback {

    void onOk();

    void onCancel();
}
