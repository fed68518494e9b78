/*
 * Builds a JDBC DataSource from a driver class name, URL, user and password, decrypting the
 * password first when asked. The constructor does all the setup and keeps the URL and credentials
 * in fields. Every connection is then opened through DriverManager, and the logging and timeout
 * settings read and change DriverManager's global values, so they affect every other DriverManager
 * user.
 */
package com.branerix.sce.wm9.jdbc;

import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.sql.DataSource;

/**
 * The data source of a simple-ds entry: connections come from DriverManager. With crypto true the
 * password is the Base64 of its AES/ECB/PKCS5Padding encryption under CRYPTO_KEY.
 */
public class WMDataSource implements DataSource {
	private static final byte[] CRYPTO_KEY = "wm9-ssa-password".getBytes(StandardCharsets.US_ASCII);

	private String url;
	private String user;
	private String password;


	public WMDataSource(String driver, String url, String user, String password, boolean crypto) throws Exception {
		// Loading the driver class lets it register with DriverManager; an unknown name fails
		// construction with ClassNotFoundException.
		Class.forName(driver);
		this.url = url;
		this.user = user;
		if (crypto) {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CRYPTO_KEY, "AES"));
			// The MIME decoder accepts Base64 split across lines; a wrong key or bad padding makes
			// doFinal throw, so construction fails.
			password = new String(cipher.doFinal(Base64.getMimeDecoder().decode(password)), StandardCharsets.UTF_8);
		}
		this.password = password;
	}


	@Override
	public Connection getConnection() throws SQLException {
		// Uses the credentials fixed at construction, already decrypted when crypto was set.
		return getConnection(user, password);
	}

	@Override
	public Connection getConnection(String user, String password) throws SQLException {
		// The caller's credentials replace the stored ones; only the URL is reused.
		return DriverManager.getConnection(url, user, password);
	}

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return DriverManager.getLogWriter();
	}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		DriverManager.setLogWriter(out);
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		DriverManager.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return DriverManager.getLoginTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (!isWrapperFor(iface)) {
			throw new SQLException("Not a wrapper for " + iface.getName());
		}
		return iface.cast(this);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return iface.isInstance(this);
	}

	public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException("getParentLogger() has not been implemented");
	}
}
