/*
 * Turns the output instructions of a running XSLT transformation into SAX events for a
 * ContentHandler and LexicalHandler, and checks that each instruction arrives in a legal state.
 * The currentState field drives this. startElement leaves the element open in START_ELEMENT so
 * that later attribute and namespace calls can still add to attrList, and the first child, text,
 * comment, PI or endElement sends it out through reportStartElement. Text that arrives while an
 * attribute, comment, PI, namespace or message is open is buffered in charData or strData, and
 * getData reads it back once in the matching end method. Namespace declarations are kept in
 * prefixVect and namespaceVect, nspStack marks where each element's own declarations begin, and
 * the ds and ed counters report an error unless a document instruction yields a single top-level
 * element.
 */
package oracle.xdo11g.xslt;

import java.util.Stack;

import oracle.xdo11g.jaxp.JXTransformerHandler;
import oracle.xdo11g.parser.v2.SAXAttrList;
import oracle.xdo11g.parser.v2.XMLError;
import oracle.xdo11g.parser.v2.XMLParser;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.XMLUtil;

import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

@SuppressWarnings("unchecked")
public class XSLEventHandler implements XSLConstants {

  ContentHandler xmlHandler;
  LexicalHandler lexHandler;
  XSLTContext context;
  XMLError err;
  /**
   * Attributes collected for the element that is still open; reportStartElement hands them over
   * and then resets the list.
   */
  SAXAttrList attrList;
  /**
   * Whole text supplied in one piece; it is used when currentDataType is STR_DATA and read back by
   * getData.
   */
  String strData;
  /**
   * Growable buffer for text appended in pieces; charlen is the used length and size is the
   * capacity the growth code compares against.
   */
  char[] charData;
  int size;
  int charlen;
  int currentAttrIndex;
  /**
   * One of NONE, CHAR_DATA or STR_DATA; it tells getData whether the pending text is in strData or
   * in charData.
   */
  int currentDataType;
  int currentState;
  /**
   * State saved by startMessage and restored by endMessage, so the message body is suppressed and
   * the enclosing state resumes afterwards.
   */
  int previousState;
  FastVector prefixVect, namespaceVect;
  /**
   * For each open element, the prefixVect size at its start, so endElement knows which prefix
   * mappings that element added.
   */
  int[] nspStack;
  int nspIndex = 0;
  /**
   * Names of open elements, pushed by startElement and popped by endElement, so end tags match
   * their start tags.
   */
  Stack qNameStack;
  /**
   * Document-instruction state: 0 outside, 1 inside with no top-level element closed yet, 2 after
   * the top-level element has closed.
   */
  int ds = 0;
  /**
   * Element depth inside a document instruction; when it falls back to 0, ds moves to 2.
   */
  int ed = 0;

  final static int NONE = 0;
  final static int CHAR_DATA = 1;
  final static int STR_DATA = 2;

  /**
   * Parser states held in currentState; stateToString turns them into the names used in error
   * messages.
   */
  final static int DOCUMENT = 0;
  final static int ELEMENT = 1;
  final static int START_ELEMENT = 2;
  final static int ATTRIBUTE = 3;
  final static int PI = 4;
  final static int COMMENT = 5;
  final static int MESSAGE = 6;
  final static int NAMESPACE = 7;
  final static int TEXT = 8;

  public XSLEventHandler() {
    this.init();
  }

  /**
   * Initialize the event handler
   */
  public XSLEventHandler(ContentHandler xmlHandler, LexicalHandler lexHandler,
      XSLTContext context) throws XSLException {
    // Sets up the handlers and error reporter, prepares a print driver through its own init, and
    // then builds fresh buffers and stacks.
    this.xmlHandler = xmlHandler;
    this.lexHandler = lexHandler;
    this.context = context;
    // Errors from state checks are reported through this object.
    this.err = context.getError();

    try {
      if (xmlHandler instanceof XSLSAXPrintDriver)
        ((XSLSAXPrintDriver) this.xmlHandler).init();
    } catch (SAXException e) {
      throw new XSLException(e.getMessage());
    }

    this.init();
  }

