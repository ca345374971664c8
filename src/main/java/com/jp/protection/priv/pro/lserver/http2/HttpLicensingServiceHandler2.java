package com.jp.protection.priv.pro.lserver.http2;

import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.priv.pro.lserver.LicensingServerMain;
import com.jp.protection.priv.pro.lserver.LocalLicensingService;
import com.jp.protection.priv.pro.lserver.http.HttpJSONRequest;
import com.jp.protection.priv.pro.lserver.http.HttpLicensingService;
import com.jp.protection.pub.pro.lserver.LicenseData;
import com.jp.protection.pub.pro.lserver.LicensingServiceResult;
import com.jp.protection.pub.pro.lserver.LicensingServiceResultImpl;
import com.sun.net.httpserver.HttpExchange;

import dev.util.StringUtils;

import io.vertx.core.Handler;
import io.vertx.core.http.HttpServerResponse;
import io.vertx.ext.web.RoutingContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.text.MessageFormat;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * HTTP handler of {@link com.jp.protection.pub.pro.lserver.LicensingService} methods' requests and responses from thin clients.
 *
 * @see	HttpInterfaceModule2
 */
public class HttpLicensingServiceHandler2 implements HttpLicensingService, Handler<RoutingContext>
{
	/** Licencing service context name.*/
	public static final String		CONTEXT_NAME = "/LicensingServer";						//$NON-NLS-1$
	/** Name of the parameter that will provide the name of the method that the client wants to invoke.*/
	protected static final String	HTTP_PARAM_ACTION = "action";							//$NON-NLS-1$
	/** Action to invoke {@link com.jp.protection.pub.pro.lserver.LicensingService#createLicensingService} method.*/
	protected static final String	HTTP_ACTION_CREATE_SERVICE = "createLicensingService";	//$NON-NLS-1$
	/** Action to invoke {@link com.jp.protection.pub.pro.lserver.LicensingService#releaseLicensingService} method.*/
	protected static final String	HTTP_ACTION_RELEASE_SERVICE = "releaseLicensingService";//$NON-NLS-1$
	/** Action to invoke {@link com.jp.protection.pub.pro.lserver.LicensingService#getTimeout} method.*/
	protected static final String	HTTP_ACTION_GET_TIMEOUT = "getTimeout";					//$NON-NLS-1$
	/** Action to invoke {@link com.jp.protection.pub.pro.lserver.LicensingService#getLicense} method.*/
	protected static final String	HTTP_ACTION_GET_LICENSE = "getLicense";					//$NON-NLS-1$
	/** Action to invoke {@link com.jp.protection.pub.pro.lserver.LicensingService#lockLicense} method.*/
	protected static final String	HTTP_ACTION_LOCK_LICENSE = "lockLicense";				//$NON-NLS-1$
	/** Action to invoke {@link com.jp.protection.pub.pro.lserver.LicensingService#canLockLicense} method.*/
	protected static final String	HTTP_ACTION_CAN_LOCK_LICENSE = "canLockLicense";		//$NON-NLS-1$
	/** Action to invoke {@link com.jp.protection.pub.pro.lserver.LicensingService#confirmLicenseLock} method.*/
	protected static final String	HTTP_ACTION_CONFIRM_LOCK_LICENSE = "confirmLicenseLock";//$NON-NLS-1$
	/** Action to invoke {@link com.jp.protection.pub.pro.lserver.LicensingService#unlockLicense} method.*/
	protected static final String	HTTP_ACTION_UNLOCK_LICENSE = "unlockLicense";			//$NON-NLS-1$
	/** Action to invoke {@link com.jp.protection.pub.pro.lserver.LicensingService#checkoutLicense} method.*/
	protected static final String	HTTP_ACTION_CHECKOUT_LICENSE = "checkoutLicense";		//$NON-NLS-1$

	/** {@link HttpInterfaceModule2} reference.*/
	protected HttpInterfaceModule2	fHttpInterfaceModule;
	/** JSON object mapper.*/
	protected ObjectMapper			fObjectMapper;

