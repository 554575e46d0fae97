package com.zaldavia.sipjni;

/**
 * Java wrapper over the native "rongkejni" library. The library is loaded only in the private
 * constructor, so call getInstance() before any native method.
 */
public class ZaldaViaSipJNI {
	
	/**
	 * Listener given to rk_initialize. Native events arrive as an int code plus a string.
	 */
	public static interface StatusListener {
		
		/**
		 * The network codes 0xFD, 0xFE and 0xFF are 253, 254 and 255.
		 */
		public static final int RK_SIP_NET_UNAVAILABLE = 0xFF;
		public static final int RK_SIP_NET_REFRESHED = 0xFE;
		public static final int RK_SIP_NET_LOST = 0xFD;
	    /**
	     * 注册响应状态
	     * 
	     */
		static enum registrationResult {
			/**
			 * The constants keep their order in every enum here. Reordering them changes
			 * ordinal().
			 */
			REGISTRATION_ACCEPT,	//注册成功
			REGISTRATION_REJECT,	//注册被拒
			REGISTRATION_TIMEOUT	//注册超时
		};
		
		/**
		 * 通话状态
		 * 
		 */
		static enum callStatus {		
			CALL_FREE,			//空闲
			CALL_OUTGOING,		//呼出
			CALL_RINGING,		//呼入
			CALL_RINGBACK,		//回铃
			CALL_ANSWERED,		//通话建立
			CALL_REJECT,		//通话拒绝
			CALL_BYE,			//通话结束
			CALL_TIMEOUT,		//超时
			CALL_REQ_FAILED		//呼起失败
		};

		/**
		 * 通话类型
		 */ 
		static enum callType {
			OUTGOING_CALL,		//呼出
			INCOMING_CALL,		//呼入
			MISSED_CALL,		//未接
			REJECTED_CALL		//拒听
		};

        /**
         * 事件类型
         */

		static enum eventStatus {
			EVENT_REGISTRATION,
			EVENT_STATE,
			EVENT_MESSAGE,
			EVENT_LOG,
			EVENT_CONTROL,
			EVENT_SYSTEM
		};

		public void onEvent(int what, String event);
	}
	
	/**
	 * Created lazily. getInstance() is synchronized, so the native library is loaded only once per
	 * process.
	 */
	private static ZaldaViaSipJNI mZaldaViaJNI = null;
	 
	private ZaldaViaSipJNI() {
		System.loadLibrary("rongkejni");
	}
	
	/**
	 * The first call loads the native library, which can throw UnsatisfiedLinkError if it is
	 * missing.
	 */
	public synchronized static ZaldaViaSipJNI getInstance() {
		if (mZaldaViaJNI == null) {
			mZaldaViaJNI = new ZaldaViaSipJNI();
		}
		
		return mZaldaViaJNI;
	}	

	/**
	 * 初始化
	 * @param listener	用于监听运行过程中的状态
	 * @return	0	初始化成功
	 * 			1	初始化成功
	 * 
	 * 			2	初始化成功
	 * 			-1	失败
	 */
	public native int rk_initialize(StatusListener listener);
	
	/**
	 * 反初始化
	 * @return	0	反初始化成功
	 * 			-1	反初始化失败
	 */
	public native int rk_uninitialize();
	
	/**
	 * 注册
	 * @param userName	注册的账号
	 * @param password	注册的密码
	 * @param port	本地端口号
	 * @param domain 注册的地址
	 * @param expires 有效期
	 * @return	0	注册语句下发成功
	 * 			1	不需要注册
	 * 			-1	注册出错	
	 */
	public native int rk_register(String userName, String password, int port, String domain, int expires, int transport, int isVideo);
	
	/**
	 * 反注册
	 * @param acc_id	本地当前Account ID，用于唯一标识一条注册
	 * @return	0	反注册成功
	 * 			-1	反注册失败
	 */
	public native int rk_unregister(int acc_id);

	/**
	 * SIP 呼出
	 * @param userName	主叫号码
	 * @param password	密码
	 * @param target	被叫号码
	 * @param port	本端口号
	 * @return	0	呼出成功
	 * 			-1	呼出失败
	 * 			>0	call id 值
	 */
	public native int rk_dial(String userName, String password, String target, int port);
	
	/**
	 * SIP 呼起
	 * @param userName	主叫号码
	 * @param password	密码
	 * @param domain	服务器地址
	 * @param port	本端口号
	 * @param target	被叫号码
	 * @return	0	呼出成功
	 * 			-1	呼出失败
	 * 			>0	call id 值
	 */
	public native int rk_dial_direct(String userName, String password, String domain, int port, int transport, String target, String displayName, int isVideo);

	/**
	 * 用于响应来电
	 * @param call_id	call ID
	 * @param hangup_reason	挂断的原因，为JSON格式
	 * @return	0	响应成功
	 * 			-1	响应失败
	 */
	public native int rk_answer(int call_id, String hangup_reason, int isVideo);

	public native int rk_modify_call(int call_id, String datas);

	public native int rk_ping_call(int call_id);
	
	/**
	 * 挂断电话
	 * @param call_id	CALL ID
	 * @return	0	挂断成功
	 * 			-1	挂断失败
	 */
	public native int rk_hangup(int call_id);

	/**
	 * 用户发送短信
	 * @param call_id	CALL ID
	 * @param to	接收短信的目标
	 * @param msg	短信息为JSON格式数据
	 * @param smsc	服务器地址
	 * @return	0	发送成功
	 * 			-1	发送失败
	 */
	public native int rk_send_text(int call_id, String to, String msg, String smsc); 
	
    /**
     * 用于用户设置Caller ID
     * @param number 新的Caller ID里面的号码
     * @param display_name Caller ID里面的名字
     * @return 0	Caller ID设置成功
     * 		 <0	Caller ID设置失败
     */
	public native int rk_set_callerid(String number, String display_name);	
}