  /**
   * Initial capacities: 16 namespace entries and stack slots, and a 1024-char text buffer that
   * matches size.
   */
  void init() {
    prefixVect = new FastVector(16);
    namespaceVect = new FastVector(16);
    nspStack = new int[16];
    nspIndex = 0;

    this.currentDataType = NONE;
    currentState = ELEMENT;
    attrList = new SAXAttrList(4);
    size = 1024;
    charData = new char[1024];
    charlen = 0;
    qNameStack = new Stack();
    int i = 0, currentAttrIndex = 0, currentState = 0;
  }

  /**
   * Reset the event handler
   */
  public void reset(ContentHandler xmlHandler, LexicalHandler lexHandler,
      XSLTContext context) throws XSLException {
    // Reuses the existing buffers and stacks, but clears every counter and collection so nothing
    // carries over from the last transformation.
    this.xmlHandler = xmlHandler;
    this.lexHandler = lexHandler;
    this.context = context;
    this.err = context.getError();

    try {
      if (xmlHandler instanceof XSLSAXPrintDriver)
        ((XSLSAXPrintDriver) this.xmlHandler).init();
    } catch (SAXException e) {
      throw new XSLException(e.getMessage());
    }

    this.prefixVect.setSize(0);
    this.namespaceVect.setSize(0);
    this.currentDataType = NONE;
    currentState = ELEMENT;
    attrList.reset();
    charlen = 0;
    nspIndex = 0;
    ds = 0;
    ed = 0;
    qNameStack.clear();
    int i = 0, currentAttrIndex = 0, currentState = 0;
  }

  /**
   * Returns the pending text, from strData when STR_DATA is set and otherwise from the first
   * charlen chars of charData, then marks the buffer empty so each piece of text is consumed only
   * once.
   */
  String getData() {
    String strData = "", s = null;

    if (currentDataType == STR_DATA) {
      s = this.strData;
    } else {
      s = new String(charData, 0, charlen);
    }
    currentDataType = NONE;
    charlen = 0;
    return s;
  }

  void flushEvents() throws XSLException {
  }

  /**
   * Sends the start tag for the innermost open element with the attributes gathered so far, and
   * clears attrList for the next element.
   */
  void reportStartElement() throws XSLException {
    try {
      QxName qName = (QxName) qNameStack.peek();
      xmlHandler.startElement(qName.getNamespaceURI(),
          qName.getLocalPart(), qName.getQName(), attrList);
      attrList.reset();
    } catch (SAXException e) {
      throw new XSLException(e.getMessage());
    } catch (NullPointerException e) {
    }
  }

  /**
   * Declares a prefix for the open element unless the nearest in-scope declaration of that prefix
   * already maps it to the same URI. When a default-namespace undeclaration (xmlns="") is
   * requested and no default declaration is in scope, no attribute is written, but the mapping is
   * still recorded and reported.
   */
  void namespaceAttr(String prefix, String namespaceURI) throws XSLException {
    int size = prefixVect.size();
    boolean bNSChange = false;

    // Check if the namespace is already declared.
    for (int i = size - 1; i >= 0; --i)
      if (prefixVect.elementAt(i).toString().equals(prefix)) {
        // The prefix is already bound to a different URI, so the new declaration overrides it.
        bNSChange = true;
        if (namespaceVect.elementAt(i).toString().equals(namespaceURI))
          return;
        else
          break;
      }

    // Maintain namespace info
    prefixVect.addElement(prefix);
    // The pair is recorded before the attribute is written, so endElement later ends this mapping
    // and truncates it away.
    namespaceVect.addElement(namespaceURI);

    // Create namespace attribute
    if (prefix == "")
      // xmlns=""
      // xmlns="namespaceURI"
      if (!bNSChange && namespaceURI == "");
      else
        attribute(prefix, "xmlns", "http://www.w3.org/2000/xmlns/", namespaceURI);
    else
      // xmlns:prefix_name="namespaceURI"
      attribute("xmlns", prefix, "http://www.w3.org/2000/xmlns/", namespaceURI);

    // The start of the mapping is reported after the xmlns attribute has been added to attrList,
    // before the element's start tag goes out.
    try {
      xmlHandler.startPrefixMapping(prefix, namespaceURI);
    } catch (SAXException e) {
      throw new XSLException(e.getMessage());
    }
  }

  void resetCurrentState() {
    currentState = ELEMENT;
  }

