/*
 * Single-method callback interface, with no arguments or result, for reacting to an added package.
 */
package com.cybeto.sdk.publisher;

public interface AppInfoReceiverController {

	public void packageAdded();
}
