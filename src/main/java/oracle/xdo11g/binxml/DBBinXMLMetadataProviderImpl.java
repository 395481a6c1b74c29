package oracle.xdo11g.binxml;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import oracle.jdbc.pool.OracleDataSource;
import oracle.xdo11g.parser.schema.XSDBuilder;
import oracle.xdo11g.parser.v2.DOMParser;
import oracle.xdo11g.parser.v2.XMLDocument;
import oracle.xdo11g.util.XMLError;

/**
 * Metadata provider over a JDBC connection to the repository created by binxml-repository.sql
 * (tables binxml_namespace, binxml_token and binxml_schema). Namespace ids are taken from the
 * repository, and a namespace it does not know yet is added under the next free id. Token sets
 * are returned as vocabulary streams of namespace and token definitions. Schemas are kept as
 * annotated text under their key (the URL they were saved from) and a 16-byte vocabulary id.
 */
public class DBBinXMLMetadataProviderImpl implements DBBinXMLMetadataProvider
{
  Connection conn;
  Connection dataConn;
  Driver driver;
  XMLError err;
  BinXMLProcessor vocabProc;

  public DBBinXMLMetadataProviderImpl() throws BinXMLException
  {
  }

  public void setConnection(Connection DBConn) throws BinXMLException, SQLException
  {
    conn = DBConn;
  }

  public void setConnectionPool(OracleDataSource ODS) throws BinXMLException, SQLException
  {
    // The connection is taken from the pool once and kept as the repository connection.
    conn = ODS.getConnection();
  }

  public void setDriver(Driver DBDriver) throws BinXMLException
  {
    driver = DBDriver;
  }

  /**
   * The host, port and path of the URL are joined to the driver's URL prefix by BinXMLJDBCUtil.
   */
  public void setURL(URL DBURL, String UserName, String Password) throws BinXMLException, SQLException
  {
    conn = new BinXMLJDBCUtil(DBURL, UserName, Password, driver,
                              BinXMLJDBCUtil4Oracle.ORACLE_JDBC_OCI_CONN).getConnection();
  }

  /**
   * ConnStr is a JDBC URL. A driver given through setDriver is registered first.
   */
  public void setConnStr(String ConnStr, String UserName, String Password) throws BinXMLException, SQLException
  {
    // Registering first lets DriverManager find this driver for ConnStr.
    if (driver != null)
      DriverManager.registerDriver(driver);
    conn = DriverManager.getConnection(ConnStr, UserName, Password);
  }

  public void associateDataConnection(Connection con) throws BinXMLException
  {
    dataConn = con;
  }

  /**
   * The data connection when one is associated, otherwise the repository connection.
   */
  Connection getConnection()
  {
    // The repository queries and updates in this class use conn.
    return (dataConn != null) ? dataConn : conn;
  }

  void setXMLError(XMLError err)
  {
    this.err = err;
  }

  /**
   * The repository keeps schemas annotated (compiled).
   */
  public boolean isSchemaAnnotationAvailable() throws BinXMLException
  {
    return true;
  }

  /**
   * Returns null when no schema has this vocabulary id.
   */
  public Reader getCompiledSchema(BinXMLVocabId vocabId) throws BinXMLException
  {
    return toReader(queryValue("SELECT schema_text FROM binxml_schema WHERE vocab_id = ?",
                               vocabId.getVocabID()));
  }

  /**
   * Returns null when no schema was saved under this key.
   */
  public Reader getCompiledSchema(String targetNamespace) throws BinXMLException
  {
    return toReader(queryValue("SELECT schema_text FROM binxml_schema WHERE schema_key = ?",
                               targetNamespace));
  }

  private static Reader toReader(Object text)
  {
    // Text columns arrive here as a String, because queryValue reads a CLOB with getString.
    return (text == null) ? null : new StringReader((String)text);
  }

  /**
   * Returns null when no schema was saved under this key.
   */
  BinXMLVocabId getSchemaID(String key) throws BinXMLException
  {
    // vocab_id comes back as raw bytes: 16 of them for an id made by storeSchema.
    byte[] vID = (byte[])queryValue("SELECT vocab_id FROM binxml_schema WHERE schema_key = ?", key);
    if (vID == null)
      return null;
    BinXMLVocabId vocabId = new BinXMLVocabId();
    vocabId.setVocabID(vID);
    return vocabId;
  }

