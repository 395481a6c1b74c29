package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PushbackInputStream;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Hashtable;

import oracle.xdo11g.util.StringHashtable;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.LexicalHandler;

/**
 * The scanner the parser reads through. It keeps a stack of inputs (the document, then the
 * entities and external subsets opened from it), reads the XML or text declaration of each
 * external input as it is pushed, expands character references, and is the SAX Locator.
 * Plain reads never leave the current input: the callers check isEOF() and pop.
 */
class XMLReader implements XMLConstants, XMLLocator
{
  /** Upper-case IANA encoding name to Java encoding name. */
  static Hashtable encodingMap = XMLUtil.encodingMap;
  static Hashtable encodingMap116 = XMLUtil.encodingMap116;

  // First four bytes of a UCS-4 stream, with and without a BOM, in pairs for the byte orders
  // UCS4_ORDERS (big-endian, little-endian, 2143, 3412).
  private static final int[] UCS4_SIGNATURES = {
    0x0000feff, 0x0000003c, 0xfffe0000, 0x3c000000,
    0x0000fffe, 0x00003c00, 0xfeff0000, 0x003c0000 };
  private static final int[] UCS4_ORDERS = { 0, 1, 3, 4 };

  DTD dtd;
  XMLError err;
  EntityResolver entResolver;
  LexicalHandler lexHandler;
  int valMode;
  boolean isStandalone;
  boolean externalDTD;
  boolean externalReader;
  boolean attrReader;

  XMLByteReader input;
  XMLByteReader[] inputArray;
  int[] inputPos;
  int currentInput = -1;
  char[] currentBuffer;
  int currentPos;

  boolean xmlDecl;
  String xmlDeclVersion;
  String xmlDeclEncoding;
  String xmlDeclStandalone;
  String encoding;

  private boolean replaceIllegalChars;
  private StringHashtable names = new StringHashtable(DEFAULT_HASHSIZE_BIG);
  private char[] sb = new char[64];     // text being scanned
  private int sbLen;

  XMLReader()
  {
  }

  XMLReader(DTD dtd, XMLError err, EntityResolver er, int valMode)
  {
    this.dtd = dtd;
    this.err = err;
    this.entResolver = er;
    this.valMode = valMode;
    inputArray = new XMLByteReader[16];
    inputPos = new int[16];
    // Errors take their line and column from this reader.
    err.setLocator(this);
  }

  XMLReader(DTD dtd, XMLError err, EntityResolver er, boolean validating)
  {
    this(dtd, err, er, validating ? 2 : 0);
  }

  //*************** Locator ******************************************

  public String getSystemId()
  {
    return (input == null) ? null : input.getSystemId();
  }

  public String getPublicId()
  {
    return (input == null) ? null : input.getPublicId();
  }

  public int getLineNumber()
  {
    return (input == null) ? -1 : input.getLineNumber(currentPos);
  }

  public int getColumnNumber()
  {
    return (input == null) ? -1 : input.getColumnNumber(currentPos);
  }

  public String getXMLVersion()
  {
    return xmlDeclVersion;
  }

  public String getEncoding()
  {
    return encoding;
  }

  public String getStandalone()
  {
    return xmlDeclStandalone;
  }

  public String getDeclEncoding()
  {
    return xmlDeclEncoding;
  }

  //*************** Inputs *******************************************

  void setReplaceIllegalChars(boolean replace)
  {
    replaceIllegalChars = replace;
  }

  void setLexicalHandler(LexicalHandler handler)
  {
    lexHandler = handler;
  }

  void pushXMLReader(InputSource src) throws SAXException, IOException
  {
    String sysId = src.getSystemId();
    if (src.getCharacterStream() != null)
      pushXMLReader(src.getCharacterStream(), sysId, src.getPublicId());
    else if (src.getByteStream() != null && src.getEncoding() != null)
    {
      // With an explicit encoding the byte stream is decoded by it and no detection runs. The
      // source's encoding is stored after the push, so it wins over the declared one.
      pushXMLReader(new InputStreamReader(src.getByteStream(),
                      XMLByteReader.javaEncoding(src.getEncoding())),
                    sysId, src.getPublicId());
      encoding = input.encoding = src.getEncoding();
    }
    else if (src.getByteStream() != null)
      pushXMLReader(src.getByteStream(), sysId, src.getPublicId());
    else if (sysId != null)
    {
      URL url = XMLUtil.createURL(sysId);
      pushXMLReader(url, url.toString(), src.getPublicId());
    }
    else
    {
      err.error0(220, 0);
      err.flushErrors1();
    }
  }

