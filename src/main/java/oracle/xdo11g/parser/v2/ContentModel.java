/*
 * Parses a DTD element content model into a tree of CMNode objects and compiles that tree into a
 * table-driven automaton that validates element children and lists the names allowed next.
 * parseContentModel fills leafnodes, symbols and symboltable while parsing, then builds dTrans
 * from followpos sets. checkContent and checkAcceptState advance a caller-held ParserState one
 * child at a time, while validateContent replays all children of a finished element. The same tree
 * is also flattened into a prefix stream of names and operator codes, which d2sdom rebuilds as XML
 * Schema xs:element, xs:choice and xs:sequence nodes. dTrans must be built before any
 * automaton-backed call for MIXED or ELEMENTS content.
 */
package oracle.xdo11g.parser.v2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

class ContentModel implements XMLConstants, DTD2SchemaConstants {
  /**
   * After parsing, a sequence whose left child is the parsed model and whose right child is an
   * end-marker leaf with a null name; print, d2sdom and getRoot start from the left or first
   * child.
   */
  CMNode content;
  /**
   * Leaf nodes; parseContentModel treats element i as leaf position i when it sizes the followpos
   * sets and reads leaf names.
   */
  Vector leafnodes;
  /**
   * Maps an element name to its column in each dTrans row; checkContent and checkState look names
   * up here.
   */
  Hashtable symboltable;
  /**
   * Symbol names in column order; symbols.size() is also the index of the extra accept column in
   * every row.
   */
  Vector symbols;
  /**
   * One int[] row per automaton state, in state-number order. Column k holds the next state for
   * symbol k, or -1 for the dead set, and the last column is 1 in accepting states and 0
   * otherwise.
   */
  Vector dTrans;


  /**
   * Set to ELEMENTS or MIXED by the parse methods; ANY and EMPTY make checkContent,
   * checkAcceptState and getContentElements skip the automaton.
   */
  byte type;
  public final static byte EMPTY = 1;
  public final static byte ANY = 2;
  public final static byte MIXED = 3;
  public final static byte ELEMENTS = 4;

  
  /**
   * Builds the automaton by followpos subset construction: each state is the set of leaf positions
   * that may be matched next, and a state accepts when its set holds the end-marker position.
   * Example, assuming (a,b) gives a, b and the end marker positions 0, 1 and 2: state 0 is {0}; on
   * a it moves to followpos(0)={1}, state 1, and on b to the empty set, -1; state 1 moves on b to
   * {2}, state 2, whose accept column is 1.
   */
  final void parseContentModel(XMLError err, XMLReader rd)  
    throws SAXException, IOException {
    CMLeaf theLeaf=null;

    leafnodes = new Vector();
    symboltable = new Hashtable(20);
    symbols = new Vector();

    content = parseRootNode(err, rd);

    
    // The end-marker leaf has a null name; putting it in sequence after the model means reaching
    // its position marks a complete child list, and its pos is what the accept checks test.
    theLeaf = new CMLeaf(this, null);
    content = new CMNodeSeq(content, theLeaf);
    
    
    
    
    

    
    int nleaves = leafnodes.size();
    BitSet setEmpty = new BitSet(nleaves);
    // followpos[i] receives, from calcfollowpos, the positions that can follow position i.
    BitSet [] followpos = new BitSet [nleaves];
    for (int i = 0; i < nleaves; i++)
      followpos[i] = new BitSet(nleaves);
    
    content.calcfollowpos(followpos);

    Vector    states, unmarked;
    Hashtable statetable;
    int       state;

    
    
    
    states = new Vector(); 
    
    dTrans = new Vector(); 
    unmarked = new Vector(); 
    statetable = new Hashtable(20); 
    

    // Registering the empty set under -1 makes every transition to no positions record -1; BitSet
    // equality and hashing depend only on set bits, so any empty map2 finds this entry whatever
    // its size.
    statetable.put(setEmpty,new Integer(-1));

    // state numbers rows in the order they are dequeued; unmarked is a FIFO filled in the same
    // order as states, so the set taken from unmarked always belongs to row state.
    state = 0;

    BitSet nextstate;

    
    nextstate = content.firstpos(nleaves);

    
    
    
    

    
    
    
    
    statetable.put(nextstate,new Integer(states.size()));
    unmarked.addElement(nextstate);
    states.addElement(nextstate);

    
    
    // One column per symbol plus the accept column; Java zero-fills the array, so a non-accepting
    // state keeps 0 there.
    int[] row = new int[symbols.size()+1];
    dTrans.addElement(row);
    
    // This holds when firstpos already contains the end marker, that is when the model can match
    // an empty child list.
    if (nextstate.get(theLeaf.pos)) { 
      
      row[symbols.size()] = 1;
    }
    // leaf_token[i] is the name at position i; the end marker's entry is null.
    String[] leaf_token = new String[nleaves];
    for (int i = 0; i < nleaves; i++) {
      leaf_token[i] = ((CMLeaf)leafnodes.elementAt(i)).name;
    }
    {
      int nsym = symbols.size();
      int numleaves;
      int sym;
      String sym_entry;
      // map[i] lists the leaf positions carrying symbol i; map[i][0] holds that count plus one
      int[][] map = new int[nsym][];
      // For each symbol collect the positions carrying that name, so the transition loop visits
      // only those positions instead of all nleaves.
      for (int i = 0; i < nsym; i++) {
        sym = 1;
        sym_entry = (String)symbols.elementAt(i);
        map[i] = new int[nleaves];
        for (int j = 0; j < nleaves; j++) {
          if (leaf_token[j] == sym_entry) {
            map[i][sym++] = j;
          }
        }
        map[i][0] = sym;
      }
      
      
      
      // Each pass removes the oldest unmarked set, fills its row and may queue new sets; there are
      // finitely many subsets of nleaves positions, so the queue eventually empties.
      while (unmarked.size() > 0) {
        row = (int[])dTrans.elementAt(state);
        nextstate = (BitSet)unmarked.elementAt(0);
        
        unmarked.removeElementAt(0);
        int next;
        
        int[] symmap = null;
        for (int symid = 0; symid < nsym; symid++) {
          String ss = (String)symbols.elementAt(symid);
          // map2 becomes the union of followpos over the positions in the current set that carry
          // this symbol, that is the set reached on that symbol.
          BitSet map2 = new BitSet(nleaves);
          symmap = map[symid];
          int smap_size = symmap[0];
          for (int k = 1; k < smap_size; k++) {
            int leafid = symmap[k]; 
            if (nextstate.get(leafid))
              map2.or(followpos[leafid]);
            
            
          }
          
          
          Object o = statetable.get(map2);
          // An unseen set gets the next state number, a queue entry and a fresh row whose accept
          // column is set here if the set contains the end marker.
          if (o == null) {
            next = states.size();
            statetable.put(map2,new Integer(next));
            unmarked.addElement(map2);
            states.addElement(map2);
            
            
            int[] newrow = new int[symbols.size()+1];
            dTrans.addElement(newrow);
            
            if (map2.get(theLeaf.pos)) { 
              
              newrow[symbols.size()] = 1;
            }
          } else {
            next = ((Integer)o).intValue();
          }
          // Every symbol column of this row is written, with either a state number or -1.
          row[symid] = next;
        }
        state++;
      }
    }
  }

