/*
 * Registers XML schemas for binary XML and finds them again by vocabulary id, raw id bytes, URL,
 * string key or root element name. Two tables hold the state: URLVocabId maps a key (a URL's
 * external form or a plain string) to its BinXMLVocabId, and vocabIdBinXMLSchema maps that id
 * object to the annotated BinXMLSchema. On a miss, registration annotates the schema, makes it
 * current, obtains an id from the database provider or the schema's hash, fills both tables and
 * stamps the schema with the id. The entity resolver reaches the current schema's annotator only
 * when the metadata provider is the database implementation.
 */
package oracle.xdo11g.binxml;

import java.io.Reader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.namespace.QName;

import oracle.xdo11g.util.XMLError;

import org.xml.sax.EntityResolver;

public class BinXMLVocabularyManager
{
  Hashtable URLVocabId;   //Mapping URL to VocabID
  /**
   * Keys are BinXMLVocabId objects, which define no equals, so get succeeds only with the instance
   * that was stored; lookups by bytes scan the keys instead.
   */
  Hashtable vocabIdBinXMLSchema;  //Mapping VocabID to Object containing the BinXMLSchema/Model
  Hashtable vocabIdBinDTD;

  BinXMLMetadataProvider metaProvider;

  /**
   * The entity resolver handed to schema annotators; it may be null.
   */
  EntityResolver entresolver;
  boolean isSchemaAware;
  /**
   * The schema most recently annotated by any registration or metadata load.
   */
  BinXMLSchema curbxschema;
  boolean debug = false;
  XMLError err;

  void setIsSchemaAware(boolean isSchemaAware)
  {
    this.isSchemaAware = isSchemaAware;
  }

  void setMetadataProvider(BinXMLMetadataProvider metaProvider)
  {
    this.metaProvider = metaProvider;
  }

  void setXMLError(XMLError xmlerr)
  {
    this.err = xmlerr;
  }

  BinXMLMetadataProvider getMetadataProvider()
  {
    return this.metaProvider;
  }

  public void setDebugMode(boolean debug)
  {
      this.debug = debug;
  }

  /**
   * For the database provider only, the resolver is passed to the new schema's annotator;
   * setEntityResolver does the same from the other side, so either call order ends with the
   * resolver attached.
   */
  private void setCurrentBinXMLSchema(BinXMLSchema curbxschema)
  {
    this.curbxschema = curbxschema;
    if ((this.entresolver != null)
         && (this.metaProvider != null)
            && (this.metaProvider instanceof DBBinXMLMetadataProviderImpl)) {
      if (this.curbxschema != null) {
        BinXMLSchemaAnnotator schemaAnnotator = this.curbxschema.getSchemaAnnotator();
        if (schemaAnnotator != null)
          schemaAnnotator.setEntityResolver(this.entresolver);
      }
    }
  }

  BinXMLSchema getCurrentBinXMLSchema()
  {
    return this.curbxschema;
  }

  BinXMLVocabId saveSchema(URL schemaURL) throws BinXMLException
  {
    return saveSchema(schemaURL.toExternalForm());
  }

  BinXMLVocabId saveSchema(String Id) throws BinXMLException
  {
    return(metaProvider.saveSchema(Id));
  }

  /**
   * Reuses the id already stored for the same external form; otherwise annotates from the URL and
   * takes the id from the schema hash.
   */
  public BinXMLVocabId registerSchema(URL schemaURL) throws BinXMLException
  {
    // This lookup also creates the URL table on first use, and the put below depends on that.
    BinXMLVocabId vocabID = getBinXMLVocabIdfromURL(schemaURL);
    if (vocabID != null)
      return vocabID;  //Already present in the Registered List.

    BinXMLSchema schema = annotateSchema(schemaURL);
    setCurrentBinXMLSchema(schema);
    vocabID = createVocabID(schema);

    URLVocabId.put(schemaURL.toExternalForm(),vocabID);

    if (vocabIdBinXMLSchema == null)
      vocabIdBinXMLSchema = new Hashtable(20, (float).5);

    vocabIdBinXMLSchema.put(vocabID, schema);
    schema.setSchemaId(vocabID);
    return vocabID;
  }

