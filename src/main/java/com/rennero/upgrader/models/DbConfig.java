/*
 * Holds one base product's database settings and hands itself to its Database to form the JDBC
 * URL.
 */
package com.rennero.upgrader.models;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The connection settings of the base product's db_config.ini, in the order discoverDbConfig()
 * passes them.
 */
@AllArgsConstructor
@Getter
public class DbConfig {
	private Database database;
	private String ipAddress;
	private String portNo;
	private String databaseName;
	private String instanceName;
	private String userName;
	private String password;
	/**
	 * Kept as the text read from the file; BaseRepo treats only "true", in any case, as choosing
	 * the secured user name and password.
	 */
	private String dsEnabled;
	private String securedUserName;
	private String securedPassword;

	public String jdbcUrl() {
		return database.jdbcUrl(this);
	}
}
