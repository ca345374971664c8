package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the client units' services by ticket and the lock timeout.
 */
public class ServerSessionManager
{
	/** Default lock timeout: five minutes.*/
	public static final long		DEFAULT_TIMEOUT = 5 * 60 * 1000L;

	/** Services by ticket.*/
	private final Map<String, LocalLicensingService> fServices = new ConcurrentHashMap<>();

	/** Lock timeout in milliseconds.*/
	private final long				fTimeout;

	/**
	 * Constructor.
	 *
	 * @param	aTimeout
	 *			Lock timeout in milliseconds.
	 */
	public ServerSessionManager(long aTimeout)
	{
		fTimeout = aTimeout;
	}

	/**
	 * Returns the timeout in milliseconds after which a lock that is not confirmed or checked out is free.
	 */
	public long getTimeout()
	{
		return fTimeout;
	}

	/**
	 * Adds a service.
	 *
	 * @param	aTicket
	 *			Service ticket.
	 * @param	aService
	 *			Service to add.
	 */
	void add(String aTicket, LocalLicensingService aService)
	{
		fServices.put(aTicket, aService);
	}

	/**
	 * Returns the service of the ticket, or <i>null</i>.
	 *
	 * @param	aTicket
	 *			Service ticket.
	 */
	LocalLicensingService get(String aTicket)
	{
		return fServices.get(aTicket);
	}

	/**
	 * Forgets a service, which frees its lock.
	 *
	 * @param	aTicket
	 *			Service ticket.
	 */
	void remove(String aTicket)
	{
		fServices.remove(aTicket);
	}

	/**
	 * Counts the live locks of a licence.
	 *
	 * @param	aLicense
	 *			The licence.
	 * @param	anExcluded
	 *			Service whose lock is not counted.
	 */
	synchronized int countLocks(LicenseData aLicense, LocalLicensingService anExcluded)
	{
		int count = 0;
		for (LocalLicensingService service : fServices.values())
		{
			if (service != anExcluded && service.isLockLive() && service.getLockedLicense() == aLicense)
				count++;
		}
		return count;
	}
}