  /**
   * Parses a content model given as text by pushing a character reader for s onto a fresh
   * XMLReader. Any exception is caught and dropped, so the caller gets no signal and the fields
   * keep whatever was built before the failure.
   */
  final void parseContentModel(java.lang.String s) {
    try {
      XMLError err = new XMLError();
      
      
      XMLCharReader childReader;
      XMLReader rd;

      childReader = new XMLCharReader(s, null, null);
      rd = new XMLReader(null, err,null,true);
      rd.pushXMLReader(childReader);
      parseContentModel(err, rd);
    }
    catch (Exception e) {
      
    }
  }

  
  

  /**
   * Runs every child of e through the automaton from state 0 and accepts only if the walk never
   * reaches -1 and stops in a state whose accept column is set.
   */
  boolean validateContent(XMLElement e, DTD dtd) {
    int state = getState(e, dtd);
    if (state != -1 && ((int[])dTrans.elementAt(state))[symbols.size()] > 0)
      return true;
    return false;
  }


  /**
   * Advances parserState by one child named cname. Under ANY every child is allowed and under
   * EMPTY none; otherwise an unknown name or a -1 transition returns false and leaves
   * parserState.state unchanged.
   */
  boolean checkContent(ParserState parserState, String cname)
    throws XMLParseException {
    int x;
    if (type == ANY)
      return true;

    if (type == EMPTY)
      return false;
    
    int tgt = -1;
    
    Integer xx = (Integer)symboltable.get(cname);
    if (xx != null) {
      x = xx.intValue();
      tgt = ((int[])dTrans.elementAt(parserState.state))[x];
      if (tgt != -1) {
        parserState.state = tgt;
        
        return true;
      }
    }
    
    return false;
  }

  /**
   * Under ANY and EMPTY the end is always accepted, EMPTY having rejected every child in
   * checkContent already; otherwise the current state's accept column decides.
   */
  boolean checkAcceptState(ParserState parserState) 
    throws XMLParseException {
    if (type == ANY || type == EMPTY)
      return true;
    
    int x = ((int[])dTrans.elementAt(parserState.state))[symbols.size()];
    if (x > 0)
      return true;
    
    return false;
  }

  /**
   * Returns the symbols vector itself, so changes made by a caller alter the column order used
   * here.
   */
  final Vector getContentElements() {
    if (type == ANY || type == EMPTY)
      return null;
    return symbols;
  }

