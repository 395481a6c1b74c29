/*
 * Implements the processor by delegation: schema work goes to a vocabulary manager, token lookups
 * go to a token manager, and every stream is built with this processor as its owner. Both managers
 * share one XMLError and, when a provider is given, the same metadata provider. When the provider
 * is the database implementation, it also receives the shared XMLError, and an XDB schema entity
 * resolver is bound to it and given to the vocabulary manager.
 */
package oracle.xdo11g.binxml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.sql.Blob;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.v2.DTD;
import oracle.xdo11g.scalable.PageManager;
import oracle.xdo11g.scalable.PageManagerPool;
import oracle.xdo11g.util.XMLError;

import org.xml.sax.EntityResolver;

public class BinXMLProcessorImpl implements BinXMLProcessor 
{
  BinXMLMetadataProvider xdb;
  /**
   * A single error object is shared by both managers and by a database provider, so they all
   * report through one instance.
   */
  XMLError err = new XMLError ();
  BinXMLVocabularyManager vocabManager;
  BinXMLTokenManager tokenManager;
  boolean debug = false;
  
  /**
   * Managers are created before the provider is attached. The token manager receives this
   * processor so it can call back into it.
   */
  BinXMLProcessorImpl (BinXMLMetadataProvider xdb)
  {
    this.vocabManager = new BinXMLVocabularyManager();
    this.tokenManager = new BinXMLTokenManager (this);
    this.vocabManager.setMetadataProvider (xdb);
    this.tokenManager.setMetadataProvider (xdb);
    this.xdb = xdb;
    vocabManager.setXMLError (err);
    tokenManager.setXMLError (err);
    
    if (this.xdb instanceof DBBinXMLMetadataProviderImpl) {
      BinXMLXDBSchemaEntityResolver bsr = new BinXMLXDBSchemaEntityResolver ();
      // If binding the resolver to the provider throws, construction still continues and the
      // resolver is installed anyway.
      try {
        bsr.setMetaRepos ((DBBinXMLMetadataProviderImpl)this.xdb);
      } catch (BinXMLException ex) {
      }
      vocabManager.setEntityResolver (bsr);
      ((DBBinXMLMetadataProviderImpl)this.xdb).setXMLError(err);
    }
  }
  
  /**
   * Neither manager gets a metadata provider and xdb stays null. setMetadataRepository must be
   * called before provider-backed lookups or XDB resolver binding can happen.
   */
  BinXMLProcessorImpl ()
  {
    this.vocabManager = new BinXMLVocabularyManager ();
    vocabManager.setXMLError (err);
    this.tokenManager = new BinXMLTokenManager (this);
    tokenManager.setXMLError (err);
  }
  
  XMLError getXMLError ()
  {
    return err;
  }
  
  /**
   * Only the vocabulary manager receives the debug flag; the token manager does not.
   */
  public void setDebugMode (boolean mode)
  {
    this.debug = mode; 
    vocabManager.setDebugMode (mode);
  }
  
  boolean getDebugMode ()
  {
    return this.debug;
  }
  
  /**
   * An IOException from attaching the Blob becomes a BinXMLException carrying only its message.
   * File and URL streams follow the same pattern.
   */
  public BinXMLStream createBinXMLStream (Blob blob) throws BinXMLException
  {
    BinXMLStreamImpl bxStream = new BinXMLStreamImpl (this);
    
    try {
      bxStream.setBlob (blob);
    } catch (IOException ex) {
      throw new BinXMLException (ex.getMessage());
    }
    return bxStream;
  }
  
  /**
   * No IOException handling here: the stream only records the source, so read errors surface
   * later.
   */
  public BinXMLStream createBinXMLStream (InputStream inputStream)
  throws BinXMLException 
  {
    BinXMLStreamImpl bxStream = new BinXMLStreamImpl (this);
    bxStream.setInputStream (inputStream);
    return bxStream;
  }
  
  public BinXMLStream createBinXMLStream (OutputStream outputStream) 
  throws BinXMLException
  {
    BinXMLStreamImpl bxStream = new BinXMLStreamImpl (this);
    bxStream.setOutputStream (outputStream);
    return bxStream;
  }
  