  /**
   * The document start is forwarded only when XMLUtil.reportDocEvents returns true and the handler
   * is not a JXTransformerHandler; endDocument uses the same test.
   */
  void startDocument() throws XSLException {
    try {
      if (XMLUtil.reportDocEvents(xmlHandler, XMLParser.getReportedCHClasses()) &&
          !(xmlHandler instanceof JXTransformerHandler))
        xmlHandler.startDocument();
    } catch (SAXException e) {
      throw new XSLException(e.getMessage());
    }
  }

  /**
   * Nested document instructions are reported as errors; ds moves to 1 so startElement begins
   * counting depth.
   */
  void startXSLDocumentInst() throws XSLException {
    if (ds != 0) {
      err.error2(1047, 1, stateToString(currentState),
          stateToString(DOCUMENT));
    }
    ds = 1;
  }

  void endDocument() throws XSLException {
    try {
      if (XMLUtil.reportDocEvents(xmlHandler, XMLParser.getReportedCHClasses()) &&
          !(xmlHandler instanceof JXTransformerHandler))
        xmlHandler.endDocument();
    } catch (SAXException e) {
      throw new XSLException(e.getMessage());
    }
  }

  /**
   * ds must be 2 here, which means one top-level element was opened and closed; ds then drops back
   * to 0.
   */
  void endXSLDocumentInst() throws XSLException {
    if (ds != 2) {
      err.error2(1047, 1, stateToString(currentState),
          stateToString(DOCUMENT));
    }
    ds = 0;
  }

  /**
   * Checks the document-instruction rules, closes off any parent start tag that is still open, and
   * then pushes this element as the new open element. Inside a message the element is ignored, and
   * nothing is pushed.
   */
  void startElement(QxName qName) throws XSLException {
    // At ds 2 a top-level element has already ended, so a second one is an error.
    if (ds == 1)
      ed++;
    else if (ds == 2)
      err.error2(1047, 1, stateToString(ELEMENT),
          stateToString(DOCUMENT));

    // The parent's start tag has to be sent now, before the parent gets any child events.
    if (currentState == START_ELEMENT) {
      reportStartElement();
    } else if (currentState == MESSAGE) {
      return;
    } else if (currentState != ELEMENT) {
      err.error2(1047, 1, stateToString(ELEMENT),
          stateToString(currentState));
    }

    qNameStack.push(qName);
    // The namespace stack doubles when full: 16 slots become 32.
    if (nspIndex == nspStack.length) {
      growNamespaceStack();
    }
    nspStack[nspIndex++] = prefixVect.size();
    currentState = START_ELEMENT;
  }

  /**
   * Closes the innermost element. It sends any pending start tag, ends and drops the prefix
   * mappings this element added, and then sends its end tag.
   */
  void endElement() throws XSLException {
    if (ds == 1) {
      ed--;
      // With depth back at 0 the top-level element is done; any further element, attribute or text
      // in the document is reported as an error.
      if (ed == 0) ds = 2;
    }

    // An element with no children still gets its start tag first, so the empty element comes out
    // as a start/end pair.
    if (currentState == START_ELEMENT) {
      reportStartElement();
    } else if (currentState == MESSAGE) {
      return;
    } else if (currentState != ELEMENT) {
      err.error0(1900, 1);
    }

    // With no open element there is nothing to close.
    if (nspIndex == 0)
      return;

    int i, j;
    i = nspStack[nspIndex - 1];
    j = prefixVect.size();

    try {
      // Mappings are ended from the element's first declaration up to the current end, in the
      // order they were declared.
      for (int size = j; i < size; ++i) {
        xmlHandler.endPrefixMapping((String) prefixVect.elementAt(i));
      }
    } catch (SAXException e) {
      throw new XSLException(e.getMessage());
    }

    nspIndex--;
    // Truncating both vectors to the saved size restores the parent's namespace scope. Example: a
    // parent with 2 entries and a child that added 1 goes back from 3 to 2.
    prefixVect.setSize(nspStack[nspIndex]);
    namespaceVect.setSize(nspStack[nspIndex]);
    currentState = ELEMENT;

    try {
      QxName qName = (QxName) qNameStack.pop();
      xmlHandler.endElement(qName.getNamespaceURI(), qName.getLocalPart(),
          qName.getQName());
    } catch (SAXException e) {
      throw new XSLException(e.getMessage());
    }
  }

