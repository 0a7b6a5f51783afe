/*
 * Static file helpers used by the upgrader. downloadFile streams an HTTP artifact to disk, reports
 * whole-number percent progress through a callback, and then compares the file's MD5, computed by
 * getFileChecksum, with an expected value through isFileCheckSumNotMatched. deleteDir removes a
 * directory tree, and safeLines wraps Files.lines so that IOException becomes unchecked. Every
 * failure leaves as an unchecked exception, and a checksum mismatch is passed through unwrapped so
 * callers can tell it apart.
 */
package com.rennero.upgrader.utils;

import com.rennero.upgrader.exceptions.CheckSumMisMatchException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;

public class FileUtils {

	private static Logger logger = Logger.getLogger(FileUtils.class.getName());

	public static void downloadFile(String url, Path filePath,
			String md5ReceivedFromSAM, Consumer<Integer> callback) {
		logger.info(String.format("%s starting to download deployment artifact %s", "[WEBAPP-UPGRADER]", url));

		try {
			URL downloadUrl = new URL(url);

			HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
			connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(30));
			connection.setReadTimeout((int) TimeUnit.MINUTES.toMillis(1));
			
			// Any status but 200, including other 2xx codes, fails, with the error body in the
			// message when the server sent one.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				InputStream errorStream = connection.getErrorStream();
				throw new RuntimeException(String.format(
						"%s Encountered non 200 response code while downloading application artifact. response_code - [%d], body - [%s]",
						"[WEBAPP-UPGRADER]", connection.getResponseCode(), errorStream == null ? null : IOUtils.toString(errorStream, StandardCharsets.UTF_8)));
			}

			// getContentLengthLong returns -1 when the length is unknown; the check below rejects
			// that and zero, because progress divides by this value.
			double totalSize = connection.getContentLengthLong();

			if (!(totalSize > 0)) {
				throw new RuntimeException(String.format("%s Unable to download the application artifact as content length is: %f", "[WEBAPP-UPGRADER]", totalSize));
			}

			// Parent directories are created and any existing file at the path is replaced by an
			// empty one.
			Files.createDirectories(filePath.getParent());
			Files.deleteIfExists(filePath);
			Files.createFile(filePath);

			try (InputStream inputStream = new BufferedInputStream(connection.getInputStream());
					FileOutputStream outputStream = new FileOutputStream(filePath.toFile())) {

				byte data[] = new byte[1024];

				double total = 0;
				int count;
				while ((count = inputStream.read(data, 0, data.length)) != -1) {
					outputStream.write(data, 0, count);
					total += count;
					// Worked through for a 4096-byte body read in three 1024-byte chunks: total is
					// 3072, so 3072*100/4096 = 75 and the callback gets 75. The callback runs
					// after every read, so the same value can repeat.
					Double percentage = (total * 100) / totalSize;
					callback.accept(percentage.intValue());
				}
			}
			// The checksum is taken only after the try-with-resources has closed the output
			// stream, so every byte has been written to the file.
			if (isFileCheckSumNotMatched(filePath.toFile(), md5ReceivedFromSAM)) {
				throw new CheckSumMisMatchException(String.format("%s Your Download is incomplete, Kindly check your Internet connection and Retry", "[WEBAPP-UPGRADER]"));
			}

		} catch (IOException ex) {
			throw new RuntimeException(String.format("%s Download failed. Your internet connection may be poor. Please check your internet connection and then retry.", "[WEBAPP-UPGRADER]"), ex);
		} catch (CheckSumMisMatchException ex) {
			// This catch sits before the generic one so a mismatch is not wrapped; the
			// RuntimeExceptions for a bad status or length do reach the last catch and are wrapped
			// again.
			throw ex;
		} catch (Exception e) {
			throw new RuntimeException(String.format("%s Encountered error while downloading application artifact", "[WEBAPP-UPGRADER]"), e);
		}

		logger.info(String.format("%s finished downloading deployment artifact", "[WEBAPP-UPGRADER]"));
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory; listFiles
	 * returns null for a plain file, which ends the recursion. The result of delete is ignored.
	 */
	public static void deleteDir(File file) {
		File[] contents = file.listFiles();
		if (contents != null) {
			for (File f : contents) {
				deleteDir(f);
			}
		}
		file.delete();
	}

	public static Stream<String> safeLines(Path path) {

		try {
			// The returned stream keeps the file open, so the caller must close it; read errors
			// during iteration surface as UncheckedIOException and are not wrapped here.
			return Files.lines(path);
		} catch (IOException e) {
			throw new RuntimeException(String.format(
					"%s : Encountered error while reading file in path %s",
					"[WEBAPP-UPGRADER]", path.toString()),
					e);
		}
	}

	private static boolean isFileCheckSumNotMatched(File downloadedFile, String md5ReceivedFromSAM) {
		try {
			// A null or blank expected value skips verification and returns false. The comparison
			// is exact and case-sensitive against the lowercase hex from getFileChecksum.
			if (md5ReceivedFromSAM != null && md5ReceivedFromSAM.trim().length() > 0
					&& !getFileChecksum(downloadedFile).equals(md5ReceivedFromSAM)) {
				return true;
			}
		} catch (IOException e) {
			throw new RuntimeException(String.format("Unable to verify the checksum for downloaded artifact : %s", "[WEBAPP-UPGRADER]"), e);
		}
		return false;
	}

	// MD5 checksum of the file's content as a hex string
	public static String getFileChecksum(File file) throws IOException {

		StringBuffer hexString = new StringBuffer();

		try {
			MessageDigest md = MessageDigest.getInstance("MD5");

			// Get file input stream for reading the file
			FileInputStream fis = new FileInputStream(file);

			// Create byte array to read data in chunks
			byte[] byteArray = new byte[1024];
			int bytesCount = 0;
			// Read file data and update in message digest
			while ((bytesCount = fis.read(byteArray)) != -1) {
				md.update(byteArray, 0, bytesCount);
			}

			// close the stream; We don't need it now.
			fis.close();

			// Get the hash's bytes
			byte[] bytes = md.digest();

			// Convert the digest bytes to hexadecimal format
			for (int i = 0; i < bytes.length; i++) {
				// Masking with 0xff stops sign extension, so byte -1 gives "ff" rather than
				// "ffffffff"; single digits such as "a" are padded to "0a", giving 32 characters
				// for MD5's 16 bytes.
				String hex = Integer.toHexString(0xff & bytes[i]);
				if (hex.length() == 1) {
					hexString.append('0');
				}
				hexString.append(hex);
			}

		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch is not expected to run.
			throw new RuntimeException("Encountered exception while generating file checksum", e);
		}

		// return complete hash
		return hexString.toString();
	}

}
