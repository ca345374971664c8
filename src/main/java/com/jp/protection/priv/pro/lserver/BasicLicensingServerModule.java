package com.jp.protection.priv.pro.lserver;

import java.util.Map;

import org.slf4j.Logger;

/**
 * Base of the modules that a {@link LicensingServer} starts and stops.
 */
public class BasicLicensingServerModule
{
	/** The licensing server that runs this module.*/
	protected LicensingServer		fLicensingServer;

	/**
	 * Initializes the module for the given server.
	 *
	 * @param	aLicensingServer
	 *			The licensing server that runs this module.
	 * @param	anAttributes
	 *			Module attributes; may be <i>null</i>.
	 *
	 * @return	<i>true</i> when the module is ready.
	 */
	public boolean init(LicensingServer aLicensingServer, @SuppressWarnings("rawtypes") Map anAttributes)
	{
		fLicensingServer = aLicensingServer;
		return true;
	}

	/**
	 * Releases the module's resources.
	 */
	public void release()
	{
	}

	/**
	 * Returns the licensing server that runs this module.
	 */
	public LicensingServer getLicensingServer()
	{
		return fLicensingServer;
	}

	/**
	 * Returns the server's logger.
	 */
	public Logger getLogger()
	{
		return fLicensingServer.getLogger();
	}

	/**
	 * Logs a warning.
	 *
	 * @param	aMessage
	 *			Warning message.
	 * @param	anException
	 *			Cause of the warning.
	 */
	public void warning(String aMessage, Exception anException)
	{
		getLogger().warn(aMessage, anException);
	}
}