	/**
	 * Constructor.
	 *
	 * @param	anHttpInterfaceModule
	 *			{@link HttpInterfaceModule2} instance.
	 */
	public HttpLicensingServiceHandler2(HttpInterfaceModule2 anHttpInterfaceModule)
	{
		fHttpInterfaceModule = anHttpInterfaceModule;
		fObjectMapper = new ObjectMapper();
	}

	@Override
	public void handle(RoutingContext aRoutingContext)
	{
		HttpServerResponse response = aRoutingContext.response();
		if (fHttpInterfaceModule.getLicensingServer().getStatus() != LicensingServer.Status.READY)
		{
			response.setStatusCode(503).end();
			return;
		}

		String action = null;
		String query = aRoutingContext.request().query();
		if (!StringUtils.noValue(query))
		{
			String[] params = query.split("=");
			if(	params.length == 2 &&
				params[0].equals(HTTP_PARAM_ACTION))
			{
				action = params[1];
			}
		}

		response.putHeader("Content-Type", "text/plain");
		try
		{
			if (HTTP_ACTION_CREATE_SERVICE.equalsIgnoreCase(action))
			{
				processCreateLicensingServiceRequest(aRoutingContext);
			}
			else if (HTTP_ACTION_RELEASE_SERVICE.equalsIgnoreCase(action))
			{
				processReleaseLicensingServiceRequest(aRoutingContext);
			}
			else if (HTTP_ACTION_GET_TIMEOUT.equalsIgnoreCase(action))
			{
				processGetTimeoutRequest(aRoutingContext);
			}
			else if (HTTP_ACTION_GET_LICENSE.equalsIgnoreCase(action))
			{
				processGetLicenseRequest(aRoutingContext);
			}
			else if (HTTP_ACTION_LOCK_LICENSE.equalsIgnoreCase(action))
			{
				processLockLicenseRequest(aRoutingContext);
			}
			else if (HTTP_ACTION_CAN_LOCK_LICENSE.equalsIgnoreCase(action))
			{
				processCanLockLicenseRequest(aRoutingContext);
			}
			else if (HTTP_ACTION_CONFIRM_LOCK_LICENSE.equalsIgnoreCase(action))
			{
				processConfirmLicenseLockRequest(aRoutingContext);
			}
			else if (HTTP_ACTION_UNLOCK_LICENSE.equalsIgnoreCase(action))
			{
				processUnlockLicenseRequest(aRoutingContext);
			}
			else if (HTTP_ACTION_CHECKOUT_LICENSE.equalsIgnoreCase(action))
			{
				processCheckoutLicenseRequest(aRoutingContext);
			}
			else
			{
				processBadRequest(aRoutingContext);
			}
		}
		catch (Exception e)
		{
			if (!response.ended())
				response.setStatusCode(500).end();
		}
	}

	public void handle(HttpExchange anExchange) throws IOException 
	{
		// unused
	}

	/** Message formatter for "bad request" message.*/
	protected static MessageFormat FMT_BAD_REQUEST = new MessageFormat(
		"<html>{0}<br>" + //$NON-NLS-1$
		"Use Protection! Licensing Server Management Console to manage this server.</html>"); //$NON-NLS-1$

	/**
	 * Processes invalid request.
	 *
	 * @param	aRoutingContext
	 *			{@link RoutingContext} instance represented HTTP request/response with {@link Buffer} for the body.
	 */
	private void processBadRequest(RoutingContext aRoutingContext) throws IOException
	{
		aRoutingContext.response().putHeader("Content-Type", "text/html").setStatusCode(400).end(FMT_BAD_REQUEST.format(new Object[] {
			LicensingServerMain.getCompleteApplicationNameHtml()
		}));
	}

	/**
	 * Processes request to create remote unit-specific {@link com.jp.protection.pub.pro.lserver.LicensingService} component.
	 *
	 * @param	aRoutingContext
	 *			{@link RoutingContext} instance represented HTTP request/response with {@link Buffer} for the body.
	 */
	protected void processCreateLicensingServiceRequest(RoutingContext aRoutingContext) throws Exception
	{
		InputStream in = new ByteArrayInputStream(aRoutingContext.getBody().getBytes());
		HttpJSONRequest jsonRequest;
		try
		{
			jsonRequest = fObjectMapper.readValue(in, HttpJSONRequest.class);
		}
		finally
		{
			if (in != null) in.close();
		}
		String ticket = createLicensingService(jsonRequest.getAttributes());
		if(null == ticket)
		{
			aRoutingContext.response().setStatusCode(500);
			aRoutingContext.response().end();
		}
		else
		{
			aRoutingContext.response().setStatusCode(200);
			aRoutingContext.response().end(ticket);
		}
	}

