package com.jp.protection.pub.pro.lserver;

/**
 * One licence that the server holds: the product it is for and how many copies may be locked at once.
 */
public class LicenseData
{
	/** Product name.*/
	private String					fProduct;
	/** How many copies may be locked at once.*/
	private int						fCopies;

	/**
	 * Returns the product name.
	 */
	public String getProduct()
	{
		return fProduct;
	}

	/**
	 * Sets the product name.
	 */
	public void setProduct(String aProduct)
	{
		fProduct = aProduct;
	}

	/**
	 * Returns how many copies may be locked at once.
	 */
	public int getCopies()
	{
		return fCopies;
	}

	/**
	 * Sets how many copies may be locked at once.
	 */
	public void setCopies(int aCopies)
	{
		fCopies = aCopies;
	}

	/**
	 * A client's request: the product it asks a licence for.
	 */
	public static class Request
	{
		/** Product name.*/
		private String				fProduct;

		/**
		 * Returns the product name.
		 */
		public String getProduct()
		{
			return fProduct;
		}

		/**
		 * Sets the product name.
		 */
		public void setProduct(String aProduct)
		{
			fProduct = aProduct;
		}
	}
}
