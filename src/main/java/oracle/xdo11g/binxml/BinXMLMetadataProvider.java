/*
 * Source and store for binary-XML metadata: compiled schemas, compiled DTDs and token sets. Each
 * can be looked up either by a vocabulary id or by a natural key (target namespace, public id,
 * namespace URI). Each save method stores an item under its natural key and returns the
 * BinXMLVocabId it is recorded under. Every method may fail with BinXMLException.
 */
package oracle.xdo11g.binxml;

import java.io.Reader;

/**
 * Provide all functions needed by Binary XML
 */
public interface BinXMLMetadataProvider 
{
  boolean isSchemaAnnotationAvailable() throws BinXMLException;
  
  // Get Compiled Schema.
  Reader getCompiledSchema(BinXMLVocabId vocabId) throws BinXMLException;
  Reader getCompiledSchema(String targetNamespace) throws BinXMLException;
  BinXMLVocabId saveSchema(String targetNamespace) throws BinXMLException;
  BinXMLVocabId saveCompiledSchema(String targetNamespace) throws BinXMLException;

  // Get Compiled DTD
  BinXMLStream getDTD (BinXMLVocabId vocabId) throws BinXMLException;
  BinXMLStream getDTD (String publicId) throws BinXMLException;
  BinXMLVocabId saveDTD (String publicId) throws BinXMLException;
  
  // Get TokenSet
  BinXMLStream getTokenSet (String namespaceUri, boolean isNamespace) throws BinXMLException;
  /**
   * Token-set lookup has three keys: a namespace URI string, a numeric namespace id (both with the
   * namespace flag), or a vocabulary id alone.
   */
  BinXMLStream getTokenSet (long namespaceId, boolean isNamespace) throws BinXMLException;
  BinXMLStream getTokenSet (long vocabId) throws BinXMLException;
  BinXMLVocabId saveTokenSet (String namespaceUri) throws BinXMLException;
}
