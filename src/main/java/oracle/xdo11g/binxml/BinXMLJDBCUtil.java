/*
 * Opens one JDBC connection when constructed, either from separate host, port and SID values or
 * from a URL, after registering a driver with DriverManager. Auto-commit is switched off, so any
 * changes made through the connection need an explicit commit. The connection is kept in a field,
 * handed out by getConnection and closed by finalizing.
 */
package oracle.xdo11g.binxml;

import java.net.URL;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleDriver;

class BinXMLJDBCUtil
{
  String hostname, port, sid, servicename, user, passwd;
  Driver driver;
  String connstr;
  Connection connection;
  
  BinXMLJDBCUtil (String hostname, String port, String sid, 
                  String user, String passwd, Driver driver, String urlPrefix)
    throws SQLException
  {
    this.hostname = hostname; 
    this.port     = port;
    this.sid      = sid;
    this.user     = user; 
    this.passwd   = passwd;
    
    // A null driver falls back to a new OracleDriver. A driver is registered on every
    // construction, not once per class.
    if (driver == null)
      DriverManager.registerDriver(new OracleDriver());
    else
      DriverManager.registerDriver(driver);
    connection = DriverManager.getConnection(urlPrefix + hostname + ":" + port + ":" + sid,
                                             user, passwd);
    connection.setAutoCommit(false);
  }
  
  /**
   * URL form with no SID, so sid stays null. URL.getPort returns -1 when the URL names no port,
   * and the port is added only when it is positive. The path is appended right after host or port
   * with its leading slash, so host "db", port 1521 and path "/orcl" with prefix
   * "jdbc:oracle:oci:@//" give "jdbc:oracle:oci:@//db:1521/orcl".
   */
  BinXMLJDBCUtil (URL url, String user, String passwd, Driver driver, String urlPrefix)
    throws SQLException {
    
    this.hostname    = url.getHost();
    this.port        = "";
    
    if (url.getPort() > 0)
       this.port = new Integer(url.getPort()).toString();
    
    this.servicename = url.getPath();
    
    String connectString = urlPrefix + this.hostname;
    
    if (this.port.length() > 0)
      connectString += ":" + this.port;
    if (servicename != null)
      connectString += this.servicename;
    
    if (driver == null)
      DriverManager.registerDriver(new OracleDriver());
    else
      DriverManager.registerDriver(driver);
    this.connection  = DriverManager.getConnection(connectString, user, passwd);
    this.connection.setAutoCommit(false);
  }
  
  /**
   * After this call the shared connection is closed, and any caller still holding it from
   * getConnection can no longer use it.
   */
  void finalizing() throws SQLException
  {
    connection.close();
  }
  
  public Connection getConnection() {
    return connection;
  }
}