  /**
   * Returns null when the children of e already lead to the dead state.
   */
  Vector expectedElements(XMLElement e, DTD dtd) {
    int state = getState(e, dtd);
    if (state != -1)
      return expectedElements(state);
    else
      return null;
  }

  /**
   * Lists the names with a non-dead transition from state, in leaf order with duplicates dropped;
   * the null-named end marker is skipped.
   */
  final Vector expectedElements(int state) {
    int[] transitions = (int[])dTrans.elementAt(state);
    String token;

    Vector expected = new Vector();

    
    
    for (Enumeration e = leafnodes.elements();
         e.hasMoreElements(); ) {
      
      token = ((CMLeaf)e.nextElement()).name;
      if ( token != null && !expected.contains(token) ) {
        Integer index = (Integer)symboltable.get(token);
        if ( index != null ) {
          if ( transitions[index.intValue()] != -1 )
            expected.addElement(token);
        }
      }
    }

    return expected; 
  }

  /**
   * Returns the printed model, or an empty string if writing fails.
   */
  String getStringValue() {
    ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
    XMLOutputStream textout = new XMLOutputStream(out);
    try {
      print(textout);
      textout.flush();
      return out.toString();
    }
    catch (IOException e) { 
      return "";
    }
  }

  /**
   * For MIXED and ELEMENTS prints only the left child of content, so the end marker never shows; a
   * type outside the four constants prints nothing.
   */
  void print(XMLOutputStream out) throws IOException {
    
    switch (type) {
    case EMPTY:
      out.writeChars("EMPTY");
      break;
    case ANY:
      out.writeChars("ANY");
      break;
    case MIXED:
    case ELEMENTS:
      ((CMNodeSeq)content).left.print(out,0);
      break;
    }        
  }

  /**
   * Converts the declaration into an xs:element named after it. The model is flattened into a
   * prefix stream, occurrence codes are folded into the next item, and process reduces the stream;
   * the operand left on top decides the shape: a built group is wrapped in xs:complexType, marked
   * mixed when process took the PCDATA path, and a lone name becomes a one-element sequence.
   */
  final XMLElement d2sdom(XMLDocument xml, ElementDecl edecl) {
    Vector normalized = new Vector();
    Stack operators = new Stack();
    Stack operands = new Stack();  
    String elementName = edecl.getNodeName();
    XMLElement singleElem = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:element");
    boolean hasMixedPCDATA = false;
    Object tmpVal;
    Object tmp;
    Object tmp2;
    singleElem.setAttributeNS("","name",elementName);
    if (content != null) {
      d2sdom(xml, content.getChild(0),singleElem,normalized);
      normalizeStream(normalized);
      
      
      
      hasMixedPCDATA = process(normalized, operators, operands, xml, singleElem);
      tmp = operands.pop();
      
      if (tmp instanceof XMLElement) {
        tmp2 = (XMLElement)tmp;
        XMLElement complexTypeElem = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:complexType");
        if (hasMixedPCDATA) 
          complexTypeElem.setAttributeNS("","mixed","true"); 
        complexTypeElem.appendChild((XMLElement)tmp2);
        singleElem.appendChild(complexTypeElem);
      }
      else if (tmp instanceof String) {
        handleSingleChildElement((String)tmp, 1001,xml,singleElem);
      }
      else if (tmp instanceof ContentModelType) {
        tmpVal = (ContentModelType)tmp;
        String name = ((ContentModelType)tmpVal).name;
        int optional = ((ContentModelType)tmpVal).type;
        // A PCDATA name under code 1005 maps to a plain xs:string type instead of a child element.
        if (name.equals("PCDATA") && optional == 1005) {
          singleElem.setAttributeNS("","type","xs:string");
        }
        else {
          handleSingleChildElement(name,optional,xml, singleElem);
        }
      }
    }
    else {
      // content stays null until parseContentModel runs; then case 1 yields an empty
      // xs:complexType, cases 2 and 3 a mixed wildcard type, and other values leave the xs:element
      // with only its name.
      switch (edecl.getContentType()) {
        case 1:
          handleEmptyDecl(xml,singleElem);
          break;
        case 2:
          handleAnyDecl(xml,singleElem);
          break;
        case 3:
          handleAnyDecl(xml,singleElem);
          break;
        default:
          break;
      }
      
    }
    return singleElem;
  }

  /**
   * Builds a node tree of the parsed model, without the end marker.
   */
  final Node getRoot() {
    return buildTree(content.getChild(0));
  }








  
  
  
  /**
   * Sets type to ELEMENTS first; parseMixed overrides it to MIXED when the group starts with '#'.
   * Returns null when the input does not open a group.
   */
  private CMNode parseRootNode(XMLError err, XMLReader rd) 
    throws SAXException, IOException {
    CMNode ret = null;

    type = ELEMENTS; 
    
    if (rd.isCMGroupStart()) {  
      
      CMNode tmpNode;
      rd.skipWhiteSpace();
      if (rd.tryRead('#')) {
        
        tmpNode = parseMixed(err, rd);
      }
      else {
        
        tmpNode = parseList(err, rd);  
      }
      ret = finishNode(tmpNode, err, rd);
    }
    return ret;
  }

