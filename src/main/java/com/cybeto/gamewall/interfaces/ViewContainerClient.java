/*
 * Lets a caller register a ViewGroup with an implementer and later unregister it.
 */
package com.cybeto.gamewall.interfaces;

import android.view.ViewGroup;

public interface ViewContainerClient {
    void registerViewContainer(ViewGroup viewContainer);
    void unregisterViewContainer(ViewGroup viewContainer);
}
