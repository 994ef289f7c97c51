package com.ibm.lf.cadk.core;

/**
 * Values passed to configure the system services.
 *
 */

public enum ServiceSetting {
	/**
	 * Denies all users access to a service.
	 */
	DISABLED(0),
	/**
	 * Restricts a service to the trusted host(s).
	 */
	TRUSTEDHOST(1),
	/**
	 * Allows all users access to a service.
	 */
	ENABLED(2);

	/**
	 * Each constant carries the integer code sent to the service: 0, 1 or 2.
	 */
	private int setting;

	ServiceSetting(int setting) {
		this.setting = setting;
	}

	public int getSetting() {

		return this.setting;
	}
}
