/*
 * Runs one product upgrade. It reads base product, customer and license data from the base
 * product's database, then asks SAM which version fits and compares that with the version the
 * running product reports. If they differ, it downloads the checksummed tar.gz, replaces the
 * product's webapps directory with its contents, and optionally posts the new version back to SAM.
 * Callers claim a product with initiate before calling upgrade, and upgrade releases that claim
 * however it ends. The claim set is the only state kept between calls.
 */
package com.rennero.upgrader.services;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.BaseProductInfo;
import com.rennero.upgrader.models.LicenseInfo;
import com.rennero.upgrader.models.Product;
import com.rennero.upgrader.models.SAMVersionInfo;
import com.rennero.upgrader.models.UpgradeType;
import com.rennero.upgrader.repo.BaseProductRepo;
import com.rennero.upgrader.utils.FileUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;

/**
 * Upgrades a product to the version that SAM, the update server at the system property
 * upgrader.sam.url, names as compatible with the installed base product.
 */
public enum UpgradeService {
	/**
	 * The single instance; every caller shares its claim set, repository and mapper.
	 */
	INSTANT;

	private static final Logger logger = Logger.getLogger(UpgradeService.class.getName());
	/**
	 * Products claimed by initiate and not yet released by upgrade. The set is concurrent, so two
	 * threads can't both claim the same product.
	 */
	private final Set<Product> productsUnderUpgrade = ConcurrentHashMap.newKeySet();
	private final BaseProductRepo baseProductRepo = new BaseProductRepo();
	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Returns true only to the caller whose add succeeds. A product already claimed gives false
	 * and a log line, and stays claimed until its running upgrade ends.
	 */
	public boolean initiate(Product product) {
		if (productsUnderUpgrade.add(product))
			return true;
		logger.log(Level.INFO, String.format("%s : Upgrade of Product %s is already in progress, skipping...",
						"[WEBAPP-UPGRADER]", product));
		return false;
	}

	public void upgrade(Product product, String baseUrl, UpgradeType upgradeType) {
		try {
			BaseProduct baseProduct = BaseProduct.discover();
			BaseProductInfo baseProductInfo = baseProductRepo.getBaseProductInfo(baseProduct);
			LicenseInfo licenseInfo = baseProductRepo.getLicenseInfo(baseProduct);
			// Insertion order is kept, so the encoded parameters always come out as productCode,
			// baseProductCode, customerId, licenseNo.
			Map<String, String> params = new LinkedHashMap<>();
			params.put("productCode", product.getProductCode());
			params.put("baseProductCode", baseProduct.getBaseProductCode());
			params.put("customerId", baseProductInfo.getCustomerId());
			params.put("licenseNo", licenseInfo.getLicenseNo());
			// The query to SAM extends a copy, so upgradeType and baseProductVersion never reach
			// the status body posted at the end, which reuses params.
			Map<String, String> query = new LinkedHashMap<>(params);
			query.put("upgradeType", upgradeType.name());
			query.put("baseProductVersion", baseProductInfo.getBaseProductVersion());
			// Jackson opens the URL, which is samUrl followed by ? and the encoded query, and
			// binds the JSON answer.
			SAMVersionInfo samVersionInfo = objectMapper
							.readValue(new URL(String.format("%s?%s", samUrl(), encode(query))), SAMVersionInfo.class);

			// When SAM needs a newer base product, the product is left untouched.
			if (baseProduct.shouldUpdateBaseProduct(samVersionInfo, baseProductInfo)) {
				logger.log(Level.INFO, String.format(
								"%s : Product %s needs BaseProduct %s version %s, installed is %s - update the BaseProduct first, skipping...",
								"[WEBAPP-UPGRADER]", product, baseProduct, baseProduct.getComparableVersionFromSAM(samVersionInfo),
								baseProductInfo.getBaseProductVersion()));
				return;
			}
			// The installed version is the text the product serves at its version URL on this
			// server, with surrounding whitespace and line breaks trimmed.
			String installedVersion = IOUtils.toString(new URL(product.versionUrl(baseUrl)), StandardCharsets.UTF_8).trim();
			String samVersion = baseProduct.getAppVersionFromSAM(samVersionInfo);
			// Only exact text equality counts as up to date, so any other SAM version, older or
			// newer, leads to a download.
			if (installedVersion.equals(samVersion)) {
				logger.log(Level.INFO, String.format("%s : Product %s is up to date with version %s",
								"[WEBAPP-UPGRADER]", product, installedVersion));
				return;
			}

			Path root = baseProduct.deploymentRootPath();
			Path artifact = root.resolve("temp").resolve(product.getArtifactName());
			// A one-element array lets the progress lambda update the last logged tenth. It logs
			// once per tenth, so reports of 3, 7, 12 and 25 log 3, 12 and 25.
			int[] loggedTenth = { -1 };
			FileUtils.downloadFile(baseProduct.getAppDownloadURL(samVersionInfo), artifact,
							baseProduct.getFileHashValue(samVersionInfo), percentage -> {
								if (percentage / 10 != loggedTenth[0]) {
									loggedTenth[0] = percentage / 10;
									logger.log(Level.INFO, String.format("%s : Downloading Product %s - %d%%",
													"[WEBAPP-UPGRADER]", product, percentage));
								}
							});
			Path webapps = root.resolve("webapps");
			// The old directory goes first, so files dropped from the new version don't linger
			// beside the extracted ones.
			FileUtils.deleteDir(webapps.resolve(product.getName()).toFile());
			extract(artifact, webapps);
			logger.log(Level.INFO, String.format("%s : Upgraded Product %s from version %s to %s",
							"[WEBAPP-UPGRADER]", product, installedVersion, samVersion));

			// Runs only after a successful extraction. A non-200 answer here still fails the whole
			// call, but the new files stay in place.
			if (baseProduct.isPostUpgradeStatusToSAM()) {
				params.put("version", samVersion);
				postToSAM(encode(params));
			}
		} catch (IOException ex) {
			throw new RuntimeException(String.format("%s : Encountered error while upgrading Product %s - %s",
							"[WEBAPP-UPGRADER]", product, ex.getMessage()), ex);
		} finally {
			// Runs on every exit path, so a failed or skipped product can be claimed again.
			productsUnderUpgrade.remove(product);
		}
	}

