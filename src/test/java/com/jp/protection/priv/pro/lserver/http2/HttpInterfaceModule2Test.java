package com.jp.protection.priv.pro.lserver.http2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jp.protection.priv.pro.lserver.LicensingServer;
import com.jp.protection.priv.pro.lserver.LicensingServerMain;
import com.jp.protection.priv.pro.lserver.ServerSessionManager;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the HTTPS interface, called over HTTPS on the server as {@link LicensingServerMain} starts it.
 */
class HttpInterfaceModule2Test
{
	/** The server under test.*/
	private static LicensingServer	fServer;
	/** Its port.*/
	private static int				fPort;
	/** Client that trusts <code>.keystore</code>.*/
	private static HttpClient		fClient;
	/** Units to release after each test.*/
	private final List<String>		fTickets = new ArrayList<>();

	/**
	 * Starts the server on a free port.
	 */
	@BeforeAll
	static void start() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("JKS");	//$NON-NLS-1$
		try (FileInputStream in = new FileInputStream(".keystore"))	//$NON-NLS-1$
		{
			keyStore.load(in, LicensingServer.KEYSTORE_PWD);
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");	//$NON-NLS-1$
		context.init(null, trust.getTrustManagers(), null);
		fClient = HttpClient.newBuilder().sslContext(context).build();
		fPort = freePort();
		fServer = LicensingServerMain.start(new String[] {"licenses.json", String.valueOf(fPort)});	//$NON-NLS-1$
	}

	/**
	 * Stops the server.
	 */
	@AfterAll
	static void stop()
	{
		fServer.stop();
	}

