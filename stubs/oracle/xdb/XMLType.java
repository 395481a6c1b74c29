/*
 * Stand-in for the database vendor's client library (the database's native XML type), which cannot
 * be had here. No connection has a native XML context, so getConnType returns 0.
 */
package oracle.xdb;

import java.sql.Connection;
import java.sql.SQLException;

public class XMLType
{
  public static int getConnType(Connection conn)
  {
    return 0;
  }

  public static long createContext(Connection conn) throws SQLException
  {
    throw new SQLException("native XML context needs the database client library");
  }

  public static void destroyContext(long ctx) throws SQLException
  {
  }
}
