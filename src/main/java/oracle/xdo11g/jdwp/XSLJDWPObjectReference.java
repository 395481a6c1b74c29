/*
 * Handles the debugger's object-reference commands for an XSLT run and keeps the registry of
 * object IDs. execute dispatches on the command number to reply with a reference type, read field
 * values, write field values or report collection. The generateUnique* methods give nodes, node
 * lists, strings and char arrays integer IDs whose top byte is the object kind. ids2objs and
 * objs2ids record each ID in both directions. XSLJDWPNode calls back into this registry, and a
 * later command can only resolve an ID that an earlier reply registered.
 */
package oracle.xdo11g.jdwp;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.parser.v2.XMLNodeList;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLTContext;

import org.w3c.dom.NodeList;

public class XSLJDWPObjectReference extends XSLJDWPCommandSet 
  implements XSLJDWPConstants {
  
  /**
   * Kind tags are stored in bits 24 to 31 of every ID. Value 4 is not used here.
   */
  static final byte OBJECTID_CLASS = 0;
  static final byte OBJECTID_FIELD = 1;
  static final byte OBJECTID_STRING = 2;
  static final byte OBJECTID_NODEARRAY = 3;
  static final byte OBJECTID_NODE = 5;
  static final byte OBJECTID_CHARARRAY = 6;

  XSLTContext context;

  /**
   * The index of a hash code in this vector forms the low part of an ID. Two objects of the same
   * kind with equal hash codes therefore get the same ID, and ids2objs keeps whichever was
   * registered last.
   */
  Vector hashcodes = new Vector(); // Used to generate uniqueIDs for objects.

  Hashtable ids2objs = new Hashtable(); // Map from # jdwpID to Object.
  Hashtable objs2ids = new Hashtable(); // Map from Object to # jdwpID. 

  public XSLJDWPObjectReference( XSLTContext context ){
    this.context = context;
  }
  /**
   * Stores the packet and a stream over it in fields that every handler below reads. Any command
   * number not listed gets error reply 99.
   */
  XSLJDWPPacket execute( XSLJDWPPacket cmd ){
    this.cmd = cmd;
    this.cmdStrm = new XSLJDWPPacketStream( this.cmd );

    Object rv = null;
    XSLJDWPPacket result = null;
    switch( this.cmd.cmd ){
    case 1: 
      result = refTypeCmd();
      break;
    case 2: 
      result = getValuesCmd();
      break;
    case 9: 
      result = isCollectedCmd();
      break;
    case 3:
      result = setValuesCmd();
      break;
    default:
      result = this.cmd.createErrorReply( (short)99 );
    }
    return result;
  }

  /**
   * The reply is one tag byte from getRefTypeTag followed by the type ID from getTypeID, both
   * decided by the kind byte of the object ID.
   */
  XSLJDWPPacket refTypeCmd(){
    int objectID = cmdStrm.readObjectID();
    
    XSLJDWPPacketStream os = 
      new XSLJDWPPacketStream( cmd.createReply() );
    os.writeByte( getRefTypeTag( objectID ) );
    os.writeReferenceTypeID( getTypeID( objectID ) );
    os.close();
    return os.packet();
  }

  XSLJDWPPacket getValuesCmd(){
    int objectID = cmdStrm.readObjectID();

    int fcount = cmdStrm.readInt();
    // Each field ID occupies at least one byte of the command data.
    if( fcount < 0 || cmd.data == null || fcount > cmd.data.length ){
      // Error 103 covers a negative count, a command with no data, and a count larger than the
      // data could hold.
      return cmd.createErrorReply( (short)103 );
    }
    int[] fids = new int[ fcount ];
    for( int i=0; i<fcount; ++i ){
      fids[ i ] = cmdStrm.readFieldID();
    }

    XMLNodeList nl = null;
    XSLJDWPPacketStream os = 
      new XSLJDWPPacketStream( cmd.createReply() );

    try{
      XSLJDWPPacketValue[] values = 
	generateValuesData( objectID, 
			    fcount,
			    fids );
      // The reply begins with the value count. A count of 0, or a string or node ID that is not
      // registered, ends the reply right after that count.
      int len = values.length;
      os.writeInt( len );
      if( len == 0 ){
	os.close();
	return os.packet();
      }
      
      // Some packet data has been changed. i.e. XMLNodeList to
      // XMLNodeIDs.  
      generateIDs( values );
      // Called with null, this registers every member of every registered node list. A debugger
      // that later meets an element of a childNodes or attributes array can then resolve it by ID.
      generateArrayElementData( null );

      for( int i=0; i<len; ++i ){
	os.writeValue( values[ i ] );
      }

    }catch( XSLJDWPException ex ){
      return cmd.createErrorReply( ex.errorCode() );
    }
    os.close();
    return os.packet();
  }
  /**
   * For each field ID, the value that follows is read according to the kind byte of the target
   * object. A node takes a string ID. A string takes a new length: setLength truncates the current
   * text or pads it with '\0'. For example, "hello" with length 3 becomes "hel", and with length 7
   * it gains two '\0' characters. The reply is always an empty success reply.
   */
  XSLJDWPPacket setValuesCmd(){

    int objectID = cmdStrm.readObjectID();
    int fcount = cmdStrm.readInt();
    for( int i=0; i<fcount; ++i ){
      int fid = cmdStrm.readFieldID();
      switch((byte)(objectID>>24)){
      case OBJECTID_NODE:{
	setNodeFields( objectID, fid );
      }
	break;
      case OBJECTID_STRING:{
	int len = cmdStrm.readInt();
	Integer oid = new Integer( objectID );
	Object sobj = ids2objs.get( oid );
	String str = XSLJDWPUtil.toString( sobj );
	StringBuffer sb = new StringBuffer( str );
	sb.setLength( len );
	str = sb.toString();
	// The sequence is changed in place, and then the same object is stored again under the same ID
	// in both maps.
	XPathSequence.setStringValue( (OXMLSequence)sobj, str );
	ids2objs.put( oid, sobj );
	objs2ids.put( sobj, oid );

      }
	break;
      }
    }
    return cmd.createReply();
  }
  /**
   * Only the prefix and value fields are writable. For any other field ID the string ID is still
   * read, which keeps the stream aligned, but the node is left unchanged. The string ID must
   * already be registered for its text to be found.
   */
  private void setNodeFields( int objectID, int fid ){
    XMLNode node = (XMLNode)ids2objs.get( new Integer( objectID ) );
    int strID = cmdStrm.readInt();
    String str = XSLJDWPUtil.toString( ids2objs.get( new Integer( strID ) ) );
    switch( fid ){
    case XSLJDWPNode.prefixID:{
      node.setPrefix( str );
    }
      break;
    case XSLJDWPNode.valueID:{
      node.setNodeValue( str );      
    }
      break;
    }
  }
  /**
   * The object ID is read only to consume it. The answer is always false: the registry holds every
   * registered object in ids2objs.
   */
  XSLJDWPPacket isCollectedCmd(){
    int objectID = cmdStrm.readObjectID();
    XSLJDWPPacketStream os = 
      new XSLJDWPPacketStream( cmd.createReply() );
    os.writeBoolean( false );
    os.close();
    return os.packet();
  }
  Vector getHashCodes(){ return hashcodes; }
  Hashtable getIds2Objs(){ return ids2objs; }
  Hashtable getObjs2Ids(){ return objs2ids; }

  /**
   * Replaces each value's payload with an ID in place. A tag-76 XMLNode gets a node ID. A tag-76
   * String is first converted to a sequence and cached in its data, then given a string ID. A
   * tag-91 NodeList gets an array ID, and a tag-91 String gets a char-array ID. Payloads that are
   * already Integer IDs, as XSLJDWPNode produces, match no branch and stay as they are.
   */
  public void generateIDs( XSLJDWPPacketValue[] vr ){
    int len = vr.length;
    for( int i=0; i<len; ++i ){
      XSLJDWPPacketValue v = vr[ i ];
      byte ttype = v.getType();
      Object o=v.getValue();
      Integer jid = null;
      switch( ttype ){
	case 76:{
	if( o instanceof XMLNode ){
          jid = generateUniqueNodeID( (XMLNode)o );
	}else if( o instanceof String ){
	  if( v.getData() == null ){
	    v.setData( XSLJDWPUtil.toOXMLSequence((String)o, this.context) );
	  }
	  jid=generateUniqueStringID( v.getData() );
	}
      }
	break;
      case 91:{
	if( o instanceof NodeList ){
	  jid=generateUniqueArrayID( new XMLNodeList((NodeList)o));
	}else if( o instanceof String ){
	  if( v.getData() == null ){
	    v.setData( XSLJDWPUtil.toOXMLSequence((String)o, this.context) );
	  }
	  jid=generateUniqueCharArrayID( v.getData() );
	}
      }
	break;
      default:
	break;
      }
      
      if( jid != null )
	vr[ i ].setValue( jid );
    }
  }

  /*  There are some cases to be considered.
   *  1. Usually a XMLNodeList is referred by some fields of a class.
   *  2. The last command-parameter and last command-return-value are
   *     XMLNodeList. 
   */
  void generateArrayElementData( XSLJDWPPacketValue[] vr ){
    // Case 1 walks every registered object; only XMLNodeList entries register their members. Case
    // 2 replaces each XMLNode value in vr with its node ID and leaves other values alone.
    if( vr == null ){
      // Generate all nodes referred by XSLJDWPNodeArray.
      // Case 1.
      for( Enumeration enu = ids2objs.elements(); enu.hasMoreElements(); ){
	Object o = enu.nextElement();
	
	if( !(o instanceof XMLNodeList ) )
	  continue;

	{
	  XMLNodeList nodes = (XMLNodeList)o;
	  int n = nodes.getLength();
	  for( int i=0; i<n; ++i ){
            generateUniqueNodeID( (XMLNode)nodes.item( i ) );
	  }
	}
      }
    }else{
      // Case 2.
      for( int i=0; i<vr.length; ++i ){
	if( !(vr[ i ].getValue() instanceof XMLNode ) ){
	  continue;
	}
	Integer id = generateUniqueNodeID( (XMLNode)vr[ i ].getValue() );
	vr[ i ].setValue( id );
      }
    }
  }
  
  // Generate new object ID for new object and map it to the generated ID.
  private Integer generateUniqueID( Object o, byte type ){
    // The high byte holds the object type, the rest is the index of
    // the object's hash code in hashcodes.
    int hashid = o.hashCode();
    Integer jid = new Integer( hashid );
    int tempid = XSLJDWPUtil.pos( jid, hashcodes );
    if( tempid == -1 ){
      hashcodes.add( jid );
      tempid = XSLJDWPUtil.pos( jid, hashcodes );
    }
    jid = new Integer( tempid + ( type<<24 ) );
    ids2objs.put( jid, o );
    objs2ids.put( o, jid );
    return jid;
  }
  /**
   * Strings are stored as sequences so that getValuesCmd and setValuesCmd can cast the looked-up
   * object to OXMLSequence.
   */
  Integer generateUniqueStringID( Object o ){
    if( o instanceof String ){
      o = XSLJDWPUtil.toOXMLSequence( (String)o, context );
    }
    return generateUniqueID( o, OBJECTID_STRING );
  }
  Integer generateUniqueCharArrayID( Object o ){
    return generateUniqueID( o, OBJECTID_CHARARRAY );
  }
  Integer generateUniqueArrayID( XMLNodeList nl ){
    return generateUniqueID( nl, OBJECTID_NODEARRAY );
  }
  Integer generateUniqueNodeID( XMLNode node ){
    return generateUniqueID( node, OBJECTID_NODE );
  }


  /**
   * Kinds for class, field, string and node give tag 1, the two array kinds give 3, and any other
   * top byte gives 0.
   */
  private byte getRefTypeTag( int objectID ){
    switch( (byte)(objectID >> 24) ){
    case OBJECTID_CLASS:
    case OBJECTID_FIELD:
    case OBJECTID_STRING:
    case OBJECTID_NODE:
      return 1;
    case OBJECTID_CHARARRAY:
    case OBJECTID_NODEARRAY:
      return 3;
    default:
      return 0;
    }
  }
    
  /**
   * The node, node-array, string and char-array kinds map to the reference type registered under
   * that name. Any other ID, including class and field IDs, is returned unchanged as its own type
   * ID.
   */
  private int getTypeID( int objectID ){

    if( isXMLNodeObject( objectID ) ){
      return jdwpvm.xsl.getJDWPVirtualMachine().getRefType( "XMLNode" );    
    }else if( isXMLNodeArrayObject( objectID ) ){
      return jdwpvm.xsl.getJDWPVirtualMachine().getRefType( "XMLNode[]" );    
    }else if( isXMLStringObject( objectID ) ){
      return jdwpvm.xsl.getJDWPVirtualMachine().getRefType( "XMLString" );    
    }else if( isCharArrayObject( objectID ) ){
      return jdwpvm.xsl.getJDWPVirtualMachine().getRefType( "char[]" );    
    }
    
    return objectID;
  }

  /**
   * A string ID whose object cannot be converted to text, or a node ID with no registered node,
   * yields an empty array. Any other kind yields fcount null entries.
   */
  private XSLJDWPPacketValue[] generateValuesData( int objectID, 
						   int fcount, 
						   int[] fids )
    throws XSLJDWPException {
    XSLJDWPPacketValue[] values = null;
    if( fcount <= 0 ){
      return new XSLJDWPPacketValue[ 0 ];
    }
    values = new XSLJDWPPacketValue[ fcount ];

    switch( objectID >> 24 ){
    case OBJECTID_STRING:{
      Object o = ids2objs.get( new Integer( objectID ) );
      if( XSLJDWPUtil.toString( o ) == null )
	return new XSLJDWPPacketValue[ 0 ];
      XSLJDWPString str = new XSLJDWPString( (OXMLSequence)o );
      values = str.generateValues( this, fcount, fids );    
    }
      break;
    case OBJECTID_NODE:{
      XMLNode node = (XMLNode)ids2objs.get( new Integer( objectID ) );
      if( node == null )
	return new XSLJDWPPacketValue[ 0 ];
      values = new XSLJDWPNode( node ).generateValues( this, 
						       fcount, 
						       fids );
     }
      break;
    }
    return values;
  }

  /**
   * These kind tests use the top byte of the ID, the same layout that generateUniqueID builds.
   */
  static boolean isXMLNodeObject( int objectID ){
    if( (objectID >> 24) == OBJECTID_NODE )
      return true;
    return false;
  }
  static boolean isXMLStringObject( int objectID ){
    if( (objectID >> 24) == OBJECTID_STRING )
      return true;
    return false;
  }
  static boolean isXMLNodeArrayObject( int objectID ){
    if( (objectID >> 24) == OBJECTID_NODEARRAY )
      return true;
    return false;
  }
  static boolean isCharArrayObject( int objectID ){
    if( (objectID >> 24) == OBJECTID_CHARARRAY )
      return true;
    return false;
  }
}
