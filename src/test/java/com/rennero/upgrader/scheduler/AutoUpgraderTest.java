/*
 * End-to-end run of one AutoUpgrader pass against the Sam server and an embedded Tomcat on a
 * temporary root. It counts the job's completion messages, then checks the version files under
 * webapps and the status bodies SAM received.
 */
package com.rennero.upgrader.scheduler;

import static org.junit.Assert.assertEquals;

import com.rennero.stubs.Sam;
import com.rennero.stubs.Start;
import com.rennero.upgrader.models.BaseProduct;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.catalina.startup.Tomcat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AutoUpgraderTest {
  private static final Logger logger = Logger.getLogger(AutoUpgrader.class.getName());
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void upgradesAnOlderProductAndLeavesAnUpToDateOne() throws Exception {
    Path root = folder.getRoot().toPath();
    Sam sam = Start.install(root, 0);
    Tomcat tomcat = Start.tomcat(root, 0);
    tomcat.start();
    // Port 0 lets Tomcat pick a free port, so the real port is handed on after start.
    Start.setWebReporterPort(tomcat.getConnector().getLocalPort());
    AtomicInteger completed = new AtomicInteger();
    logger.addHandler(new Handler() {
      @Override
      public void publish(LogRecord record) {
        if (record.getMessage().contains("Completed AutoUpgrade Job"))
          completed.incrementAndGet();
      }

      @Override
      public void flush() {
      }

      @Override
      public void close() {
      }
    });

    // run is called directly, so all work is done when it returns and stopping the servers
    // afterwards is safe for the assertions.
    new AutoUpgrader(BaseProduct.discover()).run();
    tomcat.stop();
    sam.stop();

    // The completion message must appear three times in this single pass.
    assertEquals(3, completed.get());
    Path webapps = root.resolve("tomcat/webapps");
    assertEquals("1.1.0", new String(Files.readAllBytes(webapps.resolve("tfa/api/version"))).trim());
    assertEquals("3.0.0", new String(Files.readAllBytes(webapps.resolve("deliveryapp/version"))).trim());
    assertEquals(2, sam.statuses.size());
    // The body holds only the four shared parameters plus version, in insertion order, with no
    // upgradeType or baseProductVersion.
    assertEquals("productCode=715-01.0&baseProductCode=500-07.0&customerId=CUST-1001&licenseNo=LIC-2001&version=1.1.0",
        sam.statuses.get(0));
  }
}