  /**
   * Annotates the schema at the URL targetNamespace with property and type ids and stores the
   * annotated text under that key with a new vocabulary id. A key saved before keeps its id and
   * text.
   */
  public BinXMLVocabId saveSchema(String targetNamespace) throws BinXMLException
  {
    // A known key returns before the URL is fetched, so its stored id and text stay unchanged.
    BinXMLVocabId vocabId = getSchemaID(targetNamespace);
    if (vocabId != null)
      return vocabId;
    StringWriter text = new StringWriter();
    try
    {
      URL url = new URL(targetNamespace);
      DOMParser parser = new DOMParser();
      parser.parse(url);
      XMLDocument doc = parser.getDocument();
      // The builder's result is not kept. The annotations must be in doc, because doc is what gets
      // printed and stored.
      new BinXMLSchemaAnnotationBuilder(url, new XSDBuilder().build(doc, url)).build();
      doc.print(text);
    }
    catch (BinXMLException e)
    {
      // Rethrown as it is so the generic catch below does not wrap it a second time.
      throw e;
    }
    catch (Exception e)
    {
      throw new BinXMLException(e);
    }
    return storeSchema(targetNamespace, text.toString());
  }

  public BinXMLVocabId saveCompiledSchema(String targetNamespace) throws BinXMLException
  {
    return saveSchema(targetNamespace);
  }

  private BinXMLVocabId storeSchema(String key, String text) throws BinXMLException
  {
    // A random UUID gives the 16-byte id. The most significant 64 bits fill bytes 0 to 7 and the
    // least significant fill bytes 8 to 15.
    UUID uuid = UUID.randomUUID();
    byte[] vID = new byte[16];
    BinXMLStreamImpl.writeNum8(uuid.getMostSignificantBits(), vID, 0);
    BinXMLStreamImpl.writeNum8(uuid.getLeastSignificantBits(), vID, 8);
    update("INSERT INTO binxml_schema (vocab_id, schema_key, schema_text) VALUES (?, ?, ?)",
           vID, key, text);
    BinXMLVocabId vocabId = new BinXMLVocabId();
    vocabId.setVocabID(vID);
    return vocabId;
  }

  /**
   * DTDs are not kept in the repository.
   */
  public BinXMLStream getDTD(BinXMLVocabId vocabId) throws BinXMLException
  {
    return null;
  }

  public BinXMLStream getDTD(String publicId) throws BinXMLException
  {
    return null;
  }

  public BinXMLVocabId saveDTD(String publicId) throws BinXMLException
  {
    return null;
  }

  /**
   * The definitions of the namespace and of all its tokens, or null when the repository does not
   * know the namespace.
   */
  public BinXMLStream getTokenSet(String namespaceUri, boolean isNamespace) throws BinXMLException
  {
    // queryId gives 0 when no row matches, so 0 means "unknown namespace" here.
    long nsid = queryId("SELECT id FROM binxml_namespace WHERE uri = ?", namespaceUri);
    if (nsid == 0)
      return null;
    return createTokenSet(nsid, namespaceUri);
  }

  /**
   * The token set of the namespace with this id, or of the namespace holding the token with this
   * id. An unknown id gives an empty stream.
   */
  public BinXMLStream getTokenSet(long namespaceId, boolean isNamespace) throws BinXMLException
  {
    // With isNamespace false the argument is a token id, and its namespace is found through
    // binxml_token. An unknown id leads to nsid 0 and a null uri.
    long nsid = isNamespace ? namespaceId
                            : queryId("SELECT nsid FROM binxml_token WHERE id = ?", namespaceId);
    // A null uri makes createTokenSet encode an empty document.
    String uri = (String)queryValue("SELECT uri FROM binxml_namespace WHERE id = ?", nsid);
    return createTokenSet(nsid, uri);
  }

  /**
   * The vocabulary id of a token set is its namespace id.
   */
  public BinXMLStream getTokenSet(long vocabId) throws BinXMLException
  {
    return getTokenSet(vocabId, true);
  }

