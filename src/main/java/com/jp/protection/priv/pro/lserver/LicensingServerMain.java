package com.jp.protection.priv.pro.lserver;

import com.jp.protection.priv.pro.lserver.http2.HttpInterfaceModule2;

import java.io.IOException;

/**
 * Starts the licensing server with its HTTPS interface.
 */
public class LicensingServerMain
{
	/** Application name.*/
	private static final String		APPLICATION_NAME = "Licensing Server";	//$NON-NLS-1$
	/** Application version.*/
	private static final String		VERSION = "1.0";						//$NON-NLS-1$

	/**
	 * Starts the server and stops it on JVM shutdown.
	 *
	 * @param	anArgs
	 *			Optional licenses file (default <code>licenses.json</code>) and secure port.
	 */
	public static void main(String[] anArgs) throws IOException
	{
		LicensingServer server = start(anArgs);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
	}

	/**
	 * Creates and starts the server with its HTTPS interface.
	 *
	 * @param	anArgs
	 *			Optional licenses file (default <code>licenses.json</code>) and secure port.
	 */
	public static LicensingServer start(String[] anArgs) throws IOException
	{
		LicensingServer server = new LicensingServer((anArgs.length > 0) ? anArgs[0] : "licenses.json", ServerSessionManager.DEFAULT_TIMEOUT);	//$NON-NLS-1$
		HttpInterfaceModule2 module = new HttpInterfaceModule2();
		if (anArgs.length > 1)
			module.setSecurePort(Integer.parseInt(anArgs[1]));
		server.start(module, null);
		return server;
	}

	/**
	 * Returns the application's name and version in HTML.
	 */
	public static String getCompleteApplicationNameHtml()
	{
		return "<b>" + APPLICATION_NAME + "</b> " + VERSION;	//$NON-NLS-1$ //$NON-NLS-2$
	}
}
