/*
 * Fixes the base connector to an OracleDriver and picks the URL prefix. The host/port/SID form
 * uses the thin prefix, and the URL form uses the OCI prefix ending in "//" so that host, port and
 * service path follow it.
 */
package oracle.xdo11g.binxml;

import java.net.URL;
import java.sql.SQLException;

import oracle.jdbc.driver.OracleDriver;

public class BinXMLJDBCUtil4Oracle extends BinXMLJDBCUtil 
{
  final static String ORACLE_JDBC_THIN_CONN = "jdbc:oracle:thin:@";
  final static String ORACLE_JDBC_OCI_CONN = "jdbc:oracle:oci:@//";
  
  public BinXMLJDBCUtil4Oracle(String hostname, String port, String sid, 
                             String user, String passwd) throws SQLException
  {
    super(hostname, port, sid, user, passwd, new OracleDriver(), ORACLE_JDBC_THIN_CONN);
  }
  
  public BinXMLJDBCUtil4Oracle(URL url, String user, String passwd)
  throws SQLException {
    super(url, user, passwd, new OracleDriver(), ORACLE_JDBC_OCI_CONN);
  }
}