  /**
   * Parses a mixed group after '#': the first name must be PCDATA, error 110 otherwise, and each
   * further '|' name is joined into a left-deep choice, so (#PCDATA|a|b)* gives
   * star(choice(choice(PCDATA,a),b)). A group closed right after PCDATA is starred whether or not
   * '*' follows, with isStarPresent recording its absence; a longer group without '*' reports
   * error 100.
   */
  private CMNode parseMixed(XMLError err, XMLReader rd) 
    throws SAXException, IOException {
    CMNode rn = null;
    CMNode tmpNode = null;
    // Names already seen in this group; a repeat is reported only when rd.valMode is 2.
    Hashtable duphash = new Hashtable(20);
    String name = null;
    type = MIXED;

    rd.skipWhiteSpace();
    name = rd.scanQName();
    if (name != "PCDATA")
      err.error0(110, 0);

    tmpNode = new CMLeaf(this, name); 
    rn = tmpNode;
    
    duphash.put(name,name);
    rd.skipWhiteSpace();
    if (rd.isCMGroupEnd()) {      
      rd.skipWhiteSpace();
      // In a lone PCDATA group, '?' and '+' are reported as error 285.
      if (rd.tryRead('?') || rd.tryRead('+')) {
        err.error0(285, 0);
      }
      if (!rd.tryRead('*'))
        ((CMLeaf)tmpNode).isStarPresent = false;
      rn = new CMStar(tmpNode);    
    }
    else {
      while (!rd.isEOF()) {
        
        rd.skipWhiteSpace();
        if (rd.tryRead('|')) {
          rd.skipWhiteSpace();
          // Nested groups, and occurrence markers on single names, are reported as errors inside a
          // mixed group.
          if (rd.isCMGroupStart())
            err.error0(286, 0);
          rd.skipWhiteSpace();  

          String tk = rd.scanQName(); 
          CMLeaf nn0 = new CMLeaf(this, tk);
          // A missing name reports error 103 and adds a null branch to the choice.
          if (tk == null) {
            nn0 = null;
            err.error0(103, 0);
          }
          rd.skipWhiteSpace();
          if (rd.tryRead('*') || rd.tryRead('?') || rd.tryRead('+')) {
            err.error0(287, 0);
          }
          if  (nn0 instanceof CMLeaf) {
            if (duphash.contains(((CMLeaf)nn0).name)) {
              if (rd.valMode == 2)
                err.error1(111, 1, ((CMLeaf)nn0).name);
            }
            else
              duphash.put(((CMLeaf)nn0).name, ((CMLeaf)nn0).name);
          }
          rn = new CMChoice(tmpNode,nn0);
          tmpNode = rn;
        }
        else if (rd.isCMGroupEnd()) {
          if (!rd.tryRead('*'))
            err.error1(100, 0, "*");
          rn = new CMStar(tmpNode);  
          break; 
        }
        else {
          err.error1(100, 0, "(");
          break;
        }
      }
    }
    return rn;
  }

  /**
   * Parses the items of a group. The separator after the first item fixes the kind: ',' builds a
   * left-deep sequence and '|' a left-deep choice, so (a,b,c) gives seq(seq(a,b),c). A separator
   * of the other kind ends the loop and the partial node is returned; a one-item group returns
   * that item unwrapped.
   */
  private CMNode parseList(XMLError err, XMLReader rd) 
    throws SAXException, IOException {
    CMNode nn0;
    CMNode nn1;
    CMNode non1; 
    CMNode rn;	 
    int tokenType;
    Hashtable duphash = new Hashtable(20); 
    nn0 = parseNode(err, rd);
    tokenType = ','; 
    rd.skipWhiteSpace();
    if (rd.tryRead(',')) {
      tokenType = ',';
      nn1 = parseNode(err, rd);
      rn = new CMNodeSeq(nn0,nn1);
    }
    else if (rd.tryRead('|')) {
      tokenType = '|';
      non1 = parseNode(err, rd);
      if  (non1 instanceof CMLeaf) {
        if (!duphash.contains(((CMLeaf)non1).name))
          duphash.put(((CMLeaf)non1).name, ((CMLeaf)non1).name);
      }
      
      
      
      
      rn = new CMChoice(nn0,non1);
    }
    else { 
      if (rd.isCMGroupEnd()) {
        
        return nn0;
      }
      rn = nn0;
    }
    while (true) {
      rd.skipWhiteSpace();
      if (rd.isCMGroupEnd()) {
        return rn;
      }
      if ((tokenType ==  ',') && rd.tryRead(',')) {
        nn1 = parseNode(err, rd);
        rn = new CMNodeSeq(rn,nn1);
      }
      else if ((tokenType == '|') && rd.tryRead('|')) {
        non1 = parseNode(err, rd);
        if  (non1 instanceof CMLeaf) {
          if (!duphash.contains(((CMLeaf)non1).name))
            duphash.put(((CMLeaf)non1).name, ((CMLeaf)non1).name);
        }
        
        
        
        
        rn = new CMChoice(rn,non1);
      }
      else 
        break;
    }
    return rn;
  }



