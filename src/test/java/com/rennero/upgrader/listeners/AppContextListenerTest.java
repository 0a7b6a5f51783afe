/*
 * Starts an embedded Tomcat with the upgrader webapp and checks the context listener's behaviour
 * through its log messages and private fields. On start the listener must schedule the AutoUpgrade
 * job, and on stop it must shut its executors down. Without a config it must not block deployment.
 * Before each test, a handler on the listener's logger captures every message.
 */
package com.rennero.upgrader.listeners;

import static org.junit.Assert.assertTrue;

import com.rennero.stubs.Sam;
import com.rennero.stubs.Start;
import com.rennero.upgrader.scheduler.AutoUpgrader;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppContextListenerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private static final Logger logger = Logger.getLogger(AppContextListener.class.getName());
	/**
	 * Copy-on-write, because Tomcat's threads publish records while the test reads the list.
	 */
	private final List<String> log = new CopyOnWriteArrayList<>();

	@Before
	public void recordLog() {
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	@Test
	public void tomcatStartsTheJobThroughWebXmlAndItsStopEndsIt() throws Exception {
		Sam sam = Start.install(folder.getRoot().toPath(), 0);
		Tomcat tomcat = Start.tomcat(folder.getRoot().toPath(), 0);
		tomcat.start();
		assertTrue(log.toString(), log.contains("[WEBAPP-UPGRADER] : Scheduled AutoUpgrade job"));
		// The listener is fetched before stopping, so its fields can still be read afterwards.
		Object listener = ((Context) tomcat.getHost().findChild("/upgrader")).getApplicationLifecycleListeners()[0];

		tomcat.stop();
		sam.stop();
		// Reflection reads the listener's executorService and AutoUpgrader's static scheduler,
		// hence get(null). Both must be terminated once Tomcat has stopped.
		assertTrue(((ExecutorService) field(AppContextListener.class, "executorService").get(listener)).isTerminated());
		assertTrue(((ExecutorService) field(AutoUpgrader.class, "scheduler").get(null)).isTerminated());
	}

	@Test
	public void withoutConfigTheErrorIsLoggedAndTomcatStarts() throws Exception {
		Path root = folder.getRoot().toPath();
		// Only the webapps directory exists, so the listener finds no db config.
		Files.createDirectories(root.resolve("tomcat/webapps"));
		Tomcat tomcat = Start.tomcat(root, 0);
		tomcat.start();
		assertTrue(log.toString(), log.stream().anyMatch(line -> line.contains("Unable to find the db config files")));
		// The failure is logged, yet the /upgrader context still becomes available.
		assertTrue(tomcat.getHost().findChild("/upgrader").getState().isAvailable());
		tomcat.stop();
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
