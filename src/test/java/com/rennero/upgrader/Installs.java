/*
 * Test helpers that lay out an install under a temporary root: catalina.base points at
 * root/tomcat, and the base product's config file is written with the given lines. Each call
 * rewrites the file, so a test can switch products or settings midway.
 */
package com.rennero.upgrader;

import com.rennero.upgrader.models.BaseProduct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class Installs {

  /** Makes root/tomcat the catalina.base and writes the base product's db_config.ini beside it. */
  public static void config(Path root, BaseProduct baseProduct, String... lines) throws IOException {
    // The property is set before the config path is asked for, so a path built from catalina.base
    // lands inside this root.
    System.setProperty("catalina.base", Files.createDirectories(root.resolve("tomcat")).toString());
    Path config = baseProduct.dbConfigAbsolutePath();
    Files.createDirectories(config.getParent());
    Files.write(config, Arrays.asList(lines));
  }

  public static void rpos(Path root, String productName, String... moreLines) throws IOException {
    // Ini form with a [dbconfig] section pointing at a local SQL Server; the PRODUCT_NAME line
    // decides which RPOS constant discovery returns.
    String[] lines = { "[dbconfig]", "PRODUCT_NAME=" + productName, "IPAddress=localhost", "PortNo=1433",
        "Database_Name=" + productName, "InstanceName=SQLEXPRESS", "User_Name=sa", "Password=secret",
        "Database_Driver=com.microsoft.sqlserver.jdbc.SQLServerDriver" };
    // Extra lines go after the defaults, so a repeated key such as Password overrides the default
    // in the tests that rely on it.
    String[] all = Arrays.copyOf(lines, lines.length + moreLines.length);
    System.arraycopy(moreLines, 0, all, lines.length, moreLines.length);
    // Always written at RPOS7's config path, whatever productName says.
    config(root, BaseProduct.RPOS7, all);
  }

  public static void hq(Path root) throws IOException {
    // Properties form with no section; Tns_Name ends up as the Oracle service name in the JDBC
    // URL.
    config(root, BaseProduct.HQ, "PRODUCT_NAME=hq", "IPAddress=localhost", "PortNo=1521", "Tns_Name=HQDB",
        "User_Name=hq", "Password=secret", "Database_Driver=oracle.jdbc.driver.OracleDriver");
  }
}