  /**
   * Parses one item, a nested group or a name, and applies any trailing occurrence marker; a
   * missing name reports error 103 and yields null, which finishNode still receives.
   */
  private CMNode parseNode(XMLError err, XMLReader rd) 
    throws SAXException, IOException {
    CMNode nn0 = null;
    rd.skipWhiteSpace();
    if (rd.isCMGroupStart()) {
      nn0 = parseList(err, rd);
    }
    else {
      String tk = rd.scanQName();
      nn0 = new CMLeaf(this, tk);
      if (tk == null) {
        nn0 = null;
        err.error0(103, 0);
      }
    }
    return finishNode(nn0, err, rd);  
  }


  /**
   * Applies one trailing '*', '+' or '?' to nn0. Whitespace before the marker is reported as error
   * 284 but the marker is still applied.
   */
  private CMNode finishNode(CMNode nn0, XMLError err, XMLReader rd) 
    throws SAXException, IOException {
    CMNode rn = nn0;
    
    boolean sawWhitespace;
    sawWhitespace = rd.skipWhiteSpace();
    if (rd.tryRead('*')) {
      
      if (sawWhitespace == true) {
        err.error0(284, 0);
      }
      rd.skipWhiteSpace();
      if (rn instanceof CMStar) {
        // already starred, keep as is
      } else {
        rn = new CMStar(rn);
      }
    } else if (rd.tryRead('+')) {
      
      if (sawWhitespace == true) {
        err.error0(284, 0);
      }
      rd.skipWhiteSpace();
      rn = new CMPlus(rn);
    } else if (rd.tryRead('?')) {
      
      if (sawWhitespace == true) {
        err.error0(284, 0);
      }
      rd.skipWhiteSpace();
      rn = new CMQuestionMark(rn);
    }
    
    return rn;
  }

  /**
   * Feeds the children in document order from state 0 and stops at the first -1, returning the
   * final state or -1.
   */
  private int getState(XMLElement e, DTD dtd) {
    NodeList children = e.getChildNodes();
    int len = children.getLength();
    int state = 0;
    for (int i = 0; i < len && state != -1; i++) {
      state = checkState((XMLNode)children.item(i),state,dtd);
    }
    return state;
  }

  /**
   * Maps one child to a symbol: text becomes PCDATA, an element uses its node name, and an entity
   * reference is walked through its own children as if they stood in its place. Other node types,
   * such as comments, leave the state unchanged. An element that has a transition is also checked
   * against its own declaration, and failing that turns the result into -1.
   */
  private int checkState(XMLNode n, int state, DTD dtd) {
    Integer xx;
    int x;
    int tgt = -1;
    String name;
      if (n.getNodeType() == Node.TEXT_NODE)
        name = "PCDATA";
      else if (n.getNodeType() == Node.ELEMENT_NODE)
        name = n.getNodeName();
      else if (n.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
        
        NodeList children = n.getChildNodes();
        int length = children.getLength();
        for(int i = 0 ; i < length && state != -1; i++) {
          state = checkState((XMLNode)children.item(i), state, dtd);
        }
        return state;
      }
      else 
        return state;
      // A name not in symboltable keeps tgt at -1.
      xx = (Integer)symboltable.get(name);
      if (xx != null) {
        x = xx.intValue();
        tgt = ((int[])dTrans.elementAt(state))[x];
      }
      if (tgt != -1 && n.getNodeType() == Node.ELEMENT_NODE &&
          !((XMLElement)n).validateContent(dtd)) {
        tgt = -1;
      }
      return tgt;
  }

  /**
   * Emits xs:complexType, then xs:sequence, then xs:element for a lone child; 1004 adds minOccurs
   * 0, 1005 adds minOccurs 0 and maxOccurs unbounded, 1006 adds maxOccurs unbounded, and other
   * codes, such as the 1001 passed for a bare name, add nothing.
   */
  private void handleSingleChildElement(String childName,int optional,XMLDocument xml, XMLElement parentElem) {
    XMLElement singleChildElem = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:element");
    singleChildElem.setAttributeNS("","name",childName);
    XMLElement complexTypeElem = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:complexType");
    XMLElement sequenceElem = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:sequence");
    complexTypeElem.appendChild(sequenceElem);
    sequenceElem.appendChild(singleChildElem);
    parentElem.appendChild(complexTypeElem);
    switch (optional) {
      case 1004:
        singleChildElem.setAttributeNS("","minOccurs","0");
        break;
      case 1005:
        singleChildElem.setAttributeNS("","minOccurs","0");
        singleChildElem.setAttributeNS("","maxOccurs","unbounded");
        break;
      case 1006:
        singleChildElem.setAttributeNS("","maxOccurs","unbounded");
        break;
      default:
    }
  }
  /**
   * Emits a mixed complexType whose sequence, repeated zero or more times, holds one xs:any
   * wildcard.
   */
  private void handleAnyDecl(XMLDocument xml,XMLElement parentElem) {
    XMLElement complexTypeElem = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:complexType");
    complexTypeElem.setAttributeNS("","mixed","true"); 
    XMLElement sequenceElem = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:sequence");
    XMLElement anyElem = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:any");
    sequenceElem.setAttributeNS("","minOccurs","0");
    sequenceElem.setAttributeNS("","maxOccurs","unbounded");
    sequenceElem.appendChild(anyElem);
    complexTypeElem.appendChild(sequenceElem);
    parentElem.appendChild(complexTypeElem);
  }
  private void handleEmptyDecl(XMLDocument xml,XMLElement parentElem) {
    XMLElement complexTypeElem = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:complexType");
    parentElem.appendChild(complexTypeElem);
  }

