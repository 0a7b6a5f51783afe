/*
 * Puts itself first in DriverManager's list and maps SQL Server or Oracle URLs onto local H2
 * files, which seed fills from a SQL script.
 */
package com.rennero.stubs;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.DbConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the SQL Server and Oracle servers and their JDBC drivers: takes the jdbc:sqlserver: and
 * jdbc:oracle: URLs that Database builds and opens an H2 file database, in MSSQLServer or Oracle mode,
 * named by the database (or TNS) name, in the folder of the system property stubs.db.dir. User and
 * password are passed through to H2.
 */
public class StubDriver implements Driver {

	/** Registers the stand-in so that DriverManager tries it before the real drivers. */
	public static void register() throws SQLException {
		List<Driver> drivers = Collections.list(DriverManager.getDrivers());
		for (Driver driver : drivers)
			DriverManager.deregisterDriver(driver);
		DriverManager.registerDriver(new StubDriver());
		for (Driver driver : drivers)
			DriverManager.registerDriver(driver);
	}

	/** Creates the base product's database, as its db_config.ini names it, from stubs/install/seed.sql. */
	public static void seed(BaseProduct baseProduct) throws Exception {
		register();
		String seed = new String(Files.readAllBytes(Paths.get("stubs/install/seed.sql")), StandardCharsets.UTF_8);
		try (Connection connection = connect(baseProduct); Statement statement = connection.createStatement()) {
			for (String sql : seed.replaceAll("--.*", "").split(";"))
				if (!sql.trim().isEmpty())
					statement.execute(sql);
		}
	}

	/** Connects as the base product's db_config.ini says. */
	public static Connection connect(BaseProduct baseProduct) throws SQLException {
		DbConfig dbConfig = baseProduct.discoverDbConfig();
		return DriverManager.getConnection(dbConfig.jdbcUrl(), dbConfig.getUserName(), dbConfig.getPassword());
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		boolean oracle = url.startsWith("jdbc:oracle:");
		String name = oracle ? url.substring(url.lastIndexOf('/') + 1) : url.replaceAll(".*databaseName=([^;]*).*", "$1");
		String file = Paths.get(System.getProperty("stubs.db.dir", "target/stub-db"), name).toAbsolutePath().toString();
		return new org.h2.Driver().connect(
						String.format("jdbc:h2:%s;MODE=%s", file, oracle ? "Oracle" : "MSSQLServer"), info);
	}

	@Override
	public boolean acceptsURL(String url) {
		return url.startsWith("jdbc:sqlserver:") || url.startsWith("jdbc:oracle:");
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
