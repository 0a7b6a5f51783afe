/*
 * Maps the driver class named in a base product's config to a database kind, and builds that
 * kind's JDBC URL from a DbConfig; DbConfig.jdbcUrl delegates here.
 */
package com.rennero.upgrader.models;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

/** The database server of a base product, named by Database_Driver in its db_config.ini. */
public enum Database {
	SQLSERVER {
		@Override
		public String jdbcUrl(DbConfig dbConfig) {
			return String.format("jdbc:sqlserver://%s:%s;%sdatabaseName=%s", dbConfig.getIpAddress(), dbConfig.getPortNo(),
							StringUtils.isBlank(dbConfig.getInstanceName()) ? ""
											: String.format("instanceName=%s;", dbConfig.getInstanceName()),
							dbConfig.getDatabaseName());
		}
	},
	/** HQ names its database by its TNS name, which DbConfig holds as the instance name. */
	ORACLE {
		@Override
		public String jdbcUrl(DbConfig dbConfig) {
			// The database name is not used here: localhost, 1521 and HQDB give
			// jdbc:oracle:thin:@//localhost:1521/HQDB.
			return String.format("jdbc:oracle:thin:@//%s:%s/%s", dbConfig.getIpAddress(), dbConfig.getPortNo(),
							dbConfig.getInstanceName());
		}
	};

	public abstract String jdbcUrl(DbConfig dbConfig);

	/** The driver is matched by the name of the database in it, e.g. com.microsoft.sqlserver.jdbc.SQLServerDriver. */
	public static Database parse(String driver) {
		// Matches the constant's name as a case-insensitive substring of the driver, and the first
		// constant in declaration order wins. A null or unmatched driver throws
		// IllegalArgumentException.
		return Arrays.stream(values())
						.filter(database -> StringUtils.containsIgnoreCase(driver, database.name()))
						.findFirst()
						.orElseThrow(() -> new IllegalArgumentException(String
										.format("%s : Not supporting database driver %s", "[WEBAPP-UPGRADER]", driver)));
	}
}
