package com.jp.protection.pub.pro.lserver;

/**
 * Result of a licensing service call: a code (0 done, 1 refused, 2 error) and a message.
 */
public interface LicensingServiceResult
{
	/** Code of a call that is done.*/
	int DONE = 0;
	/** Code of a call that is refused.*/
	int REFUSED = 1;

	/**
	 * Returns the result code.
	 */
	int getCode();

	/**
	 * Returns the message.
	 */
	String getMessage();

	/**
	 * Result that adds the licence.
	 */
	interface LicenseResult extends LicensingServiceResult
	{
		/**
		 * Returns the licence, or <i>null</i>.
		 */
		LicenseData getLicense();
	}

	/**
	 * Result of a checkout, with the checked out licence.
	 */
	interface CheckoutResult extends LicenseResult
	{
	}
}
