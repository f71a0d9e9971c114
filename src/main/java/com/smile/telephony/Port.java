/*
 * Defines the contract for a telephony line or channel that is also a Resource. It combines
 * lifecycle calls (open, close, seize, release), inbound and outbound call control (waiting for,
 * accepting, answering, placing, progressing, holding and dropping calls) and queries for numbers,
 * names, state and disconnect cause. Beside the methods it fixes the shared int and String codes
 * that callers and implementations exchange. The interface holds no state and enforces no call
 * order; both come from each implementing class.
 */
package com.smile.telephony;

import java.util.Hashtable;
import java.util.Map;

public interface Port extends Resource {
	/**
	 * Call-state codes. The int groups in this interface overlap: STATE_CALL_IDLE, IN_SERVICE,
	 * PR_ANALOG, CALL_PRESENT, RING_ACCEPTED and GC_UNASSIGNED_NUMBER are all 1, so a value can
	 * only be read correctly when its group is known.
	 */
	public static final int STATE_CALL_IDLE = 1;
	public static final int STATE_CALL_WAITING = 2;
	public static final int STATE_CALL_OFFERED = 3;
	public static final int STATE_CALL_CONNECTED = 4;
	public static final int STATE_CALL_DIALING = 5;
	public static final int STATE_CALL_ACCEPTED = 6;
	public static final int STATE_CALL_DISCONNECTED = 7;
	public static final int STATE_CALL_ALERTING = 8;
	public static final int STATE_CALL_PROGRESS = 9;
	/**
	 * This constant is declared before HOLD but numbered 11, while STATE_CALL_HOLD is 10, so
	 * declaration order does not follow numeric order.
	 */
	public static final int STATE_CALL_PROCEEDING = 11;
	public static final int STATE_CALL_HOLD = 10;
	public static final int STATE_CALL_PROGRESS_SENT = 12;
	/**
	 * Service condition codes; FAULT is the only negative value among these constants.
	 */
	public static final int IN_SERVICE = 1;
	public static final int OUT_SERVICE = 0;
	public static final int FAULT = -1;
	/**
	 * Protocol type codes, contiguous from 0 to 8.
	 */
	public static final int PR_FXS = 0;
	public static final int PR_ANALOG = 1;
	public static final int PR_R2MF = 2;
	public static final int PR_ISDN = 3;
	public static final int PR_H323 = 4;
	public static final int PR_AUDIO = 5;
	public static final int PR_SERIAL = 6;
	public static final int PR_SIP = 7;
	public static final int PR_IPT = 8;
	/**
	 * Codes from 0 to 5; CALL_NOT_PRESENT shares 0 with OUT_SERVICE, PR_FXS and RING_NOT_ACCEPTED.
	 */
	public static final int CALL_NOT_PRESENT = 0;
	public static final int CALL_PRESENT = 1;
	public static final int CONNECT = 2;
	public static final int SILENCE_OFF = 3;
	public static final int DISCONNECT = 4;
	public static final int STOP = 5;
	/**
	 * Ring codes from 0 to 2. acceptCall takes its ring argument as a plain int, so nothing
	 * restricts it to these values.
	 */
	public static final int RING_NOT_ACCEPTED = 0;
	public static final int RING_ACCEPTED = 1;
	public static final int RING_REQUIRED = 2;
	/**
	 * Cause codes are sparse, with 4, 5 and 7 to 15 unused, so a switch or lookup over them must
	 * not assume a contiguous range.
	 */
	public static final int GC_UNASSIGNED_NUMBER = 1;
	public static final int GC_NO_ROUTE_TO_NETWORK = 2;
	public static final int GC_NO_ROUTE_TO_DEST = 3;
	public static final int GC_CHANNEL_UNACCEPTABLE = 6;
	public static final int GC_NORMAL_CLEARING = 16;
	public static final int GC_USER_BUSY = 17;
	public static final int GC_NO_RESPONSE = 18;
	public static final int GC_NO_ANSWER = 19;
	public static final int GC_SUBSCRIBER_ABSENT = 20;
	public static final int GC_CALL_REJECTED = 21;
	public static final int GC_NUMBER_CHANGED = 22;
	public static final int GC_CALL_REDIRECTED = 23;
	public static final int GC_ROUTING_ERROR = 25;
	public static final int GC_NONSELECTED_CLEARING = 26;
	public static final int GC_DEST_OUT_OF_ORDER = 27;
	public static final int GC_INVALID_NUMBER = 28;
	public static final int GC_FACILITY_REJECTED = 29;
	public static final int GC_NORMAL_UNSPECIFIED = 31;
	public static final int GC_NO_CHANNEL_AVAILABLE = 34;
	public static final int GC_NETWORK_OUT_OF_ORDER = 38;
	public static final int GC_TEMPORARY_FAILURE = 41;
	public static final int GC_NETWORK_CONGESTION = 42;
	public static final int GC_REQ_CHANNEL_NOT_AVAIL = 44;
	public static final int GC_RESOURCE_UNAVAILABLE = 47;
	public static final int GC_SERVICE_NOT_AVAILABLE = 63;
	public static final int GC_NOT_IMPLEMENTED = 79;
	public static final int GC_INCOMPATIBLE_DEST = 88;
	public static final int GC_TIMER_RECOVERY = 102;
	public static final int GC_PROTOCOL_ERROR = 111;
	public static final int GC_INTERWORKING = 127;
	/**
	 * SERVER_REJECT has no GC_ prefix and, at 149, lies above every GC_ value.
	 */
	public static final int SERVER_REJECT = 149;
	public static final String CS_INBOUND_CALL = "INBOUND";///入呼び
	public static final String CS_PROCEEDING = "PROCEEDING";///ISDNでの最初の返事
	public static final String CS_PROGRESS = "PROGRESS";///発信中
	public static final String CS_INBAND = "INBAND";//発信中(回線は閉じて番号送信)
	public static final String CS_ALERTED = "ALERTED";///呼び出し中
	public static final String CS_ANSWERED = "ANSWERED";///応答
	public static final String CS_DISCONNECT = "DISCONNECT";///接続解除
	public static final String CS_BUSY = "BUSY";///話中
	/**
	 * Some values differ from their names: this one is "NO ANSWER" with a space, CS_NORESPONDING
	 * is "NO RINGBACK" and CS_STOP is "STOPPED", so text matching must use the values.
	 */
	public static final String CS_NOANSWER = "NO ANSWER";
	public static final String CS_NORESPONDING = "NO RINGBACK";///呼び出しに対する応答無し
	public static final String CS_NODIALTONE = "NO DIAL TONE";///ダイヤルトーン無し
	public static final String CS_NOCOMPATIBLE = "COMPATIBILITY";///互換性無し
	public static final String CS_REJECTED = "REJECTED";///接続拒否
	public static final String CS_STOP = "STOPPED";///処理停止
	public static final String CS_ERROR = "ERROR";///エラー終了
	public static final String CS_VOICE = "VOICE";
	public static final String CS_FAX = "FAX";
	public static final String CS_AUTOANSWER = "AUTOANSWER";
	/**
	 * Redirection codes are sparse (0, 1, 2, 4, 9, 10, 15), so they cannot index an array without
	 * a mapping.
	 */
	public static final int REDIRECTION_UNKNOWN = 0;
	public static final int REDIRECTION_BUSY = 1;
	public static final int REDIRECTION_NOANSWER = 2;
	public static final int REDIRECTION_DEFLECTION = 4;
	public static final int REDIRECTION_OUT_OF_ORDER = 9;
	public static final int REDIRECTION_BY_CALLED_DTE = 10;
	public static final int REDIRECTION_UNCONDITIONAL = 15;

