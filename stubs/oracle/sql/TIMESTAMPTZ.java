/*
 * Stand-in for the database vendor's client library (oracle.sql.TIMESTAMPTZ), which cannot be had
 * here. The vendor's TIMESTAMPTZ byte format is not available, so construction fails with
 * SQLException and callers fall back to the string form.
 */
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class TIMESTAMPTZ
{
  public TIMESTAMPTZ(Connection conn, String value) throws SQLException
  {
    throw new SQLException("TIMESTAMPTZ format needs the database client library");
  }

  public byte[] toBytes()
  {
    return null;
  }
}
