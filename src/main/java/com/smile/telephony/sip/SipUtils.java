/*
 * Maps Q.850 release causes to SIP status codes and back, after the tables of RFC 3398
 * (7.2.4.1 for the cause a rejected incoming call is answered with, 8.2.6.1 for the cause a
 * failed or ended outgoing call reports).
 */
package com.smile.telephony.sip;

public final class SipUtils {

	private SipUtils() {}

	/**
	 * The SIP status that rejects a call for the given Q.850 cause; 500 for causes the table
	 * does not name.
	 */
	public static int convertToStatusCode(int cause) {
		switch (cause) {
			case 1: case 2: case 3: case 26:
				return 404;
			case 17:
				return 486;
			case 18:
				return 408;
			case 19: case 20: case 31:
				return 480;
			case 21: case 55: case 57: case 87:
				return 403;
			case 22: case 23:
				return 410;
			case 27:
				return 502;
			case 28:
				return 484;
			case 29: case 79:
				return 501;
			case 34: case 38: case 41: case 42: case 47: case 58: case 88:
				return 503;
			case 65: case 70:
				return 488;
			case 102:
				return 504;
			default:
				return 500;
		}
	}

	/**
	 * The Q.850 cause for a SIP status: 16 (normal clearing) for no status or a 1xx/2xx, 31
	 * (normal, unspecified) for a failure the table does not name.
	 */
	public static int convertToCauseCode(int status) {
		if (status < 300)
			return 16;
		switch (status) {
			case 401: case 402: case 403: case 407: case 603:
				return 21;
			case 404: case 485: case 604:
				return 1;
			case 400: case 481: case 500: case 503:
				return 41;
			case 405:
				return 63;
			case 406: case 415: case 501:
				return 79;
			case 408: case 504:
				return 102;
			case 410:
				return 22;
			case 413: case 414: case 416: case 420: case 421: case 423: case 488: case 505: case 513:
				return 127;
			case 480:
				return 18;
			case 482: case 483:
				return 25;
			case 484:
				return 28;
			case 486: case 600:
				return 17;
			case 502:
				return 38;
			case 606:
				return 58;
			default:
				return 31;
		}
	}
}
