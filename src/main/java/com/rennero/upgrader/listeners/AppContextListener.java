/*
 * Finds out which base product is installed when the web application starts and, if that product
 * supports automatic upgrades, runs an AutoUpgrader task on one background thread with a fixed
 * delay between runs. contextInitialized creates the executor and then the task, and
 * contextDestroyed stops them in that same order, so both fields stay null when startup skipped or
 * failed before they were set.
 */
package com.rennero.upgrader.listeners;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.scheduler.AutoUpgrader;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class AppContextListener implements ServletContextListener {
	private static Logger logger = Logger.getLogger(AppContextListener.class.getName());
	private ScheduledExecutorService executorService;

	private AutoUpgrader autoUpgrader;

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		// Any failure, including discover() throwing when no config file matches, is logged and
		// swallowed, so the web application still starts without the job.
		try {
			BaseProduct baseProduct = BaseProduct.discover();
			if (!baseProduct.isAutoUpgradeSupported()) {
				logger.log(Level.INFO, String.format("%s : AutoUpgrade not supported for BaseProduct %s, Skipping..!!",
								"[WEBAPP-UPGRADER]", baseProduct));
				// Returning here leaves executorService and autoUpgrader unset; contextDestroyed skips them.
				return;
			}
			executorService = Executors.newSingleThreadScheduledExecutor();
			
			TimeUnit timeUnit = TimeUnit.SECONDS;
			// Both values are converted to seconds: the first run comes 120 seconds after startup,
			// then 7200 seconds pass between the end of one run and the start of the next.
			long initialDelay = timeUnit.convert(2L, TimeUnit.MINUTES);
			long delay = timeUnit.convert(2L, TimeUnit.HOURS);
			logger.log(Level.INFO,
							String.format(
											"%s : Scheduling AutoUpgrade job with initialDelay - %d, delay - %d, timeUnit - %s",
											"[WEBAPP-UPGRADER]", initialDelay, delay, timeUnit));

			autoUpgrader = new AutoUpgrader(baseProduct);
			executorService.scheduleWithFixedDelay(autoUpgrader, initialDelay, delay, timeUnit);

			logger.log(Level.INFO, String.format("%s : Scheduled AutoUpgrade job", "[WEBAPP-UPGRADER]"));
		} catch (Exception ex) {
			logger.log(Level.SEVERE,
							String.format("%s : Encountered error while scheduling AutoUpgrader job - %s",
											"[WEBAPP-UPGRADER]", ex.getMessage()), ex);
		}

	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		try {
			if (executorService == null)
				return;
			// shutdown stops new runs from starting, and awaitTermination waits up to 5 seconds
			// for a run already in progress; its false result on timeout is ignored.
			executorService.shutdown();
			executorService.awaitTermination(5, TimeUnit.SECONDS);
		} catch (Exception ex) {
			logger.log(Level.SEVERE,
							String.format("%s : Error terminating AppContextListener executorService - %s",
											"[WEBAPP-UPGRADER]", ex.getMessage()), ex);
		}
		// This sits in its own try block so that a failure or interrupt while stopping the
		// executor still lets the upgrader be closed.
		try {
			if (autoUpgrader != null)
				autoUpgrader.close();
		} catch (Exception ex) {
			logger.log(Level.SEVERE,
							String.format("%s : Error terminating AutoUpgrader job - %s", "[WEBAPP-UPGRADER]",
											ex.getMessage()), ex);
		}
	}

}
