/*
 * Tests NetworkClient's GET and POST against a local HttpServer that echoes the request method,
 * raw query and body, so the encoding shows up in ApiResult.message. A fresh server is started on
 * a free loopback port before each test and stopped afterwards. Three failures are checked, a null
 * parameter on GET, a 500 response and a refused connection, and each must give success false and
 * status -1.
 */
package com.zenmenix.weekly.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zenmenix.weekly.api2.ApiResult;
import com.zenmenix.weekly.api2.NetworkClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The transport rules: query string, form body, failure = status -1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {
	private HttpServer echo;
	private String base;

	@Before
	public void startEcho() throws Exception {
		// answers "<method> <query> <body>", or 500 under /fail
		echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		echo.createContext("/", ex -> {
			InputStream in = ex.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// Reads the body one byte at a time until read returns -1.
			for (int b; (b = in.read()) >= 0;) body.write(b);
			// getRawQuery is null when there is no query, so the echo shows the text "null" in
			// that slot.
			byte[] out = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/fail") ? 500 : 200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		echo.start();
		base = "http://127.0.0.1:" + echo.getAddress().getPort() + "/";
	}

	@After
	public void stopEcho() {
		echo.stop(0);
	}

	@Test
	public void getAppendsEncodedQueryAndPostSendsForm() {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("a", "x y&中");
		// GET keeps the existing x=1 and appends a, with the space as +, & as %26 and the
		// character as its UTF-8 bytes E4 B8 AD. The body is empty, so the echo ends in a space.
		assertEquals("GET x=1&a=x+y%26%E4%B8%AD ", NetworkClient.get(base + "p?x=1", params).message);
		assertEquals("GET null ", NetworkClient.get(base + "p", null).message);
		params.put("b", null);
		// POST sends the parameters as the body, with the space as %20, and the null value as the
		// text "null"; there is no query, so "null" fills the query slot.
		assertEquals("POST null a=x%20y%26%E4%B8%AD&b=null", NetworkClient.post(base + "p", params).message);
	}

	@Test
	public void failuresGiveStatusMinusOne() {
		// A null value on GET counts as a failure, although POST sends it as "null". The 500
		// result has a null message, and the server is stopped before the last call so its
		// connection is refused.
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("b", null);
		ApiResult nullValue = NetworkClient.get(base + "p", params);
		ApiResult serverError = NetworkClient.post(base + "fail", null);
		echo.stop(0);
		ApiResult refused = NetworkClient.get(base + "p", null);
		for (ApiResult r : new ApiResult[] { nullValue, serverError, refused }) {
			assertFalse(r.success);
			assertEquals(-1, r.status);
		}
		assertTrue(serverError.message == null);
	}
}
