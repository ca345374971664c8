package com.jp.protection.priv.pro.lserver.http2;

import com.jp.protection.priv.pro.lserver.BasicLicensingServerModule;
import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.priv.pro.lserver.LocalLicensingService;

import dev.util.StringUtils;

import io.vertx.core.Vertx;
import io.vertx.core.http.HttpMethod;
import io.vertx.core.http.HttpServer;
import io.vertx.core.http.HttpServerOptions;
import io.vertx.core.net.JksOptions;
import io.vertx.core.net.SocketAddress;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.handler.BodyHandler;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.MessageFormat;
import java.util.Map;

/**
 * Implementation of {@link com.jp.protection.pub.pro.lserver.LicensingServerModule} that provides HTTP interface to <i>Protection!</i>
 * Licensing Server.
 *
 */
public class HttpInterfaceModule2 extends BasicLicensingServerModule
{
	public static final String ID = "httpInterfaceModule";

	/** {@link Vertx} instance.*/
	private Vertx					fVertx;

	/** Message formatter for building licensing service bind name.*/
	private static final MessageFormat FMT_BIND_NAME = new MessageFormat("https://{0}:{1,number,#}/{2}");	//$NON-NLS-1$

	/** {@link HttpServer} instance.*/
	private HttpServer				fHttpServer;
	private HttpLicensingServiceHandler2 fHttpLicensingServiceHandler;

	/** Licencing service context name.*/
	public static final String		CONTEXT_NAME = "/LicensingServer";							//$NON-NLS-1$

	/** The host name.*/
	protected String				fHostName;

	/** The plain HTTP port.*/
	protected int					fPort = 8080;

	/** The HTTPS port that will serve licensing service requests.*/
	protected int					fSecurePort = 8181;

	/**
	 * Composes bind name from the local host address, {@link #getSecurePort} and {@link #CONTEXT_NAME} values.
	 */
	protected String composeBindName()
	{
		String host = null;
		try
		{
			//resolve the local host address
			if (StringUtils.noValue(host))
				host = InetAddress.getLocalHost().getHostAddress();
		}
		catch (Exception ex)
		{
			//this is just to get the information for the log
			warning("Unable to get localhost address", ex); //$NON-NLS-1$
		}

		return FMT_BIND_NAME.format(new Object[] {
				(host != null) ? host : "",					//$NON-NLS-1$
				fSecurePort,
				CONTEXT_NAME
		});
	}

	@Override
	public boolean init(LicensingServer aLicensingServer, @SuppressWarnings("rawtypes") Map anAttributes)
	{
		boolean result = super.init(aLicensingServer, anAttributes);
		if (result)
		{
			try
			{
				aLicensingServer.getLogger().info("STARTING Vert.x server"); //$NON-NLS-1$

				fHttpLicensingServiceHandler = new HttpLicensingServiceHandler2(this);

				fVertx = Vertx.vertx();
				Router router = Router.router(fVertx);
				router.get(CONTEXT_NAME)
				.handler(BodyHandler.create()) //collect request body
				.handler(fHttpLicensingServiceHandler)
				.method(HttpMethod.POST);
				router.get("/*").handler(rc -> rc.response().setStatusCode(403).end());
				fHttpServer = fVertx.createHttpServer(new HttpServerOptions()
																			.setSsl(true)
																			.setKeyStoreOptions(new JksOptions()
																					.setPath(".keystore")
																							.setPassword(new String(LicensingServer.KEYSTORE_PWD))));
				fHttpServer.requestHandler(router);
				fHttpServer.listen(SocketAddress.inetSocketAddress(new InetSocketAddress(fSecurePort))).toCompletionStage().toCompletableFuture().get();

				getLogger().info("BOUND: " + composeBindName());	//$NON-NLS-1$
			}
			catch (Exception e)
			{
				fHttpServer = null;
				fVertx = null;
				result = false;
				getLogger().error("Failed to start HTTP server", e); //$NON-NLS-1$
				throw new IllegalStateException(e.getMessage());
			}
		}
		return result;
	}

	@Override
	public void release()
	{
		if (fVertx != null)
		{
			fVertx.close();
		}
		// Done with releasing
		super.release();
	}

	/**
	 * Returns secure HTTPs port.
	 */
	public int getSecurePort()
	{
		return fSecurePort;
	}

	/**
	 * Sets secure HTTPs port.
	 */
	public void setSecurePort(int aSecurePort)
	{
		fSecurePort = aSecurePort;
	}

	/**
	 * Returns plain HTTP port.
	 */
	public int getPort()
	{
		return fPort;
	}

	/**
	 * Sets plain HTTP port.
	 */
	public void setPort(int aPort)
	{
		fPort = aPort;
	}

	/**
	 * Returns existing or creates a new instance of the local licensing service.
	 */
	public LocalLicensingService getLicensingService(String aTicket, Map anAttributes)
	{
		return (aTicket != null) ? LocalLicensingService.get(fLicensingServer, aTicket) : LocalLicensingService.create(fLicensingServer, anAttributes);
	}
}