  /**
   * Opens an attribute on the current element. It declares the attribute's namespace if needed and
   * then points currentAttrIndex at either an existing attribute with the same URI and local name
   * or a new empty one.
   */
  void startAttribute(String prefix, String localName, String URI) throws XSLException {

    // An attribute inside a document instruction but outside any element has nothing to attach to.
    if ((ds == 1 || ds == 2) && ed == 0) {
      err.error2(1047, 1, stateToString(ATTRIBUTE),
          stateToString(DOCUMENT));
    }

    // The xmlns prefix is excluded as well, so the xmlns attributes that namespaceAttr writes
    // through attribute() do not trigger namespaceAttr again.
    if (currentState == START_ELEMENT) {

      // If namespace exists, check if it is already declared
      // or create a namespace attribute.

      if (prefix != "" && !prefix.equals("xml") &&
          !prefix.equals("xmlns")) {
        namespaceAttr(prefix, URI);
      }

    } else if (currentState == MESSAGE) {
      return;
    } else if (currentState != ELEMENT) {
      err.error2(1047, 1, stateToString(ATTRIBUTE),
          stateToString(currentState));
    }

    currentState = ATTRIBUTE;
    currentAttrIndex = -1;
    // A repeated attribute reuses its slot, so the later value replaces the earlier one in
    // endAttribute.
    currentAttrIndex = attrList.getIndex(URI, localName);

    // If attribute is not set already, set it.
    // else it will be populated in endAttribute

    if (currentAttrIndex == -1) {
      String qName;
      // Example: prefix "fo" and local name "block" give the qualified name "fo:block".
      if (prefix.equals(""))
        qName = localName;
      else
        qName = prefix + ":" + localName;

      attrList.addAttr(prefix, localName, qName, "", true, 0, URI);

      currentAttrIndex = attrList.getLength() - 1;
    }
  }

  /**
   * Adds a complete attribute in one call by sending a whole string through the same start/end
   * path used for text built up in pieces.
   */
  void attribute(String prefix, String localName, String uri, String s) throws XSLException {
    if (currentState == MESSAGE)
      return;
    else {
      startAttribute(prefix, localName, uri);
      strData = s;
      currentDataType = STR_DATA;
      endAttribute(prefix, localName, uri);
    }
  }

  /**
   * Stores the buffered text as the value of the attribute opened by startAttribute and returns to
   * START_ELEMENT so more attributes can follow.
   */
  void endAttribute(String prefix, String localName, String URI) throws XSLException {

    if (currentState != ATTRIBUTE) {
      if (currentState == MESSAGE)
        return;
      else
        err.error0(1900, 1);
    }
    currentState = START_ELEMENT;

    attrList.setValue(currentAttrIndex, getData());
    currentDataType = NONE;
  }

  /**
   * A processing instruction is a child, so any pending start tag is sent first.
   */
  void startProcessingInstruction(String s) throws XSLException {
    if (currentState == START_ELEMENT) {
      reportStartElement();
    } else if (currentState == MESSAGE) {
      return;
    } else if (currentState != ELEMENT) {
      err.error2(1047, 1, stateToString(PI),
          stateToString(currentState));
    }
    currentState = PI;
  }

  /**
   * Sends a complete processing instruction by staging its text as strData and running the
   * start/end pair.
   */
  void processingInstruction(String s, String strData, int type) throws XSLException {
    if (currentState == MESSAGE) {
      return;
    } else {
      startProcessingInstruction(s);
      this.strData = strData;
      currentDataType = STR_DATA;
      endProcessingInstruction(s, type);
    }
  }

  /**
   * Sends the buffered PI data. Data containing "?>" would end the PI early, so it is reported as
   * an error in compatibility mode (type 10) and otherwise changed with convertIllegalPIChars.
   */
  void endProcessingInstruction(String str, int type) throws XSLException {
    if (currentState != PI) {

      if (currentState == MESSAGE)
        return;
      else
        err.error0(1900, 1);
    }

    currentState = ELEMENT;
    String pi = getData();
    if (pi.indexOf("?>") == -1) {
      try {
        xmlHandler.processingInstruction(str, pi);
      } catch (SAXException e) {
        throw new XSLException(e.getMessage());
      }
    } else {
      // Check for compatibility mode
      if (type == 10)
        err.error1(1011, 1, pi);
      else {
        String str1 = convertIllegalPIChars(pi);
        try {
          xmlHandler.processingInstruction(str, str1);
        } catch (SAXException se) {
          throw new XSLException(se.getMessage());
        }
      }
    }
  }

