package com.jp.protection.priv.pro.lserver;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jp.protection.pub.pro.lserver.LicenseData;

import org.junit.jupiter.api.Test;

/**
 * The locking rules, on a server with a short timeout.
 */
class LocalLicensingServiceTest
{
	/** Lock timeout of the test server.*/
	private static final long		TIMEOUT = 300;

	/** The server under test.*/
	private final LicensingServer	fServer;

	/**
	 * Reads the shipped licenses file.
	 */
	LocalLicensingServiceTest() throws Exception
	{
		fServer = new LicensingServer("licenses.json", TIMEOUT);	//$NON-NLS-1$
	}

	/**
	 * A request for a product.
	 */
	private static LicenseData.Request request(String aProduct)
	{
		LicenseData.Request request = new LicenseData.Request();
		request.setProduct(aProduct);
		return request;
	}

	/**
	 * Locks the product for a new unit and answers the result code.
	 */
	private int lockNew(String aProduct)
	{
		return LocalLicensingService.create(fServer, null).lockLicense(request(aProduct), null).getCode();
	}

	@Test
	void copiesRunOutAndComeBackOnRelockUnlockAndRelease() throws Exception
	{
		LocalLicensingService first = LocalLicensingService.create(fServer, null);
		LocalLicensingService second = LocalLicensingService.create(fServer, null);
		LocalLicensingService third = LocalLicensingService.create(fServer, null);
		first.getLicense(request("Viewer"), null);	//$NON-NLS-1$
		assertEquals(0, first.lockLicense(null, null).getCode());
		assertEquals(0, second.lockLicense(request("Viewer"), null).getCode());	//$NON-NLS-1$
		assertEquals(1, third.lockLicense(request("Viewer"), null).getCode());	//$NON-NLS-1$
		first.lockLicense(request("Editor"), null);	//$NON-NLS-1$
		assertEquals(0, third.lockLicense(request("Viewer"), null).getCode());	//$NON-NLS-1$
		second.unlockLicense(second.getTicket(), null);
		assertEquals(0, lockNew("Viewer"));	//$NON-NLS-1$
		LocalLicensingService.release(fServer, third);
		assertEquals(0, lockNew("Viewer"));	//$NON-NLS-1$
		assertEquals(1, lockNew("Viewer"));	//$NON-NLS-1$
	}

	@Test
	void expiredLockIsFreeWhileCheckedOutOneCounts() throws Exception
	{
		LocalLicensingService checkedOut = LocalLicensingService.create(fServer, null);
		LocalLicensingService expired = LocalLicensingService.create(fServer, null);
		checkedOut.lockLicense(request("Viewer"), null);	//$NON-NLS-1$
		checkedOut.checkoutLicense(checkedOut.getTicket(), null);
		expired.lockLicense(request("Viewer"), null);	//$NON-NLS-1$
		Thread.sleep(TIMEOUT + 100);
		assertEquals(1, expired.confirmLicenseLock(expired.getTicket(), null).getCode());
		assertEquals(0, lockNew("Viewer"));	//$NON-NLS-1$
		assertEquals(1, lockNew("Viewer"));	//$NON-NLS-1$
	}
}
