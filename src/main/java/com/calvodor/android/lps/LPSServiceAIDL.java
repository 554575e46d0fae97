package com.calvodor.android.lps;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder interface of RKPushService, in the form AIDL gives it. The service runs in the app's
 * own process, so asInterface always finds the local Stub.
 */
public interface LPSServiceAIDL extends IInterface {
	void connect(String type, String ip, String port, String clientId, String password, String topic) throws RemoteException;

	void disconnect(String type) throws RemoteException;

	/** @return ConnectState.value() of the type's connection */
	int getConnectState(String type) throws RemoteException;

	void setDebug(boolean isDebug) throws RemoteException;

	abstract class Stub extends Binder implements LPSServiceAIDL {
		private static final String DESCRIPTOR = "com.calvodor.android.lps.LPSServiceAIDL";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static LPSServiceAIDL asInterface(IBinder obj) {
			return obj == null ? null : (LPSServiceAIDL) obj.queryLocalInterface(DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}
}