	/**
	 * Processes request to release unit-specific {@link com.jp.protection.pub.pro.lserver.LicensingService} component.
	 *
	 * @param	aRoutingContext
	 *			{@link RoutingContext} instance represented HTTP request/response with {@link Buffer} for the body.
	 */
	protected void processReleaseLicensingServiceRequest(RoutingContext aRoutingContext) throws Exception
	{
		InputStream in = new ByteArrayInputStream(aRoutingContext.getBody().getBytes());
		HttpJSONRequest jsonRequest;
		try
		{
			jsonRequest = fObjectMapper.readValue(in, HttpJSONRequest.class);
		}
		finally
		{
			if (in != null) in.close();
		}
		releaseLicensingService(jsonRequest.getTicket(), jsonRequest.getAttributes());
		aRoutingContext.response().setStatusCode(200).end();
	}

	/**
	 * Processes request to get the timeout value, after which <i>Protection!</i> locked license may be unlocked by the Server.
	 *
	 * @param	aRoutingContext
	 *			{@link RoutingContext} instance represented HTTP request/response with {@link Buffer} for the body.
	 */
	protected void processGetTimeoutRequest(RoutingContext aRoutingContext) throws Exception
	{
			aRoutingContext.response().setStatusCode(200).end(String.valueOf(getTimeout()));
	}

	/**
	 * Processes request to get license.
	 *
	 * @param	aRoutingContext
	 *			{@link RoutingContext} instance represented HTTP request/response with {@link Buffer} for the body.
	 */
	protected void processGetLicenseRequest(RoutingContext aRoutingContext) throws Exception
	{
		InputStream in = new ByteArrayInputStream(aRoutingContext.getBody().getBytes());
		HttpJSONRequest jsonRequest;
		try
		{
			jsonRequest = fObjectMapper.readValue(in, HttpJSONRequest.class);
		}
		finally
		{
			if (in != null) in.close();
		}
		try
		{
			LicensingServiceResult.LicenseResult result = getLicense(jsonRequest.getTicket(), jsonRequest.getRequest(), jsonRequest.getAttributes());
			if (result == null)
			{
				aRoutingContext.response().setStatusCode(500).end();
			}
			else
			{
				sendResult(result, aRoutingContext);
			}
		}
		catch (RuntimeException e)
		{
			fHttpInterfaceModule.getLogger().error("getLicense", e); //$NON-NLS-1$
			sendResult(new LicensingServiceResultImpl.LicenseResultImpl(2, e.getMessage()), aRoutingContext);
		}
	}

	/**
	 * Processes request to lock license.
	 *
	 * @param	aRoutingContext
	 *			{@link RoutingContext} instance represented HTTP request/response with {@link Buffer} for the body.
	 */
	protected void processLockLicenseRequest(RoutingContext aRoutingContext) throws Exception
	{
		InputStream in = new ByteArrayInputStream(aRoutingContext.getBody().getBytes());
		HttpJSONRequest jsonRequest;
		try
		{
			jsonRequest = fObjectMapper.readValue(in, HttpJSONRequest.class);
		}
		finally
		{
			if (in != null) in.close();
		}
		try
		{
			LicensingServiceResult result = lockLicense(jsonRequest.getTicket(), jsonRequest.getRequest(), jsonRequest.getAttributes());
			if (result == null)
			{
				aRoutingContext.response().setStatusCode(500).end();
			}
			else
			{
				sendResult(result, aRoutingContext);
			}
		}
		catch (RuntimeException e)
		{
			fHttpInterfaceModule.getLogger().error("lockLicense", e); //$NON-NLS-1$
			sendResult(new LicensingServiceResultImpl(2, e.getMessage()), aRoutingContext);
		}
	}

