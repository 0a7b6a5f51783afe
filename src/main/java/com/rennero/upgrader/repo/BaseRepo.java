/*
 * Runs one SQL statement per call against the base product's database. Each call opens a fresh
 * connection from the settings BaseProduct.discoverDbConfig reads, so a changed config applies to
 * the next call. Subclasses pass a ResultSet mapper for queries, or nothing for updates.
 */
package com.rennero.upgrader.repo;

import com.rennero.upgrader.models.BaseProduct;
import com.rennero.upgrader.models.DbConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.function.Function;

/**
 * Connects to the base product's database with the settings of its db_config.ini. With ds_enabled
 * true it logs in with the secured user.
 */
public class BaseRepo {

  /**
   * The result set, statement and connection close as soon as the mapper returns, so the mapper
   * must read all it needs and must not return the ResultSet itself. Any SQLException, including
   * one raised while connecting, becomes a RuntimeException naming the query.
   */
  protected <T> T executeQuery(BaseProduct baseProduct, String query, Function<ResultSet, T> mapper) {
    try (Connection connection = connect(baseProduct);
        Statement statement = connection.createStatement();
        ResultSet rs = statement.executeQuery(query)) {
      return mapper.apply(rs);
    } catch (SQLException ex) {
      throw new RuntimeException(String.format("%s : Encountered error while executing query %s - %s",
          "[WEBAPP-UPGRADER]", query, ex.getMessage()), ex);
    }
  }

  /**
   * Wraps errors the same way as the query form; the update count is dropped.
   */
  protected void executeQuery(BaseProduct baseProduct, String query) {
    try (Connection connection = connect(baseProduct); Statement statement = connection.createStatement()) {
      statement.executeUpdate(query);
    } catch (SQLException ex) {
      throw new RuntimeException(String.format("%s : Encountered error while executing query %s - %s",
          "[WEBAPP-UPGRADER]", query, ex.getMessage()), ex);
    }
  }

  private Connection connect(BaseProduct baseProduct) throws SQLException {
    DbConfig dbConfig = baseProduct.discoverDbConfig();
    // A missing or non-true ds_enabled value parses as false and selects the plain user.
    boolean secured = Boolean.parseBoolean(dbConfig.getDsEnabled());
    return DriverManager.getConnection(dbConfig.jdbcUrl(),
        secured ? dbConfig.getSecuredUserName() : dbConfig.getUserName(),
        secured ? dbConfig.getSecuredPassword() : dbConfig.getPassword());
  }
}