	/**
	 * Read on every call, so the property may be set while the application runs. A missing
	 * property throws IllegalStateException, which the finally block in upgrade still follows.
	 */
	private static String samUrl() {
		String samUrl = System.getProperty("upgrader.sam.url");
		if (samUrl == null)
			throw new IllegalStateException(
							String.format("%s : System property upgrader.sam.url is not set", "[WEBAPP-UPGRADER]"));
		return samUrl;
	}

	/**
	 * Joins key=value pairs with &, URL-encoding only the values as UTF-8; a null value is sent as
	 * the text null. The checked exception can't occur with UTF-8, but it must be caught inside
	 * the lambda.
	 */
	private static String encode(Map<String, String> params) {
		return params.entrySet().stream().map(param -> {
			try {
				return String.format("%s=%s", param.getKey(),
								URLEncoder.encode(String.valueOf(param.getValue()), StandardCharsets.UTF_8.name()));
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}).collect(Collectors.joining("&"));
	}

	private static void postToSAM(String body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(samUrl()).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream outputStream = connection.getOutputStream()) {
			outputStream.write(body.getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode completes the request, and any answer but 200 throws.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException(String.format("%s : SAM answered %d to the upgrade status", "[WEBAPP-UPGRADER]",
							connection.getResponseCode()));
		logger.log(Level.INFO, String.format("%s : Posted upgrade status to SAM - %s", "[WEBAPP-UPGRADER]", body));
	}

	private static void extract(Path artifact, Path target) throws IOException {
		try (InputStream inputStream = Files.newInputStream(artifact);
						TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(inputStream))) {
			TarArchiveEntry entry;
			while ((entry = tar.getNextEntry()) != null) {
				// Each entry is placed under the target by its name in the archive.
				Path path = target.resolve(entry.getName());
				if (entry.isDirectory()) {
					Files.createDirectories(path);
				} else {
					// Parent directories are created because an archive need not list them as
					// entries before their files.
					Files.createDirectories(path.getParent());
					// Copying from the tar stream reads only the current entry's bytes, so the
					// loop can then move to the next entry; an existing file is overwritten.
					Files.copy(tar, path, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
