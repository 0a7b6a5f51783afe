/*
 * Reads base-product facts from the database and records CRM posts, sending every statement
 * through the inherited executeQuery with the BaseProduct passed along. getBaseProductInfo and
 * getWRPort take their SQL from the BaseProduct, while getLicenseInfo and postToCRM use fixed SQL.
 * The lambdas read only the first row and turn an empty result or a SQLException into a
 * RuntimeException, so callers never receive null.
 */
package com.rennero.upgrader.repo;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.BaseProductInfo;
import com.rennero.upgrader.models.LicenseInfo;
import com.rennero.upgrader.repo.rowmappers.BaseProductInfoRowMapper;

import java.sql.SQLException;

public class BaseProductRepo extends BaseRepo {

  public BaseProductInfo getBaseProductInfo(BaseProduct baseProduct) {

    String query = baseProduct.queryToGetVersionAndCustomerId();

    BaseProductInfo baseProductInfo = executeQuery(baseProduct, query, new BaseProductInfoRowMapper(baseProduct));

    // A null result counts as no records and is raised as an exception instead of being handed
    // back.
    if (baseProductInfo == null) {
      throw new RuntimeException("Zero records returned for base product information, unable to proceed");
    }

    // The caller gets a new BaseProductInfo built from the product and the mapped info, not the
    // mapped object itself.
    return new BaseProductInfo(baseProduct, baseProductInfo);
  }

  public LicenseInfo getLicenseInfo(BaseProduct baseProduct) {
    String query = "SELECT msm_rad_lic_no AS lic_no, MSM_BASE_PRDCODE AS prod_code FROM med_shop_mast";
    return executeQuery(baseProduct, query, rs -> {
      try {
        // Only the first row is read, so any further rows in med_shop_mast are ignored.
        if (!rs.next()) {
          throw new RuntimeException("No rows available in med_shop_mast to retrieve license info");
        }

        return new LicenseInfo(rs.getString("lic_no"), rs.getString("prod_code"));
      } catch (SQLException ex) {
        throw new RuntimeException(String.format("%s : Encountered error while fetching license info - %s",
            "[WEBAPP-UPGRADER]", ex.getMessage()), ex);
      }
    });
  }

    public void postToCRM(BaseProduct baseProduct, String xmlData) {
      // Single quotes are doubled so the data stays inside the SQL string literal
      String escapedData = xmlData == null ? null : xmlData.replace("'", "''");
      // The purpose text and status 'P' are fixed, and the timestamp comes from the database's
      // GETDATE() rather than the JVM clock.
      String query = "insert into POST_TO_CRM(PTC_PURPOSE,PTC_META_DATA, PTC_STATUS, PTC_DATETIME)"
          + " values ('POST_TFA_ISSUE', '" + escapedData + "', 'P', GETDATE())";

      executeQuery(baseProduct, query);

    }

  public String getWRPort(final BaseProduct baseProduct) {
    final String query = baseProduct.getPortPropertyQuery();
    return executeQuery(baseProduct, query, rs -> {
      try {
        // Only the first row's PROP_VALUE is used, and when there is no row the error message
        // includes the query.
        if (!rs.next()) {
          throw new RuntimeException(String.format("No Row exists for get Port Query '%s'", query));
        }
        return rs.getString("PROP_VALUE");
      } catch (final SQLException ex) {
        throw new RuntimeException(String.format("%s : Encountered error while fetching WR Port by Query %s - %s",
                                                 "[WEBAPP-UPGRADER]", query, ex.getMessage()), ex);
      }
    });
  }
}
