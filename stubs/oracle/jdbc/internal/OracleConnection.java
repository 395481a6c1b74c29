/*
 * Stand-in for the database vendor's client library (its internal connection interface), which
 * cannot be had here.
 */
package oracle.jdbc.internal;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

public interface OracleConnection extends Connection
{
  Properties getOCIHandles() throws SQLException;
}
