/*
 * Describes each supported base product installation: where its database config file lies relative
 * to the servlet container, how to read the database settings and the product name from that file,
 * which SQL returns its version, customer id and peer port, how to shape and compare SAM versions,
 * and when an upgrade run may start. discover() picks the installed constant by checking, in
 * declaration order, that its config file exists and names it. The SAM helpers all go through
 * getCurrentProductDetail, which finds the SAM entry by baseProductCode.
 */
package com.rennero.upgrader.models;

import com.rennero.upgrader.utils.IniUtils;
import com.rennero.versionvalidator.parser.DE6VersionParser;
import com.rennero.versionvalidator.parser.RPOS6VersionParser;
import com.rennero.versionvalidator.parser.RPOS7VersionParser;
import com.rennero.versionvalidator.parser.VersionParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

@AllArgsConstructor
@ToString
public enum BaseProduct {
	/**
	 * Arguments follow field order: name, code, config path relative to the deployment root,
	 * antenna flag, auto-upgrade flag, version parser, and the flag for posting status to SAM.
	 * RPOS7, RPOS6 and DE share one config path, so only the file's PRODUCT_NAME tells them apart
	 * in discover().
	 */
	RPOS7("rpos7", "500-07.0", Paths.get("..", "WebReporter", "dev_help", "db_config.ini").toString(), true, true,
					new RPOS7VersionParser(), true) {
		@Override
		public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
			return getVersionFromSAM(samVersionInfo);
		}

		@Override
		public String parseName(Path configFilePath) {
			return IniUtils.get(configFilePath, "dbconfig", "PRODUCT_NAME");
		}

		@Override
		public DbConfig discoverDbConfig() {
			Path configFilePath = this.dbConfigAbsolutePath();
			// The main keys come back as one map; ds_enabled and the secured credentials are read
			// later with separate single-key calls.
			Map<String, String> values = IniUtils.get(configFilePath, "dbconfig", "IPAddress", "PortNo", "Database_Name",
							"InstanceName", "User_Name", "Password", "Database_Driver");
			Database database = Database.parse(values.get("Database_Driver"));
			return new DbConfig(database, values.get("IPAddress"), values.get("PortNo"), values.get("Database_Name"),
							values.get("InstanceName"), values.get("User_Name"), values.get("Password"),
							IniUtils.get(configFilePath, "dbconfig", "ds_enabled"),
							IniUtils.get(configFilePath, "dbconfig", "secured_user_name"),
							IniUtils.get(configFilePath, "dbconfig", "secured_password"));
		}

		@Override
		public String samVersionFormat(String version) {
			// Appends the input to a fixed prefix, so "12" becomes "7.0.0.RC12".
			return String.format("7.0.0.RC%s", version);
		}

		@Override
		public String queryToGetVersionAndCustomerId() {
			return "select msm_rcver, msm_customerid from med_shop_mast where msm_default = 1";
		}

		@Override
		public boolean isAcceptableToRunAutoUpgradeJobNow() {
			return true;
		}
		
