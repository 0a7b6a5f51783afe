/*
 * Runs one auto-upgrade pass for a base product each time run is called. The pass picks every
 * Product that is auto-upgrade compatible and lists this base product, starts one retried
 * asynchronous upgrade per product, and waits for all of them. Each attempt reads the web port
 * from the database, builds a localhost URL, then calls UpgradeService initiate and, if that
 * succeeds, upgrade. All instances share one static single-thread scheduler, so their retry
 * attempts run one at a time, and close shuts it down for every instance.
 */
package com.rennero.upgrader.scheduler;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.Product;
import com.rennero.upgrader.models.UpgradeType;
import com.rennero.upgrader.repo.BaseProductRepo;
import com.rennero.upgrader.services.UpgradeService;
import com.nurkiewicz.asyncretry.AsyncRetryExecutor;
import com.nurkiewicz.asyncretry.RetryExecutor;

import java.time.LocalDateTime;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.servlet.ServletException;

public class AutoUpgrader implements Runnable, AutoCloseable {
  private static final Logger logger = Logger.getLogger(AutoUpgrader.class.getName());
  /**
   * Static initializers run in textual order, so this must stay above executor, which is built
   * from it.
   */
  private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  private static final RetryExecutor executor = getRetryExecutor();
  private final UpgradeService upgradeService = UpgradeService.INSTANT;
  private final BaseProductRepo baseProductRepo = new BaseProductRepo();
  private final BaseProduct baseProduct;
  /**
   * Counts completed passes; it is incremented in finally, so passes that fail still count.
   */
  private int runCount = 0;

  public AutoUpgrader(BaseProduct baseProduct) {
    this.baseProduct = baseProduct;
  }

  @Override
  public void run() {

    // The first pass (runCount 0) always runs whatever the time window, and later passes run only
    // when the base product accepts the current time.
    if (runCount > 0 && !baseProduct.isAcceptableToRunAutoUpgradeJobNow()) {
      logger.log(Level.INFO, String.format("%s : AutoUpgrade Job is not acceptable to run now %s, skipping...",
                                           "[WEBAPP-UPGRADER]", LocalDateTime.now()));
      return;
    }

    CompletableFuture[] futures = Stream
        .of(Product.values()).filter(Product::getAutoUpgradeCompatible)
        .filter(product -> product.getAutoUpgradeSupportedBaseProducts().contains(baseProduct)).map(product -> initiateUpgrade(product))
        .toArray(CompletableFuture[]::new);

    try {
      // Blocks until every product's future finishes, retries included: with six retries at 5
      // minutes each that can be 30 minutes of backoff alone. A product that still fails surfaces
      // as a CompletionException, which is logged and not rethrown.
      CompletableFuture.allOf(futures).join();
    } catch (CompletionException ex) {
      logger.log(Level.SEVERE,
          String.format("Exception encountered while checking for Completion of CompletableFuture - %s", ex.getMessage()), ex);
    } finally {
      runCount++;
    }
  }

  private CompletableFuture<Void> initiateUpgrade(final Product product) {
    // The retry count from the context is passed on only for logging, and null completes the Void
    // future.
    return executor.getWithRetry((ctx) -> {
      initiateUpgrade(product, ctx.getRetryCount());
      return null;
    });
  }

  private void initiateUpgrade(final Product product, final int retryAttempt) throws ServletException {
    try {
      logger.log(Level.INFO, String.format(
          "%s : Starting AutoUpgrade Job for Product %s, BaseProduct %s, retryAttempt %d ...", "[WEBAPP-UPGRADER]", product,
          baseProduct,
          retryAttempt));

      final String proto = "http";
      final String host = "localhost";
      // The port is read again on every attempt, so a changed port is picked up on retry.
      final String port = baseProductRepo.getWRPort(baseProduct);
      String baseUrl = String.format("%s://%s:%s", proto, host, port);
      logger.log(Level.INFO, String.format(
                                           "%s : Executing AutoUpgrade Job for Product %s, BaseProduct %s, baseUrl %s, retryAttempt %d ...",
                                            "[WEBAPP-UPGRADER]", product,
                                            baseProduct, baseUrl, retryAttempt));
      // When initiate returns false the attempt ends normally, with no upgrade and no retry.
      if (upgradeService.initiate(product)) {
        upgradeService.upgrade(product, baseUrl, UpgradeType.COMPATIBLE);
      }
      logger.log(Level.INFO, String.format(
          "%s : Completed AutoUpgrade Job for Product %s, BaseProduct %s, baseUrl %s, retryAttempt %d !!!", "[WEBAPP-UPGRADER]", product,
                                           baseProduct, baseUrl, retryAttempt));

    } catch (Exception ex) {
      logger.log(Level.SEVERE, String.format("%s : Encountered error while Auto Upgrading for Product %s, retryAttempt %d - %s",
                                             "[WEBAPP-UPGRADER]", product,
                                             retryAttempt, ex.getMessage()), ex);
      // Rethrowing lets the retry executor see the failure and schedule another attempt.
      throw ex;
    }
  }

  private static AsyncRetryExecutor getRetryExecutor() {
    // Any Exception triggers a retry after a fixed 300000 ms (5 minutes), up to six retries.
    return new AsyncRetryExecutor(scheduler).retryOn(Exception.class)
        .withFixedBackoff(TimeUnit.MINUTES.toMillis(5)).withMaxRetries(6);
  }

  @Override
  public void close() throws Exception {
    // After shutdown no new retries can be scheduled; the wait lasts at most 5 seconds and its
    // result is ignored.
    scheduler.shutdown();
    scheduler.awaitTermination(5, TimeUnit.SECONDS);
  }
}
