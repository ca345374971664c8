package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.jp.protection.pub.pro.lserver.LicensingServiceResultImpl;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.UUID;

/**
 * One client unit's licensing service, known by a unique ticket. A unit holds one licence lock at most.
 */
public class LocalLicensingService
{
	/** Message of a request for a product that has no licence.*/
	private static final String		MSG_NO_LICENSE = "No license for the requested product";	//$NON-NLS-1$
	/** Message of a lock that no free copy allows.*/
	private static final String		MSG_NO_COPY = "No free copy of the license";				//$NON-NLS-1$
	/** Message of a call that needs a live lock.*/
	private static final String		MSG_NO_LOCK = "No live license lock";						//$NON-NLS-1$

	/** The licensing server.*/
	private final LicensingServer	fLicensingServer;
	/** Unique ticket.*/
	private final String			fTicket = UUID.randomUUID().toString();
	/** The licence that this unit last got.*/
	private LicenseData				fLicense;
	/** The locked licence, or <i>null</i>.*/
	private LicenseData				fLockedLicense;
	/** When the lock was made or last confirmed.*/
	private long					fLockTime;
	/** Whether the lock is checked out.*/
	private boolean					fCheckedOut;

	/**
	 * Constructor.
	 *
	 * @param	aLicensingServer
	 *			The licensing server.
	 */
	private LocalLicensingService(LicensingServer aLicensingServer)
	{
		fLicensingServer = aLicensingServer;
	}

	/**
	 * Creates a new unit's service and registers it with the server.
	 *
	 * @param	aLicensingServer
	 *			The licensing server.
	 * @param	anAttributes
	 *			Unit attributes; may be <i>null</i>.
	 */
	public static LocalLicensingService create(LicensingServer aLicensingServer, @SuppressWarnings("rawtypes") Map anAttributes)
	{
		LocalLicensingService service = new LocalLicensingService(aLicensingServer);
		aLicensingServer.getServerSessionManager().add(service.fTicket, service);
		return service;
	}

	/**
	 * Returns the service of a ticket.
	 *
	 * @param	aLicensingServer
	 *			The licensing server.
	 * @param	aTicket
	 *			Service ticket.
	 *
	 * @throws	IllegalArgumentException
	 *			For an unknown or released ticket.
	 */
	public static LocalLicensingService get(LicensingServer aLicensingServer, String aTicket)
	{
		LocalLicensingService service = aLicensingServer.getServerSessionManager().get(aTicket);
		if (service == null)
			throw new IllegalArgumentException("Unknown licensing service ticket: " + aTicket);	//$NON-NLS-1$
		return service;
	}

	/**
	 * Forgets a unit's service, which frees its lock.
	 *
	 * @param	aLicensingServer
	 *			The licensing server.
	 * @param	aService
	 *			Service to release.
	 */
	public static void release(LicensingServer aLicensingServer, LocalLicensingService aService)
	{
		aLicensingServer.getServerSessionManager().remove(aService.fTicket);
	}

	/**
	 * Returns the unique ticket.
	 */
	public String getTicket() throws RemoteException
	{
		return fTicket;
	}

	/**
	 * Returns the licence of the requested product, which the unit remembers.
	 *
	 * @param	aRequest
	 *			The request; <i>null</i> for the licence that the unit last got.
	 * @param	anAttributes
	 *			Request attributes.
	 */
	public LicensingServiceResult.LicenseResult getLicense(LicenseData.Request aRequest, @SuppressWarnings("rawtypes") Map anAttributes)
	{
		LicenseData license = findLicense(aRequest);
		if (license == null)
			return new LicensingServiceResultImpl.LicenseResultImpl(LicensingServiceResult.REFUSED, MSG_NO_LICENSE);
		fLicense = license;
		return new LicensingServiceResultImpl.LicenseResultImpl(LicensingServiceResult.DONE, "License found", license);	//$NON-NLS-1$
	}

	/**
	 * Tells whether a copy of the requested licence is free for this unit.
	 *
	 * @param	aRequest
	 *			The request; <i>null</i> for the licence that the unit last got.
	 * @param	anAttributes
	 *			Request attributes.
	 */
	public LicensingServiceResult canLockLicense(LicenseData.Request aRequest, @SuppressWarnings("rawtypes") Map anAttributes)
	{
		LicenseData license = findLicense(aRequest);
		if (license == null)
			return new LicensingServiceResultImpl(LicensingServiceResult.REFUSED, MSG_NO_LICENSE);
		if (fLicensingServer.getServerSessionManager().countLocks(license, this) >= license.getCopies())
			return new LicensingServiceResultImpl(LicensingServiceResult.REFUSED, MSG_NO_COPY);
		return new LicensingServiceResultImpl(LicensingServiceResult.DONE, "A copy is free");	//$NON-NLS-1$
	}