  /**
   * Detects the encoding from the first bytes (XML 1.0 Appendix F), then reads the declaration.
   */
  void pushXMLReader(InputStream is, String sysId, String pubId)
    throws SAXException, IOException
  {
    PushbackInputStream pis = new PushbackInputStream(is, 4);
    byte[] b = new byte[4];
    int n = 0, r, b4 = 0, bom = 0;
    while (n < 4 && (r = pis.read(b, n, 4 - n)) > 0)
      n += r;
    for (int i = 0; i < 4; i++)
      b4 = (b4 << 8) | ((i < n) ? b[i] & 0xff : 0xff);

    XMLByteReader in = null;
    for (int i = 0; i < UCS4_SIGNATURES.length && in == null; i++)
      if (b4 == UCS4_SIGNATURES[i])
      {
        in = new XMLUCS4Reader(pis, "UCS-4", sysId);
        ((XMLUCS4Reader) in).setByteOrder(UCS4_ORDERS[i / 2]);
        bom = (i % 2 == 0) ? 4 : 0;
      }
    int b2 = b4 >>> 16;
    if (in == null &&
        (b2 == 0xfeff || b2 == 0xfffe || b4 == 0x003c003f || b4 == 0x3c003f00))
    {
      XMLUCS2Reader in2 = new XMLUCS2Reader(pis, "UTF-16", sysId);
      if (b2 == 0xfffe || b4 == 0x3c003f00)
        in2.setByteOrder(1);
      in2.setUTF16Mode(true);
      bom = (b2 == 0xfeff || b2 == 0xfffe) ? 2 : 0;
      in = in2;
    }
    if (in == null)
    {
      // ASCII-compatible or EBCDIC: the declaration says which decoder to use
      bom = ((b4 >>> 8) == 0xefbbbf) ? 3 : 0;
      in = new XMLByteReader(pis, (b4 == 0x4c6fa794) ? "Cp037" : "UTF-8", sysId);
      // Only a reader with no BOM may take its decoder from the encoding declaration; readDecl
      // clears the flag once done.
      in.declMode = (bom == 0);
    }
    // Everything after the BOM goes back to the stream. For EF BB BF 3C, n is 4 and bom is 3, so
    // only the '<' byte is unread.
    if (n > bom)
      pis.unread(b, bom, n - bom);
    pushExternal(in, pubId);
  }

  void pushXMLReader(Reader r, String sysId, String pubId)
    throws SAXException, IOException
  {
    pushExternal(new XMLCharReader(r, sysId, pubId), pubId);
  }

  void pushXMLReader(URL url, String sysId, String pubId)
    throws SAXException, IOException
  {
    pushXMLReader(openURL(url), sysId, pubId);
  }

  /**
   * Pushes a reader over text already in memory; it has no declaration.
   */
  void pushXMLReader(XMLCharReader r)
  {
    stack(r);
  }

  InputStream openURL(URL url) throws IOException
  {
    return url.openStream();
  }

  private void stack(XMLByteReader in)
  {
    // The position is saved both in the stack and on the input itself: drop() restores from the
    // stack, and a pushed XMLCharReader reports prevReader.pos through the locator.
    if (input != null)
      input.pos = inputPos[currentInput] = currentPos;
    // The stack doubles when full, 16 to 32 and so on.
    if (++currentInput == inputArray.length)
    {
      XMLByteReader[] a = new XMLByteReader[2 * currentInput];
      int[] p = new int[2 * currentInput];
      System.arraycopy(inputArray, 0, a, 0, currentInput);
      System.arraycopy(inputPos, 0, p, 0, currentInput);
      inputArray = a;
      inputPos = p;
    }
    inputArray[currentInput] = in;
    in.setError(err);
    // Copied at push time; a later setReplaceIllegalChars does not change inputs already stacked.
    in.replaceChars = replaceIllegalChars;
    input = in;
    currentBuffer = in.charBuffer;
    currentPos = 0;
  }

