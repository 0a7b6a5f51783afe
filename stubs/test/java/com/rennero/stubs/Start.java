/*
 * Rebuilds the install under target/install, then runs SAM and embedded Tomcat until a shutdown
 * command arrives, stopping Tomcat before SAM.
 */
package com.rennero.stubs;

import com.rennero.upgrader.models.BaseProduct;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The start with the stand-ins: lays the RPOS7 install of stubs/install out under target/install, seeds
 * its database, starts SAM and starts Tomcat 9 embedded with catalina.base target/install/tomcat, the
 * webapp from src/main/webapp and a context for each installed product under webapps/. Settings, as
 * system properties: tomcat.port (8080), tomcat.shutdown.port (8005) and sam.port (8095). SHUTDOWN sent
 * to the shutdown port stops it.
 */
public class Start {

	public static void main(String[] args) throws Exception {
		Path root = Paths.get("target", "install").toAbsolutePath();
		Sam sam = install(root, Integer.getInteger("sam.port", 8095));
		Tomcat tomcat = tomcat(root, Integer.getInteger("tomcat.port", 8080));
		tomcat.getServer().setPort(Integer.getInteger("tomcat.shutdown.port", 8005));
		tomcat.start();
		// Runs after start, since only the bound connector reports the real port, which differs
		// from the setting when tomcat.port is 0.
		setWebReporterPort(tomcat.getConnector().getLocalPort());
		tomcat.getServer().await();
		tomcat.stop();
		tomcat.destroy();
		sam.stop();
	}

	/** Lays the install out under root, seeds its database, starts SAM and points upgrader.sam.url at it. */
	public static Sam install(Path root, int samPort) throws Exception {
		FileUtils.deleteDirectory(root.toFile());
		FileUtils.copyDirectory(new File("stubs/install"), root.toFile());
		System.setProperty("catalina.base", root.resolve("tomcat").toString());
		System.setProperty("stubs.db.dir", root.resolve("db").toString());
		StubDriver.seed(BaseProduct.discover());
		Sam sam = new Sam(root.resolve("sam"), samPort);
		System.setProperty("upgrader.sam.url", sam.url());
		return sam;
	}

	/** The installed products answer their version URLs on the WebReporter port. */
	public static void setWebReporterPort(int port) throws Exception {
		try (Connection connection = StubDriver.connect(BaseProduct.discover());
						PreparedStatement statement = connection.prepareStatement(
										"UPDATE project_properties SET PROP_VALUE = ? WHERE PROP_NAME = 'WR_PEER_GROUP_PORT'")) {
			statement.setString(1, String.valueOf(port));
			statement.executeUpdate();
		}
	}

	public static Tomcat tomcat(Path root, int port) {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(root.resolve("tomcat").toString());
		tomcat.setPort(port);
		tomcat.getConnector();
		tomcat.getServer().setParentClassLoader(Start.class.getClassLoader());
		for (File product : root.resolve("tomcat").resolve("webapps").toFile().listFiles(File::isDirectory)) {
			Context context = tomcat.addContext("/" + product.getName(), product.getAbsolutePath());
			Tomcat.addServlet(context, "default", new DefaultServlet());
			context.addServletMappingDecoded("/", "default");
		}
		tomcat.setAddDefaultWebXmlToWebapp(false);
		Context upgrader = tomcat.addWebapp("/upgrader", new File("src/main/webapp").getAbsolutePath());
		((StandardJarScanner) upgrader.getJarScanner()).setScanClassPath(false);
		return tomcat;
	}
}
