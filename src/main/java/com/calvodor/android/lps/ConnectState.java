/*
 * Connection states paired with fixed integer codes 0 to 3, converted both ways by value() and
 * valueOf(int).
 */
package com.calvodor.android.lps;

public enum ConnectState {
	
	
	CONNECTED(0), CONNECTING(1), DISCONNECTING(2), DISCONNECT(3);
	
	private int value;
	
	private ConnectState(int value) {
		this.value = value;
	}
	
	public static ConnectState valueOf(int value) {
		switch (value) {
			case 0 :
				return CONNECTED;
				
			case 1 :
				return CONNECTING;
				
			case 2 :
				return DISCONNECTING;
			
			case 3 :
				return DISCONNECT;
		}
		
		// Any other code yields null.
		return null;
	}
	
	public int value() {
		return value;
	}
}