  // removes and closes the top input
  private XMLByteReader drop() throws IOException
  {
    XMLByteReader in = input;
    inputArray[currentInput--] = null;
    input = (currentInput < 0) ? null : inputArray[currentInput];
    if (input != null)
    {
      currentBuffer = input.charBuffer;
      currentPos = inputPos[currentInput];
    }
    in.close();
    return in;
  }

  /**
   * Pushes an input that may start with a declaration, and reads it. A failed push leaves the
   * stack as it was.
   */
  private void pushExternal(XMLByteReader in, String pubId) throws SAXException, IOException
  {
    // Anything pushed above the document, or an external DTD, starts with a text declaration:
    // version optional, encoding required, no standalone.
    boolean textDecl = (currentInput >= 0) || externalDTD;
    in.pubId = pubId;
    in.external = true;
    in.owner = this;
    // Stacked before the declaration is read because readDecl scans through currentBuffer and
    // currentPos.
    stack(in);
    try
    {
      readDecl(in, textDecl);
    }
    catch (Exception e)
    {
      // Removes and closes the new input so the one below is current again at its saved position.
      drop();
      throw e;
    }
  }

  /**
   * Reads an XML declaration (or a text declaration) at the start of input in, and switches to
   * the declared encoding when the first bytes left it open.
   */
  private void readDecl(XMLByteReader in, boolean textDecl) throws SAXException, IOException
  {
    String version = null, enc = null, sd = null;
    boolean decl = false;
    // A U+FEFF left as the first char is skipped.
    if (avail(1) > 0 && currentBuffer[currentPos] == '\ufeff')
      currentPos++;
    // The sixth char must be whitespace, so "<?xml-stylesheet" or "<?xmlfoo" is not taken as a
    // declaration.
    if (match(cPISTART, 0, 2) && avail(6) >= 6 && isWS(currentBuffer[currentPos + 5]))
    {
      currentPos += 2;
      decl = match(cXML, 0, 3);
      // When the target is not "xml", this backs up over "<?" so the PI is left for the normal
      // scanner.
      currentPos += decl ? 3 : -2;
    }
    if (decl)
    {
      skipWhiteSpace();
      if (accept(cVERSION, 0, cVERSION.length))
        version = declValue();
      else if (!textDecl)
        err.error1(100, 0, "version");
      skipWhiteSpace();
      if (accept(cENCODING, 0, cENCODING.length))
        enc = declValue();
      else if (textDecl)
        err.error1(100, 0, "encoding");
      skipWhiteSpace();
      if (!textDecl && accept(cSTANDALONE, 0, cSTANDALONE.length))
      {
        sd = declValue();
        if (!sd.equals("yes") && !sd.equals("no"))
          err.error2(206, 0, "yes", "no");
        skipWhiteSpace();
      }
      if (!accept(cPIEND, 0, 2))
      {
        err.error1(100, 0, "?>");
        err.flushErrors1();
      }
    }
    if (in.declMode)
    {
      in.declMode = false;
      if (enc != null)
        try
        {
          in.decoder = Charset.forName(XMLByteReader.javaEncoding(enc)).newDecoder();
        }
        catch (IllegalArgumentException e)
        {
          err.error1(231, 0, enc);
          err.flushErrors1();
        }
    }
    else if (enc != null && in.encoding != null && !sameFamily(in.encoding, enc))
    {
      err.error2(230, 0, in.encoding, enc);
      err.flushErrors1();
    }
    // Only the document's own declaration sets standalone.
    if (!textDecl)
      isStandalone = "yes".equals(sd);
    in.xmlDecl = decl;
    in.version = version;
    in.declEncoding = enc;
    in.standalone = sd;
    if (enc != null)
      in.encoding = enc;
    useDecl(in);
  }

  private String declValue() throws SAXException, IOException
  {
    skipWhiteSpace();
    if (!accept('='))
      err.error1(100, 0, "=");
    skipWhiteSpace();
    return literal(false);
  }