  /**
   * Puts a space after each '?' that is followed by '>'. Example: "a?>b" becomes "a? >b". Each
   * inserted space follows a two-char "?>", so the output is at most 1.5 times the input length;
   * "?>?>" (4 chars) becomes "? >? >" (6 chars).
   */
  private String convertIllegalPIChars(String str) {
    char[] array = str.toCharArray();
    char[] result = new char[(int) (array.length * 1.5)];
    int n = 0;

    for (int i = 0; i < array.length; i++) {
      if (array[i] != '?')
        result[n++] = array[i];
      else if (i != array.length - 1 && array[i + 1] == '>') {
        result[n++] = array[i];
        result[n++] = ' ';
      } else {
        result[n++] = array[i];
      }
    }
    return new String(result, 0, n);
  }

  /**
   * Namespace nodes may only be added while a start tag is still open; any other state is reported
   * using the Attribute label.
   */
  void startNamespace() throws XSLException {
    if (currentState == START_ELEMENT) {
    } else if (currentState == MESSAGE) {
      return;
    } else {
      err.error2(1047, 1, stateToString(ATTRIBUTE),
          stateToString(currentState));
    }
    currentState = NAMESPACE;
  }

  /**
   * Declares the buffered URI for the prefix only when the prefix and URI are both non-empty and
   * the prefix begins with a legal name-start character. Anything else is consumed and dropped.
   */
  void endNamespace(String prefix) throws XSLException {

    if (currentState != NAMESPACE) {
      if (currentState == MESSAGE)
        return;
      else
        err.error0(1900, 1);
    }
    currentState = START_ELEMENT;

    String s = getData();
    if (prefix.length() > 0 && s.length() > 0 &&
        XMLUtil.isFirstNameChar(prefix.toCharArray()[0])) {
      namespaceAttr(prefix, s);
    }
  }

  /**
   * A comment is a child, so any pending start tag is sent first.
   */
  void startComment() throws XSLException {
    if (currentState == START_ELEMENT) {
      reportStartElement();
    } else if (currentState == MESSAGE) {
      return;
    } else if (currentState != ELEMENT) {
      err.error2(1047, 1, stateToString(COMMENT),
          stateToString(currentState));
    }

    currentState = COMMENT;
  }

  /**
   * Sends a complete comment by staging its text as strData and running the start/end pair.
   */
  void comment(String comment, int type) throws XSLException {
    if (currentState == MESSAGE)
      return;
    else {
      startComment();
      this.strData = comment;
      currentDataType = STR_DATA;
      endComment(type);
    }
  }

  /**
   * Sends the buffered comment text through the lexical handler. Empty comments are not sent. Text
   * containing "--" or ending in '-' cannot appear in an XML comment, so it is either reported as
   * an error (type 10) or changed by convertCommentString.
   */
  void endComment(int type) throws XSLException {
    if (currentState != COMMENT) {
      if (currentState == MESSAGE) {
        return;
      } else {
        err.error0(1900, 1);
      }
    }

    currentState = ELEMENT;
    String s = getData();

    if (s.indexOf("--") == -1 && !s.endsWith("-")) {
      int len = s.length();
      if (len == 0) return;
      // The shared buffer grows to fit the comment.
      if (len > charData.length) charData = new char[len];
      s.getChars(0, len, charData, 0);
      try {
        lexHandler.comment(charData, 0, len);
      } catch (SAXException e) {
        throw new XSLException(e.getMessage());
      }
    } else {
      // Check for compatibility mode
      if (type == 10)
        err.error1(1012, 1, s);
      else {
        // Keep the shared buffer intact; its capacity is tracked by size
        char[] converted = convertCommentString(s);
        try {
          lexHandler.comment(converted, 0, converted.length);
        } catch (SAXException e) {
          throw new XSLException(e.getMessage());
        }
      }
    }
  }