  /**
   * Replaces the operand stack with one optional, repeatable xs:choice; element 0, which process
   * checked is PCDATA, is skipped and each later operand becomes an xs:element named by its
   * toString.
   */
  private void mixedpcdata(Stack stack,XMLDocument xml) {
    XMLElement choiceElem = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:choice");
    choiceElem.setAttributeNS("","minOccurs","0");
    choiceElem.setAttributeNS("","maxOccurs","unbounded");
    for (int i = 1; i < stack.size(); i++) {
      XMLElement childElem = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:element");
      childElem.setAttributeNS("","name",stack.elementAt(i).toString());
      choiceElem.appendChild(childElem);
    }
    stack.removeAllElements();
    stack.push(choiceElem);
    
  }

  /**
   * Turns an operand into an xs:element: a String gets only a name, a ContentModelType gets a name
   * plus the occurrence attributes for its code, and anything else is cast as a group element
   * already built by process.
   */
  private XMLElement constructSingle(XMLDocument xml, Object obj) {
    String name = null;
    int optional = -1; 
    XMLElement singleChildElem = null;
    if (obj instanceof String) {
      name = (String)obj;
      singleChildElem = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:element");
      singleChildElem.setAttributeNS("","name",name);
    }
    else if (obj instanceof ContentModelType) {
      ContentModelType elem = (ContentModelType)obj;
      name = elem.name;
      optional = elem.type;
      singleChildElem = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:element");
      singleChildElem.setAttributeNS("","name",name);
      switch (optional) {
        case 1004:
          singleChildElem.setAttributeNS("","minOccurs","0");
          break;
        case 1005:
          singleChildElem.setAttributeNS("","minOccurs","0");
          singleChildElem.setAttributeNS("","maxOccurs","unbounded");
          break;
        case 1006:
          singleChildElem.setAttributeNS("","maxOccurs","unbounded");
          break;
        default:
      }
    }
    else {
      singleChildElem = (XMLElement)obj;
    }
    return singleChildElem;
  }

  /**
   * Maps a folded operator code to a schema group: 1 to 4 give xs:choice and 11 to 14 xs:sequence,
   * where last digit 2 adds minOccurs 0 with maxOccurs unbounded, 3 adds minOccurs 0 and 4 adds
   * maxOccurs unbounded. Any other code returns null.
   */
  private XMLElement constructGroup(XMLDocument xml, Object operator) {
    Integer oper = (Integer)operator;
    XMLElement op = null;
    switch (oper.intValue()) {
      case 1:
        op = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:choice");
        break;
      case 2:
        op = (XMLElement)xml. createElementNS("http://www.w3.org/2001/XMLSchema","xs:choice");
        op.setAttributeNS("","minOccurs","0");
        op.setAttributeNS("","maxOccurs","unbounded");
        break;
      case 3:
        op = (XMLElement)xml. createElementNS("http://www.w3.org/2001/XMLSchema","xs:choice");
        op.setAttributeNS("","minOccurs","0");
        break;
      case 4:
        op = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:choice");
        op.setAttributeNS("","maxOccurs","unbounded");
        break;
      case 11:
        op = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:sequence");
        break;
      case 12:
        op = (XMLElement)xml. createElementNS("http://www.w3.org/2001/XMLSchema","xs:sequence");
        op.setAttributeNS("","minOccurs","0");
        op.setAttributeNS("","maxOccurs","unbounded");
        break;
      case 13:
        op = (XMLElement)xml. createElementNS("http://www.w3.org/2001/XMLSchema","xs:sequence");
        op.setAttributeNS("","minOccurs","0");
        break;
      case 14:
        op = (XMLElement)xml.createElementNS("http://www.w3.org/2001/XMLSchema","xs:sequence");
        op.setAttributeNS("","maxOccurs","unbounded");
        break;
    }
    return op;  
  }
  