  // whether a declared encoding names the one the first bytes gave
  private static boolean sameFamily(String detected, String declared)
  {
    String d = declared.toUpperCase();
    if (detected.equals("UTF-16"))
      return d.startsWith("UTF-16") || d.endsWith("UCS-2");
    if (detected.equals("UCS-4"))
      return d.startsWith("UTF-32") || d.endsWith("UCS-4");
    return d.equals("UTF-8") || d.equals("UTF8");
  }

  private void useDecl(XMLByteReader in)
  {
    xmlDecl = in.xmlDecl;
    xmlDeclVersion = in.version;
    xmlDeclEncoding = in.declEncoding;
    xmlDeclStandalone = in.standalone;
    encoding = in.encoding;
  }

  /**
   * Closes the current input and goes back to the one below; at the document itself the input
   * ended too early.
   */
  void popXMLReader() throws SAXException, IOException
  {
    // Index 0 is the document; popping it means the input ended too early.
    if (currentInput <= 0)
    {
      err.error0(193, 0);
      err.flushErrors1();
      return;
    }
    XMLByteReader in = drop();
    if (in.entity != null)
      in.entity.inStack = false;
    in.entity = null;
    if (in.reportName != null && lexHandler != null)
      lexHandler.endEntity(in.reportName);
    in.reportName = null;
    // After an external input is popped, the locator's declaration fields go back to those of the
    // nearest external input below.
    if (in.external)
      for (int i = currentInput; i >= 0; i--)
        if (inputArray[i].external)
        {
          in.owner.useDecl(inputArray[i]);
          break;
        }
  }

  void syncCurrentPos()
  {
    input.pos = currentPos;
  }

  void close() throws IOException
  {
    for (; currentInput >= 0; currentInput--)
    {
      XMLByteReader in = inputArray[currentInput];
      inputArray[currentInput] = null;
      if (in.entity != null)
        in.entity.inStack = false;
      in.close();
    }
    input = null;
    currentBuffer = null;
  }

  //*************** Entities *****************************************

  XMLEntity getEntity(boolean param) throws SAXException, IOException
  {
    String name = name(1);
    if (!accept(';'))
      err.error1(100, 0, ";");
    XMLEntity ent = (XMLEntity) dtd.findEntity(name, param);
    if (ent == null)
    {
      // Severity 0 for an undeclared general entity in a standalone document; otherwise 2 when
      // valMode is 0 and 1 when validating.
      int sev = 0;
      if (param || !isStandalone)
        sev = (valMode == 0) ? 2 : 1;
      err.error1(250, sev, name);
    }
    return ent;
  }

  /**
   * Pushes the text of an entity. Returns true when an input was pushed; the caller reads it to
   * its end and pops it. With report set the lexical handler is told where the entity starts
   * and ends.
   */
  boolean pushEntityRef(XMLEntity ent, boolean extReplace, boolean report)
    throws SAXException, IOException
  {
    // Parameter entities are reported with a leading '%'.
    String name = ent.isParameterEntity() ? "%" + ent.getNodeName() : ent.getNodeName();
    report = report && lexHandler != null;
    // An entity already being read would recurse, so error 251 is reported and nothing is pushed.
    if (ent.inStack)
    {
      err.error1(251, 0, name);
      return false;
    }
    // A general entity that is not expanded is reported as an empty start/end pair.
    if (report && !ent.expanderef && !ent.isParameterEntity())
    {
      // kept as a reference: no content is read
      lexHandler.startEntity(name);
      lexHandler.endEntity(name);
      return false;
    }
    if (ent.isExternalEntity())
    {
      InputSource src = (entResolver == null) ? null
        : entResolver.resolveEntity(ent.getPublicId(), ent.getSystemId());
      // With no resolver result and extReplace false the external entity is not loaded.
      if (src == null && !extReplace)
        return false;
      try
      {
        if (src == null)
          pushXMLReader(XMLUtil.createURL(ent.getSystemId()), ent.getSystemId(),
                        ent.getPublicId());
        else
        {
          if (src.getSystemId() == null)
            src.setSystemId(ent.getSystemId());
          pushXMLReader(src);
        }
      }
      catch (IOException e)
      {
        err.setException(e);
        err.error1(241, 0, name);
        err.flushErrors1();
      }
    }
    else
    {
      XMLCharReader in = ent.getReader(this);
      if (in == null)
        return false;
      stack(in);
    }
    input.entity = ent;
    // Cleared again in popXMLReader and close.
    ent.inStack = true;
    if (report)
    {
      input.reportName = name;
      lexHandler.startEntity(name);
    }
    return true;
  }

