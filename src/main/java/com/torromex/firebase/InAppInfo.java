/*
 * Immutable holder of a purchase price string, carried from FirebaseUnityWrapper to the analytics
 * event.
 */
package com.torromex.firebase;

public class InAppInfo {
	public final String price;

	public InAppInfo(String price) {
		this.price = price;
	}
}
