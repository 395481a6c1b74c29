/*
 * Reads external DTD text by sharing the buffer state of the reader it was made from and wrapping
 * the base scanning calls. Most wrappers expand any leading '%name;' references first
 * (checkEntityStart) and pop finished entities afterwards (checkEntityEnd). Popping never goes
 * below startInput, the input level current at creation or at the last synchronize. setMarkupDepth
 * records which input opened a markup declaration. checkMarkupDepth, scanComment and scanPI then
 * report error 100 when it closes in another input. Content-model parentheses are paired the same
 * way through cmGroupStack. getInternalReader hands the state back to prevReader.
 */
package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.util.Stack;

import org.xml.sax.SAXException;

/**
 * XML Reader used for reading external entities - secondary documents
 */
class XMLExternalReader extends XMLReader
{

  XMLReader prevReader;
  int startInput;
  /**
   * Drops to 0 once a reference expanded just before a declaration opened. Nothing here sets it
   * back, so later depth errors use 0 too.
   */
  int entityErrType = 1;
  XMLByteReader markupDepth;
  Stack cmGroupStack;

  /**
   * The buffers and input arrays are shared with prev, not copied, so both readers work on the
   * same data.
   */
  XMLExternalReader(XMLReader prev)
  {
    this.prevReader = prev;
    this.dtd = prevReader.dtd;
    this.input = prevReader.input;
    this.currentBuffer = prevReader.currentBuffer;
    this.currentPos = prevReader.currentPos;
    this.inputArray = prevReader.inputArray;
    this.inputPos = prevReader.inputPos;
    this.currentInput = prevReader.currentInput;
    this.startInput = prevReader.currentInput;
    this.entResolver = prevReader.entResolver;
    this.err = prevReader.err;
    this.lexHandler = prevReader.lexHandler;
    this.isStandalone = prevReader.isStandalone;
    this.valMode = prevReader.valMode;
    this.cmGroupStack = new Stack();
    input.setError(err);
  }
  /**
   * Picks up prev's position after prev has moved and clears the group stack; markupDepth and
   * entityErrType keep their values.
   */
  void synchronize()
  {
    input = prevReader.input;
    currentBuffer = prevReader.currentBuffer;
    currentPos = prevReader.currentPos;
    currentInput = prevReader.currentInput;
    startInput = prevReader.currentInput;
    cmGroupStack.setSize(0);
  }

  /**
   * A missing ';' is reported but scanning goes on. Unknown entities are reported with level 0 by
   * default. It becomes 2 (valMode 0) or 1 (other modes) for parameter entities or non-standalone
   * documents. For example, an unknown general entity in a standalone document gets 0, and null is
   * returned whenever the lookup fails.
   */
  XMLEntity getEntity(boolean param)
    throws XMLParseException, SAXException, IOException
  {
    String name = super.scanQName();
    XMLEntity ent;
    if (!super.tryRead(';'))
    {
      err.error1(100, 0, ";");
    }
    ent = (XMLEntity) dtd.findEntity(name, param);
    if (ent == null)
    {
      int sev = 0;
      if (param || !isStandalone)
        if (valMode == 0)
          sev = 2;
        else
          sev = 1;
      err.error1(250, sev, name);
    }
    return ent;
  }

  boolean pushEntityRef() throws SAXException, IOException
  {
    // Acts only when the next character is '%'; an unknown entity stops the expansion loop by
    // returning false.
    if (super.tryRead('%'))
    {
      XMLEntity ent = getEntity(true);
      if (ent == null)
        return false;
      boolean p = pushEntityRef(ent);
      skipWhiteSpace();
      return p;
    }
    return false;
  }

  // keep looping till no more parameter entity ref
  void checkEntityStart() throws SAXException, IOException
  {
    while (pushEntityRef());
  }

  boolean popEntityRef() throws SAXException, IOException
  {
    // Never pops the entity level this reader started at.
    if (startInput == currentInput)
      return false;
    boolean isPreviousWS = skipWhiteSpace();
    if (isEOF())
    {
      // At an entity's end the level is popped and a space is pushed, so the boundary counts as
      // whitespace. Returning true lets checkEntityEnd pop enclosing entities that also ended.
      popXMLReader();
      push(' ');
      return true;
    }
    else if (isPreviousWS)
      push(' ');
    return false;
  }

  void checkEntityEnd() throws SAXException, IOException
  {
    while (popEntityRef());
  }

  XMLExternalReader getExternalReader()
  {
    return this;
  }

  XMLReader getInternalReader() throws SAXException, IOException
  {
    // Pops one level before handing the position back, so prev resumes in the enclosing input.
    popXMLReader();
    prevReader.input = this.input;
    prevReader.currentInput = this.currentInput;
    prevReader.currentPos = this.currentPos;
    prevReader.currentBuffer = this.currentBuffer;
    prevReader.externalReader = false;
    push(' ');
    return prevReader;
  }

