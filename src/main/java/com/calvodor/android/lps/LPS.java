/*
 * Keeps a client-side handle to one push connection, named by a type string and carried out by a
 * bound RKPushService through the LPSServiceAIDL interface. init stores the connection parameters
 * and raises the working flag. startLPS either connects through the remote interface or, when
 * nothing is bound yet, starts and binds the service and returns false; the ServiceConnection
 * callbacks then call startLPS again with the stored parameters. unInit lowers the flag,
 * disconnects and unbinds. Listeners are kept per type in a static map shared by all instances,
 * and the package-level notify methods pass messages, connection states and auth results on to
 * them.
 */
package com.calvodor.android.lps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.calvodor.android.lps.util.RKCloudLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class LPS {
	public static final String PREFIX_TYPE = "vnd.android.calvodor.lps/";
	private static final String TAG = LPS.class.getSimpleName();

	/**
	 * Static, so it is shared by every instance; setContext and init both replace it with the
	 * application context.
	 */
	private static Context mContext = null;
	private static boolean IS_DEBUG = false;

	static final String LPS_MESSAGE_KEY = "lps.message.key";
	static final String LPS_MESSAGE_TYPE = "lps.message.type";
	static final String LPS_MESSAGE_RETAINED = "lps.message.retained";
	static final String KEY_AUTH_RESULT = "key.auth.result";
	static final String KEY_CONNECTION_STATE_INT = "key.connection.state.int";

	static final String ACTION_LPS_MESSAGE_RECEIVE = "lps.message.receive";
	static final String ACTION_LPS_CONNECTION_STATE_CHANGE = "lps.connection.state.change";
	static final String ACTION_LPS_AUTH_RESULT = "lps.auth.result.broadcast";
	static final String ACTION_LPS_PING = "lps.ping";
	static final String ACTION_LPS_RECONNECT = "lps.reconnect";
	
	public static Context getContext() {
		return mContext;
	}

	/**
	 * Holds the last parameters passed to init or startLPS; the service callbacks reuse them to
	 * connect once the binding arrives.
	 */
	private String ip = null;
	private String port = null;
	private String clientId = null;
	private String topic;
	
	/**
	 * Passed to every remote connect, disconnect and state call, so it selects which connection on
	 * the service this instance drives.
	 */
	private final String type;
	public LPS(String type) {
		this.type = type;
	}

	public static void setDebug(boolean isDebug) {
		IS_DEBUG = isDebug;
	}

	public static boolean isDebug() {
		return IS_DEBUG;
	}

	public static String getVersion() {
		return VERSION;
	}

	private static final String VERSION = "3.0.0";

	/**
	 * A null context is ignored and any earlier one is kept; otherwise the application context is
	 * stored rather than the one passed in.
	 */
	public static void setContext(Context context) {
		if (context != null) {
			mContext = context.getApplicationContext();
		}
	}

	private LPSServiceAIDL mLPSService = null;

	private String password;
	/**
	 * True between init and unInit; it stops the service callbacks from reconnecting after unInit.
	 * The same object is the lock for init, unInit and both callbacks.
	 */
	private AtomicBoolean working = new AtomicBoolean(false);
	
	/**
	 * Only stores parameters and sets working; it does not connect, so startLPS must still be
	 * called, and init must come first or the service callbacks will not retry the connection.
	 */
	public void init(Context context, String clientId, String ip, String port, String password, String topic) {
		synchronized (working) {
			working.set(true);
			
			log(Log.DEBUG, "----------------init--begin----------------");
			
			mContext = context.getApplicationContext();
			this.clientId = clientId;
			this.ip = ip;
			this.port = port;
			this.password = password;
			this.topic = topic;

			log(Log.DEBUG, "init--context="+mContext);

			log(Log.DEBUG, "----------------init--end----------------");
		}
	}
	
	private void log(int logLevel, String content) {
	    LPSLog.log(logLevel, TAG, content);
	}

	/**
	 * Clears the flag before disconnecting so that a pending service callback does not reconnect,
	 * then drops the binding that startLPS made.
	 */
	public void unInit() {
	    synchronized (working) {
	        working.set(false);
	        log(Log.DEBUG, "----------------unInit--begin---------------- type = "+type);
	        
	        stopLPS();
	        if (mBound) {
	            mBound = false;
	            mContext.unbindService(mServiceConnection);
	        }
	                
	        log(Log.DEBUG, "----------------unInit--end----------------"+"type = "+type);
        }
	}

	/**
	 * Runs on binding and on loss of the remote process; in both cases, while working is true and
	 * ip is non-empty, it calls startLPS with the stored parameters.
	 */
	private ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			log(Log.DEBUG, "----------------ServiceConnection:onServiceDisconnected--begin----------------");

			// Cleared first so the startLPS call below finds no service and starts and binds it
			// again instead of calling a dead interface.
			mLPSService = null;

			synchronized (working) {
			    if(working.get()) {
			        if (!TextUtils.isEmpty(ip)) {
			            // 如果服务重新连接之后，判断IP是否为空，为空则不用连接服务器
			            log(Log.INFO, "ServiceConnection:onServiceDisconnected--ip is not null, and call startLPS()");

			            startLPS(clientId, ip, port, password, topic);
			        } else {
			            log(Log.WARN, "ServiceConnection:onServiceDisconnected--ip was null, so not call startLPS()");
			        }
			    } else {
                    log(Log.WARN, "onServiceDisconnected--working was false, so do nothing.");
			    }
			}
			
			log(Log.DEBUG, "----------------ServiceConnection:onServiceDisconnected--end----------------");
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			log(Log.DEBUG, "----------------ServiceConnection:onServiceConnected--begin----------------");

			mLPSService = LPSServiceAIDL.Stub.asInterface(service);
			
			try {
				// Pushes the current debug flag across before connecting; a remote failure here is
				// only printed and the connection attempt still goes ahead.
				mLPSService.setDebug(IS_DEBUG);
			} catch (RemoteException e) {
				e.printStackTrace();
			}

            synchronized (working) {
                if(working.get()) {
                    if (!TextUtils.isEmpty(ip)) {
                        // 如果服务重新连接之后，判断IP是否为空，为空则不用连接服务器
                        log(Log.INFO, "ServiceConnection:onServiceConnected--ip is not null, and call startLPS()");

                        startLPS(clientId, ip, port, password, topic);
                    } else {
                        log(Log.WARN, "ServiceConnection:onServiceConnected--ip was null, so not call startLPS()");
                    }
                } else {
                    log(Log.WARN, "ServiceConnection:onServiceConnected--working was false, so do nothing.");
                }
            }
			
			log(Log.DEBUG, "----------------ServiceConnection:onServiceConnected--end----------------");
		}
	};
	

	/**
	 * Returns true only when a connect request was handed to the service. Example: on a first call
	 * with no binding it saves the parameters, starts and binds RKPushService and returns false;
	 * when onServiceConnected runs, it calls this method again and the request is sent.
	 */
	public boolean startLPS(String clientId, String ip, String port, String password, String topic) {
		log(Log.DEBUG, "----------------startLPS--begin----------------");

		log(Log.DEBUG, String.format("startLPS--clientId=%s, ip=%s, port=%s", clientId, ip, port));

		// Stored before the binding check so the later callback retry uses these values.
		this.ip = ip;
		this.port = port;
		this.clientId = clientId;
		this.password = password;
		this.topic = topic;

		if (mLPSService == null) {
			log(Log.DEBUG, "startLPS--remote service is not connect, then start service and return false.");

			startLPSService();

			return false;
		}
		
		try {
			// ip, port, clientId and topic must be non-empty, while password may be empty; this
			// check runs only once the service is bound.
			if(TextUtils.isEmpty(ip) || TextUtils.isEmpty(port) || TextUtils.isEmpty(clientId) || TextUtils.isEmpty(topic)) {
				log(Log.WARN, "startLPS--but connect info not complete.");
				
				return false;
			}
			
			mLPSService.connect(type, ip, port, clientId, password, topic);
		} catch (RemoteException e) {
			log(Log.WARN, "startLPS--connect exception, info="+e.getMessage());

			e.getStackTrace();

			return false;
		}

		log(Log.DEBUG, "----------------startLPS--end----------------");

		return true;
	}
	
	/**
	 * Reports CONNECTING while unbound or when the remote call fails, and returns null if the
	 * service answers a code outside 0 to 3.
	 */
	public ConnectState getConnectState() {
		if(mLPSService == null) {
			return ConnectState.CONNECTING;
		}
		
		try {
			return ConnectState.valueOf(mLPSService.getConnectState(type));
		} catch (RemoteException e) {
			log(Log.WARN, "startLPS--connect exception, info="+e.getMessage());

			e.getStackTrace();

			return ConnectState.CONNECTING;
		}
	}

	/**
	 * Asks the service to drop only this type's connection; with no binding it does nothing and
	 * still returns true.
	 */
	private boolean stopLPS() {
		log(Log.DEBUG, "----------------stopLPS--begin----------------");

		try {
            if(mLPSService != null) { // 未注册LPS服务的时候，unInit时这里会为空
                mLPSService.disconnect(type);
            }
		} catch (RemoteException e) {
		    log(Log.WARN, "stopLPS--disconnect exception, info="+e.getMessage());

			e.getStackTrace();

			return false;
		}

		log(Log.DEBUG, "----------------stopLPS--end----------------");

		return true;
	}

	private Intent daemonServiceIntent;
	private boolean mBound = false;

	/**
	 * Synchronized on this instance, a lock separate from working, so it can run inside the
	 * callbacks' working block without nesting on the same monitor.
	 */
	private synchronized void startLPSService() {
		log(Log.DEBUG, "----------------startLPSService--begin----------------");

		// Built once with the context current at that moment and reused afterwards.
		if (daemonServiceIntent == null) {
			daemonServiceIntent = new Intent(mContext, RKPushService.class);
		}

		// 先启动服务，再绑定服务
		mContext.startService(daemonServiceIntent);

		if (mLPSService == null) {
			boolean bindResultFlag = mContext.bindService(daemonServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

			log(Log.INFO, "startLPSService--bind service result=" + bindResultFlag);

			// The OR keeps mBound true once any bind has succeeded, so unInit unbinds even if a
			// later bind attempt failed.
			mBound |= bindResultFlag;
			if (!bindResultFlag) {
				mLPSService = null;
			}
		} else {
			log(Log.INFO, "startLPSService--not bind service because mLPSService was not null, and service was binded.");
		}

		log(Log.DEBUG, "----------------startLPSService--end----------------");
	}

	/**
	 * Static, so listeners registered for a type hear events from every LPS instance of that type;
	 * each set is a HashSet, so registering the same listener twice keeps one entry.
	 */
	private static final Map<String, Set<RKPushMessageListener>> listeners = new HashMap<>();
	
	public static boolean registerNPSMessageListener(String type, RKPushMessageListener listener) {
		if(TextUtils.isEmpty(type) || listener == null) {
			LPSLog.log(Log.WARN, TAG, "type = "+type+" or listener was null, so registerNPSMessageListener do nothing.");
			
			return false;
		}
		
		synchronized (listeners) {
			// The set for a type is created on first use and never removed, even when unregister
			// empties it.
			Set<RKPushMessageListener> set = listeners.get(type);
			if(set == null) {
				set = new HashSet<>();
				
				listeners.put(type, set);
			}
			
			set.add(listener);
		}
		
		return true;
	}
	
	public static boolean unRegisterNPSMessageListener(String type, RKPushMessageListener listener) {
		if(TextUtils.isEmpty(type) || listener == null) {
			LPSLog.log(Log.WARN, TAG, "type = "+type+" or listener was null, so unRegisterNPSMessageListener do nothing.");
			
			return false;
		}
		
		synchronized (listeners) {
			final Set<RKPushMessageListener> set = listeners.get(type);
			if(set == null) {
				return false;
			} else {
				// False when the type has no set or the listener was not registered.
				return set.remove(listener);
			}
		}
	}
	
	/**
	 * Listeners are called while the listeners lock is held, so registration from other threads
	 * waits until every callback returns.
	 */
	static void notifiyNPSMessage(String type, String message) {
		RKCloudLog.i(TAG, "notifiNPSMessage type : "+type+", message : "+message);
		
		synchronized (listeners) {
			Set<RKPushMessageListener> set = listeners.get(type);
			if(set == null || set.size() == 0) {
				RKCloudLog.w(TAG, "listener was empty, so notifiNPSMessage do nothing.");
			} else {
				for(RKPushMessageListener listener : set) {
					listener.onReciveMessage(type, message);
				}
			}
		}
	}
	
	
	/**
	 * Same fan-out as message delivery, passing the new state to each listener of the type.
	 */
	static void notifiyNPSConnectStateChange(String type, ConnectState connectState) {
		synchronized (listeners) {
			Set<RKPushMessageListener> set = listeners.get(type);
			if(set == null || set.size() == 0) {
				RKCloudLog.w(TAG, "listener was empty, so notifiNPSConnectStateChange do nothing.");
			} else {
				for(RKPushMessageListener listener : set) {
					listener.onConnectionChange(type, connectState);
				}
			}
		}
	}
	
	/**
	 * Same fan-out again, passing the auth result to each listener of the type.
	 */
	static void notifyNPSAuthResult(String type, boolean result) {
		synchronized (listeners) {
			Set<RKPushMessageListener> set = listeners.get(type);
			if(set == null || set.size() == 0) {
				RKCloudLog.w(TAG, "listener was empty, so notifyNPSAuthResult do nothing.");
			} else {
				for(RKPushMessageListener listener : set) {
					listener.onReciveAuthResult(type, result);
				}
			}
		}
	}
}
