/*
 * Checks FileUtils.downloadFile against a local HTTP server on a free port, which serves a
 * 5000-byte array at /artifact and answers 404 elsewhere. The file must arrive intact with
 * progress ending at 100. A wrong MD5 hex must raise CheckSumMisMatchException, and a 404 must
 * fail. The server starts before and stops after each test.
 */
package com.rennero.upgrader.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.rennero.upgrader.exceptions.CheckSumMisMatchException;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final byte[] artifact = new byte[5000];
	private HttpServer server;
	private String url;

	@Before
	public void serveArtifact() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().equals("/artifact");
			// A length of -1 tells the server there is no body.
			exchange.sendResponseHeaders(found ? 200 : 404, found ? artifact.length : -1);
			try (OutputStream body = exchange.getResponseBody()) {
				if (found)
					body.write(artifact);
			}
		});
		server.start();
		url = String.format("http://localhost:%d/", server.getAddress().getPort());
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void downloadsTheArtifactAndReportsProgress() throws Exception {
		// One nonzero byte, so the content isn't uniform.
		artifact[42] = 7;
		Path target = folder.getRoot().toPath().resolve("temp/tfa.tar.gz");
		List<Integer> progress = new ArrayList<>();
		// The expected hash is the MD5 hex of the served bytes.
		FileUtils.downloadFile(url + "artifact", target, DigestUtils.md5Hex(artifact), progress::add);
		assertArrayEquals(artifact, Files.readAllBytes(target));
		// Progress must end at 100 and start below it, so it is reported during the transfer and
		// not only at the end.
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		assertTrue(progress.get(0) < 100);
	}

	@Test(expected = CheckSumMisMatchException.class)
	public void aChecksumMismatchFails() {
		FileUtils.downloadFile(url + "artifact", folder.getRoot().toPath().resolve("a"), "0123", p -> {});
	}

	@Test
	public void aNon200AnswerFails() {
		try {
			// The hash is null because the 404 has to fail the call first.
			FileUtils.downloadFile(url + "missing", folder.getRoot().toPath().resolve("a"), null, p -> {});
		} catch (RuntimeException ex) {
			// The status code appears in brackets in the cause's message, not in the wrapper's
			// message.
			assertTrue(ex.getCause().getMessage().contains("[404]"));
			return;
		}
		// Reached only when no exception was thrown.
		throw new AssertionError("no error for a 404");
	}
}
