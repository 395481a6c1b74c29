/*
 * Stand-in for the database vendor's client library (the vendor's JDBC driver), which cannot be had
 * here. It accepts no URL, so DriverManager hands every URL to the other registered drivers.
 */
package oracle.jdbc.driver;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
  public Connection connect(String url, Properties info) throws SQLException
  {
    return null;
  }

  /**
   * Always false here, unlike the vendor's driver, which accepts its own URLs.
   */
  public boolean acceptsURL(String url) throws SQLException
  {
    return false;
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 0;
  }

  public int getMinorVersion()
  {
    return 0;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException();
  }
}
