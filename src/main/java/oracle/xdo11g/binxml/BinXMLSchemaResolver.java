package oracle.xdo11g.binxml;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

import javax.xml.namespace.QName;

import oracle.xdo11g.parser.schema.SchemaResolver;
import oracle.xdo11g.parser.schema.XMLSchema;
import oracle.xdo11g.parser.schema.XSDException;
import oracle.xdo11g.parser.schema.XSDValidator;
import oracle.xdo11g.util.XMLError;

import org.xml.sax.SAXException;

/**
 * This class manages all the schemas used to encode or decode.
 *
 */
class BinXMLSchemaResolver implements SchemaResolver, BinXMLConstants {
    BinXMLSchemaResolver(BinXMLVocabularyManager vocabManager)
    {
	this.vocabManager = vocabManager;
    }

    /**
     * Retrieves an XSD for the given schemaLocation and/or the namespace
     * of the given element name.
     *
     * @param schemaLocation URL of the XSD. It is resolved into a URL
     *        (i.e. a local file URL) if it is not a valid URL already.
     *
     * @param elementQName The name used to look up an already loaded schema.
     *
     * @return XMLSchema object for the given XSD. Return null if an XSD
     *         is not found for the given schemaLocation/elementQName arguments.
     *
     * The basic logic here is as follows:
     * 1. If a schemaLocation is supplied, check the vocabManager
     *    to see if the schema has already been loaded for this schemaLocation.
     *    If it has, return the XMLSchema object for that schema.
     * 2. If step 1 does not give us a schema, then we
     *    try again with the element name, checking the
     *    vocabManager to see if the schema has already been loaded for it.
     *    Again, if it has, return the XMLSchema object.
     * 3. If step 2 does not give us a schema, then we
     *    register the new schema at the location specified by the
     *    supplied schemaLocation.
     *
     */
    public XMLSchema resolve(String schemaLocation, QName elementQName)
    {
	// The schema found or registered here is kept in currentBinSchema, so later getCurrentSchema
	// calls see the result of the last resolve.
	URL schemaLocationURL = null;

	// When schemaLocation is null, currentBinSchema is not reset, so a schema from an earlier call
	// can still be returned unless the element name lookup replaces it.
	if (schemaLocation != null) {
	  schemaLocationURL = createURL(schemaLocation);
	  currentBinSchema = vocabManager.getBinXMLSchema(schemaLocationURL);
	}

	// The lookup by element name runs only when the location gave no schema, so an explicit
	// schemaLocation takes priority over the element's namespace.
	if (currentBinSchema == null && elementQName != null) {
	  currentBinSchema = vocabManager.getBinXMLSchema(elementQName);
	}

	// Registering needs a location; with only an element name and no loaded schema, the result is
	// null.
	if (currentBinSchema == null && schemaLocation != null) {
	  try {
	    BinXMLVocabId vocabId =
	      vocabManager.registerSchema(schemaLocationURL);
	    currentBinSchema = vocabManager.getBinXMLSchema(vocabId);
	  }
	  catch (BinXMLException binexp) {
	    return null;
	  }
        }
	if (currentBinSchema != null)
	  return currentBinSchema.getXMLSchema();
	else
	  return null;
    }

    /**
     * Looks up the schema for the given URL and registers it
     * if none is found.
     */
    BinXMLSchema getSchema (URL encBinURL)
    {
	// With a null URL nothing is looked up and the previously current schema is returned
	// unchanged.
	if (encBinURL != null)
	  currentBinSchema = vocabManager.getBinXMLSchema(encBinURL);

	if (currentBinSchema == null && encBinURL != null) {
	  try {
	    BinXMLVocabId vocabId = vocabManager.registerSchema(encBinURL);
	    currentBinSchema = vocabManager.getBinXMLSchema(vocabId);
	  }
	  catch (BinXMLException binexp) {
	    return null;
	  }
        }
	return currentBinSchema;
    }

    /**
     * A null root element name leaves currentBinSchema unchanged, so the previous schema is
     * returned.
     */
    BinXMLSchema getSchema(String rootElementName) throws BinXMLException
    {
	if (rootElementName != null)
	 currentBinSchema = vocabManager.getBinXMLSchema(rootElementName, null);

	return currentBinSchema;
    }

    BinXMLSchema getCurrentSchema() throws BinXMLException 
    {
	return currentBinSchema;
    }


    // Splits an alternating list into two arrays: even entries go to
    // schemas[0], odd entries to schemas[1].
    private String[][] getSchemaStrings(String schemaNamespacePairs[]) {
	// Assumes an even count; the odd-length case is rejected by the caller before this is reached.
	// For example, four entries give two pairs per row.
	String schemas[][] = new String [2][schemaNamespacePairs.length / 2];
	int i, j;
	for (i = 0, j = 0; i < schemaNamespacePairs.length; j++) {
	    schemas[0][j] = schemaNamespacePairs[i++];
	    schemas[1][j] = schemaNamespacePairs[i++];
	}
	return schemas;
    }