  /**
   * A parameter entity inside the external subset.
   */
  boolean pushEntityRef(XMLEntity ent) throws SAXException, IOException
  {
    return pushEntityRef(ent, true, false);
  }

  XMLReader getExternalReader()
  {
    externalReader = true;
    return new XMLExternalReader(this);
  }

  XMLReader getInternalReader() throws SAXException, IOException
  {
    return this;
  }

  /**
   * True while no external input is open above the document.
   */
  boolean isTopLevelReader()
  {
    // Stops above index 0, so the document itself does not count.
    for (int i = currentInput; i > 0; i--)
      if (inputArray[i].external)
        return false;
    return true;
  }

  boolean isStandalone()
  {
    return isStandalone;
  }

  /**
   * After '<!ENTITY' and whitespace: consumes a '%' followed by whitespace.
   */
  public boolean checkParEntity() throws SAXException, IOException
  {
    // '%' must be followed by whitespace; "%name;" is a reference, and then nothing is consumed.
    if (avail(2) < 2 || currentBuffer[currentPos] != '%' ||
        !isWS(currentBuffer[currentPos + 1]))
      return false;
    currentPos++;
    skipWhiteSpace();
    return true;
  }

  // Markup-depth hooks; XMLExternalReader checks the nesting against parameter entities.

  boolean setMarkupDepth(char[] chs, int off, int len) throws SAXException, IOException
  {
    return accept(chs, off, len);
  }

  boolean checkMarkupDepth(int c) throws SAXException, IOException
  {
    return accept(c);
  }

  boolean checkMarkupDepth(char[] chs, int off, int len) throws SAXException, IOException
  {
    return accept(chs, off, len);
  }

  boolean isCMGroupStart() throws SAXException, IOException
  {
    return accept('(');
  }

  boolean isCMGroupEnd() throws SAXException, IOException
  {
    return accept(')');
  }

  //*************** Reading ******************************************

  /**
   * Refills the current input, keeping one read char in front of currentPos for push(). False
   * when no new chars came.
   */
  boolean fillBuffer() throws SAXException, IOException
  {
    if (input.eof)
      return false;
    // Chars before currentPos - 1 are dropped, so a char just read can still be pushed back. At
    // currentPos 100 the input compacts from 99 and currentPos becomes 1.
    if (currentPos > 1)
    {
      input.compact(currentPos - 1);
      currentPos = 1;
    }
    int end = input.endPos;
    input.fillBuffer();
    currentBuffer = input.charBuffer;
    return input.endPos > end;
  }

  // number of chars available at currentPos, refilling until there are n or the input ends
  private int avail(int n) throws SAXException, IOException
  {
    while (input.endPos - currentPos < n && fillBuffer());
    return input.endPos - currentPos;
  }

  private boolean match(char[] chs, int off, int len) throws SAXException, IOException
  {
    if (avail(len) < len)
      return false;
    for (int i = 0; i < len; i++)
      if (currentBuffer[currentPos + i] != chs[off + i])
        return false;
    return true;
  }

  private boolean accept(char[] chs, int off, int len) throws SAXException, IOException
  {
    if (!match(chs, off, len))
      return false;
    currentPos += len;
    return true;
  }

  private boolean accept(int c) throws SAXException, IOException
  {
    if (avail(1) == 0 || currentBuffer[currentPos] != c)
      return false;
    currentPos++;
    return true;
  }

  private static boolean isWS(char c)
  {
    return c == 0x20 || c == 0x9 || c == 0xd || c == 0xa;
  }

  private void append(char c)
  {
    if (sbLen == sb.length)
    {
      char[] s = new char[2 * sbLen];
      System.arraycopy(sb, 0, s, 0, sbLen);
      sb = s;
    }
    sb[sbLen++] = c;
  }

  private void unexpectedEOF() throws SAXException, IOException
  {
    err.error0(193, 0);
    err.flushErrors1();
  }

  public boolean isEOF() throws SAXException, IOException
  {
    return avail(1) == 0;
  }

