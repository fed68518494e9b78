/*
 * A JDBC driver for "wm9:" URLs that opens no connections itself and instead hands out connections
 * from named data sources. Loading the class creates one instance and registers it with
 * DriverManager, and the constructor loads the XML file named by the ssa.config system property.
 * processConfig turns each module's datasource entries into a JNDI lookup or a WMDataSource,
 * stored in a static map under the lowercased name. connect picks the data source by a per-thread
 * key that setSchema sets, and ignores everything in the URL after the scheme.
 */
package com.branerix.sce.wm9.jdbc;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

@SuppressWarnings("unused")
public class WMDriver implements Driver {
	public static final String DEFAULT_URL = "wm9:ssa.xml";
	
	private static final Logger log = Logger.getLogger(WMDriver.class);
	private static final String SSA_CONFIG_KEY = "ssa.config";
	private static final String URL_SCHEME = "wm9:";
	private static final int MAJOR_VERSION = 9;
	private static final int MINOR_VERSION = 2;
	
	/**
	 * The first SchemaKey ever constructed sets this, and it becomes each thread's initial schema.
	 */
	private static SchemaKey DEFAULT_SCHEMA_KEY = null;
	/**
	 * Shared by all threads: processConfig writes it and connect reads it.
	 */
	private static final HashMap<SchemaKey, DataSource> dataSources = new HashMap<SchemaKey, DataSource>();

	
	
	private static class SchemaKey {
		private String dsName;


		private SchemaKey(String dsName) {
			// Lowercasing makes lookups case-insensitive, so "Sales" and "SALES" share one map
			// entry and the later put replaces the earlier.
			this.dsName = dsName.toLowerCase();
			if (DEFAULT_SCHEMA_KEY == null) {
				DEFAULT_SCHEMA_KEY = this;
			}
		}
		

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof SchemaKey)) {
				return false;
			}
			SchemaKey other = (SchemaKey)obj;

			EqualsBuilder eb = new EqualsBuilder();

			eb.append(dsName, other.dsName);

			return eb.isEquals();
		}


		@Override
		public int hashCode() {
			HashCodeBuilder hcb = new HashCodeBuilder();

			hcb.append(dsName);

			return hcb.toHashCode();
		}
	}
	
	
	/**
	 * initialValue runs on a thread's first get, so a thread that connects before any key exists
	 * keeps a null schema until it calls setSchema.
	 */
	private static final ThreadLocal<SchemaKey> schema =
		new ThreadLocal<SchemaKey>() {
			@Override
			protected SchemaKey initialValue() {
				return DEFAULT_SCHEMA_KEY;
			}
	};
	
	
	/**
	 * Constructing the instance loads the system-property configuration before registration below.
	 */
	private static final WMDriver instance = new WMDriver();
	

	static {
		try {
			DriverManager.registerDriver(instance);
		} catch (SQLException ex) {
			log.error("Exception registering driver", ex);
			throw new ExceptionInInitializerError(ex);
		}
	}

	
	public WMDriver() {
		try {
			String ssaConfig = System.getProperty(SSA_CONFIG_KEY);
			if (ssaConfig != null) {
				log.info("*** loading from " + SSA_CONFIG_KEY + " system property: " + ssaConfig);
				// A value such as "file:/etc/ssa.xml" is read as a URL, while "/etc/ssa.xml" is
				// read as a file path.
				if (ssaConfig.trim().startsWith("file:")) {
					processConfig(new XMLConfiguration(new URL(ssaConfig)));
				} else {
					processConfig(new XMLConfiguration(new File(ssaConfig)));
				}
			} else {
				log.info("*** " + SSA_CONFIG_KEY + " system property is not set");
			}
        } catch (Throwable t) {
        	log.error("Exception instantiating driver", t);
			throw new ExceptionInInitializerError(t);
		}
		
	}


	@SuppressWarnings({ "unchecked", "deprecation" })
	public static void processConfig(XMLConfiguration config) throws Throwable {
		List<String> moduleNames;
		List<String> dsNames;
		int moduleIndex;
		int dsIndex;
		String moduleName;
		String dsName;
		String jndiName;
		String prefix;
		String url;
		String driver;
		String user;
		String password;
		boolean crypto;
		
		DataSource ds;
		
		InitialContext ctx = new InitialContext();
		try {

        moduleNames = config.getList("module[@name]");
        for (moduleIndex = 0; moduleIndex < moduleNames.size(); moduleIndex++) {
			moduleName = moduleNames.get(moduleIndex);
			
			log.info("*** processing module: " + moduleName);

			// The index addresses the nth element, for example "module(0).datasource(1)" for the
			// second data source of the first module.
			dsNames = config.getList("module("+moduleIndex+").datasource[@name]");
			for (dsIndex = 0; dsIndex < dsNames.size(); dsIndex++) {
				dsName = dsNames.get(dsIndex);
				log.info("	*** processing datasource: " + dsName);

				jndiName = (String)config.getProperty("module("+moduleIndex+").datasource("+dsIndex+").appserv-ds.jndi-name");
				// A jndi-name entry takes precedence, and any simple-ds settings in the same data
				// source are then ignored.
				if (jndiName != null) {
					try {
						ds = (DataSource)ctx.lookup(jndiName);
						// The key is built only after the lookup succeeds, so a failed lookup
						// cannot become the default schema.
						dataSources.put(new SchemaKey(dsName), ds);
						log.info("		*** added JNDI datasource: " + dsName);
					} catch (Throwable t) {
						// A failed lookup is logged and skipped, and the remaining data sources
						// are still processed.
						log.error("Exception looking up data source: " + moduleName + "/" + dsName + "/" + jndiName, t);
					}
				} else {
					prefix = "module("+moduleIndex+").datasource("+dsIndex+").simple-ds.";
					url = (String)config.getProperty(prefix + "url");
					driver = (String)config.getProperty(prefix + "driver");
					user = (String)config.getProperty(prefix + "user");
					password = (String)config.getProperty(prefix + "password");
					// Unlike the JNDI branch, errors here are not caught, so they abort processing
					// of all later entries.
					crypto = config.getBoolean(prefix + "crypto");

					SchemaKey sk = new SchemaKey(dsName);
					ds = new WMDataSource(driver, url, user, password, crypto);
					dataSources.put(sk, ds);
					log.info("		*** added simple datasource: " + dsName);
				}
			}
		}

		} finally {
			ctx.close();
		}
	}


	// ########## Driver interface ##########

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		// Only the prefix is checked, so "wm9:anything" is accepted.
		return url.startsWith(URL_SCHEME);
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!url.startsWith(URL_SCHEME)) {
			return null;
		}

		// The data source comes from the calling thread's schema and not from the URL, and info is
		// ignored.
		SchemaKey sk = schema.get();
		log.info("getting connection for " + (sk == null ? "<null>" : sk.dsName));
		DataSource ds = dataSources.get(sk);
		if (ds != null) {
			return ds.getConnection();
		}

		// Returning null when no data source matches lets DriverManager treat this driver as not
		// handling the request.
		return null;
	}

	@Override
	public int getMajorVersion() {
		return MAJOR_VERSION;
	}

	@Override
	public int getMinorVersion() {
		return MINOR_VERSION;
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
		return null;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}


	// ########## our own public API ###########

	public static void setSchema(String dsName) {
		// This affects only the calling thread's later connect calls. The name need not be
		// configured, and it becomes the default if no key existed yet.
		schema.set(new SchemaKey(dsName));
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger() has not been implented");
	}
}