  /**
   * Adds the namespace to the repository if it is new, and returns its id, 8 bytes big-endian.
   */
  public BinXMLVocabId saveTokenSet(String namespaceUri) throws BinXMLException
  {
    byte[] vID = new byte[8];
    // Eight bytes, most significant first. For example, id 5 becomes 00 00 00 00 00 00 00 05.
    BinXMLStreamImpl.writeNum8(getNamespaceId(namespaceUri), vID, 0);
    BinXMLVocabId vocabId = new BinXMLVocabId();
    vocabId.setVocabID(vID);
    return vocabId;
  }

  /**
   * The definition of the namespace, which is added to the repository under the next free id if
   * it is new.
   */
  BinXMLStream getNamespaceIDfromXDBByPLSQL(String uri) throws BinXMLException
  {
    return createTokenSet(getNamespaceId(uri), uri);
  }

  private long getNamespaceId(String uri) throws BinXMLException
  {
    String query = "SELECT id FROM binxml_namespace WHERE uri = ?";
    long nsid = queryId(query, uri);
    if (nsid != 0)
      return nsid;
    // The new id is computed inside the INSERT itself. It is then read back by uri, because the
    // statement does not return it.
    update("INSERT INTO binxml_namespace (id, uri) SELECT MAX(id) + 1, ? FROM binxml_namespace", uri);
    return queryId(query, uri);
  }

  /**
   * The first column of the first row as a long, or 0 when there is no row.
   */
  private long queryId(String sql, Object value) throws BinXMLException
  {
    Object id = queryValue(sql, value);
    // Going through Number accepts whatever numeric type the driver returns for the id column.
    return (id == null) ? 0 : ((Number)id).longValue();
  }

  /**
   * The first column of the first row (a CLOB as a String), or null when there is no row.
   */
  private Object queryValue(String sql, Object value) throws BinXMLException
  {
    try
    {
      PreparedStatement ps = conn.prepareStatement(sql);
      try
      {
        ps.setObject(1, value);
        ResultSet rs = ps.executeQuery();
        if (!rs.next())
          return null;
        Object result = rs.getObject(1);
        // A CLOB is read with getString, so callers always get text columns as a String.
        return (result instanceof Clob) ? rs.getString(1) : result;
      }
      finally
      {
        // Closing the statement also closes its result set, under JDBC rules.
        ps.close();
      }
    }
    catch (SQLException e)
    {
      throw new BinXMLException(e);
    }
  }

  /**
   * Encodes the namespace (when uri is not null) and its tokens into a new in-memory stream,
   * which the caller reads with decodeVocabDoc.
   */
  private BinXMLStream createTokenSet(long nsid, String uri) throws BinXMLException
  {
    // Created on first use and then reused for every token set this provider builds.
    if (vocabProc == null)
      vocabProc = BinXMLProcessorFactory.createProcessor();
    BinXMLStream stream = vocabProc.createBinXMLStream();
    BinXMLEncoderImpl enc = (BinXMLEncoderImpl)stream.getEncoder();
    try
    {
      enc.startDocument();
      // With no uri the stream holds only the document start and end.
      if (uri != null)
      {
        enc.encodeNamespace(nsid, uri);
        PreparedStatement ps = conn.prepareStatement(
          "SELECT id, local_name, is_attr FROM binxml_token WHERE nsid = ?");
        try
        {
          ps.setLong(1, nsid);
          ResultSet rs = ps.executeQuery();
          while (rs.next())
            enc.encodeToken(BinXMLToken.createQNameToken(rs.getLong(1), nsid, rs.getString(2),
                                                         rs.getBoolean(3)), rs.getBoolean(3));
        }
        finally
        {
          ps.close();
        }
      }
      enc.endDocument();
    }
    catch (Exception e)
    {
      // Every failure, SQL or encoding, reaches the caller as a BinXMLException.
      throw new BinXMLException(e);
    }
    return stream;
  }

  /**
   * Runs one statement with the values bound in order, and commits when auto-commit is off.
   */
  private void update(String sql, Object... values) throws BinXMLException
  {
    try
    {
      PreparedStatement ps = conn.prepareStatement(sql);
      try
      {
        for (int i = 0; i < values.length; i++)
          ps.setObject(i + 1, values[i]);
        ps.executeUpdate();
      }
      finally
      {
        ps.close();
      }
      // With auto-commit on, executeUpdate has already committed.
      if (!conn.getAutoCommit())
        conn.commit();
    }
    catch (SQLException e)
    {
      throw new BinXMLException(e);
    }
  }
}
