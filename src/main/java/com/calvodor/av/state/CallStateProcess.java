/*
 * Base type for the per-state call handlers: each subclass gets events through processCallEvent
 * and reads or changes call data through the shared callStateMachine. The KEY_ constants name the
 * payload slots in a CallEvent.
 */
package com.calvodor.av.state;

import com.calvodor.av.entity.CallEvent;
import com.calvodor.av.impl.CallStateMachine;

/**
 * 
 * 定义--不同状态处理不同的消息<br>
 *
 */
public abstract class CallStateProcess {

	public static final String KEY_NCR_MSG="key_ncr_msg";
	public static final String KEY_RJC_MSG="key_rjc_msg";
	public static final String KEY_RMC_MSG="key_rmc_msg";
	public static final String KEY_RMC_ASR="key_rmc_asr";
	public static final String KEY_REGISTER_RESULT="key_register_event";
	
	protected CallStateMachine callStateMachine;
	
	/**
	 * 处理呼叫相关事件
	 * 
	 * @param callEvent 呼叫事件
	 */
	public abstract void processCallEvent(CallEvent callEvent);
}