  public boolean checkParEntity() throws SAXException, IOException
  {
    try
    {
      // check for end of buffers
      if (currentBuffer[currentPos] != '%')
        return false;
      currentPos++;
      if (skipWhiteSpace())
        return true;
      currentPos--;
      pushEntityRef();
      boolean startPE = checkParEntity();
      checkEntityEnd();
      return startPE;
    }
    catch (ArrayIndexOutOfBoundsException e)
    {
      // refill the buffer and retry
      if (fillBuffer())
        return checkParEntity();
      return false;
    }
  }

  // for readin optional characters - returns a boolean flag
  public boolean tryRead(int c) throws SAXException, IOException
  {
    checkEntityStart();
    boolean ch = super.tryRead(c);
    checkEntityEnd();
    return ch;
  }

  // for readin optional character sequences - returns a boolean flag
  public boolean tryRead(char[] chs, int offset, int len) 
    throws SAXException, IOException
  {
    checkEntityStart();
    boolean ch = super.tryRead(chs, offset, len);
    checkEntityEnd();
    return ch;
  }

  boolean setMarkupDepth(int i) throws SAXException, IOException
  {
    boolean res;
    int startInput1 = currentInput;
    checkEntityStart();
    // A reference expanded before the markup opened marks later mismatches with entityErrType 0.
    if (startInput1 != currentInput)
      entityErrType = 0;
    res = super.tryRead(i);
    if (res)
      markupDepth = input;
    checkEntityEnd();
    return res;
  }

  boolean setMarkupDepth(char[] cbuf, int offset, int len)
    throws SAXException, IOException
  {
    boolean res;
    int startInput1 = currentInput;
    checkEntityStart();
    if (startInput1 != currentInput)
      entityErrType = 0;
    res = super.tryRead(cbuf, offset, len);
    if (res)
      markupDepth = input;
    checkEntityEnd();
    return res;
  }

  boolean checkMarkupDepth(int i) throws SAXException, IOException
  {
    checkEntityStart();
    boolean res = super.tryRead(i);
    // Reported only when the closing text lies in a different input than the opening, and either a
    // reference preceded the opening or valMode is 2.
    if (res &&
      markupDepth != input &&
      (entityErrType == 0 || valMode == 2))
    {
      err.error1(100, entityErrType, (char) i + "");
    }
    checkEntityEnd();
    return res;
  }

  // assumption: if checkMarkUpDepth returns true - then there will be a matching
  // string of that length
  boolean checkMarkupDepth(char[] cbuf, int offset, int len)
    throws SAXException, IOException
  {
    checkEntityStart();
    boolean res = super.tryRead(cbuf, offset, len);
    if (res &&
      markupDepth != input &&
      (entityErrType == 0 || valMode == 2))
    {
      err.error1(
        100,
        entityErrType,
        new String(cbuf, offset, len));
    }
    checkEntityEnd();
    return res;
  }

  boolean isCMGroupStart() throws SAXException, IOException
  {
    checkEntityStart();
    boolean res = super.tryRead('(');
    // Each '(' records its input so the matching ')' can check it closes in the same one.
    if (res)
      cmGroupStack.push(input);
    checkEntityEnd();
    return res;
  }

  boolean isCMGroupEnd() throws SAXException, IOException
  {
    checkEntityStart();
    boolean res = super.tryRead(')');
    if (res)
    {
      XMLByteReader depth = (XMLByteReader) cmGroupStack.pop();
      // A group closed in a different input is reported only when valMode is 2.
      if (valMode == 2 && depth != input)
      {
        err.error1(
          100,
          1,
          ")");
      }
    }
    checkEntityEnd();
    return res;
  }

  public String scanNmToken() throws SAXException, IOException
  {
    checkEntityStart();
    String nm = super.scanNmToken();
    checkEntityEnd();
    return nm;
  }

  public String scanName() throws SAXException, IOException
  {
    checkEntityStart();
    String nm = super.scanName();
    checkEntityEnd();
    return nm;
  }

  public String scanQName(String[] prefix) throws SAXException, IOException
  {
    checkEntityStart();
    String nm = super.scanQName(prefix);
    checkEntityEnd();
    return nm;
  }

  public String scanQName() throws SAXException, IOException
  {
    checkEntityStart();
    String nm = super.scanQName();
    checkEntityEnd();
    return nm;
  }

  public char[] scanWhiteSpace(int[] chNum) throws SAXException, IOException
  {
    char[] ws;
    checkEntityStart();
    ws = super.scanWhiteSpace(chNum);
    checkEntityEnd();
    return ws;
  }