	/**
	 * Releases the units that a test created.
	 */
	@AfterEach
	void releaseUnits() throws Exception
	{
		for (String ticket : fTickets)
			post(fPort, "releaseLicensingService", "{\"ticket\":\"" + ticket + "\"}");	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Returns a free port.
	 */
	private static int freePort() throws Exception
	{
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}

	/**
	 * Sends a request.
	 */
	private static HttpResponse<String> send(HttpRequest.Builder aBuilder) throws Exception
	{
		return fClient.send(aBuilder.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Posts a body to an action, or to no action when it is <i>null</i>.
	 */
	private static HttpResponse<String> post(int aPort, String anAction, String aBody) throws Exception
	{
		String query = (anAction == null) ? "" : "?action=" + anAction;	//$NON-NLS-1$ //$NON-NLS-2$
		return send(HttpRequest.newBuilder(URI.create("https://localhost:" + aPort + "/LicensingServer" + query))	//$NON-NLS-1$ //$NON-NLS-2$
			.POST(HttpRequest.BodyPublishers.ofString(aBody)));
	}

	/**
	 * Posts a body to an action and reads the JSON result.
	 */
	private JsonNode call(String anAction, String aBody) throws Exception
	{
		HttpResponse<String> response = post(fPort, anAction, aBody);
		assertEquals(200, response.statusCode());
		return new ObjectMapper().readTree(response.body());
	}

	/**
	 * Posts a body to an action and answers the result code.
	 */
	private int code(String anAction, String aBody) throws Exception
	{
		return call(anAction, aBody).get("code").getIntValue();	//$NON-NLS-1$
	}

	/**
	 * Creates a unit and answers its ticket.
	 */
	private String unit() throws Exception
	{
		String ticket = post(fPort, "createLicensingService", "{}").body();	//$NON-NLS-1$ //$NON-NLS-2$
		fTickets.add(ticket);
		return ticket;
	}

	/**
	 * Body of a unit's request for a product.
	 */
	private static String request(String aTicket, String aProduct)
	{
		return "{\"ticket\":\"" + aTicket + "\",\"request\":{\"product\":\"" + aProduct + "\"}}";	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Body of a call on the lock of a unit, made by that unit.
	 */
	private static String lockCall(String aTicket)
	{
		return "{\"ticket\":\"" + aTicket + "\",\"attributes\":{\"$$http.serverSessionID$$\":\"" + aTicket + "\"}}";	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Test
	void refusesBadActionsAndOtherPaths() throws Exception
	{
		HttpResponse<String> noAction = post(fPort, null, "{}");	//$NON-NLS-1$
		assertEquals(400, noAction.statusCode());
		assertTrue(noAction.body().contains(LicensingServerMain.getCompleteApplicationNameHtml()));
		assertEquals(400, post(fPort, "nothing", "{}").statusCode());	//$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(403, send(HttpRequest.newBuilder(URI.create("https://localhost:" + fPort + "/other"))).statusCode());	//$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void answers503WhileNotReady() throws Exception
	{
		LicensingServer server = new LicensingServer("licenses.json", ServerSessionManager.DEFAULT_TIMEOUT);	//$NON-NLS-1$
		HttpInterfaceModule2 module = new HttpInterfaceModule2();
		module.setSecurePort(freePort());
		module.init(server, null);
		try
		{
			assertEquals(503, post(module.getSecurePort(), "getTimeout", "").statusCode());	//$NON-NLS-1$ //$NON-NLS-2$
		}
		finally
		{
			module.release();
		}
	}

	@Test
	void createsAndReleasesUnits() throws Exception
	{
		String ticket = post(fPort, "createLicensingService", "{}").body();	//$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(200, post(fPort, "releaseLicensingService", "{\"ticket\":\"" + ticket + "\"}").statusCode());	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(500, post(fPort, "releaseLicensingService", "{\"ticket\":\"" + ticket + "\"}").statusCode());	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		JsonNode unknown = call("getLicense", request(ticket, "Viewer"));	//$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(2, unknown.get("code").getIntValue());	//$NON-NLS-1$
		assertTrue(unknown.get("message").getTextValue().contains(ticket));	//$NON-NLS-1$
	}

	@Test
	void answersTimeout() throws Exception
	{
		assertEquals(String.valueOf(ServerSessionManager.DEFAULT_TIMEOUT), post(fPort, "getTimeout", "").body());	//$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void getsLicense() throws Exception
	{
		String ticket = unit();
		JsonNode result = call("getLicense", request(ticket, "Viewer"));	//$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, result.get("code").getIntValue());	//$NON-NLS-1$
		assertEquals(2, result.get("license").get("copies").getIntValue());	//$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, code("getLicense", request(ticket, "None")));	//$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(500, post(fPort, "getLicense", "").statusCode());	//$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void locksLicense() throws Exception
	{
		String first = unit();
		String second = unit();
		assertEquals(0, code("canLockLicense", request(first, "Editor")));	//$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, code("lockLicense", request(first, "Editor")));	//$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, code("canLockLicense", request(second, "Editor")));	//$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(1, code("lockLicense", request(second, "Editor")));	//$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void confirmsLock() throws Exception
	{
		String ticket = unit();
		assertEquals(1, code("confirmLicenseLock", lockCall(ticket)));	//$NON-NLS-1$
		call("lockLicense", request(ticket, "Editor"));	//$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, code("confirmLicenseLock", lockCall(ticket)));	//$NON-NLS-1$
	}

	@Test
	void unlocksLicense() throws Exception
	{
		String first = unit();
		String second = unit();
		call("lockLicense", request(first, "Editor"));	//$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(0, code("unlockLicense", lockCall(first)));	//$NON-NLS-1$
		assertEquals(1, code("unlockLicense", lockCall(first)));	//$NON-NLS-1$
		assertEquals(0, code("lockLicense", request(second, "Editor")));	//$NON-NLS-1$ //$NON-NLS-2$
	}

	@Test
	void checksOutLicense() throws Exception
	{
		String ticket = unit();
		assertEquals(1, code("checkoutLicense", lockCall(ticket)));	//$NON-NLS-1$
		call("lockLicense", request(ticket, "Editor"));	//$NON-NLS-1$ //$NON-NLS-2$
		JsonNode result = call("checkoutLicense", lockCall(ticket));	//$NON-NLS-1$
		assertEquals(0, result.get("code").getIntValue());	//$NON-NLS-1$
		assertEquals("Editor", result.get("license").get("product").getTextValue());	//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
