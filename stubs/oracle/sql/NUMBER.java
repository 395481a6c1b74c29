/*
 * Stand-in for the database vendor's client library (oracle.sql.NUMBER), which cannot be had here.
 * The vendor's NUMBER byte format is not available, so construction fails with SQLException and
 * callers fall back to the string form.
 */
package oracle.sql;

import java.sql.SQLException;

public class NUMBER
{
  public NUMBER(String value, int scale) throws SQLException
  {
    throw new SQLException("NUMBER format needs the database client library");
  }

  public byte[] toBytes()
  {
    return null;
  }
}