	/**
	 * Frees the lock that the unit holds, then locks a copy of the requested licence.
	 *
	 * @param	aRequest
	 *			The request; <i>null</i> for the licence that the unit last got.
	 * @param	anAttributes
	 *			Request attributes.
	 */
	public LicensingServiceResult lockLicense(LicenseData.Request aRequest, @SuppressWarnings("rawtypes") Map anAttributes)
	{
		synchronized (fLicensingServer.getServerSessionManager())
		{
			fLockedLicense = null;
			LicensingServiceResult result = canLockLicense(aRequest, anAttributes);
			if (result.getCode() != LicensingServiceResult.DONE)
				return result;
			fLockedLicense = findLicense(aRequest);
			fLockTime = System.currentTimeMillis();
			fCheckedOut = false;
			return new LicensingServiceResultImpl(LicensingServiceResult.DONE, "License locked");	//$NON-NLS-1$
		}
	}

	/**
	 * Starts the time of a live lock anew.
	 *
	 * @param	aTicket
	 *			Ticket of the locking unit.
	 * @param	anAttributes
	 *			Request attributes.
	 */
	public LicensingServiceResult confirmLicenseLock(String aTicket, @SuppressWarnings("rawtypes") Map anAttributes)
	{
		LocalLicensingService locker = get(fLicensingServer, aTicket);
		if (!locker.isLockLive())
			return new LicensingServiceResultImpl(LicensingServiceResult.REFUSED, MSG_NO_LOCK);
		locker.fLockTime = System.currentTimeMillis();
		return new LicensingServiceResultImpl(LicensingServiceResult.DONE, "License lock confirmed");	//$NON-NLS-1$
	}

	/**
	 * Frees the lock of a unit.
	 *
	 * @param	aTicket
	 *			Ticket of the locking unit.
	 * @param	anAttributes
	 *			Request attributes.
	 */
	public LicensingServiceResult unlockLicense(String aTicket, @SuppressWarnings("rawtypes") Map anAttributes)
	{
		LocalLicensingService locker = get(fLicensingServer, aTicket);
		if (locker.fLockedLicense == null)
			return new LicensingServiceResultImpl(LicensingServiceResult.REFUSED, "No license lock");	//$NON-NLS-1$
		locker.fLockedLicense = null;
		return new LicensingServiceResultImpl(LicensingServiceResult.DONE, "License unlocked");	//$NON-NLS-1$
	}

	/**
	 * Checks out the live lock of a unit, which then stays live past the timeout until it is unlocked.
	 *
	 * @param	aTicket
	 *			Ticket of the locking unit.
	 * @param	anAttributes
	 *			Request attributes.
	 */
	public LicensingServiceResult.CheckoutResult checkoutLicense(String aTicket, @SuppressWarnings("rawtypes") Map anAttributes)
	{
		LocalLicensingService locker = get(fLicensingServer, aTicket);
		if (!locker.isLockLive())
			return new LicensingServiceResultImpl.CheckoutResultImpl(LicensingServiceResult.REFUSED, MSG_NO_LOCK);
		locker.fCheckedOut = true;
		return new LicensingServiceResultImpl.CheckoutResultImpl(LicensingServiceResult.DONE, "License checked out", locker.fLockedLicense);	//$NON-NLS-1$
	}

	/**
	 * Tells whether the unit holds a lock that is checked out, or made or confirmed within the timeout.
	 */
	boolean isLockLive()
	{
		return fLockedLicense != null && (fCheckedOut
			|| System.currentTimeMillis() - fLockTime < fLicensingServer.getServerSessionManager().getTimeout());
	}

	/**
	 * Returns the locked licence, or <i>null</i>.
	 */
	LicenseData getLockedLicense()
	{
		return fLockedLicense;
	}

	/**
	 * Returns the licence of a request.
	 *
	 * @param	aRequest
	 *			The request; <i>null</i> for the licence that the unit last got.
	 */
	private LicenseData findLicense(LicenseData.Request aRequest)
	{
		return (aRequest == null) ? fLicense : fLicensingServer.findLicense(aRequest.getProduct());
	}
}