	/**
	 * Processes request to check if license can be locked at the moment.
	 *
	 * @param	aRoutingContext
	 *			{@link RoutingContext} instance represented HTTP request/response with {@link Buffer} for the body.
	 */
	protected void processCanLockLicenseRequest(RoutingContext aRoutingContext) throws Exception
	{
		InputStream in = new ByteArrayInputStream(aRoutingContext.getBody().getBytes());
		HttpJSONRequest jsonRequest;
		try
		{
			jsonRequest = fObjectMapper.readValue(in, HttpJSONRequest.class);
		}
		finally
		{
			if (in != null) in.close();
		}
		try
		{
			LicensingServiceResult result = canLockLicense(jsonRequest.getTicket(), jsonRequest.getRequest(), jsonRequest.getAttributes());
			if (result == null)
			{
				aRoutingContext.response().setStatusCode(500).end();
			}
			else
			{
				sendResult(result, aRoutingContext);
			}
		}
		catch (RuntimeException e)
		{
			fHttpInterfaceModule.getLogger().error("canLockLicense", e); //$NON-NLS-1$
			sendResult(new LicensingServiceResultImpl(2, e.getMessage()), aRoutingContext);
		}
	}

	/**
	 * Processes request to confirm license lock.
	 *
	 * @param	aRoutingContext
	 *			{@link RoutingContext} instance represented HTTP request/response with {@link Buffer} for the body.
	 */
	protected void processConfirmLicenseLockRequest(RoutingContext aRoutingContext) throws Exception
	{
		InputStream in = new ByteArrayInputStream(aRoutingContext.getBody().getBytes());
		HttpJSONRequest jsonRequest;
		try
		{
			jsonRequest = fObjectMapper.readValue(in, HttpJSONRequest.class);
		}
		finally
		{
			if (in != null) in.close();
		}
		try
		{
			LicensingServiceResult result = confirmLicenseLock(jsonRequest.getTicket(), jsonRequest.getAttributes());
			if (result == null)
			{
				aRoutingContext.response().setStatusCode(500).end();
			}
			else
			{
				sendResult(result, aRoutingContext);
			}
		}
		catch (RuntimeException e)
		{
			fHttpInterfaceModule.getLogger().error("confirmLicenseLock", e); //$NON-NLS-1$
			sendResult(new LicensingServiceResultImpl(2, e.getMessage()), aRoutingContext);
		}
	}

	/**
	 * Processes request to unlock license.
	 *
	 * @param	aRoutingContext
	 *			{@link RoutingContext} instance represented HTTP request/response with {@link Buffer} for the body.
	 */
	protected void processUnlockLicenseRequest(RoutingContext aRoutingContext) throws Exception
	{
		InputStream in = new ByteArrayInputStream(aRoutingContext.getBody().getBytes());
		HttpJSONRequest jsonRequest;
		try
		{
			jsonRequest = fObjectMapper.readValue(in, HttpJSONRequest.class);
		}
		finally
		{
			if (in != null) in.close();
		}
		try
		{
			LicensingServiceResult result = unlockLicense(jsonRequest.getTicket(), jsonRequest.getAttributes());
			if (result == null)
			{
				aRoutingContext.response().setStatusCode(500).end();
			}
			else
			{
				sendResult(result, aRoutingContext);
			}
		}
		catch (RuntimeException e)
		{
			fHttpInterfaceModule.getLogger().error("unlockLicense", e); //$NON-NLS-1$
			sendResult(new LicensingServiceResultImpl(2, e.getMessage()), aRoutingContext);
		}
	}

