/*
 * Turns the result of the base product query into a BaseProductInfo for the base product given at
 * construction.
 */
package com.rennero.upgrader.repo.rowmappers;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.BaseProductInfo;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Function;

/** The first row as BaseProductInfo, its version in SAM's format; null when there is no row. */
public class BaseProductInfoRowMapper implements Function<ResultSet, BaseProductInfo> {
  private final BaseProduct baseProduct;

  public BaseProductInfoRowMapper(BaseProduct baseProduct) {
    this.baseProduct = baseProduct;
  }

  @Override
  public BaseProductInfo apply(ResultSet rs) {
    try {
      // Only the first row is read; any later rows are ignored.
      if (!rs.next()) {
        return null;
      }
      // Reads the columns msm_rcver and msm_customerid. The raw version passes through
      // samVersionFormat, so for RPOS7 a stored 12 becomes 7.0.0.RC12.
      return new BaseProductInfo(baseProduct, baseProduct.samVersionFormat(rs.getString("msm_rcver")),
          rs.getString("msm_customerid"));
    } catch (SQLException ex) {
      // Wrapped as unchecked because Function.apply can't declare SQLException.
      throw new RuntimeException(String.format("%s : Encountered error while reading base product info - %s",
          "[WEBAPP-UPGRADER]", ex.getMessage()), ex);
    }
  }
}
