/*
 * Serves product details and artifacts from one folder using the JDK HttpServer, and keeps each
 * posted upgrade status in statuses for tests to read.
 */
package com.rennero.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * Stand-in for SAM, the update server, on localhost. GET /sam?productCode=C answers the product details
 * in the folder's C.json, each downloadPath, an artifact file in the folder, turned into this server's
 * /download/ URL, and fileHash set to the file's MD5. GET /download/F serves the folder's file F.
 * POST /sam records the upgrade status posted.
 */
public class Sam {
	private static final Logger logger = Logger.getLogger(Sam.class.getName());
	public final List<String> statuses = new CopyOnWriteArrayList<>();
	private final Path folder;
	private final HttpServer server;

	public Sam(Path folder, int port) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/sam", this::versionInfoOrStatus);
		server.createContext("/download/", this::download);
		server.start();
	}

	public String url() {
		return String.format("http://localhost:%d/sam", server.getAddress().getPort());
	}

	public void stop() {
		server.stop(0);
	}

	private void versionInfoOrStatus(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod())) {
			String status = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
			statuses.add(status);
			logger.info(String.format("%s : SAM received upgrade status %s", "[SAM-STUB]", status));
			respond(exchange, 200, new byte[0]);
			return;
		}
		String productCode = "";
		for (String param : exchange.getRequestURI().getRawQuery().split("&"))
			if (param.startsWith("productCode="))
				productCode = URLDecoder.decode(param.substring("productCode=".length()), "UTF-8");
		Path details = folder.resolve(productCode + ".json");
		if (!Files.isRegularFile(details)) {
			respond(exchange, 404, ("No release of " + productCode).getBytes(StandardCharsets.UTF_8));
			return;
		}
		ObjectMapper mapper = new ObjectMapper();
		JsonNode versionInfo = mapper.readTree(details.toFile());
		for (JsonNode detail : versionInfo.get("productDetails")) {
			Path artifact = folder.resolve(detail.get("downloadPath").asText());
			((ObjectNode) detail).put("downloadPath", url().replace("/sam", "/download/") + artifact.getFileName());
			if (Files.isRegularFile(artifact))
				try (InputStream inputStream = Files.newInputStream(artifact)) {
					((ObjectNode) detail).put("fileHash", DigestUtils.md5Hex(inputStream));
				}
		}
		respond(exchange, 200, mapper.writeValueAsBytes(versionInfo));
	}

	private void download(HttpExchange exchange) throws IOException {
		Path artifact = folder.resolve(exchange.getRequestURI().getPath().substring("/download/".length()));
		if (Files.isRegularFile(artifact))
			respond(exchange, 200, Files.readAllBytes(artifact));
		else
			respond(exchange, 404, new byte[0]);
	}

	private static void respond(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream outputStream = exchange.getResponseBody()) {
			outputStream.write(body);
		}
	}
}