	public abstract boolean open();

	public abstract void close();

	public abstract int getStatus();

	public abstract int getPortType();

	public abstract boolean isCallDisconnected();

	public abstract int waitCall(int duration);

	public abstract String getCalledNumber();

	public abstract String getConnectedNumber();

	public abstract String getCallingNumber();

	public abstract boolean progress(int cause);

	public abstract boolean proceed();

	public abstract int acceptCall(int ring);

	public abstract boolean answerCall(int billType);

	public abstract void dropCall(int cause);

	public abstract int getDisconnectCause();

	/**
	 * Like progressCall, this returns a String rather than the boolean or int the other
	 * call-control methods return.
	 */
	public abstract String makeCall(String number, int billType,
			CallInfo callInfo);

	public abstract String progressCall(int cause);

	public abstract void setOriginNumber(String origin);

	public abstract void setDisplayName(String displayName);

	public abstract String getRemotePartyName();

	public abstract void hold();

	public abstract void resume();

	/**
	 * Raw Map and Hashtable types leave key and value types unchecked, so callers must cast
	 * entries.
	 */
	public abstract Map getProperties();

	public abstract void setProperties(Map basicProperties);

	public abstract Hashtable getCallInfo();

	public abstract String getErrorMessage();

	public abstract int getState();

	public abstract int getType();

	public abstract RouteSocket getRouteSocket();

	public abstract String getName();

	public abstract String getPortId();

	public abstract boolean seize();

	public abstract void release();
}