  BinXMLVocabId registerSchema(URL schemaURL, Reader schemaStream) throws BinXMLException
  {
    return(registerSchema(schemaURL,schemaStream,null));
  }

  BinXMLVocabId registerSchema(String Id,Reader schemaStream, String []addressURI) throws BinXMLException
  {
    return(registerSchema((Object)Id,schemaStream,addressURI));
  }

  /**
   * Shared by the URL and string overloads: a URL is keyed by its external form, and a string by
   * itself.
   */
  private BinXMLVocabId registerSchema(Object Id,Reader schemaStream, String []addressURI) throws BinXMLException
  {
    BinXMLVocabId vocabID = getBinXMLVocabIdfromURL(Id);
    if (vocabID != null)
      return vocabID;  //Already present in the Registered list.


    BinXMLSchema schema;
    String key;

    if (Id instanceof URL) {
      schema = annotateSchema((URL)Id,schemaStream,null);
      key = ((URL)Id).toExternalForm();
    }
    else {
    //When URL object is not present, the String itself is the key.
      schema = annotateSchema(null,schemaStream,addressURI);
      key = (String)Id;
    }

    setCurrentBinXMLSchema(schema);

    // The database provider may already hold an id for this key; the hash-based id is only a
    // fallback.
    if (this.metaProvider instanceof DBBinXMLMetadataProviderImpl)
    {
      vocabID = ((DBBinXMLMetadataProviderImpl)this.metaProvider).getSchemaID(key);

      if (vocabID == null)
        vocabID = createVocabID(schema); 
    }
    else
     vocabID = createVocabID(schema);

    URLVocabId.put(key,vocabID);

    if (vocabIdBinXMLSchema == null)
      vocabIdBinXMLSchema = new Hashtable(20, (float).5);

    vocabIdBinXMLSchema.put(vocabID,schema);

    schema.setSchemaId(vocabID);
    return vocabID;
  }

  /**
   * Builds one schema from several compiled streams and makes it current without adding it to
   * either table, so id, URL or key lookups will not find it later.
   */
  private BinXMLSchema registerSchema(String []Ids, Reader[] schemaStream, String []addressURI) throws BinXMLException
  {
    BinXMLSchema schema = null;

    schema = annotateSchema(schemaStream,addressURI);

    setCurrentBinXMLSchema(schema);

    return schema;
  }

  /**
   * Used when a compiled schema is fetched by id; it is stored under that id with no URL key.
   */
  private void registerSchema(Reader SchemaStream, BinXMLVocabId vocabID) throws BinXMLException
  {
    BinXMLSchema schema = null;

    schema = annotateSchema(null,SchemaStream,null);

    setCurrentBinXMLSchema(schema);

    if (vocabIdBinXMLSchema == null)
      vocabIdBinXMLSchema = new Hashtable(20, (float).5);

    vocabIdBinXMLSchema.put(vocabID,schema);

    schema.setSchemaId(vocabID);
  }

  /**
   * Returns false only when there is no metadata provider; otherwise the provider is cast to the
   * database implementation to fetch the compiled schema.
   */
  private boolean setVocabIdBinXMLSchemaMapping(BinXMLVocabId vocabID) throws BinXMLException
  {
    if (metaProvider == null)
       return false;
    
    Reader schemaStream = ((DBBinXMLMetadataProviderImpl)this.metaProvider).getCompiledSchema(vocabID);
    registerSchema(schemaStream, vocabID);

    return true;
  }

  BinXMLVocabId registerDTD(URL dtdURL) throws BinXMLException
  {
    // DTD registration is not supported
    return null;
  }

