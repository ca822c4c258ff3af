/*
 * Lets only one view helper at a time show: canShowView grants and registers a helper only when
 * none is registered, and the helper must be removed with removeViewFromList when done so the next
 * one can show. getAppDialogQueue returns the shared app-wide instance.
 */
package com.ixtenix.funnetworks.util;

import com.ixtenix.funnetworks.ui.ViewHelper;

import java.util.LinkedList;

public class DialogMessageQueue {

    private LinkedList<ViewHelper> viewHelpersList;

    private static DialogMessageQueue appDialogQueue = new DialogMessageQueue();

    public DialogMessageQueue() {
        viewHelpersList = new LinkedList<>();
    }

    /**
     * A denied request is not remembered; the caller has to ask again later.
     */
    public synchronized boolean canShowView(ViewHelper viewHelper) {
        boolean canShow = false;
        if (viewHelpersList.isEmpty()) {
            canShow = true;
            addViewToList(viewHelper);
        }
        return canShow;
    }

    public void addViewToList(ViewHelper viewHelper) {
        if (!viewHelpersList.contains(viewHelper))
            viewHelpersList.add(viewHelper);
    }

    public void removeViewFromList(ViewHelper viewHelper) {
        viewHelpersList.remove(viewHelper);
    }

    public static DialogMessageQueue getAppDialogQueue() {
        return appDialogQueue;
    }

}