  public BinXMLStream createBinXMLStream (File file) 
  throws BinXMLException
  {
    BinXMLStreamImpl bxStream = new BinXMLStreamImpl (this);
    
    try {
      bxStream.setFile (file);
    } catch (IOException ex) {
      throw new BinXMLException(ex.getMessage());
    }
    return bxStream;
  }
  
  public BinXMLStream createBinXMLStream (byte[] bytes) 
  throws BinXMLException
  {
    BinXMLStreamImpl bxStream = new BinXMLStreamImpl (this);
    bxStream.setByteArray (bytes);
    return bxStream;
  }
  
  public BinXMLStream createBinXMLStream (URL url) 
  throws BinXMLException
  {
    BinXMLStreamImpl bxStream = new BinXMLStreamImpl (this);
    
    try {
      bxStream.setURL (url);
    } catch (IOException ex) {
      throw new BinXMLException(ex.getMessage());
    }
    return bxStream;
  }
  
  public BinXMLStream createBinXMLStream () throws BinXMLException
  {
    return new BinXMLStreamImpl (this);
  }
  
  public void setPageManagerPool (PageManagerPool pool) throws BinXMLException
  {
  }
  
  /**
   * An XDB schema resolver is bound to the provider only when xdb is the database implementation.
   * Any other resolver is passed to the vocabulary manager unchanged.
   */
  public void setEntityResolver(EntityResolver entityResolver) 
  throws BinXMLException {
    if (entityResolver instanceof BinXMLXDBSchemaEntityResolver) {
      if (xdb instanceof DBBinXMLMetadataProviderImpl) {
        ((BinXMLXDBSchemaEntityResolver)entityResolver).setMetaRepos((DBBinXMLMetadataProviderImpl) xdb);
      }
    }
    vocabManager.setEntityResolver (entityResolver);
  }
  
  public void saveSchema (URL schemaUrl) throws BinXMLException {
    vocabManager.saveSchema (schemaUrl);
  }
  
  public void registerSchema (URL schemaUrl) throws BinXMLException {
    vocabManager.registerSchema (schemaUrl);
  }
  
  public void registerSchema (String targetNamespace, Reader schemaReader) throws BinXMLException {
    // The third argument is always null for this overload.
    vocabManager.registerSchema (targetNamespace, schemaReader, null);
  }
  
  public void registerSchema (URL url, Reader schemaReader) throws BinXMLException {
    vocabManager.registerSchema (url, schemaReader);
  }
  
  public void registerSchema (InputStream in) throws BinXMLException
  {
    
  }
  
  public void registerDTD (URL dtdUrl, String publicId) throws BinXMLException
  {
    
  }
  
  public void registerDTD(DTD dtd) throws BinXMLException
  {
    
  }
  
  public long getTokenId (String namespaceUri, String localName, boolean isAttribute) throws BinXMLException
  {
    return tokenManager.getTokenId(namespaceUri, localName, isAttribute);
  }
  
  public QName getTokenName (long tokenId) throws BinXMLException
  {
    return tokenManager.getTokenName(tokenId);
  }
  
  BinXMLVocabularyManager getVocabularyManager ()
  {
    return vocabManager;
  }
  
  BinXMLTokenManager getTokenManager ()
  {
    return tokenManager;
  }
  
  PageManager getPageManager ()
  {
    return null;
  }
  
  byte[] getGUID ()
  {
    return null;
  }

  /**
   * This updates the managers and the xdb field, so setEntityResolver binds against the
   * provider given here.
   */
  public void setMetadataRepository(BinXMLMetadataProvider xdb) throws BinXMLException
  {
    // The managers are updated first and the field last. The database provider then gets the
    // shared XMLError, but unlike the constructor, no entity resolver is created here.
    vocabManager.setMetadataProvider (xdb);
    tokenManager.setMetadataProvider(xdb);
    this.xdb = xdb;
    if (this.xdb instanceof DBBinXMLMetadataProviderImpl) {
      ((DBBinXMLMetadataProviderImpl)this.xdb).setXMLError(err);
    }
  }
}
