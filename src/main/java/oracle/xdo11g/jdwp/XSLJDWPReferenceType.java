package oracle.xdo11g.jdwp;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLTContext;
import oracle.xdo11g.xslt.XSLVariable;

/**
 * Handles the JDWP ReferenceType command set.
 * 
 * Implemented
 * Commands: 1, 2, 4, 5, 6, 7, 9, 10  
 * 
 * All other commands are answered with a "not implemented" error reply.
 * 
 * The fields of a class are the top-level xsl:param and xsl:variable
 * declarations of the stylesheet; the reference types for XMLNode,
 * XMLNode[], XMLString and char[] are handled specially.
 * 
 * @see XSLJDWPCommandSet
 */

public class XSLJDWPReferenceType extends XSLJDWPCommandSet implements XSLJDWPConstants
{
  /**
   * Maps field ID to expanded variable name. getFieldsCmdData rebuilds it only for ordinary
   * reference types; the built-in types leave the previous mapping in place.
   */
  private Hashtable id2Name;

  /**
   * Stays null until setXSLTContext is called. Until then, fields get the string signature and
   * every value is a null reference.
   */
  XSLTContext context = null;


  // Object Methods / Relationships ------------------------------------------------------------------------------------
  // Method name: execute(JDWPPacket)
  // param: cmd, a JDWPPacket of the ReferenceType command set
  // return: JDWPPacket, the reply to the command.
  // functionality: redirects each command to the respective method.
  // The appropiate method is called based on the command number.

  @Override
  XSLJDWPPacket execute(XSLJDWPPacket cmd)
  {
    this.cmd = cmd;
    // A fresh read stream is made for each command, so each handler starts at the first byte of
    // the command data. Handlers that take a reference type ID read it first.
    cmdStrm = new XSLJDWPPacketStream(this.cmd);
    XSLJDWPPacket response = null;

    switch (this.cmd.cmd)
    {
      case 1:
        response = signatureCmd();
        break;
      case 2:
        response = classLoaderCmd();
        break;
      case 5:
        response = methodsCmd();
        break;
      case 7:
        response = sourceFileCmd();
        break;
      case 6:
        response = getValuesCmd();
        break;
      case 4:
        response = fieldsCmd();
        break;
      case 9:
        response = statusCmd();
        break;
      case 10:
        response = interfacesCmd();
        break;
      default:
        // Commands without a handler get error 99, the "not implemented" reply.
        response = this.cmd.createErrorReply((short) 99);
    }
    return response;
  }
  
  /**
   * Sets the context param
   * 
   * @param context
   */
  public void setXSLTContext( XSLTContext context )
  {
  	this.context = context;
  }

  // Method name: signatureCmd()
  // param: None
  // return: JDWPPacket
  // functionality: called by execute to handle JDWP_REFERENCETYPE_SIGNATURE
  // command

  XSLJDWPPacket signatureCmd()
  {
    XSLJDWPPacket rt = null;
    int refTypeID;
    String signatureData = null;
    XSLJDWPPacketStream replyStrm;

    refTypeID = cmdStrm.readReferenceType();
    replyStrm = new XSLJDWPPacketStream(cmd.createReply());

    try
    {
      signatureData = signatureCmdData(refTypeID);
      replyStrm.writeString(signatureData);
    } catch (XSLJDWPException e)
    {
      rt = cmd.createErrorReply(e.errorCode());
      return rt;
    }
    replyStrm.close();
    rt = replyStrm.packet();
    return rt;
  }
  // Method name: classLoaderCmd()
  // param: None
  // return: JDWPPacket
  // functionality: called by execute to handle JDWP_REFERENCETYPE_CLASSLOADER
  // command.  Always returns a null class loader id.

  XSLJDWPPacket classLoaderCmd()
  {
    XSLJDWPPacket rt = null;
    XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
    // Zero is the null object ID, so every type reports no class loader.
    replyStrm.writeClassLoaderID((int) 0x0);
    replyStrm.close();
    rt = replyStrm.packet();
    return rt;
  }
  // Method name: fieldsCmd()
  // param: None
  // return: JDWPPacket
  // functionality: called by execute to handle JDWP_REFERENCETYPE_FIELDS
  // command.  The fields a java class contains are only the xsl:param and
  // xsl:variable's at the top level of an XSLTStylesheet instruction.
  // The data for the command is returned by the getFieldsCmdData() method.
  // The reply holds an integer specifying the number of fields and then
  // the actual data corresponding to those fields.
  