    /**
     * Determines if the information represents properly formatted 
     * xmlSchema, namespace pair(s) and returns a BinXMLSchema
     */
    private BinXMLSchema getBinXMLSchema(boolean schemaLocationPresent, 
	String schemaLoc)
		throws BinXMLException, XSDException, SAXException
    {
	  BinXMLSchema xmlSchema = null;
	  String finalSchemaLocations[] = 
	       BinXMLUtil.getTokens(schemaLoc);
	  // Without a schemaLocation attribute, the string is a single location or a list of
	  // locations. With one, it is a list of pairs that must have an even length, otherwise error
	  // 35010 is raised.
	  if (!schemaLocationPresent) {
	          if (finalSchemaLocations.length == 1) {
                      xmlSchema = vocabManager.getBinXMLSchema
		       (schemaLoc, null);
		  } else
                      xmlSchema = vocabManager.getBinXMLSchema
    	    	    (finalSchemaLocations, null);
          }
	  else {
	      if (finalSchemaLocations.length%2 == 1) 
	       throw new BinXMLException
		(err.getMessage1(35010,schemaLoc));

	      String schemas[][] = getSchemaStrings(finalSchemaLocations);

	      // Entry 1 of the token list is passed along with all even entries of the pairs.
	      xmlSchema = vocabManager.getBinXMLSchema
		(finalSchemaLocations[1], schemas[0]);
	      if (xmlSchema == null)
		return null;
         }
	 return xmlSchema;
     } 
	
    /**
     * Looks up the schema for the given schema location string and sets
     * a validator for it, taken from the given encoder, on the current schema.
     */
    BinXMLSchema getCurrentSchema(String schemaLoc,
	boolean schemaLocationPresent, BinXMLEncoderImpl enc) 
		throws BinXMLException, XSDException, SAXException
    {
	  // The schema from the vocabulary lookup becomes currentBinSchema and receives the validator.
	  BinXMLSchema xmlSchema = getBinXMLSchema
	   (schemaLocationPresent, schemaLoc);
	  if (xmlSchema == null)
	      return null;
	  XSDValidator v = enc.getValidator();	
	  v.setXMLSchema(xmlSchema.getXMLSchema());
	  currentBinSchema = xmlSchema;
	  currentBinSchema.setValidator(v);
	  return currentBinSchema;
    }

    void pushSchLocTag (BinXMLSchLocTag tagLoc) 
    {
	if (schlocstack == null)
	  schlocstack = new Stack();
	schlocstack.push(tagLoc);
    }
	
    void setXMLError(XMLError err)
    {
      this.err = err;
    }
	
    /**
     * Returns the saved validator only when the top tag matches this end tag by depth, raw name,
     * local name and namespace. Otherwise the caller's validator v is kept and the stack is not
     * changed.
     */
    XSDValidator popSchLocTag (String pnsuri, String pnslocal,
 	String prawname, int pdepth, XSDValidator v)
    {
	if(schlocstack == null || schlocstack.size() == 0) {
	  return v;
	}
	
	BinXMLSchLocTag schLocTag = (BinXMLSchLocTag) schlocstack.peek();
	if (schLocTag.getDepth() != pdepth)
	  return v;
	
	if (!schLocTag.getQName().equals(prawname))
	  return v;
	
	if (!schLocTag.getLocalName().equals(pnslocal))
	  return v;
	
	if (!schLocTag.getNamespaceURI().equals(pnsuri))
	  return v;

	schLocTag = (BinXMLSchLocTag) schlocstack.pop();
	
	return schLocTag.getValidator();
    }

    URL createURL(String schemaLocation) 
    {
	URL schemaLocationURL = null;
	try {
          // A string that is already a URL is used as it is. Anything else is treated as a file
          // path.
          schemaLocationURL = new URL(schemaLocation);
        }
        catch(java.net.MalformedURLException me) {
          File f = new File(schemaLocation);
          try {
            // the file path of the schemaLocation contains
            // the system file separator, on windows platform,
            // that is "\", a URL creator will fail on the URL
            // string with "\" since "\" is not a valid character
            // for the file protocoal.
            String absolutePath = f.getAbsolutePath();
            String fileSeparator = System.getProperty("file.separator");
            if (fileSeparator.length() == 1) {
              char fileSeparatorChar = fileSeparator.charAt(0);
              if (fileSeparatorChar != '/') {
                absolutePath = absolutePath.replace(fileSeparatorChar, '/');
              }
              if (absolutePath.charAt(0) != '/') {
                absolutePath = '/' + absolutePath;
              }
            }
            String fileURL = "file://" + absolutePath;
            schemaLocationURL = new URL(fileURL);
          }
          catch(java.net.MalformedURLException me1) {
            System.out.println(
			err.getMessage1(35011, 
			schemaLocation));
            // If no URL can be built, error 35011 is printed and the whole JVM exits with status
            // 0, rather than the error being returned.
            System.exit(0);
          }
        }
	return schemaLocationURL;
    }


    // members
    BinXMLVocabularyManager vocabManager;
    BinXMLSchema currentBinSchema;
    // here starts support for lower schema location element (embedded)
    Stack schlocstack;
    XMLError err;
}
