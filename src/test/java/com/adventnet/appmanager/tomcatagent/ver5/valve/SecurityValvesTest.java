/*
 * Integration test that starts an embedded Tomcat on a free local port. The access-log valve and
 * the taint-filter valve sit on the host pipeline in front of a servlet that echoes parameters and
 * csrfStatus. Each test sends real HTTP requests and checks the echoed text, the headers, the
 * status or the access log. The header test also edits AM_GLOBALCONFIG through DBUtil, so it needs
 * a reachable database holding those rows, and it clears the AMSecurityUtil headers flag after
 * each edit.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.DBUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import webapp.EchoServlet;

public class SecurityValvesTest
{
	private static Tomcat tomcat;
	private static File accessLog;

	@BeforeClass
	public static void start() throws Exception
	{
		File dir = Files.createTempDirectory("valves").toFile();
		tomcat = new Tomcat();
		tomcat.setBaseDir(dir.getPath());
		// Port 0 lets the OS choose a port; open reads the actual one back through getLocalPort.
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		// A secure connector makes request.isSecure report true even for these plain-HTTP
		// requests.
		tomcat.getConnector().setSecure(true);
		APMAccessLogValve logValve = new APMAccessLogValve();
		logValve.setDirectory(dir.getPath());
		// The pattern %r logs just the request line, which accessLogMasksSecrets matches exactly.
		logValve.setPattern("%r");
		logValve.setRotatable(false);
		// With rotation off, the log keeps one fixed name, and accessLog assumes that name is the
		// prefix alone. Unbuffered writes let the test read each line soon after its request.
		logValve.setBuffered(false);
		accessLog = new File(dir, logValve.getPrefix());
		// Valves run in the order added: logging first, then the taint filter, then the context.
		tomcat.getHost().getPipeline().addValve(logValve);
		tomcat.getHost().getPipeline().addValve(new TaintFilterValve());
		// Root context whose docBase, stubs/webapp/ROOT, is resolved against the working
		// directory.
		Context context = tomcat.addContext("", new File("stubs/webapp/ROOT").getAbsolutePath());
		Tomcat.addServlet(context, "echo", new EchoServlet());
		context.addServletMappingDecoded("/", "echo");
		tomcat.start();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		tomcat.stop();
	}

	private static HttpURLConnection open(String method, String path, String body, String... headers) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + path).openConnection();
		con.setRequestMethod(method);
		// The headers argument alternates names and values, so it must have an even length.
		for(int i = 0; i < headers.length; i += 2)
		{
			con.setRequestProperty(headers[i], headers[i + 1]);
		}
		if(body != null)
		{
			con.setDoOutput(true);
			con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		return con;
	}

	private static String text(HttpURLConnection con) throws IOException
	{
		// A status of 400 or more makes getInputStream throw, so the error stream is read instead.
		return new String((con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8);
	}

	private static String post(String path, String body, String... headers) throws IOException
	{
		return text(open("POST", path, body, headers));
	}

	private static void setConfig(String name, String value) throws Exception
	{
		try(Connection con = DBUtil.getConnection(); PreparedStatement ps = con.prepareStatement("UPDATE AM_GLOBALCONFIG SET VALUE=? WHERE NAME=?"))
		{
			ps.setString(1, value);
			ps.setString(2, name);
			ps.executeUpdate();
		}
		// Cleared after each update, since the header test expects the next response to reflect
		// the new value.
		AMSecurityUtil.setHeaders_initialized(false);
	}

	@Test
	public void accessLogMasksSecrets() throws Exception
	{
		String query = "apikey=0123456789abcdef0123456789abcdef&reset_password_token=ABCDEFGHIJKLMNOPQRSTUVWXYZ012345&license.key=APMI_" + "0123456789ABCDEF".repeat(4) + "&eeSyncKey=abcdefghijklmnopqrstuvwx&keep=1";
		text(open("GET", "/log?" + query, null));
		// Each secret value is expected as ****, while keep stays as sent.
		String expected = "GET /log?apikey=****&reset_password_token=****&license.key=****&eeSyncKey=****&keep=1 HTTP/1.1";
		// Polls up to 50 times at 100 ms intervals, because the log line may be written after the
		// response has arrived.
		for(int i = 0; i < 50 && !Files.readAllLines(accessLog.toPath()).contains(expected); i++)
		{
			Thread.sleep(100);
		}
		assertTrue(Files.readAllLines(accessLog.toPath()).contains(expected));
	}

	@Test
	public void securityHeadersFromGlobalConfiguration() throws Exception
	{
		setConfig("am.admin.security.HSTS.header", "true");
		HttpURLConnection con = open("GET", "/", null);
		assertEquals("frame-ancestors 'self'; script-src 'self'", con.getHeaderField("Content-Security-Policy"));
		assertEquals("max-age=31536000", con.getHeaderField("Strict-Transport-Security"));
		// The finally block puts both settings back to true, so later tests and later runs start
		// from the same state.
		try
		{
			setConfig("am.admin.security.Content-Security-Policy.header", "false");
			setConfig("am.admin.security.HSTS.header", "false");
			con = open("GET", "/", null);
			assertNull(con.getHeaderField("Content-Security-Policy"));
			// With HSTS off, the header is still expected but with max-age=0, while the CSP header
			// is expected to vanish.
			assertEquals("max-age=0", con.getHeaderField("Strict-Transport-Security"));
		}
		finally
		{
			setConfig("am.admin.security.Content-Security-Policy.header", "true");
			setConfig("am.admin.security.HSTS.header", "true");
		}
	}

	@Test
	public void csrfTokenMatchingCookieIsValid() throws Exception
	{
		assertTrue(post("/", "csrfParam=abc", "Cookie", "csrfToken=abc").contains("csrfStatus=CSRFvalid"));
	}

	@Test
	public void csrfStatuses() throws Exception
	{
		assertTrue(post("/", "csrfParam=abc").contains("csrfStatus=CSRFCookieNotExists"));
		assertTrue(post("/", "csrfParam=abd", "Cookie", "csrfToken=abc").contains("csrfStatus=CSRFMismatch"));
		// A token in the query string is expected to be flagged even when it matches the cookie.
		assertTrue(post("/?csrfParam=abc", "", "Cookie", "csrfToken=abc").contains("csrfStatus=CSRFInQuery"));
		// The x-zcsrf-token header carries name=value, and only its value is expected to be
		// compared with the cookie.
		assertTrue(post("/", "", "Cookie", "csrfToken=abc", "x-zcsrf-token", "csrfParam=abc").contains("csrfStatus=CSRFvalid"));
		assertTrue(post("/", "", "Cookie", "csrfToken=abc", "x-zcsrf-token", "csrfParam=").contains("csrfStatus=CSRFHeaderValueEmpty"));
		// A header without = is expected as CSRFHeaderInvalid rather than as an empty value.
		assertTrue(post("/", "", "Cookie", "csrfToken=abc", "x-zcsrf-token", "abc").contains("csrfStatus=CSRFHeaderInvalid"));
		assertTrue(post("/", "", "Cookie", "csrfToken=abc").contains("csrfStatus=CSRFParamOrHeaderNotExists"));
	}

	@Test
	public void deniedOperationAnswers403() throws Exception
	{
		HttpURLConnection con = open("POST", "/showresource.do?method=deleteMonitor", "");
		assertEquals(403, con.getResponseCode());
		// Expects a fixed refusal text in the body for a POST of deleteMonitor.
		assertEquals("This operation is not allowed for the POST request.", text(con));
	}

	@Test
	public void parametersReachApplicationEncoded() throws Exception
	{
		// Names and values are both expected HTML-encoded; the backtick becomes &#96;.
		assertTrue(text(open("GET", "/?%22n%27=%3C%60%3E", null)).contains("&quot;n&#39;=&lt;&#96;&gt;\n"));
	}

	@Test
	public void encodingSkipped() throws Exception
	{
		// For these paths, parameters are expected to reach the servlet unencoded, which the test
		// checks by looking for a raw < after =.
		for(String path : new String[] {"/?xml=%3C", "/DebugInfo.do?v=%3C", "/api/v3/monitors?v=%3C", "/AppManager/json/AddMonitor?type=Script%20Monitor&v=%3C", "/AppManager/json/AddMonitor?type=Kafka&v=%3C", "/updateScript.do?method=save&v=%3C", "/showresource.do?method=deleteDependentMonitor&v=%3C", "/adminAction.do?method=AddThresholdActionConfiguration&v=%3C"})
		{
			assertTrue(path, text(open("GET", path, null)).contains("=<\n"));
		}
		// AddMonitor without a listed type, and a parameter value that merely ends in .do, are
		// still expected to be encoded.
		assertFalse(text(open("GET", "/AppManager/json/AddMonitor?v=%3C", null)).contains("=<\n"));
		assertFalse(text(open("GET", "/showresource.do?name=MyPage.do&v=%3C", null)).contains("=<\n"));
	}
}