  /**
   * Reduces the prefix stream to groups on the operands stack. Each pass pushes a run of operator
   * codes, asks countSameTypeOps how many form one group, pushes up to that many plus one
   * operands, then merges operands into groups. Example: (a,b,c) streams as 11,11,a,b,c; both 11s
   * count as one group of size 2, a, b and c are pushed, two operators are popped, and one
   * xs:sequence holding a, b, c replaces the three operands.
   */
  private boolean process(Vector vector, Stack operators, Stack operands, XMLDocument xml,XMLElement parentElem) {
    Object operand = null;
    Object operator = null;
    Object tmpOperand = null;
    int size;
    Object tmp = null;
    XMLElement complexTypeElem = null;    
    boolean tag;
    boolean hasMixedPCDATA = false;

    // The header's i--,i++ leaves i unchanged, so i advances only inside the two inner loops, and
    // at least one of them steps on every pass.
    for (int i = 0; i < vector.size(); i--,i++) {
      operand = vector.elementAt(i);
      while (operand instanceof Integer) {
        operators.push(operand);
        if (++i == vector.size()) // stop at the end of the stream in both loops
          break;
        operand = vector.elementAt(i);
      }
      // A group of n operators joins n+1 operands.
      size = countSameTypeOps(operators);
      int num = 0;
      while (operand instanceof String || operand instanceof ContentModelType) {
        if (num > size) {
          break;
        }
        operands.push(operand); //push PCDATA too
        if (++i == vector.size())
          break;
        num++;
        operand = vector.elementAt(i);
      }
      
      // Example: a stream such as 2,1,PCDATA,a,b counts 2 under 1 as one group, so three operands
      // are pushed; the bottom operator is 2 and the first operand PCDATA, so the mixed choice is
      // built and process returns at once.
      if (operators.size() > 0 && operands.size() > 0) {
        tmp = operators.elementAt(0);
        if (tmp instanceof Integer && ((Integer)tmp).intValue() == 2) { 
          tmpOperand = operands.elementAt(0);
          if (tmpOperand instanceof String && tmpOperand.toString().equals("PCDATA")) {
            mixedpcdata(operands,xml);
            hasMixedPCDATA = true;
            return hasMixedPCDATA;
          }
        }
      
      }


    // reduce the operands into groups built from the pending operators
    tag = true;
    // Pops size operators and keeps the last one popped, the bottom of the run, as the group kind,
    // so a folded choice under plain choices yields the folded group; size is capped at operands
    // minus one. After the first merge the loop goes on only while the top run is at most one
    // operator.
    for (; operands.size() > 1; size = countSameTypeOps(operators)) {
      if (!tag && (size > 1)) {
        break;
      }
      tag = false;
      size = operands.size()<=size?operands.size()-1:size;
      for (int k = 0; k < size; k++) {
        operator = operators.pop();
      }
      complexTypeElem = constructGroup(xml,operator);
      size++;
      Vector tmpV = new Vector(size);
      for (int k = 0; k < size; k++) {
        tmpV.addElement(constructSingle(xml,operands.pop()));
      }
      // Operands were popped last-first, so appending in reverse restores their stream order.
      for (int k = size-1; k >= 0; k--)
        complexTypeElem.appendChild((XMLElement)tmpV.elementAt(k));
      operands.push(complexTypeElem);    
    }
  }
  return hasMixedPCDATA;
  }

  /**
   * Counts the operators at the top of the stack that share the top code, plus one when the next
   * code down is the folded form of that plain group kind; [2,1] gives 2 because 2-2%10 equals
   * 1-1, while [11,1] gives 1. An empty or one-entry stack returns its size.
   */
  private int countSameTypeOps(Stack op) {
    int size = op.size();
    int sz = 1;
    if (op.size() == 1 || op.size() == 0)
      return op.size();
    size = op.size()-1;
    int tmpv = ((Integer)op.elementAt(size)).intValue();
    size--;
    while (size >= 0) {
      int oper = ((Integer)op.elementAt(size)).intValue(); 
      if (oper == tmpv) {
        sz++;
        size--;
        
        tmpv = oper;
      }
      else {
        if (oper-oper%10==tmpv-1)
          sz++;
        break;
      }
    }
    return sz;
  }

