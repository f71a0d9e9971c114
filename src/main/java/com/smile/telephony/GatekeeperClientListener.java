package com.smile.telephony;

/**
 * Registration listener interface.
 *
 */
public interface GatekeeperClientListener {

	/**
	 * Called when the registration has been lost.
	 *
	 * @param registrationNumber
	 *            the registration number of the outstanding gateway.
	 */
	boolean onRegistrationLost(String registrationNumber);

	/**
	 * The registration was successful.
	 *
	 * @param registrationNumber
	 */
	void onRegistrationFound(String registrationNumber);
}
