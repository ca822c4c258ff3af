/*
 * Three separate methods, so an implementer handles cancel apart from no.
 */
package com.ixtenix.funnetworks.ui;

/**
 * Answer of a yes/no dialog: yes, no, or closed without either.
 */
public interface YesNoDialogCallback {

    void onYes();

    void onNo();

    void onCancel();
}