  /*======================================================
     Builds a vocabulary id from the hash code of the
     binxml schema object.
  =======================================================*/
  BinXMLVocabId createVocabID(BinXMLSchema schema)
  {
    // Only the first four bytes are set, from the hash shifted by 0, 4, 8 and 12 bits, so adjacent
    // bytes share four bits; e.g. hash 0x12345678 gives 0x78, 0x67, 0x56, 0x45 followed by twelve
    // zero bytes.
    byte[] vID = new byte[16];
    int hashVal = schema.hashCode();

    vID[0] = (byte) (hashVal >> 0);
    vID[1] = (byte) (hashVal >> 4);
    vID[2] = (byte) (hashVal >> 8);
    vID[3] = (byte) (hashVal >> 12);

    BinXMLVocabId vocabID =new BinXMLVocabId();
    vocabID.setVocabID(vID);

    return vocabID;
  }

  public BinXMLSchema getBinXMLSchema(BinXMLVocabId vocabID)
  {
    // A direct table lookup, which matches only the id instance stored at registration.
    return (BinXMLSchema)vocabIdBinXMLSchema.get(vocabID);
  }

  public BinXMLSchema getBinXMLSchema(byte[] Id) throws BinXMLException
  {
      // With no table yet, the schema is loaded from the metadata provider and stored under a new
      // id holding these bytes.
      if (vocabIdBinXMLSchema == null) {
          //VocabIds not present; load the schema from the metadata provider

          BinXMLVocabId bvID = new BinXMLVocabId();
          bvID.setVocabID(Id);
          if (setVocabIdBinXMLSchemaMapping(bvID) == false)
             return null;
      }
      // A single registered schema is returned without comparing ids; with several, the keys are
      // scanned for equal bytes.
      if (vocabIdBinXMLSchema.size()==1)
        return (BinXMLSchema)vocabIdBinXMLSchema.elements().nextElement();
      else {
        Enumeration enm = vocabIdBinXMLSchema.keys();

        BinXMLVocabId vID;

        while (enm.hasMoreElements()) {
             vID =(BinXMLVocabId)enm.nextElement();
             if (compareByteArray(vID.getVocabID(),Id))
               return ((BinXMLSchema)vocabIdBinXMLSchema.get(vID));
        }
      }

      return null;
  }


  /**
   * True when both arrays have the same length and every element matches; errstart reaches the
   * length only if no byte differed.
   */
  private boolean compareByteArray(byte[] vID, byte[] Id)
  {
    int errstart = 0;
    if (vID.length != Id.length)
      return false;
    else
    {
      for (errstart = 0; errstart < vID.length; errstart++)
      {
        if (vID[errstart] != Id[errstart])
          break;
      }
      if (errstart == vID.length)
        return true;
      else
        return false;
    }
  }


  public BinXMLSchema getBinXMLSchema(URL schemaURL)
  {
    // Resolves by the URL's external form, then through the stored id instance.
    BinXMLVocabId vocabId = (BinXMLVocabId)URLVocabId.get(schemaURL.toExternalForm());
    if (vocabId != null)
      return getBinXMLSchema(vocabId);
    return null;
  }

  /**
   * Returns null if there is no provider or if any id has no compiled schema; otherwise all the
   * streams are combined into one new schema, rebuilt on every call.
   */
  public BinXMLSchema getBinXMLSchema(String[] Ids, String[] addressURI) throws BinXMLException
  {
    if (this.metaProvider == null)
      return null;

    Reader [] schemaStream = new Reader[Ids.length];

    for(int i = 0; i < Ids.length; i++)
    {
      schemaStream[i] = this.metaProvider.getCompiledSchema(Ids[i]);
      if (schemaStream[i] == null)
        return null;
    }
    return (registerSchema(Ids,schemaStream,addressURI));
  }

  public BinXMLSchema getBinXMLSchema(String Id, String [] addressURI) throws BinXMLException
  {
    // Before any registration, a database provider is asked for the compiled schema, so this key
    // is registered ahead of the lookup below.
    if (URLVocabId == null) {
      if ((this.metaProvider != null) && (this.metaProvider instanceof DBBinXMLMetadataProviderImpl)) {
        Reader schemaStream = ((DBBinXMLMetadataProviderImpl)this.metaProvider).getCompiledSchema(Id);
        registerSchema(Id,schemaStream,addressURI);
       }
     }
      BinXMLVocabId vocabId = (BinXMLVocabId)URLVocabId.get(Id);
      if (vocabId != null)
        return getBinXMLSchema(vocabId);

      // Registers on a miss and returns the newly registered schema.
      if ((vocabId == null) && (this.metaProvider != null) && (this.metaProvider instanceof DBBinXMLMetadataProviderImpl) &&
          (addressURI != null))
      {
         Reader schemaStream = ((DBBinXMLMetadataProviderImpl)this.metaProvider).getCompiledSchema(Id);
         if (schemaStream == null)
           return null;

         // registerSchema returns the new id, which is then resolved through the id table.
         return getBinXMLSchema(registerSchema(Id,schemaStream,addressURI));
      }
    return null;
  }


