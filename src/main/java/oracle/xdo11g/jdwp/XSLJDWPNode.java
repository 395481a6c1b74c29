/*
 * Exposes a wrapped XMLNode to the debugger as an object with thirteen fields. getFields describes
 * each field by index, name, signature and a modifier value. generateValues reads the requested
 * fields from the node at call time. Node, child-list, attribute-list and string results are
 * registered through the supplied XSLJDWPObjectReference and returned as integer IDs; a missing
 * reference becomes 0. The node type is the one field returned as a plain Short.
 */
package oracle.xdo11g.jdwp;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.parser.v2.XMLNodeList;

import org.w3c.dom.NamedNodeMap;

class XSLJDWPNode implements XSLJDWPConstants {
  /**
   * The node every generateValues call reads from; no value is cached, so later DOM changes show
   * up in later replies.
   */
  XMLNode node;

  /**
   * Field indices. Each must equal the entry's position in getFields, its first Field argument and
   * its case in generateValues. XSLJDWPObjectReference.setNodeFields also switches on prefixID and
   * valueID.
   */
  static final int ownerID = 0;
  static final int parentID = 1;
  static final int childNodeIDs = 2;
  static final int attrIDs = 3;
  static final int prefixID = 4;
  static final int localNameID = 5;
  static final int namespaceID = 6;
  static final int valueID = 7;
  static final int nodeType = 8;
  static final int prevNodeID = 9;
  static final int nextNodeID = 10;
  static final int firstChildID = 11;
  static final int lastChildID = 12;

  XSLJDWPNode( XMLNode n ){
    node = n;
  }

  /**
   * A new array is built on each call, and index i always holds field i. Node fields use
   * signatures starting with 'L' and list fields use signatures starting with '['.
   */
  static Field[] getFields(){
    Field[] fr = new Field[ 13 ];
    fr[ 0 ] = new Field( 0, 
			 "ownerNode", 
			 "L$oracle/xdo11g/xslt/XMLNode;", 
			 2 );
    fr[ 1 ] = new Field( 1, 
			 "parentNode", 
			 "L$oracle/xdo11g/xslt/XMLNode;", 
			 2 );
    fr[ 2 ] = new Field( 2, 
			 "childNodes", 
			 "[L$oracle/xdo11g/xslt/XMLNode;", 
			 2 );
    fr[ 3 ] = new Field( 3, 
			 "attributes", 
			 "[L$oracle/xdo11g/xslt/XMLNode;", 
			 2 );
    fr[ 4 ] = new Field( 4, 
			 "prefix", 
			 "L$oracle/xdo11g/xslt/XMLString;", 
			 2 );
    fr[ 5 ] = new Field( 5, 
			 "localName", 
			 "L$oracle/xdo11g/xslt/XMLString;", 
			 2 );
    fr[ 6 ] = new Field( 6, 
			 "namespace", 
			 "L$oracle/xdo11g/xslt/XMLString;", 
			 2 );
    fr[ 7 ] = new Field( 7, 
			 "value", 
			 "L$oracle/xdo11g/xslt/XMLString;", 
			 2 );
    fr[ 8 ] = new Field( 8, 
			 "type", 
			 "S", 
			 2 );
    fr[ 9 ] = new Field( 9, 
			 "prevNode", 
			 "L$oracle/xdo11g/xslt/XMLNode;", 
			 2 );
    fr[ 10 ] = new Field( 10, 
			  "nextNode", 
			  "L$oracle/xdo11g/xslt/XMLNode;", 
			  2 );
    fr[ 11 ] = new Field( 11, 
			  "firstChild", 
			  "L$oracle/xdo11g/xslt/XMLNode;", 
			  2 );
    fr[ 12 ] = new Field( 12, 
			  "lastChild", 
			  "L$oracle/xdo11g/xslt/XMLNode;", 
			  2 );
    return fr;
  }