  /**
   * Writes each stream item to standard output as an element or operator line.
   */
  private void printNormalizeStream(Vector vector) {
    ContentModelType elem = null;
    Integer operator = null;
    for (int i = 0; i < vector.size(); i++) {
      Object obj = vector.elementAt(i);
      if (obj instanceof ContentModelType) {
        elem = (ContentModelType)obj;
        System.out.println("element: " + elem.name + " " + elem.type);
      }
      else if (obj instanceof Integer) {
        operator = (Integer)obj;
        System.out.println("operator: " + operator.intValue());
      }
      else if (obj instanceof String) {
        System.out.println("element: "+obj.toString());
      }
    }
  }
  // folds an occurrence operator into the following name or group operator
  private void normalizeStream(Vector vector) {
    Integer operator = null;
    Object prev;
    ContentModelType elem = null;
    Integer ll;
    for (int i = 0; i < vector.size(); i++) {
      Object obj = vector.elementAt(i);
      if (obj instanceof String) {
        if (i == 0) 
          continue;
        Object tmp = vector.elementAt(i-1);
        if (tmp instanceof Integer) {
          int op = ((Integer)tmp).intValue();
          // The code and the name become one ContentModelType: removing i-1 shifts the name there,
          // where it is overwritten, and i-- makes the next pass look at the item that followed
          // the name.
          if (op == 1005 || op == 1006 || op == 1004) {
            elem = new ContentModelType();
            elem.type = op;
            elem.name = obj.toString();
            vector.removeElementAt(i-1);
            vector.setElementAt(elem,i-1);
            i--;
          }
        }
      }
      else if (obj instanceof Integer) {
        if (i == 0) 
          continue;
        prev = vector.elementAt(i-1);
        if (prev instanceof Integer) {
          operator = (Integer)obj;
          int op1 = ((Integer)prev).intValue();
          int op2 = operator.intValue();
          // 1005, 1006 and 1004 before operator 1 become 2, 4 and 3, and before 11 become 12, 14
          // and 13. No step back is needed, since a combined code never folds with what follows
          // it.
          if (op1 == 1005 && op2 == 1) {
            ll = new Integer(2);
            vector.removeElementAt(i-1);
            vector.setElementAt(ll,i-1);
          }
          else if (op1 == 1006 && op2 == 1) {
            ll = new Integer(4);
            vector.removeElementAt(i-1);
            vector.setElementAt(ll,i-1);
          }
          else if (op1 == 1004 && op2 == 1) {
            ll = new Integer(3);
            vector.removeElementAt(i-1);
            vector.setElementAt(ll,i-1);
          }
          else if (op1 == 1005 && op2 == 11) {
            ll = new Integer(12);
            vector.removeElementAt(i-1);
            vector.setElementAt(ll,i-1);
          }
          else if (op1 == 1006 && op2 == 11) {
            ll = new Integer(14);
            vector.removeElementAt(i-1);
            vector.setElementAt(ll,i-1);
          }
          else if (op1 == 1004 && op2 == 11) {
            ll = new Integer(13);
            vector.removeElementAt(i-1);
            vector.setElementAt(ll,i-1);
          }
        }
      }
    }
  }

  /**
   * Appends the subtree in prefix order: a 1001 node as its name String, a 1002 node as operator 1
   * and a 1003 node as 11, each followed by both children, and 1004, 1005 and 1006 as the same
   * code followed by their child. Null nodes add nothing, and other tags are skipped with their
   * subtrees.
   */
  private void d2sdom(XMLDocument xml, CMNode cnode, XMLElement element, Vector normalized) {
    if (cnode == null) {
      return;
    }
    switch (cnode.tag) {
      case 1001:
        normalized.addElement(cnode.name);
        break;
      case 1002:
        normalized.addElement(new Integer(1));
        d2sdom(xml, cnode.getChild(0),element,normalized);
        d2sdom(xml, cnode.getChild(1),element,normalized);
        break;
      case 1003:
        normalized.addElement(new Integer(11));
        d2sdom(xml, cnode.getChild(0),element,normalized);
        d2sdom(xml, cnode.getChild(1),element,normalized);
        break;
      case 1004:
        normalized.addElement(new Integer(1004));
        d2sdom(xml, cnode.getChild(0),element,normalized);
        break;
      case 1006:
        normalized.addElement(new Integer(1006));
        d2sdom(xml, cnode.getChild(0),element,normalized);
        break;
      case 1005:
        normalized.addElement(new Integer(1005));
        d2sdom(xml, cnode.getChild(0),element,normalized);  
        break;
    }
  }  
  
  /**
   * Copies the tree into CMXMLNode nodes carrying each node's tag and name, using a single space
   * when the name is null; tags 1002 and 1003 take two children, 1004 to 1006 one, and others
   * none.
   */
  private XMLNode buildTree(CMNode root) {
    CMXMLNode rroot = null;
    if (root == null) {
      return rroot;
    }
    if (root.name != null)
      rroot = new CMXMLNode(new String(root.name),root.tag);
    else
      rroot = new CMXMLNode(new String(" "),root.tag);
    switch (root.tag) {
      case 1006:
        rroot.appendChild(buildTree(root.getChild(0)));
        break;
      case 1002:
        rroot.appendChild(buildTree(root.getChild(0)));
        rroot.appendChild(buildTree(root.getChild(1)));
        break;
      case 1003:
        rroot.appendChild(buildTree(root.getChild(0)));
        rroot.appendChild(buildTree(root.getChild(1)));
        break;
      case 1004:
        rroot.appendChild(buildTree(root.getChild(0)));
        break;
      case 1005:
        rroot.appendChild(buildTree(root.getChild(0)));
        break;
    }
    return rroot;
  }
  
}
