/*
 * Receives the outcome of a DalveVio connect request: connectSuccess or connectFailure.
 */
package com.dalvevio;

public interface DalveVioNotifier {
	public void connectSuccess();

	public void connectFailure();
}