  // Note: field IDs are one based.

  XSLJDWPPacket fieldsCmd()
  {
    XSLJDWPPacket rt = null;
    Field[] fields = null;
    int refTypeID;

    XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());

    try
    {
      refTypeID = cmdStrm.readReferenceType();
      fields = getFieldsCmdData(refTypeID);
      // null means the type has no fields (XMLNode[] or char[]), so the reply is just a zero
      // count.
      if (fields == null)
      {
        replyStrm.writeInt(0);
        replyStrm.close();
        rt = replyStrm.packet();
        return rt;
      } 
      // Each entry is field ID, name, signature, then modifier bits, in the order the client reads
      // them.
      replyStrm.writeInt((int) fields.length);
      for (int i = 0; i < fields.length; i++)
      {
        replyStrm.writeFieldID((int) fields[i].getFieldID());
        replyStrm.writeString(fields[i].getName());
        replyStrm.writeString(fields[i].getSignature());
        replyStrm.writeInt((int) fields[i].getModBits());
      }
    } catch (XSLJDWPException e)
    {
      rt = cmd.createErrorReply(e.errorCode());
      return rt;
    }
    replyStrm.close();
    rt = replyStrm.packet();
    return rt;
  }
  
  // Method name: getFieldId2Name(int)
  // param: refTypeID, an int identifying the reference type
  // return: Hashtable of field names with keys as fieldID's
  // functionality: rebuilds the field data and returns the resulting mapping.
 
  Hashtable getFieldID2Name( int refTypeID ) throws XSLJDWPException 
  {
    // Called for its side effect of rebuilding id2Name; the returned array is discarded.
    getFieldsCmdData(refTypeID);
    
    return id2Name;
  }
  
  // Method name: getFieldsCmdData(int)
  // param: refTypeID, an int identifying the reference type
  // return: Field[], an array of the fields which are at the top level
  // of the stylesheet.
  // functionality: getFieldsCmdData is invoked by fieldsCmd
  // to gather the necessary field data.
  //
  // If ref. type is XMLNode[] or char[], then null will be returned (no fields).
  // XMLNode and XMLString return their own fixed fields.
  // Otherwise the top-level variables are returned, with one based field IDs,
  // and the field ID to name mapping is rebuilt.

  Field[] getFieldsCmdData(int refTypeID) throws XSLJDWPException
  {
    if (
      jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLNode[]") == refTypeID || 
      jdwpvm.xsl.getJDWPVirtualMachine().getRefType("char[]") == refTypeID)
    {
      return (Field[]) null;
    }
    else if (jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLNode") == refTypeID)
    {
      return XSLJDWPNode.getFields();
    }
    else if (jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLString") == refTypeID)
    {
      return XSLJDWPString.getFields();
    } 
    else
    {
      FastVector fv = jdwpvm.xsl.getFields();
      int fvSize = fv.size();
      Field[] fields = new Field[fvSize];
      id2Name = new Hashtable(fvSize);
      for (int i = 0; i < fvSize; i++)
      {
        NSName nsName;
        String expandedName;
        
        fields[i] = new Field();
        // IDs start at 1, so field ID n is element n-1 of the variable list and key n of id2Name.
        // The two must stay in step.
        fields[i].setFieldID((int) (i + 1));
        nsName = ((XSLVariable) fv.elementAt(i)).getName();
        expandedName = nsName.getExpandedName();
        fields[i].setName(expandedName);
        id2Name.put(new Integer(i+1),expandedName);
        // The signature is derived from the variable's current XPath type.
        
        if (context != null)
        {
        	try
        	{
        		// The type comes from the variable's current value, so the same field can report a
        		// different signature on a later call.
        		String varType = XPathSequence.getTypeString( context.getVariable(nsName, -2) );
        		if (varType.compareTo("string") == 0)
        			fields[i].setSignature("L$oracle/xdo11g/xslt/XMLString;");
        		else if (varType.compareTo("boolean") == 0)
        			fields[i].setSignature("Z");
        		else if (varType.compareTo("number") == 0)
        			fields[i].setSignature("D");
        		else if (varType.compareTo("node-set") == 0)
        			fields[i].setSignature("[L$oracle/xdo11g/xslt/XMLNode;");
        		else //any other type
        			fields[i].setSignature("L$oracle/xdo11g/xslt/XMLNode;");
        	}
        	catch (NullPointerException npe)
        	{
        		// A variable that cannot be looked up or typed falls back to the string signature,
        		// the same as having no context.
        		fields[i].setSignature("L$oracle/xdo11g/xslt/XMLString;");
        	}
        	catch (XQException xqe)
        	{
        		fields[i].setSignature("L$oracle/xdo11g/xslt/XMLString;");
        	}
        } else
        {
        	//no context: default to the string signature
        	fields[i].setSignature("L$oracle/xdo11g/xslt/XMLString;");
		}
        // Every field gets the same modifier bits, whatever its declaration.
        fields[i].setModBits( 0x9);
      }
      return fields;
    }
  }

  // Method name: methodsCmd()
  // param: None
  // return: JDWPPacket
  // functionality: called by execute to handle JDWP_REFERENCETYPE_METHODS
  // command.  The reply holds an integer specifying the number of methodID's
  // and then the data corresponding to those methodID's.    
  // All methodID's are unique.

  XSLJDWPPacket methodsCmd()
  {
    XSLJDWPPacket rt = null;
    int refTypeID;
    Hashtable[] hashArray;
    Hashtable hashTable;
    Enumeration e;
    Integer tempk;
    String tempv;
    XSLJDWPPacketStream replyStrm;

    refTypeID = cmdStrm.readReferenceType();
    replyStrm = new XSLJDWPPacketStream(cmd.createReply());

    // The four built-in types have no methods, so the reply is only a zero count.
    if (
     jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLNode") == refTypeID || 
    	jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLNode[]") == refTypeID || 
    	jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLString") == refTypeID || 
    	jdwpvm.xsl.getJDWPVirtualMachine().getRefType("char[]") == refTypeID )
    {
      replyStrm.writeInt((int) 0);
      replyStrm.close();
      rt = replyStrm.packet();
      return rt;
    }
    
    hashArray = jdwpvm.xsl.getClassID2methodID();
    
    // hashArray is indexed by refTypeID - 1, so valid IDs run from 1 to hashArray.length. For
    // example, ID 3 with a 2-entry array gets error 21.
    if (refTypeID < 1 || refTypeID > hashArray.length) //unknown class ID
    	return cmd.createErrorReply((short) 21);
    
    hashTable = hashArray[refTypeID - 1];

    if (hashTable == null)
    {
      // Send back empty array
      replyStrm.writeInt((int) 0);
      replyStrm.close();
      rt = replyStrm.packet();
      return rt;
    }
    
    // This count must equal the number of entries the loop writes, which is one per key.
    replyStrm.writeInt(hashTable.size() );

    
    for (e = hashTable.keys(); e.hasMoreElements();)
    {
      tempk = (Integer) e.nextElement();
      tempv = XSLJDWPUtil.convertMethodName((String) hashTable.get(tempk));
      replyStrm.writeMethodID((int) tempk.intValue());
      try
      {
        replyStrm.writeString(tempv);
      } catch (XSLJDWPException xe)
      {
        rt = cmd.createErrorReply(xe.errorCode());
        return rt;

      }
      // Java type signature
      StringBuffer sigbuf = new StringBuffer("(");
      // The key packs the class ID into the high 32 bits and the method ID into the low ones:
      // class 2 and method 5 give 0x200000005 = 8589934597.
      Object o =   jdwpvm.xsl.getClassMethodParams().get(new Long(    ((long) refTypeID << 32) + tempk.intValue()      ) );
      // four parameters always, plus the declared ones
      int declaredParamSize = 4;
      
      if (o != null)
      	declaredParamSize+=((Integer)o).intValue();
		  VariableTable jdwpmet_vt = jdwpvm.xsl.getJDWPMethod().getVariableTable(refTypeID, tempk.intValue());
		  
		  // Without a variable table the signature is just "()V", whatever the parameter count.
		  if (jdwpmet_vt != null)
		  {
			  String[] valueTable = jdwpmet_vt.getSignature();	
			  for (int i = 0; i < declaredParamSize; i++)
				  sigbuf.append(valueTable[i]);
		  }

      // Every method reports a void return type.
      sigbuf.append(")V");
      try
      {
        replyStrm.writeString(sigbuf.toString());
      } catch (XSLJDWPException xe)
      {
        rt = cmd.createErrorReply(xe.errorCode());
        return rt;

      }
      // Every method gets the same modifier bits.
      replyStrm.writeInt((int) 10);
    }
    replyStrm.close();
    rt = replyStrm.packet();
    return rt;
  }
  // Method name: getValuesCmd()
  // param: None
  // return: JDWPPacket
  // functionality: called by execute to handle JDWP_REFERENCETYPE_VALUES
  // command.  The reply holds an integer specifying the number of values
  // and then the actual data corresponding to those values.
  // The data for the command is returned by the generateValuesData() method:
  // the global variable values for the requested field IDs, in request order.

  XSLJDWPPacket getValuesCmd()
  {
    XSLJDWPPacket rt = null;
    int refTypeID;
    int fieldCnt = 0;
    int[] fieldIDs = null;
    XSLJDWPPacketValue[] values = null;

    refTypeID = cmdStrm.readReferenceType();
    fieldCnt = cmdStrm.readInt();
    // every field ID takes four bytes of the command data
    if (fieldCnt < 0 || fieldCnt > cmd.data.length / 4)
      return cmd.createErrorReply((short) 103);
    // The check above rejects counts that could not fit in the command data, e.g. more than 10 for
    // 40 bytes, before this array is sized.
    fieldIDs = new int[fieldCnt];
    for (int i = 0; i < fieldCnt; i++)
    {
      fieldIDs[i] = cmdStrm.readFieldID();
    }

    XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
    try
    {
      values = generateValuesData(refTypeID, fieldCnt, fieldIDs);
      replyStrm.writeInt((int) values.length);
      // With no values the reply is just the zero count, and no IDs are generated.
      if (values.length == 0)
      {
        replyStrm.close();
        rt = replyStrm.packet();
        return rt;
      }
      // Assign object IDs to the values
      jdwpvm.xsl.getJDWPObjectReference().generateIDs(values);
      // writeValue accepts object-tagged values only as null or Integer IDs, so the ID assignment
      // above must stay before this loop.
      for (int i = 0; i < values.length; i++)
      {
        replyStrm.writeValue(values[i]);
      }
    } catch (XSLJDWPException e)
    {
      rt = cmd.createErrorReply(e.errorCode());
      return rt;
    }
    replyStrm.close();
    rt = replyStrm.packet();
    return rt;
  }
  // Method name: generateValuesData(int,int,int[])
  // param: refTypeID, an int identifying the reference type
  // param: numIds, a positive int value which tells the routine
  // how many fields are needed to be returned
  // param: IDs, an array of field IDs which need to be returned.
  // return: XSLJDWPPacketValue[], an array of JDWP values
  // of each field as its current value.
  
  XSLJDWPPacketValue[] generateValuesData(int refTypeID, int numIDs,
    int[] IDs) throws XSLJDWPException
  {
    XSLJDWPPacketValue[] values = null;

    // Without a context, each requested field reads as a null object reference, one per ID.
    if (context == null)
    {
	    values = new XSLJDWPPacketValue[numIDs];
		  for (int i = 0; i < numIDs; i++)
		  {
		  		//no context: every value is a null object reference
				  values[i] = new XSLJDWPPacketValue((byte) 'L', new Integer(0x0));
		  }

		  return values;

    }

    values = new XSLJDWPPacketValue[numIDs];

    Hashtable env = context.getGlobalVariables();
    // Rebuilds id2Name for this type. Each field ID then maps to a variable name, and that name to
    // the global variable's current sequence.
    Hashtable field2var = getFieldID2Name(refTypeID);
 
    for (int i = 0; i < numIDs; i++)
    {
    	// Values come back in request order, one per ID, duplicates included.
    	values[i] = 
    		XSLJDWPUtil.convertXPathSequence2PacketValue( (OXMLSequence) env.get( (String) field2var.get(new Integer(IDs[i])) ) );
    }
    return values;
  }

  // Method name: sourceFileCmd()
  // param: None
  // return: JDWPPacket
  // functionality: called by execute to handle JDWP_REFERENCETYPE_SOURCEFILE
  // command.  If ref. type is XMLNode, XMLNode[], XMLString or char[], an
  // absent information error is returned.

  XSLJDWPPacket sourceFileCmd()
  {
    XSLJDWPPacket rt = null;
    String sourceFileData = null;
    int refTypeID;
    XSLJDWPPacketStream replyStrm;

    refTypeID = cmdStrm.readReferenceType();
    replyStrm = new XSLJDWPPacketStream(cmd.createReply());

    try
    {
      sourceFileData = getSourceFileCmdData(refTypeID);
      if (sourceFileData == null)
      {
        throw new XSLJDWPException((short) 101);
      }
      replyStrm.writeString(sourceFileData);
    } catch (XSLJDWPException e)
    {
      rt = cmd.createErrorReply(e.errorCode());
      return rt;
    }
    replyStrm.close();
    rt = replyStrm.packet();
    return rt;
  }
  // Method name: statusCmd()
  // param: None
  // return: JDWPPacket
  // functionality: called by execute to handle JDWP_REFERENCETYPE_STATUS
  // command.

  XSLJDWPPacket statusCmd()
  {
    XSLJDWPPacket rt = null;
    XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
    // The reference type ID is never read, so one status is reported for every type.
    replyStrm.writeInt(jdwpvm.xsl.getClassStatus());
    replyStrm.close();
    rt = replyStrm.packet();
    return rt;
  }
  // Method name: signatureCmdData(refTypeID)
  // param: refTypeID, an int identifying the reference type
  // return: String represents a mangled name of the class as used by
  // this implementation.  The high byte of the ID selects the kind;
  // unknown types map to the Object signature.

  private String signatureCmdData(int refTypeID)
  {
		// The high byte of the ID picks the kind: 0x03000005 >> 24 is 3 (node array) and
		// 0x02000001 >> 24 is 2 (string). IDs with high byte 0 are compared with the registered
		// built-in types. A negative ID shifts to a negative number and maps to Object.
		if (refTypeID >> 24 == 0)
		{
			if (refTypeID == jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLNode"))
				return "L$oracle/xdo11g/xslt/XMLNode;";
			else if (refTypeID == jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLNode[]"))
				return "[L$oracle/xdo11g/xslt/XMLNode;";
			else if (refTypeID == jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLString"))
				return "L$oracle/xdo11g/xslt/XMLString;";
			else if (refTypeID == jdwpvm.xsl.getJDWPVirtualMachine().getRefType("char[]"))
				return "[C";
			return "L$oracle/xdo11g/xslt/Object;";
		}
		else 
		{
			if (refTypeID >> 24 == 3)
				return "[L$oracle/xdo11g/xslt/XMLNode;";
			else if (refTypeID >> 24 == 2)
				return "L$oracle/xdo11g/xslt/XMLString;";
			else
				return "L$oracle/xdo11g/xslt/Object;";
		}
  }
  // Method name: getStatusCmdData(refTypeID)
  // param: refTypeID, an int identifying the reference type
  // return: int, the class status

  private int getStatusCmdData(int refTypeID)
  {
    return jdwpvm.xsl.getClassStatus();
  }

  // Method name: getSourceFileCmdData(refTypeID)
  // param: refTypeID, an int identifying the reference type
  // return: String containing the file name of the class, or null
  // for the XMLNode, XMLNode[], XMLString and char[] types.

  private String getSourceFileCmdData(int refTypeID)
  {
    // These four types have no source file; sourceFileCmd turns the null into the
    // absent-information error.
    int cPOOL = jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLNode");
    int cPOOLARRAY = jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLNode[]");
    int sPOOL = jdwpvm.xsl.getJDWPVirtualMachine().getRefType("XMLString");
    int sARRAYPOOL = jdwpvm.xsl.getJDWPVirtualMachine().getRefType("char[]");
    if (
      (cPOOL == refTypeID) || (sPOOL == refTypeID) || (cPOOLARRAY == refTypeID) || 
      (sARRAYPOOL == refTypeID))
    {
      return null;
    } 
    String classFilename = (String) jdwpvm.xsl.getJDWPVirtualMachine().getAllClassesByID().get(new Integer(refTypeID));

    // Only the last path element is sent: "/x/y/main.xsl" gives "main.xsl".
    return (new File(classFilename)).getName();
  }

  // Method name: interfacesCmd()
  // param: None
  // return: JDWPPacket
  // functionality: called by execute to handle JDWP_REFERENCETYPE_INTERFACES
  // command.  Always returns an empty list of interfaces.

  XSLJDWPPacket interfacesCmd()
  {
    XSLJDWPPacket rt = null;
    // The ID is read only to consume it; every type reports no interfaces.
    cmdStrm.readReferenceType();

    XSLJDWPPacketStream replyStrm = new XSLJDWPPacketStream(cmd.createReply());
    replyStrm.writeInt((int) 0);
    replyStrm.close();
    rt = replyStrm.packet();
    return rt;
  }
}