  /**
  * scans the entity value up to the end marker, expanding parameter entity references '%'
  */
  String scanEntityString(int endMarker)
    throws SAXException, IOException
  {
    String s = "";
    while (true)
    {
      // Base calls are used so no automatic expansion happens. The end marker is only peeked,
      // never consumed, and '%' references are expanded inline.
      s = s.concat(super.scanEntityString(endMarker));
      // check for end of the entity
      if (super.peek() == endMarker)
        break;
      else if (super.tryRead('%'))
        s = s.concat(scanEntityRefValue());
      else if (isEOF()) /* check for end of the entity */
        break;
    }
    return s;
  }

  String scanEntityRefValue() throws XMLParseException, SAXException, IOException
  {
    String s = "", name;
    XMLEntity ent;
    // get to reference name
    name = super.scanQName();
    ent = (XMLEntity) dtd.findEntity(name, true);
    // get to the end of the reference
    if (!super.tryRead(';'))
    {
      err.error1(100, 0, ";");
    }

    // An unknown parameter entity is reported and contributes empty text.
    if (ent == null)
    {
      err.error1(151, 1, name);
      return "";
    }
    else if (ent.getLength() == -1)
    {
      // When getLength is -1 the stored node value is used without pushing the entity.
      return ent.getNodeValue();
    }
      // keep replacing the text (find the next reference after it)
    else 
    {
      if (!pushEntityRef(ent))
        return "";
      // The replacement text is read to its end, expanding nested references recursively, and then
      // its level is popped.
      while (true)
      {
        s = s.concat(super.scanEntityString(65535));
        // for parameter entity reference
        if (super.tryRead('%'))
          s = s.concat(scanEntityRefValue());
        else if (isEOF())
          break;
      }
      popXMLReader();
    }
    return s;
  }

  public String scanQuotedString() throws SAXException, IOException
  {
    checkEntityStart();
    String quoted = super.scanQuotedString();
    checkEntityEnd();
    return quoted;
  }

  public void requireWhiteSpace() throws SAXException, IOException
  {
    // A parameter entity reference where whitespace is required is accepted; error 190 is raised
    // only when neither is present.
    if (!skipWhiteSpace())
    {
      if (!pushEntityRef())
      {
        err.error0(190, 0);
      }
    }
  }

  public int read() throws SAXException, IOException
  {
    checkEntityStart();
    int ch = super.read();
    checkEntityEnd();
    return ch;
  }

  public void skipIgnoreSection() throws SAXException, IOException
  {
    skipWhiteSpace();
    if (!super.tryRead('['))
      err.error1(205, 0, "[");
    skipIgnoreSectionContent();
  }
  /**
   * The first three characters of cCDATASTART open a nested section, handled recursively so each
   * needs its own cCDATAEND.
   */
  public void skipIgnoreSectionContent() throws SAXException, IOException
  {
    while (!isEOF())
    {
      /* checks for starting ignore section */
      if (super.tryRead(cCDATASTART, 0, 3))
      {
        skipIgnoreSectionContent();
        continue;
      }
      /* checks for ending ignore section */
      if (super.tryRead(cCDATAEND, 0, cCDATAEND.length))
      {
        checkEntityEnd();
        return;
      }
      currentPos++;
    }

    // Both errors are reported at once through flushErrors1 instead of waiting for the caller's
    // flush.
    err.error0(115, 0);
    err.error0(193, 0);
    err.flushErrors1();
    checkEntityEnd();
  }

  /**
  * skips the list of characters upto next occurrence of character code
  */
  public void skipUntil(int c) throws SAXException, IOException
  {
    // The skip wrappers only close finished entities; no reference is expanded before skipping.
    super.skipUntil(c);
    checkEntityEnd();
  }

  /**
  * skips the qname
  */
  public void skipQName() throws SAXException, IOException
  {
    super.skipQName();
    checkEntityEnd();
  }

  void skipQuotedString() throws SAXException, IOException
  {
    super.skipQuotedString();
    checkEntityEnd();
  }

  public char[] scanComment(int[] chNum) throws SAXException, IOException
  {
    char[] ch = super.scanComment(chNum);
    // Compares the input where the comment ended with the one recorded when its declaration
    // opened.
    if (markupDepth != input &&
      (entityErrType == 0 || valMode == 2))
    {
      err.error1(100, entityErrType, "-->");
    }
    checkEntityEnd();
    return ch;
  }

  public String scanPI() throws SAXException, IOException
  {
    String s = super.scanPI();
    if (markupDepth != input &&
      (entityErrType == 0 || valMode == 2))
    {
      err.error1(100, entityErrType, "?>");
    }
    checkEntityEnd();
    return s;
  }
}