	/**
	 * Processes request to checkout license.
	 *
	 * @param	aRoutingContext
	 *			{@link RoutingContext} instance represented HTTP request/response with {@link Buffer} for the body.
	 */
	protected void processCheckoutLicenseRequest(RoutingContext aRoutingContext) throws Exception
	{
		InputStream in = new ByteArrayInputStream(aRoutingContext.getBody().getBytes());
		HttpJSONRequest jsonRequest;
		try
		{
			jsonRequest = fObjectMapper.readValue(in, HttpJSONRequest.class);
		}
		finally
		{
			if (in != null) in.close();
		}
		try
		{
			LicensingServiceResult.CheckoutResult result = checkoutLicense(jsonRequest.getTicket(), jsonRequest.getAttributes());
			if (result == null)
			{
				aRoutingContext.response().setStatusCode(500).end();
			}
			else
			{
				sendResult(result, aRoutingContext);
			}
		}
		catch (RuntimeException e)
		{
			fHttpInterfaceModule.getLogger().error("checkoutLicense", e); //$NON-NLS-1$
			sendResult(new LicensingServiceResultImpl.CheckoutResultImpl(2, e.getMessage()), aRoutingContext);
		}
	}

	/**
	 * Sends serialized result object back to the client.
	 *
	 * @param	aResult
	 *			Result object to serialize.
	 * @param	aRoutingContext
	 *			{@link RoutingContext} instance represented HTTP request/response with {@link Buffer} for the body.
	 */
	protected void sendResult(LicensingServiceResult aResult, RoutingContext aRoutingContext) throws Exception
	{
		aRoutingContext.response().setStatusCode(200).end(fObjectMapper.writeValueAsString(aResult));
	}


	// Implementation of LicensingService
	//-----------------------------------

	/** Name of the attribute that will hold the HTTP Server Session ID in case of thin client.*/
	public static final String		ATTR_SERVER_SESSION_ID = "$$http.serverSessionID$$";	//$NON-NLS-1$

	/**
	 * Creates unit-specific {@link LicensingService} instance and returns its ticket.
	 *
	 * @param	anAttributes
	 *			{@link Map} of attribute presented as name-value pairs of {@link String} objects.
	 *
	 * @return	Ticket of the newly created {@link LicensingService} instance.
	 */
	public String createLicensingService(Map anAttributes)
	{
		LocalLicensingService service = fHttpInterfaceModule.getLicensingService(null, anAttributes);
		try
		{
			return service.getTicket();
		}
		catch (RemoteException ex)
		{
			fHttpInterfaceModule.getLogger().error("Failed to receive the ticket", ex); //$NON-NLS-1$
			return null;
		}
	}

	/**
	 * Releases unit-specific {@link LicensingService} instance.
	 *
	 * @param	aTicket
	 *			{@link LicensingService} instance ticket.
	 *
	 * @param	anAttributes
	 *			{@link Map} of attribute presented as name-value pairs of {@link String} objects.
	 */
	public void releaseLicensingService(String aTicket, Map anAttributes)
	{
		LocalLicensingService service = fHttpInterfaceModule.getLicensingService(aTicket, anAttributes);
		LocalLicensingService.release(fHttpInterfaceModule.getLicensingServer(), service);
	}

	/**
	 * Returns the timeout value, after which <i>Protection!</i> locked license may be unlocked by the Server.
	 */
	public long getTimeout()
	{
		return fHttpInterfaceModule.getLicensingServer().getServerSessionManager().getTimeout();
	}

	/**
	 * Returns license for the requested product configuration(s) and user type and the user's credentials and environment.
	 *
	 * @param	aTicket
	 *			{@link LicensingService} instance ticket.
	 * @param	aLicenseRequest
	 *			{@link LicenseData.Request} instance.
	 * @param	anAttributes
	 *			{@link Map} of attribute presented as name-value pairs of {@link String} objects.
	 */
	public LicensingServiceResult.LicenseResult getLicense(String aTicket, LicenseData.Request aLicenseRequest, Map anAttributes)
	{
		LocalLicensingService service = fHttpInterfaceModule.getLicensingService(aTicket, anAttributes);
		return service.getLicense(aLicenseRequest, anAttributes);
	}

	/**
	 * Locks the license object that the requested product configuration(s) and user type and the user's credentials and environment
	 * have been used to obtain license.
	 *
	 * @param	aTicket
	 *			{@link LicensingService} instance ticket.
	 * @param	aLicenseRequest
	 *			{@link LicenseData.Request} instance. May be <i>null</i> for thin clients - to let the server to choose
	 *			license to lock from the index .
	 * @param	anAttributes
	 *			{@link Map} of attribute presented as name-value pairs of {@link String} objects.
	 */
	public LicensingServiceResult lockLicense(String aTicket, LicenseData.Request aLicenseRequest, Map anAttributes)
	{
		LocalLicensingService service = fHttpInterfaceModule.getLicensingService(aTicket, anAttributes);
		return service.lockLicense(aLicenseRequest, anAttributes);
	}