		@Override
		public String getPortPropertyQuery() {
			return "SELECT PROP_VALUE FROM project_properties WHERE PROP_NAME = 'WR_PEER_GROUP_PORT'";
		}
	},
	RPOS6("rpos6", "500-06.5", Paths.get("..", "WebReporter", "dev_help", "db_config.ini").toString(), true, true,
					new RPOS6VersionParser(), true) {
		@Override
		public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
			return getVersionFromSAM(samVersionInfo);
		}

		@Override
		public String parseName(Path configFilePath) {
			return IniUtils.get(configFilePath, "dbconfig", "PRODUCT_NAME");
		}

		@Override
		public DbConfig discoverDbConfig() {
			Path configFilePath = this.dbConfigAbsolutePath();
			Map<String, String> values = IniUtils.get(configFilePath, "dbconfig", "IPAddress", "PortNo", "Database_Name",
							"InstanceName", "User_Name", "Password", "Database_Driver");
			Database database = Database.parse(values.get("Database_Driver"));
			return new DbConfig(database, values.get("IPAddress"), values.get("PortNo"), values.get("Database_Name"),
							values.get("InstanceName"), values.get("User_Name"), values.get("Password"),
							IniUtils.get(configFilePath, "dbconfig", "ds_enabled"),
							IniUtils.get(configFilePath, "dbconfig", "secured_user_name"),
							IniUtils.get(configFilePath, "dbconfig", "secured_password"));
		}

		@Override
		public String samVersionFormat(String version) {
			// Splits on a literal dot. A value with three or more parts is treated as already
			// formatted and returned unchanged.
			String[] parts = version.split("\\.");
			if (parts.length > 2)
				return version;

			String major = parts[0];
			String minor = (parts.length > 1) ? parts[1] : null;
			// Each digit of the major part becomes its own dot-separated component, and the minor
			// part follows an underscore: "650.12" gives "6.5.0_12", and "650" gives "6.5.0".
			return StringUtils.join(major.toCharArray(), '.') + ((minor == null) ? "" : String.format("_%s", minor));
		}

		@Override
		public String queryToGetVersionAndCustomerId() {
			return "select msm_rcver,msm_customerid from med_shop_mast where msm_default = 1";
		}

		@Override
		public boolean isAcceptableToRunAutoUpgradeJobNow() {
			return true;
		}
		
		@Override
		public String getPortPropertyQuery() {
			return "SELECT PROP_VALUE FROM project_properties WHERE PROP_NAME = 'WR_PEER_GROUP_PORT'";
		}
	},
	DE("de", "200-06.0", Paths.get("..", "WebReporter", "dev_help", "db_config.ini").toString(), true, true,
					new DE6VersionParser(), true) {
		@Override
		public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
			return getVersionFromSAM(samVersionInfo);
		}

		@Override
		public String parseName(Path configFilePath) {
			return IniUtils.get(configFilePath, "dbconfig", "PRODUCT_NAME");
		}

		@Override
		public DbConfig discoverDbConfig() {
			Path configFilePath = this.dbConfigAbsolutePath();
			Map<String, String> values = IniUtils.get(configFilePath, "dbconfig", "IPAddress", "PortNo", "Database_Name",
							"InstanceName", "User_Name", "Password", "Database_Driver");
			Database database = Database.parse(values.get("Database_Driver"));

			return new DbConfig(database, values.get("IPAddress"), values.get("PortNo"), values.get("Database_Name"),
							values.get("InstanceName"), values.get("User_Name"), values.get("Password"),
							IniUtils.get(configFilePath, "dbconfig", "ds_enabled"),
							IniUtils.get(configFilePath, "dbconfig", "secured_user_name"),
							IniUtils.get(configFilePath, "dbconfig", "secured_password"));
		}

		@Override
		public String samVersionFormat(String version) {
			return version;
		}

		@Override
		public String queryToGetVersionAndCustomerId() {
			// Cross-joins gft_product_config with the med_shop_mast rows whose shop code is null
			// or empty. The version column is aliased to msm_rcver so callers read the same column
			// names as for RPOS6 and RPOS7.
			return "select msm_customerid,gpc_crnt_verid as msm_rcver from gft_product_config inner join med_shop_mast on (1=1) where msm_shop_code is null or msm_shop_code = ''";
		}

		@Override
		public boolean isAcceptableToRunAutoUpgradeJobNow() {
			return true;
		}
		
		@Override
		public String getPortPropertyQuery() {
			return "SELECT PROP_VALUE FROM project_properties WHERE PROP_NAME = 'WR_PEER_GROUP_PORT'";
		}
	},
	/**
	 * HQ has its own config path, no antenna, no version parser and no status posting to SAM. When
	 * baseProductInfo holds HQ, shouldUpdateBaseProduct therefore compares with
	 * BaseProductVersion.
	 */
	HQ("hq", "300-03.0", Paths.get("..", "RenneRoHQ", "dev_help", "db_config.ini").toString(), false, true, null, false) {
		@Override
		public String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo) {
			// Drops the first eight characters of the compatible version before comparing. A
			// version shorter than eight characters makes substring throw
			// StringIndexOutOfBoundsException.
			return getVersionFromSAM(samVersionInfo).substring(8);
		}

		@Override
		public String parseName(Path configFilePath) {
			// HQ's config file is read as flat properties instead of through the "dbconfig" group
			// the other constants use.
			return IniUtils.getAsProperty(configFilePath, "PRODUCT_NAME");
		}

		@Override
		public DbConfig discoverDbConfig() {
			Path configFilePath = this.dbConfigAbsolutePath();
			// There is no database-name key: null fills that slot, and Tns_Name goes where the
			// others pass InstanceName. The optional keys are read with safeGetProperty.
			Map<String, String> values = IniUtils.readAsProperties(configFilePath, "IPAddress", "PortNo", "Tns_Name",
							"User_Name", "Password", "Database_Driver");
			Database database = Database.parse(values.get("Database_Driver"));

			return new DbConfig(database, values.get("IPAddress"), values.get("PortNo"), null, values.get("Tns_Name"),
							values.get("User_Name"), values.get("Password"),
							IniUtils.safeGetProperty(configFilePath, "ds_enabled"),
							IniUtils.safeGetProperty(configFilePath, "secured_user_name"),
							IniUtils.safeGetProperty(configFilePath, "secured_password"));
		}

		@Override
		public String samVersionFormat(String version) {
			return version;
		}

		@Override
		public String queryToGetVersionAndCustomerId() {
			// Aliases the view's columns to msm_customerid and msm_rcver, so results are read by
			// the same column names as the other constants' queries.
			return "select customer_id as msm_customerid, product_version as msm_rcver from view_gst_customer_details";
		}

		/* Runs only within the 1 AM to 6 AM window (hours 1 through 6) */
		@Override
		public boolean isAcceptableToRunAutoUpgradeJobNow() {
			final int startHour = 1, endHour = 6;
			// Uses the JVM's default time zone. getHour() drops the minutes, so 06:59 gives 6 and
			// passes, while 07:00 and 00:30 do not.
			int currentHour = LocalDateTime.now().getHour();
			return currentHour >= startHour && currentHour <= endHour;
		}
		@Override
		public String getPortPropertyQuery() {
			return "SELECT PROP_VALUE FROM hq_properties WHERE PROP_NAME = 'PEER_GROUP_PORT'";
		}
	};

	/**
	 * Compared case-insensitively with PRODUCT_NAME in discover() and used in error text; it has
	 * no getter.
	 */
	private String baseProductName;
	@Getter
	private String baseProductCode;
	/**
	 * A relative path starting with "..", resolved against deploymentRootPath() by
	 * dbConfigAbsolutePath().
	 */
	private String dbConfigPath;
	@Getter
	private boolean isSupportAntennaAvailable;
	@Getter
	private boolean isAutoUpgradeSupported;
	@Getter
	private VersionParser versionParser;
	@Getter
	private boolean postUpgradeStatusToSAM;

	public abstract DbConfig discoverDbConfig();

	public abstract String queryToGetVersionAndCustomerId();

	public String getVersionFromSAM(SAMVersionInfo samVersionInfo) {
		return this.getCurrentProductDetail(samVersionInfo).getCompatibleVersion();
	}

	public abstract String getComparableVersionFromSAM(SAMVersionInfo samVersionInfo);

	public String getAppVersionFromSAM(SAMVersionInfo samVersionInfo) {
		return this.getCurrentProductDetail(samVersionInfo).getMinimumVersion();
	}

	public String getAppDownloadURL(SAMVersionInfo samVersionInfo) {
		return this.getCurrentProductDetail(samVersionInfo).getDownloadPath();
	}

	public String getFileHashValue(SAMVersionInfo samVersionInfo) {
		return this.getCurrentProductDetail(samVersionInfo).getFileHash();
	}

	/**
	 * Each SAM accessor above calls this, so every call rescans productDetails. The first entry
	 * whose productCode matches baseProductCode, ignoring case, wins; if none matches, a
	 * RuntimeException is thrown.
	 */
	public SAMProductDetail getCurrentProductDetail(SAMVersionInfo samVersionInfo) {
		return samVersionInfo.getProductDetails().stream()
						.filter(p -> p.getProductCode().equalsIgnoreCase(this.getBaseProductCode())).findFirst()
						.orElseThrow(() -> new RuntimeException(String.format(
										"Could not find sam version info for BaseProduct %s - %s", baseProductName,
										baseProductCode)));
	}

	/**
	 * The SAM version comes from this constant's getComparableVersionFromSAM, but the parser comes
	 * from the product held by baseProductInfo. The SAM version is the left operand, so the result
	 * says whether it counts as newer than the installed version.
	 */
	public boolean shouldUpdateBaseProduct(SAMVersionInfo samVersionInfo, BaseProductInfo baseProductInfo) {
		String versionFromSAM = this.getComparableVersionFromSAM(samVersionInfo);
		String versionFromProduct = baseProductInfo.getBaseProductVersion();

		VersionParser versionParser = baseProductInfo.getBaseProduct().getVersionParser();
		return (versionParser == null)
						? new BaseProductVersion(versionFromSAM).isGreaterThan(new BaseProductVersion(versionFromProduct))
						: versionParser.parse(versionFromSAM).isNewer(versionParser.parse(versionFromProduct));
	}

	public Path dbConfigAbsolutePath() {
		// The path is not normalized: with catalina.base set to /srv/tomcat the result is
		// /srv/tomcat/../WebReporter/dev_help/db_config.ini, a directory beside the Tomcat root.
		return Paths.get(deploymentRootPath().toString(), dbConfigPath);
	}

	public Path deploymentRootPath() {
		String catalinaBase = System.getProperty("catalina.base");
		String catalinaHome = System.getProperty("catalina.home");
		String userDir = System.getProperty("user.dir");

		// Order of preference is catalina.base, then catalina.home, then the parent of user.dir.
		// It throws only when all three properties are unset.
		if (catalinaBase != null)
			return Paths.get(catalinaBase);
		else if (catalinaHome != null)
			return Paths.get(catalinaHome);
		else if (userDir != null)
			return Paths.get(userDir, "..");
		else
			throw new RuntimeException(
							String.format("%s : Unable to discover deployment root directory", "[WEBAPP-UPGRADER]"));
	}

	public static BaseProduct discover() {
		// values() follows declaration order, so the first matching constant wins. The existence
		// check runs before parseName, so a missing file is skipped rather than read.
		Optional<BaseProduct> baseProductOptional = Arrays.stream(BaseProduct.values()).filter(baseProduct -> {
			if (Files.notExists(baseProduct.dbConfigAbsolutePath()))
				return false;

			// If parseName returns null the constant is skipped, since equalsIgnoreCase(null)
			// returns false.
			return baseProduct.baseProductName
							.equalsIgnoreCase(baseProduct.parseName(baseProduct.dbConfigAbsolutePath()));
		}).findFirst();
		if (baseProductOptional.isPresent())
			return baseProductOptional.get();

		throw new RuntimeException(String.format(
						"%s : Unable to find the db config files from the pre configured locations - hence unable to discover product",
						"[WEBAPP-UPGRADER]"));
	}

	public abstract String parseName(Path configFilePath);

	/**
	 * Puts a version into the constant's SAM form: RPOS7 adds a prefix, RPOS6 reshapes the digits,
	 * and DE and HQ return the input unchanged.
	 */
	public abstract String samVersionFormat(String version);

	/**
	 * RPOS7, RPOS6 and DE always return true; only HQ limits runs by the hour.
	 */
	public abstract boolean isAcceptableToRunAutoUpgradeJobNow();
	
	/**
	 * HQ reads PEER_GROUP_PORT from hq_properties; the other three constants read
	 * WR_PEER_GROUP_PORT from project_properties.
	 */
	public abstract String getPortPropertyQuery();

}