  public int read() throws SAXException, IOException
  {
    return (avail(1) == 0) ? EOF : currentBuffer[currentPos++];
  }

  public int peek() throws SAXException, IOException
  {
    return (avail(1) == 0) ? EOF : currentBuffer[currentPos];
  }

  public boolean peek(char[] chs, int off, int len) throws SAXException, IOException
  {
    return match(chs, off, len);
  }

  public boolean tryRead(int c) throws SAXException, IOException
  {
    return accept(c);
  }

  /**
   * Consumes the chars only when all of them match.
   */
  public boolean tryRead(char[] chs, int off, int len) throws SAXException, IOException
  {
    return accept(chs, off, len);
  }

  /**
   * The next read returns c.
   */
  void push(char c)
  {
    // Needs currentPos > 0, which holds after any read, since a refill keeps one char in front of
    // currentPos.
    currentBuffer[--currentPos] = c;
  }

  public boolean skipWhiteSpace() throws SAXException, IOException
  {
    boolean skipped = false;
    while (avail(1) > 0 && isWS(currentBuffer[currentPos]))
    {
      currentPos++;
      skipped = true;
    }
    return skipped;
  }

  public void requireWhiteSpace() throws SAXException, IOException
  {
    if (!skipWhiteSpace())
      err.error0(190, 0);
  }

  //*************** Scanning *****************************************

  /**
   * Scans an interned name: kind 0 an NCName, 1 a Name (':' allowed), 2 an Nmtoken. A missing
   * name is fatal; in an attribute value being normalised it is an error and "" comes back.
   */
  private String name(int kind) throws SAXException, IOException
  {
    sbLen = 0;
    while (avail(1) > 0)
    {
      char c = currentBuffer[currentPos];
      // Parsed as (kind == 2 || sbLen > 0) ? ... : ..., so a name-start char is needed first,
      // except for an Nmtoken.
      if (kind == 2 || sbLen > 0 ?
          !(kind == 0 ? XMLUtil.isNameChar(c) : XMLUtil.isNmtokenChar(c)) :
          !XMLUtil.isFirstNameChar(c))
        break;
      append(c);
      currentPos++;
    }
    if (sbLen == 0)
    {
      // In an attribute reader a missing name is not flushed, and scanning goes on with "".
      int sev = attrReader ? 1 : 0;
      if (kind == 2)
        err.error0(281, sev);
      else
        err.error1(280, sev, (avail(1) == 0) ? "EOF" : String.valueOf(currentBuffer[currentPos]));
      if (!attrReader)
        err.flushErrors1();
      return "";
    }
    return names.create(sb, 0, sbLen);
  }

  public String scanName() throws SAXException, IOException
  {
    return name(0);
  }

  public String scanQName() throws SAXException, IOException
  {
    return name(1);
  }

  /**
   * Sets parts[0] to the prefix ("" if none) and parts[1] to the local name.
   */
  public String scanQName(String[] parts) throws SAXException, IOException
  {
    String qname = name(1);
    int i = qname.indexOf(':');
    if (i < 0)
    {
      parts[0] = "";
      parts[1] = qname;
    }
    else
    {
      // Reads sb, which still holds the name just scanned. For "a:b", i is 1, the prefix is
      // sb[0..1) and the local name is sb[2..3).
      parts[0] = names.create(sb, 0, i);
      parts[1] = names.create(sb, i + 1, sbLen - i - 1);
    }
    return qname;
  }

  public String scanNmToken() throws SAXException, IOException
  {
    return name(2);
  }

  // a quoted literal, without the quotes
  private String literal(boolean pubId) throws SAXException, IOException
  {
    int q = peek();
    if (q != '"' && q != '\'')
    {
      err.error2(206, 0, "\"", "'");
      err.flushErrors1();
    }
    currentPos++;
    sbLen = 0;
    // Only the opening quote char ends the literal; the other quote is content.
    while (!accept(q))
    {
      if (avail(1) == 0)
        unexpectedEOF();
      char c = currentBuffer[currentPos++];
      // Chars outside the PubidChar set are reported but still appended.
      if (pubId && !(c == 0x20 || c == 0xd || c == 0xa || (c < 0x80 &&
          (Character.isLetterOrDigit(c) || "-'()+,./:=?;!*#@$_%".indexOf(c) >= 0))))
        err.error1(282, 0, String.valueOf(c));
      append(c);
    }
    return new String(sb, 0, sbLen);
  }