  /**
   * Puts a space after each '-' that is followed by another '-', and after a '-' at the end.
   * Example: "a--b" becomes "a- -b" and "x-" becomes "x- ". The output is at most twice the input
   * length.
   */
  private char[] convertCommentString(String str) {
    char[] array = str.toCharArray();
    char[] result = new char[array.length * 2];
    int n = 0;

    for (int i = 0; i < array.length; i++) {
      if (array[i] != '-')
        result[n++] = array[i];
      else if (i != array.length - 1 && array[i + 1] == '-') {
        result[n++] = array[i];
        result[n++] = ' ';
      } else if (i == array.length - 1) {
        result[n++] = array[i];
        result[n++] = ' ';
      } else {
        result[n++] = array[i];
      }
    }
    return new String(result, 0, n).toCharArray();
  }

  /**
   * The state before the message is saved so that nested output calls return early, and endMessage
   * can restore it.
   */
  void startMessage() throws XSLException {
    previousState = currentState;
    currentState = MESSAGE;
  }

  /**
   * Prints a complete message by staging its text as strData and running the start/end pair.
   */
  void message(String strData) throws XSLException {
    startMessage();
    this.strData = strData;
    currentDataType = STR_DATA;
    endMessage();
  }

  void endMessage() throws XSLException {
    if (currentState != MESSAGE &&
        currentState != ELEMENT)
      err.error0(1900, 1);
    currentState = previousState;
    String s = getData();
    StringBuffer sb = new StringBuffer();

    Locator locator = err.getLocator();
    String sysId = locator.getSystemId();
    int lineNo = locator.getLineNumber();
    int column = locator.getColumnNumber();
    if (sysId != null)
      sb.append(sysId);

    if (lineNo == 0 || column == 0) {
      if (sysId != null) {
        sb.append(": ");
        System.out.println(sb.toString());
      }
    } else {
      sb.append("<Line " + lineNo + ", Column " + column + ">");
      sb.append(": ");
      System.out.println(sb.toString());
    }

    System.out.println("Message: " + s);
  }

  /**
   * Text in element content is sent to the handler right away, after any pending start tag. Inside
   * an attribute, PI, comment, namespace or message it is added to the pending text for getData.
   */
  void characters(String strData, boolean disableOutEsc) throws XSLException {
    // Text inside a document instruction but outside its top-level element is reported as an
    // error.
    if ((ds == 1 || ds == 2) && ed == 0) {
      err.error2(1047, 1, stateToString(TEXT),
          stateToString(DOCUMENT));
    }
    if (currentState == START_ELEMENT) {
      reportStartElement();
      currentState = ELEMENT;
    }
    if (currentState == ELEMENT) {
      int len = strData.length();
      if (len == 0) {
        return;
      }
      if (len > charData.length) {
        charData = new char[len];
      }
      strData.getChars(0, len, charData, 0);
      try {
        // Escaping is switched off only for the handler types that support it, and switched back
        // on straight after this one call.
        if (disableOutEsc) {
          if (this.xmlHandler instanceof XSLSAXPrintDriver) {
            ((XSLSAXPrintDriver) this.xmlHandler).setDisableOutEsc(true);
          } else if (this.xmlHandler instanceof XSLDocumentBuilder) {
            ((XSLDocumentBuilder) this.xmlHandler).setDisableOutEsc(true);
          }

          xmlHandler.characters(charData, 0, len);

          if (this.xmlHandler instanceof XSLSAXPrintDriver) {
            ((XSLSAXPrintDriver) this.xmlHandler).setDisableOutEsc(false);
          } else if (this.xmlHandler instanceof XSLDocumentBuilder) {
            ((XSLDocumentBuilder) this.xmlHandler).setDisableOutEsc(false);
          }
        } else
          xmlHandler.characters(charData, 0, len);
      } catch (SAXException e) {
        throw new XSLException(e.getMessage());
      }

      return;
    }

    // The first piece is only referenced as strData. A second piece copies that string into
    // charData and then falls through to CHAR_DATA to append itself. Example: "ab" then "cd" gives
    // charlen 4.
    switch (currentDataType) {
      case NONE: {
        this.strData = strData;
        currentDataType = STR_DATA;
        break;
      }

      case STR_DATA: {
        int len = this.strData.length();
        if (size < len) {
          // Capacity doubles, or grows to the exact length if doubling is not enough.
          size *= 2;
          size = (len > size) ? len : size;
          charData = new char[size];
        }
        this.strData.getChars(0, len, charData, 0);
        charlen = len;
      }
      case CHAR_DATA: {
        currentDataType = CHAR_DATA;
        int len = strData.length();
        int total = charlen + len;

        // Example: size 1024, charlen 1000 and len 100 give total 1100, so size becomes 2048 and
        // the 1000 chars already there are copied.
        if (size < total) {
          size *= 2;
          size = (total > size) ? total : size;
          char[] temp = new char[size];
          System.arraycopy(charData, 0, temp, 0, charlen);
          charData = temp;
        }

        strData.getChars(0, len, charData, charlen);
        charlen += len;
      }

      default: {
      }
    }
  }

