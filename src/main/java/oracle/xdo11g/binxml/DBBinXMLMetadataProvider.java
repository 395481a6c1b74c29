/*
 * Declares how a database-backed metadata provider gets database access: an existing JDBC
 * connection, a pooled Oracle data source, a driver, or a URL or connection string with user name
 * and password, plus a separate connection associated for data.
 */
package oracle.xdo11g.binxml;

import oracle.jdbc.pool.OracleDataSource;

public interface DBBinXMLMetadataProvider extends oracle.xdo11g.binxml.BinXMLMetadataProvider
{
  public void setConnection(java.sql.Connection DBConn) throws BinXMLException, java.sql.SQLException;
  public void setConnectionPool(OracleDataSource ODS) throws BinXMLException, java.sql.SQLException;
  public void setDriver(java.sql.Driver DBDriver) throws BinXMLException;
  public void setURL(java.net.URL DBURL, String UserName, String Password) throws BinXMLException, java.sql.SQLException;
  // Connect using a connection string
  public void setConnStr(String ConnStr, String UserName, String Password) throws BinXMLException, java.sql.SQLException ;
  // Method to associate Data Connection
  public void associateDataConnection(java.sql.Connection con) throws BinXMLException;
}