  /**
   * Returns fcount values in the order given by ids, so ids must hold at least fcount entries. The
   * same field may be requested twice. Each case assigns value before using it, so nothing carries
   * over between iterations.
   */
  XSLJDWPPacketValue[] generateValues( XSLJDWPObjectReference or, 
				       int fcount, 
				       int[] ids ){
    XSLJDWPPacketValue[] pr = new XSLJDWPPacketValue[ fcount ];
    Object value = null;

    for( int i=0; i<fcount; ++i ){
      switch( ids[ i ] ){
      case ownerID:{
	// The document node itself has no owner document, so asking for its owner yields an ID of 0.
	XMLNode mnode = (XMLNode)node.getOwnerDocument();
	if( mnode == null ){
	  value = new Integer( 0 );
	}else{
	  value = or.generateUniqueNodeID( mnode );
	}
	pr[ i ] = new XSLJDWPPacketValue( (byte)76, value );
      }
	break;
      case parentID:{
	XMLNode mnode = (XMLNode)node.getParentNode();
	if( mnode == null ){
	  value = new Integer( 0 );
	}else{
	  value = or.generateUniqueNodeID( mnode );
	}
	pr[ i ] = new XSLJDWPPacketValue( (byte)76, value );
      }
	break;
      case childNodeIDs: {
	// Children are wrapped in an XMLNodeList so they can be registered as one node-array ID.
	// XSLJDWPObjectReference.generateArrayElementData later gives each member node its own ID.
	XMLNodeList nl = new XMLNodeList( node.getChildNodes() );
	if( nl == null ){
	  value = new Integer( 0 );
	}else{
	  value = or.generateUniqueArrayID( nl );
	}
	pr[ i ] = new XSLJDWPPacketValue( (byte)91, value );
      }
	break;
      case attrIDs: {
	// Only elements have attributes; other nodes return null here and get 0. Otherwise the map is
	// copied into a list in item order, so the attributes can be registered as a node array just
	// like the children.
	NamedNodeMap nnm = node.getAttributes();
	if( nnm == null ){
	  value = new Integer( 0 );
	}else{
	  int len = nnm.getLength();
	  XMLNodeList nl = new XMLNodeList( len );
	  for( int j=0; j<len; ++j ){
	    nl.addNode( nnm.item( j ) );
	  }
	  value = or.generateUniqueArrayID( nl );
	}
	pr[ i ] = new XSLJDWPPacketValue( (byte)91, value );
      }
	break;
      case prefixID: {
	// generateUniqueStringID wraps the String in a sequence before registering it, so the debugger
	// receives a string ID rather than text.
	String str = ((XMLNode)node).getPrefix();
	if( str == null ){
	  value = new Integer( 0 );
	}else{
	  value = or.generateUniqueStringID( str );
	}
	pr[ i ] = new XSLJDWPPacketValue( (byte)115, value );	
      }
	break;
      case localNameID: {
	String str = ((XMLNode)node).getNodeLocalName();
	if( str == null ){
	  value = new Integer( 0 );
	}else{
	  value = or.generateUniqueStringID( str );
	}
	pr[ i ] = new XSLJDWPPacketValue( (byte)115, value );	
      }
	break;
      case namespaceID: {
	String str = ((XMLNode)node).getNamespace();
	if( str == null ){
	  value = new Integer( 0 );
	}else{
	  value = or.generateUniqueStringID( str );
	}
	pr[ i ] = new XSLJDWPPacketValue( (byte)115, value );	
      }
	break;
      case valueID: {
	String str = ((XMLNode)node).getNodeValue();
	if( str == null ){
	  value = new Integer( 0 );
	}else{
	  value = or.generateUniqueStringID( str );
	}
	pr[ i ] = new XSLJDWPPacketValue( (byte)115, value );	
      }
	break;
      case nodeType: {
	// The node type is sent as its value, not as an ID, so it never needs a lookup.
	value = new Short( ((XMLNode)node).getNodeType() );
	pr[ i ] = new XSLJDWPPacketValue( (byte)83, value );	
      }
	break;
      case prevNodeID:{
	XMLNode mnode=(XMLNode)node.getPreviousSibling();
	if( mnode == null ){
	  value = new Integer( 0 );
	}else{
	  value = or.generateUniqueNodeID( mnode );
	}
	pr[ i ] = new XSLJDWPPacketValue( (byte)76, value );
      }
	break;
      case nextNodeID:{
	XMLNode mnode=(XMLNode)node.getNextSibling();
	if( mnode == null ){
	  value = new Integer( 0 );
	}else{
	  value = or.generateUniqueNodeID( mnode );
	}
	pr[ i ] = new XSLJDWPPacketValue( (byte)76, value );
      }
	break;
      case firstChildID:{
	XMLNode mnode=(XMLNode)node.getFirstChild();
	if( mnode == null ){
	  value = new Integer( 0 );
	}else{
	  value = or.generateUniqueNodeID( mnode );
	}
	pr[ i ] = new XSLJDWPPacketValue( (byte)76, value );
      }
	break;
      case lastChildID:{
	XMLNode mnode=(XMLNode)node.getLastChild();
	if( mnode == null ){
	  value = new Integer( 0 );
	}else{
	  value = or.generateUniqueNodeID( mnode );
	}
	pr[ i ] = new XSLJDWPPacketValue( (byte)76, value );
      }
	break;
      // An unknown field index leaves its slot in the result null.
      default:
	break;
      }
    }
    return pr;
  }

}