  public String scanQuotedString() throws SAXException, IOException
  {
    return literal(false);
  }

  public String scanPubIdLiteral() throws SAXException, IOException
  {
    return literal(true);
  }

  /**
   * Expands a character reference at currentPos into the scanned text; false if there is none.
   */
  private boolean charRef() throws SAXException, IOException
  {
    int radix = 16, v = 0, n = 0, d;
    // The hex form is tried first because "&#" is also its prefix.
    if (!accept(cHEXCREF, 0, cHEXCREF.length))
    {
      if (!accept(cDECCREF, 0, cDECCREF.length))
        return false;
      radix = 10;
    }
    // Only ASCII digits count. Digits stop once v exceeds 0x10ffff, so the int cannot overflow:
    // "&#99999999;" stops after seven digits, and the missing ';' is reported.
    while (avail(1) > 0 && currentBuffer[currentPos] < 0x80 &&
           (d = Character.digit(currentBuffer[currentPos], radix)) >= 0 && v <= 0x10ffff)
    {
      v = v * radix + d;
      currentPos++;
      n++;
    }
    if (n == 0 || !accept(';'))
    {
      err.error1(100, 0, ";");
      err.flushErrors1();
    }
    // XML Char ranges: surrogates, 0xfffe, 0xffff and most controls are illegal.
    if (!(v == 0x9 || v == 0xa || v == 0xd || (v >= 0x20 && v < 0xd800) ||
          (v >= 0xe000 && v < 0xfffe) || (v >= 0x10000 && v <= 0x10ffff)))
    {
      // Without replacement the reference is reported and nothing is appended; with it, U+FFFD is
      // appended.
      if (!replaceIllegalChars)
      {
        err.error1(171, 0, Integer.toHexString(v));
        return true;
      }
      v = 0xfffd;
    }
    // Supplementary values become a surrogate pair, so 0x1F600 gives D83D DE00.
    if (v >= 0x10000)
    {
      append(Character.highSurrogate(v));
      append(Character.lowSurrogate(v));
    }
    else
      append((char) v);
    return true;
  }

  /**
   * Entity value text with character references expanded. Stops, without consuming, at
   * endMarker, at '%' or at the end of the current input.
   */
  String scanEntityString(int endMarker) throws SAXException, IOException
  {
    sbLen = 0;
    while (avail(1) > 0)
    {
      char c = currentBuffer[currentPos];
      // '&' that is not a character reference stays in the text; '%' stops so the caller can
      // handle the parameter entity.
      if (c == endMarker || c == '%')
        break;
      if (c == '&' && charRef())
        continue;
      append(c);
      currentPos++;
    }
    return new String(sb, 0, sbLen);
  }

  /**
   * Attribute value text: character references expanded, literal whitespace turned into
   * spaces. Stops, without consuming, at quote, '<', an entity reference or the end of the
   * current input.
   */
  String scanAttrString(int quote) throws SAXException, IOException
  {
    sbLen = 0;
    while (avail(1) > 0)
    {
      char c = currentBuffer[currentPos];
      if (c == quote || c == '<')
        break;
      if (c == '&')
      {
        if (charRef())
          continue;
        break;
      }
      // Only literal whitespace becomes a space; whitespace from a character reference is appended
      // unchanged by charRef.
      append(isWS(c) ? ' ' : c);
      currentPos++;
    }
    return new String(sb, 0, sbLen);
  }

  /**
   * Leading whitespace of a text run; lim gets the start and length in the returned copy.
   */
  public char[] scanWhiteSpace(int[] lim) throws SAXException, IOException
  {
    sbLen = 0;
    while (avail(1) > 0 && isWS(currentBuffer[currentPos]))
      append(currentBuffer[currentPos++]);
    lim[0] = 0;
    lim[1] = sbLen;
    // Returns the shared buffer, valid only until the next scan.
    return sb;
  }

