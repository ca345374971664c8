package com.jp.protection.priv.pro.lserver;

import com.jp.protection.pub.pro.lserver.LicenseData;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Licensing server: holds the licences of its licenses file and runs its module.
 */
public class LicensingServer
{
	/** Password of the <code>.keystore</code> file.*/
	public static final char[]		KEYSTORE_PWD = "lserver-pwd".toCharArray();	//$NON-NLS-1$

	/** Server states.*/
	public enum Status
	{
		/** Not started or stopped.*/
		STOPPED,
		/** Initializing its module.*/
		STARTING,
		/** Serving requests.*/
		READY,
		/** Releasing its module.*/
		STOPPING
	}

	/** The server logger.*/
	private static final Logger		LOGGER = LoggerFactory.getLogger(LicensingServer.class);

	/** The current state.*/
	private volatile Status			fStatus = Status.STOPPED;

	/** The licences that the server serves.*/
	private final LicenseData[]		fLicenses;

	/** The client units' services.*/
	private final ServerSessionManager fServerSessionManager;

	/** The module that the server runs.*/
	private BasicLicensingServerModule fModule;

	/**
	 * Constructor.
	 *
	 * @param	aLicensesFile
	 *			Path of the JSON file that lists the licences.
	 * @param	aTimeout
	 *			Lock timeout in milliseconds.
	 */
	public LicensingServer(String aLicensesFile, long aTimeout) throws IOException
	{
		fLicenses = new ObjectMapper().readValue(new File(aLicensesFile), LicenseData[].class);
		fServerSessionManager = new ServerSessionManager(aTimeout);
	}

	/**
	 * Starts the server: initializes the module, then gets READY.
	 *
	 * @param	aModule
	 *			The module to run.
	 * @param	anAttributes
	 *			Module attributes; may be <i>null</i>.
	 */
	public void start(BasicLicensingServerModule aModule, @SuppressWarnings("rawtypes") Map anAttributes)
	{
		fStatus = Status.STARTING;
		fModule = aModule;
		if (aModule.init(this, anAttributes))
			fStatus = Status.READY;
	}

	/**
	 * Stops the server: leaves READY, then releases the module.
	 */
	public void stop()
	{
		fStatus = Status.STOPPING;
		if (fModule != null)
			fModule.release();
		fStatus = Status.STOPPED;
	}

	/**
	 * Returns the licence of the given product, or <i>null</i> when there is none.
	 *
	 * @param	aProduct
	 *			Product name.
	 */
	public LicenseData findLicense(String aProduct)
	{
		for (LicenseData license : fLicenses)
		{
			if (license.getProduct().equals(aProduct))
				return license;
		}
		return null;
	}

	/**
	 * Returns the current state.
	 */
	public Status getStatus()
	{
		return fStatus;
	}

	/**
	 * Returns the server logger.
	 */
	public Logger getLogger()
	{
		return LOGGER;
	}

	/**
	 * Returns the manager of the client units' services.
	 */
	public ServerSessionManager getServerSessionManager()
	{
		return fServerSessionManager;
	}
}
