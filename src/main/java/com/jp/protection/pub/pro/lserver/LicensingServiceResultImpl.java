package com.jp.protection.pub.pro.lserver;

/**
 * Implementation of {@link LicensingServiceResult}.
 */
public class LicensingServiceResultImpl implements LicensingServiceResult
{
	/** Result code.*/
	private final int				fCode;
	/** Message.*/
	private final String			fMessage;

	/**
	 * Constructor.
	 *
	 * @param	aCode
	 *			Result code.
	 * @param	aMessage
	 *			Message.
	 */
	public LicensingServiceResultImpl(int aCode, String aMessage)
	{
		fCode = aCode;
		fMessage = aMessage;
	}

	@Override
	public int getCode()
	{
		return fCode;
	}

	@Override
	public String getMessage()
	{
		return fMessage;
	}

	/**
	 * Implementation of {@link LicensingServiceResult.LicenseResult}.
	 */
	public static class LicenseResultImpl extends LicensingServiceResultImpl implements LicenseResult
	{
		/** The licence, or <i>null</i>.*/
		private final LicenseData	fLicense;

		/**
		 * Constructor of a result with no licence.
		 *
		 * @param	aCode
		 *			Result code.
		 * @param	aMessage
		 *			Message.
		 */
		public LicenseResultImpl(int aCode, String aMessage)
		{
			this(aCode, aMessage, null);
		}

		/**
		 * Constructor.
		 *
		 * @param	aCode
		 *			Result code.
		 * @param	aMessage
		 *			Message.
		 * @param	aLicense
		 *			The licence.
		 */
		public LicenseResultImpl(int aCode, String aMessage, LicenseData aLicense)
		{
			super(aCode, aMessage);
			fLicense = aLicense;
		}

		@Override
		public LicenseData getLicense()
		{
			return fLicense;
		}
	}

	/**
	 * Implementation of {@link LicensingServiceResult.CheckoutResult}.
	 */
	public static class CheckoutResultImpl extends LicenseResultImpl implements CheckoutResult
	{
		/**
		 * Constructor of a result with no licence.
		 *
		 * @param	aCode
		 *			Result code.
		 * @param	aMessage
		 *			Message.
		 */
		public CheckoutResultImpl(int aCode, String aMessage)
		{
			super(aCode, aMessage);
		}

		/**
		 * Constructor.
		 *
		 * @param	aCode
		 *			Result code.
		 * @param	aMessage
		 *			Message.
		 * @param	aLicense
		 *			The checked out licence.
		 */
		public CheckoutResultImpl(int aCode, String aMessage, LicenseData aLicense)
		{
			super(aCode, aMessage, aLicense);
		}
	}
}
