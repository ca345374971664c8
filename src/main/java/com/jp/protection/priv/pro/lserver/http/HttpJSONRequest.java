package com.jp.protection.priv.pro.lserver.http;

import com.jp.protection.pub.pro.lserver.LicenseData;

import java.util.Map;

/**
 * JSON body of a thin client's request.
 */
public class HttpJSONRequest
{
	/** Licensing service ticket.*/
	private String					fTicket;
	/** Licence request.*/
	private LicenseData.Request		fRequest;
	/** Attributes as name-value pairs.*/
	private Map<String, String>		fAttributes;

	/**
	 * Returns the ticket.
	 */
	public String getTicket()
	{
		return fTicket;
	}

	/**
	 * Sets the ticket.
	 */
	public void setTicket(String aTicket)
	{
		fTicket = aTicket;
	}

	/**
	 * Returns the licence request.
	 */
	public LicenseData.Request getRequest()
	{
		return fRequest;
	}

	/**
	 * Sets the licence request.
	 */
	public void setRequest(LicenseData.Request aRequest)
	{
		fRequest = aRequest;
	}

	/**
	 * Returns the attributes.
	 */
	public Map<String, String> getAttributes()
	{
		return fAttributes;
	}

	/**
	 * Sets the attributes.
	 */
	public void setAttributes(Map<String, String> anAttributes)
	{
		fAttributes = anAttributes;
	}
}
