/*
 * Runs BaseProductRepo against StubDriver, seeded with RPOS7 data before each test. It checks the
 * info, license, port and CRM queries and the choice of login user. Where a test needs another
 * base product or other credentials, the config is rewritten through Installs.
 */
package com.rennero.upgrader.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rennero.stubs.StubDriver;
import com.rennero.upgrader.Installs;
import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.BaseProductInfo;
import com.rennero.upgrader.models.LicenseInfo;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BaseProductRepoTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();
  private final BaseProductRepo repo = new BaseProductRepo();
  private Path root;

  @Before
  public void seedRPOS7() throws Exception {
    root = folder.getRoot().toPath();
    // Set before seeding, so each test gets its own database folder under the temporary root.
    System.setProperty("stubs.db.dir", root.resolve("db").toString());
    Installs.rpos(root, "rpos7");
    StubDriver.seed(BaseProduct.RPOS7);
  }

  @Test
  public void getBaseProductInfo() throws Exception {
    BaseProductInfo info = repo.getBaseProductInfo(BaseProduct.RPOS7);
    assertEquals(BaseProduct.RPOS7, info.getBaseProduct());
    // The stored raw version comes back in SAM's format.
    assertEquals("7.0.0.RC12", info.getBaseProductVersion());
    assertEquals("CUST-1001", info.getCustomerId());

    try (Connection connection = StubDriver.connect(BaseProduct.RPOS7)) {
      // With med_shop_mast emptied, the repo must throw instead of returning info.
      connection.createStatement().execute("DELETE FROM med_shop_mast");
    }
    try {
      repo.getBaseProductInfo(BaseProduct.RPOS7);
      fail("no error without a row");
    } catch (RuntimeException ex) {
      assertEquals("Zero records returned for base product information, unable to proceed", ex.getMessage());
    }
  }

  @Test
  public void getLicenseInfo() {
    LicenseInfo licenseInfo = repo.getLicenseInfo(BaseProduct.RPOS7);
    assertEquals("LIC-2001", licenseInfo.getLicenseNo());
    assertEquals("500-07.0", licenseInfo.getProductCode());
  }

  @Test
  public void getWRPortThroughEachBaseProductsQuery() throws Exception {
    // RPOS7 answers from the seeded data, while HQ needs its own config and data because each base
    // product uses its own query.
    assertEquals("8080", repo.getWRPort(BaseProduct.RPOS7));
    Installs.hq(root);
    StubDriver.seed(BaseProduct.HQ);
    assertEquals("8090", repo.getWRPort(BaseProduct.HQ));
  }

  @Test
  public void postToCRMKeepsQuotes() throws Exception {
    // The argument already holds a doubled quote; the stored text must equal it exactly, with
    // status P.
    repo.postToCRM(BaseProduct.RPOS7, "<issue note='it''s'/>");
    try (Connection connection = StubDriver.connect(BaseProduct.RPOS7);
        ResultSet rs = connection.createStatement().executeQuery("SELECT PTC_META_DATA, PTC_STATUS FROM POST_TO_CRM")) {
      rs.next();
      assertEquals("<issue note='it''s'/>", rs.getString(1));
      assertEquals("P", rs.getString(2));
    }
  }

  @Test
  public void logsInWithTheSecuredUserWhenDsEnabled() throws Exception {
    // The later Password line overrides the default, so the plain login must fail.
    Installs.rpos(root, "rpos7", "Password=wrong");
    try {
      repo.getLicenseInfo(BaseProduct.RPOS7);
      fail("a wrong password logged in");
    } catch (RuntimeException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("Wrong user name or password"));
    }
    // With ds_enabled true the secured credentials are used, so the wrong plain password no longer
    // matters.
    Installs.rpos(root, "rpos7", "Password=wrong", "ds_enabled=true", "secured_user_name=sa", "secured_password=secret");
    assertEquals("LIC-2001", repo.getLicenseInfo(BaseProduct.RPOS7).getLicenseNo());
  }
}