  // Raw character data
  void characters(char[] chBuf, int offset, int len, boolean disableOutEsc) throws XSLException {
    if ((ds == 1 || ds == 2) && ed == 0) {
      err.error2(1047, 1, stateToString(TEXT),
          stateToString(DOCUMENT));
    }
    if (currentState == START_ELEMENT) {
      reportStartElement();
      currentState = ELEMENT;
    }

    if (currentState == ELEMENT) {
      try {
        if (disableOutEsc) {
          if (this.xmlHandler instanceof XSLSAXPrintDriver) {
            ((XSLSAXPrintDriver) this.xmlHandler).setDisableOutEsc(true);
          } else if (this.xmlHandler instanceof XSLDocumentBuilder) {
            ((XSLDocumentBuilder) this.xmlHandler).setDisableOutEsc(true);
          }

          xmlHandler.characters(chBuf, offset, len);

          if (this.xmlHandler instanceof XSLSAXPrintDriver) {
            ((XSLSAXPrintDriver) this.xmlHandler).setDisableOutEsc(false);
          } else if (this.xmlHandler instanceof XSLDocumentBuilder) {
            ((XSLDocumentBuilder) this.xmlHandler).setDisableOutEsc(false);
          }
        } else
          xmlHandler.characters(chBuf, offset, len);
      } catch (SAXException e) {
        throw new XSLException(e.getMessage());
      }

      return;
    }

    switch (currentDataType) {
      case NONE: {
        currentDataType = CHAR_DATA;
        int total = len;

        // Nothing is pending, so a bigger buffer is allocated without copying any old contents.
        if (size < total) {
          size *= 2;
          size = (total > size) ? total : size;
          char[] temp = new char[size];
          charData = temp;
        }
        System.arraycopy(chBuf, offset, charData, 0, len);
        charlen = len;
        break;
      }

      // Text staged as a whole string is first copied into charData, then execution falls through
      // to append the new chars after it.
      case STR_DATA: {
        int l = strData.length();
        if (size < l) {
          size *= 2;
          size = (l > size) ? l : size;
          charData = new char[size];
        }
        strData.getChars(0, l, charData, 0);
        charlen = l;
      }
      case CHAR_DATA: {
        currentDataType = CHAR_DATA;
        int total = charlen + len;

        if (size < total) {
          size *= 2;
          size = (total > size) ? total : size;
          char[] temp = new char[size];
          System.arraycopy(charData, 0, temp, 0, charlen);
          charData = temp;
        }

        System.arraycopy(chBuf, offset, charData, charlen, len);
        charlen += len;
      }

      default: {
      }
    }
  }

  /**
   * Doubles the namespace stack and keeps its current entries.
   */
  void growNamespaceStack() {
    int len = nspStack.length;
    int[] temp = new int[len * 2];
    System.arraycopy(nspStack, 0, temp, 0, len);
    nspStack = temp;
    return;
  }

  /**
   * Returns a readable name for a state in error messages; NAMESPACE and unknown values give an
   * empty string.
   */
  String stateToString(int state) {
    switch (state) {
      case DOCUMENT:
        return "Document";
      case ELEMENT:
        return "Element";
      case START_ELEMENT:
        return "Start element";
      case ATTRIBUTE:
        return "Attribute";
      case PI:
        return "PI";
      case COMMENT:
        return "Comment";
      case TEXT:
        return "Text";
      case MESSAGE:
        return "Message";
      default:
        return "";
    }
  }
}