  /**
   * Character data up to markup, an entity reference or the end of the current input, with
   * character references expanded. With chunks set it may return early at the end of the
   * buffer, leaving embed[0] false.
   */
  char[] scanChars(int[] lim, boolean chunks, boolean[] embed)
    throws SAXException, IOException
  {
    sbLen = 0;
    embed[0] = true;
    while (true)
    {
      // In chunk mode pending text is returned at the buffer end instead of refilling; embed[0]
      // false tells the caller the text continues.
      if (currentPos >= input.endPos)
      {
        if (chunks && sbLen > 0)
        {
          embed[0] = false;
          break;
        }
        if (!fillBuffer())
          break;
      }
      char c = currentBuffer[currentPos];
      if (c == '<')
        break;
      if (c == '&')
      {
        if (charRef())
          continue;
        break;
      }
      // "]]>" in text is reported, but the chars are still kept.
      if (c == ']' && match(cCDATAEND, 0, cCDATAEND.length))
        err.error2(211, 0, "]]>", "text");
      append(c);
      currentPos++;
    }
    lim[0] = 0;
    lim[1] = sbLen;
    return sb;
  }

  /**
   * The content of a CDATA section, after '<![CDATA['. Without chunks the whole section is
   * returned and ']]>' consumed; with chunks the call that meets ']]>' first returns the text
   * before it, and the next consumes it and returns nothing.
   */
  char[] scanCDATA(int[] lim, boolean chunks) throws SAXException, IOException
  {
    sbLen = 0;
    while (true)
    {
      if (match(cCDATAEND, 0, cCDATAEND.length))
      {
        // In chunk mode with text pending, "]]>" is left for the next call, which consumes it and
        // returns length 0.
        if (!chunks || sbLen == 0)
          currentPos += cCDATAEND.length;
        break;
      }
      if (chunks && sbLen == XMLByteReader.BUFSIZE)
        break;
      if (avail(1) == 0)
        unexpectedEOF();
      append(currentBuffer[currentPos++]);
    }
    lim[0] = 0;
    lim[1] = sbLen;
    return sb;
  }

  /**
   * The whole comment after '<!--'; '-->' is consumed.
   */
  public char[] scanComment(int[] lim) throws SAXException, IOException
  {
    sbLen = 0;
    while (!accept(cCOMMENTEND, 0, cCOMMENTEND.length))
    {
      // "--" not followed by '>' is reported, and the chars are still kept.
      if (match(cCOMMENTEND, 0, 2))
        err.error2(211, 0, "--", "comment");
      if (avail(1) == 0)
        unexpectedEOF();
      append(currentBuffer[currentPos++]);
    }
    lim[0] = 0;
    lim[1] = sbLen;
    return sb;
  }

  /**
   * The data of a processing instruction; '?>' is consumed.
   */
  public String scanPI() throws SAXException, IOException
  {
    sbLen = 0;
    while (!accept(cPIEND, 0, cPIEND.length))
    {
      if (avail(1) == 0)
        unexpectedEOF();
      append(currentBuffer[currentPos++]);
    }
    return new String(sb, 0, sbLen);
  }

  /**
   * Skips '[' and the rest of an ignore section, nested sections included.
   */
  public void skipIgnoreSection() throws SAXException, IOException
  {
    skipWhiteSpace();
    if (!accept('['))
      err.error1(205, 0, "[");
    // Depth counts nested openings (first three chars of cCDATASTART) against "]]>" closes.
    for (int depth = 1; depth > 0; )
    {
      if (accept(cCDATASTART, 0, 3))
        depth++;
      else if (accept(cCDATAEND, 0, cCDATAEND.length))
        depth--;
      else if (avail(1) > 0)
        currentPos++;
      else
      {
        err.error0(115, 0);
        unexpectedEOF();
      }
    }
  }

  /**
   * Skips up to the next c, which is left unread.
   */
  public void skipUntil(int c) throws SAXException, IOException
  {
    while (avail(1) > 0 && currentBuffer[currentPos] != c)
      currentPos++;
  }

  public void skipQName() throws SAXException, IOException
  {
    while (avail(1) > 0 && XMLUtil.isNmtokenChar(currentBuffer[currentPos]))
      currentPos++;
  }

  void skipQuotedString() throws SAXException, IOException
  {
    literal(false);
  }
}