	/**
	 * Checks if the {@link #lockLicense} method is possible to be called with no errors. That means that the requested
	 * license is available and the license-locking feature is available.
	 * This method should be called right before the corresponding {@link #getLicense} method and only at a startup time
	 * or once in minutes to avoid too frequent remote calls to licensing servers.
	 *
	 * @param	aTicket
	 *			{@link LicensingService} instance ticket.
	 * @param	aLicenseRequest
	 *			{@link LicenseData.Request} instance. May be <i>null</i> for thin clients - to let the server to choose
	 *			license to lock from the index .
	 * @param	anAttributes
	 *			{@link Map} of attribute presented as name-value pairs of {@link String} objects.
	 */
	public LicensingServiceResult canLockLicense(String aTicket, LicenseData.Request aLicenseRequest, Map anAttributes)
	{
		LocalLicensingService service = fHttpInterfaceModule.getLicensingService(aTicket, anAttributes);
		return service.canLockLicense(aLicenseRequest, anAttributes);
	}

	/**
	 * Confirms (validates) previously locked license object. The licensing server should be able to
	 * recover license locks in case it was possible to get license, for example, in case of running on top
	 * of some kind of infrastructure that is reported to be valid for the whole network. In this case a locking client
	 * must have passed a unique ID of the locked license, which he can provide later in the runtime to the
	 * licensing server and pass an application type name of the corresponding license and user credentials data to make
	 * sure the client can used that ID to recover his own lock. The licensing server should be able to allow license to
	 * be obtained for other clients only after the locking client uses the <code>unlockLicense</code> method, or after
	 * all locking user sessions that this client is able to handle are lost for the configured timeout.
	 *
	 * @param	aTicket
	 *			{@link LicensingService} instance ticket.
	 * @param	anAttributes
	 *			{@link java.util.Map} of attribute presented as name-value pairs of {@link String} objects.
	 */
	public LicensingServiceResult confirmLicenseLock(String aTicket, Map anAttributes)
	{
		LocalLicensingService service = fHttpInterfaceModule.getLicensingService((String)anAttributes.get(ATTR_SERVER_SESSION_ID), anAttributes);
		return service.confirmLicenseLock(aTicket, anAttributes);
	}

	/**
	 * Unlocks previously locked (by calling method {@link #lockLicense}) license object in case if identifier
	 * of the locked license is known.
	 *
	 * @param	aTicket
	 *			{@link LicensingService} instance ticket.
	 * @param	anAttributes
	 *			{@link Map} of attribute presented as name-value pairs of {@link String} objects.
	 */
	public LicensingServiceResult unlockLicense(String aTicket, Map anAttributes)
	{
		LocalLicensingService service = fHttpInterfaceModule.getLicensingService((String)anAttributes.get(ATTR_SERVER_SESSION_ID), anAttributes);
		return service.unlockLicense(aTicket, anAttributes);
	}

	/**
	 * Checks out license for the requested user type and the user's credentials, so it can be used in a
	 * locked manner even if no connection with the licensing server is possible. Of course,
	 * calling this method it's only suitable when {@link #lockLicense} is a valid operation, which means the
	 * underlying licensing server  supports both license-locking and checkout capabilities.
	 *
	 * @param	aTicket
	 * 			{@link LicensingService} instance ticket.
	 * @param	anAttributes
	 *			{@link Map} of attribute presented as name-value pairs of {@link String} objects.
	 */
	public LicensingServiceResult.CheckoutResult checkoutLicense(String aTicket, Map anAttributes)
	{
		LocalLicensingService service = fHttpInterfaceModule.getLicensingService((String)anAttributes.get(ATTR_SERVER_SESSION_ID), anAttributes);
		return service.checkoutLicense(aTicket, anAttributes);
	}
}
