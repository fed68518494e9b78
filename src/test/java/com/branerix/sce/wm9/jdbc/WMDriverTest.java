/*
 * Tests the WMDriver routing that the tests exercise: a caller picks a named source with
 * WMDriver.setSchema and then connects through WMDriver.DEFAULT_URL. Setup binds an H2 source in a
 * Jetty JNDI context, points ssa.config at a test resource and loads the driver class. Each test
 * checks which database it reached by reading the URL from the connection metadata. Some tests
 * write small ssa.xml files to temporary files and load them through the constructor,
 * processConfig or the servlet context listener.
 */
package com.branerix.sce.wm9.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.concurrent.FutureTask;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.spi.InitialContextFactory;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.configuration.XMLConfiguration;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class WMDriverTest {

	/**
	 * The mock context is static, so verify can see calls made on whichever InitialContext the
	 * code under test creates.
	 */
	public static class MockContextFactory implements InitialContextFactory {
		static final Context context = mock(Context.class);

		@Override
		public Context getInitialContext(Hashtable<?, ?> environment) {
			return context;
		}
	}

	@BeforeClass
	public static void loadDriver() throws Exception {
		// Jetty's in-memory JNDI lets bind and later lookups work without an application server.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		JdbcDataSource bound = new JdbcDataSource();
		bound.setURL("jdbc:h2:mem:bound");
		new InitialContext().bind("bound", bound);
		// Set before the driver class loads; the constructor test shows that constructing WMDriver
		// reads this property.
		System.setProperty("ssa.config", new File(WMDriverTest.class.getResource("/ssa.xml").toURI()).getPath());
		Class.forName("com.branerix.sce.wm9.jdbc.WMDriver");
	}

	/**
	 * The metadata URL is that of the real H2 database behind the route, which shows which source
	 * the driver picked.
	 */
	private static String connectedUrl() throws Exception {
		try (Connection connection = DriverManager.getConnection(WMDriver.DEFAULT_URL)) {
			return connection.getMetaData().getURL();
		}
	}

	/**
	 * A null crypto leaves the crypto element out; for example, simpleDs("kept", "false") names a
	 * source kept whose URL is jdbc:h2:mem:kept.
	 */
	private static String simpleDs(String name, String crypto) {
		return "<datasource name='" + name + "'><simple-ds><driver>org.h2.Driver</driver><url>jdbc:h2:mem:" + name
			+ "</url><user>sa</user><password>pw</password>" + (crypto == null ? "" : "<crypto>" + crypto + "</crypto>")
			+ "</simple-ds></datasource>";
	}

	/**
	 * Wraps the entries in one module named m and deletes the temporary file when the JVM exits.
	 */
	private static URL ssaXml(String dataSources) throws Exception {
		File file = File.createTempFile("ssa", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), ("<ssa><module name='m'>" + dataSources + "</module></ssa>").getBytes(StandardCharsets.UTF_8));
		return file.toURI().toURL();
	}

	@Test
	public void simpleDsIsReachedByNameInAnyCase() throws Exception {
		// The name is given in capitals, and the test expects it to reach the database named
		// plain.
		WMDriver.setSchema("PLAIN");
		assertEquals("jdbc:h2:mem:plain", connectedUrl());
	}

	@Test
	public void cryptoPasswordIsDecrypted() throws Exception {
		// An H2 in-memory database lives while a connection is open and rejects other passwords,
		// so the test passes only if the crypt source decrypts to this password.
		try (Connection owner = DriverManager.getConnection("jdbc:h2:mem:crypt", "sa", "secret")) {
			WMDriver.setSchema("crypt");
			assertEquals("jdbc:h2:mem:crypt", connectedUrl());
		}
	}

	@Test
	public void appservDsIsFoundThroughJndi() throws Exception {
		WMDriver.setSchema("bound");
		assertEquals("jdbc:h2:mem:bound", connectedUrl());
	}

	@Test
	public void threadWithoutSchemaReachesFirstSourceLoaded() throws Exception {
		// The new thread never calls setSchema, and the test expects it to reach the plain source.
		FutureTask<String> task = new FutureTask<>(WMDriverTest::connectedUrl);
		new Thread(task).start();
		assertEquals("jdbc:h2:mem:plain", task.get());
	}

	@Test
	public void connectAnswersNullForOtherUrlsAndUnloadedNames() throws Exception {
		Driver driver = DriverManager.getDriver(WMDriver.DEFAULT_URL);
		// The test expects null for a URL other than DEFAULT_URL.
		assertNull(driver.connect("jdbc:h2:mem:plain", null));
		// ssa.xml names it with a JNDI name that is not bound, so it was skipped.
		WMDriver.setSchema("unbound");
		assertNull(driver.connect(WMDriver.DEFAULT_URL, null));
	}

	@Test
	public void constructorReadsSsaConfigAsFileUrl() throws Exception {
		System.setProperty("ssa.config", ssaXml(simpleDs("url-ds", "false")).toString());
		new WMDriver();
		WMDriver.setSchema("url-ds");
		assertEquals("jdbc:h2:mem:url-ds", connectedUrl());
	}

	@Test
	public void simpleDsWithoutCryptoEndsProcessConfigKeepingEarlierSourcesAndClosesContext() throws Exception {
		XMLConfiguration config = new XMLConfiguration(ssaXml(simpleDs("kept", "false") + simpleDs("no-crypto", null)));
		// Swapping in the mock factory lets the test check that processConfig closes its context;
		// the finally block restores Jetty for the other tests.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MockContextFactory.class.getName());
		try {
			// The second entry has no crypto element, and the test expects NoSuchElementException.
			assertThrows(NoSuchElementException.class, () -> WMDriver.processConfig(config));
		} finally {
			System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		}
		verify(MockContextFactory.context).close();
		// The source read before the failing entry stays usable.
		WMDriver.setSchema("kept");
		assertEquals("jdbc:h2:mem:kept", connectedUrl());
	}

	@Test
	public void listenerLoadsSsaConfigOfTheWebApplication() throws Exception {
		ServletContext context = mock(ServletContext.class);
		when(context.getInitParameter("ssa.config")).thenReturn("/WEB-INF/ssa.xml");
		when(context.getResource("/WEB-INF/ssa.xml")).thenReturn(ssaXml(simpleDs("web-ds", "false")));
		WM9DriverContextListener listener = new WM9DriverContextListener();
		listener.contextInitialized(new ServletContextEvent(context));
		WMDriver.setSchema("web-ds");
		assertEquals("jdbc:h2:mem:web-ds", connectedUrl());

		when(context.getInitParameter("ssa.config")).thenReturn("/WEB-INF/missing.xml");
		// With no stub for this path, Mockito's getResource returns null, and the test expects
		// ExceptionInInitializerError.
		assertThrows(ExceptionInInitializerError.class, () -> listener.contextInitialized(new ServletContextEvent(context)));
	}
}