 /**
  * Returns the first registered schema whose root element has the same namespace URI and local
  * part; Hashtable order is unspecified, so when several schemas match, any one of them may be
  * returned.
  */
 public BinXMLSchema getBinXMLSchema(QName element)   // Allows querying using the root Element QName
  {
      Enumeration schemaEnum = vocabIdBinXMLSchema.elements();
      BinXMLSchema schema;
      while (schemaEnum.hasMoreElements()) {
        schema = (BinXMLSchema) schemaEnum.nextElement();
        BinXMLProperty rootElem = schema.getRootElemProperty();
        if (rootElem.getQName().getNamespaceURI().equals(element.getNamespaceURI()) &&
             rootElem.getQName().getLocalPart().equals(element.getLocalPart()))
          return schema;
      }
      return null;
  }

  BinXMLStream getBinaryDTD(BinXMLVocabId vocabId)
  {
    return null;
  }

  void setEntityResolver(EntityResolver entresolver)
  {
    // The resolver is kept for later annotations and, for the database provider, is also attached
    // to the current schema's annotator.
    this.entresolver =entresolver;
      if ((entresolver != null) && (this.metaProvider != null) &&
          (this.metaProvider instanceof DBBinXMLMetadataProviderImpl) && (this.curbxschema != null)) {
          BinXMLSchemaAnnotator schemaAnnotator = this.curbxschema.getSchemaAnnotator();
          if (schemaAnnotator != null)
            schemaAnnotator.setEntityResolver(this.entresolver);
      }
    }

  private BinXMLSchema annotateSchema(URL theURL)
  {
    // Error handler, debug flag and provider are set before annotate so annotation runs with them;
    // this URL-only path sets no entity resolver.
    BinXMLSchema schema;
    schema = new BinXMLSchema(theURL);
    schema.setXMLError(this.err);
    schema.setDebugMode(this.debug);
    schema.setMetadataProvider(this.metaProvider);
    schema.annotate(null);
    return schema;
  }

  private BinXMLSchema annotateSchema(URL theURL, Reader schemaStream, String []addressURI)
  {
    BinXMLSchema schema;
    schema = new BinXMLSchema(theURL,schemaStream);
    schema.setXMLError(this.err);
    schema.setDebugMode(this.debug);
    schema.setMetadataProvider(this.metaProvider);
    // Unlike the other two variants, this one gives the annotator the stored entity resolver,
    // which may be null.
    schema.getSchemaAnnotator().setEntityResolver(this.entresolver);
    schema.annotate(addressURI);
    return schema;
  }

  private BinXMLSchema annotateSchema(Reader[] schemaStream, String []addressURI)
  {
    BinXMLSchema schema;
    schema = new BinXMLSchema(schemaStream);
    schema.setXMLError(this.err);
    schema.setDebugMode(this.debug);
    schema.setMetadataProvider(this.metaProvider);
    schema.annotate(addressURI);
    return schema;
  }


  private BinXMLVocabId getBinXMLVocabIdfromURL(Object Id)
  {
    // While the table is absent, any key returns null and the table is created empty (capacity 20,
    // load factor 0.5) for the registration that follows.
    if (URLVocabId == null) {
      URLVocabId = new Hashtable(20,(float)0.5);
      return null;
     }
      String key;

      if (Id instanceof URL) {
        key = ((URL)Id).toExternalForm();
      }
      else {
        key = (String)Id;
      }
    return (BinXMLVocabId)URLVocabId.get(key);
  }
}
