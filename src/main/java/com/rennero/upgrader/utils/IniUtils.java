/*
 * Reads named values from a config file in one of two formats, opening the file afresh on every
 * call: ini4j for a file with sections, java.util.Properties for plain key=value lines. Both bulk
 * forms return a map in the order of the keys asked for. Both turn a read failure into a
 * RuntimeException naming the path.
 */
package com.rennero.upgrader.utils;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.ini4j.Ini;

/**
 * Reads the base product's db_config.ini, either as an ini file with sections or as a properties
 * file. A key the file lacks gives null.
 */
public class IniUtils {

	public static String get(Path path, String section, String key) {
		// Wraps the single key in an array so the bulk form does the reading.
		return get(path, section, new String[] { key }).get(key);
	}

	public static Map<String, String> get(Path path, String section, String... keys) {
		try (Reader reader = Files.newBufferedReader(path)) {
			Ini ini = new Ini(reader);
			Map<String, String> values = new LinkedHashMap<>();
			for (String key : keys)
				values.put(key, ini.get(section, key));
			return values;
		} catch (IOException e) {
			throw new RuntimeException(String.format("%s : Encountered error while reading ini file %s",
							"[WEBAPP-UPGRADER]", path), e);
		}
	}

	public static String getAsProperty(Path path, String key) {
		return readAsProperties(path, key).get(key);
	}

	/**
	 * Properties has no sections, so keys are looked up across the whole file, and for a repeated
	 * key the last line wins. A file written with a section header still loads, with the header
	 * line read as a key of its own.
	 */
	public static Map<String, String> readAsProperties(Path path, String... keys) {
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(path)) {
			properties.load(reader);
		} catch (IOException e) {
			throw new RuntimeException(String.format("%s : Encountered error while reading properties file %s",
							"[WEBAPP-UPGRADER]", path), e);
		}
		Map<String, String> values = new LinkedHashMap<>();
		for (String key : keys)
			values.put(key, properties.getProperty(key));
		return values;
	}

	/** Unlike getAsProperty, a file that can't be read gives null too. */
	public static String safeGetProperty(Path path, String key) {
		try {
			return getAsProperty(path, key);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
