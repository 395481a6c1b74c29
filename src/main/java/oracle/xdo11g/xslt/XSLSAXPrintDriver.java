/*
 * Serializes SAX result events as XML, HTML, XHTML or plain text onto an XMLOutputStream,
 * following the output settings in a copied XSLOutput. init must run before the first event: it
 * reads the CDATA-section, character-map and normalization settings, sets the encoding and
 * optional byte order mark, and maps the output method. If no method is set, the first element,
 * comment, processing instruction or non-whitespace text decides it. startElement leaves its start
 * tag open so that endElement can still write it as an empty tag, and the other handlers close it
 * first. The shared flags elemEmpty, textPrinted and firstElement decide where newlines and
 * indentation go.
 */
package oracle.xdo11g.xslt;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Stack;

import oracle.xdo11g.parser.v2.XMLContentHandler;
import oracle.xdo11g.parser.v2.XMLDeclPI;
import oracle.xdo11g.parser.v2.XMLOutputStream;
import oracle.xdo11g.util.UnicodeUtil;
import oracle.xdo11g.util.XMLUtil;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class XSLSAXPrintDriver extends XMLContentHandler implements XSLConstants
{
  /**
   * True when output goes to a PrintWriter. The stream encoding is then never set, and the byte
   * order mark is written as a character.
   */
  boolean printWriter;
  XMLOutputStream out;
  XSLOutput xslOut;
  /**
   * Created only when CDATA-section elements are configured. It holds the local name, or
   * "uri:local" for a namespaced element, of each open element, so characters can test the
   * innermost one.
   */
  Stack elemNames;
  String buffer = null;
  boolean prolog = false;
  boolean elemEmpty = true;
  boolean textPrinted = false;
  boolean disableOutEsc = false;
  /**
   * Escaping value that the enable-output-escaping instruction restores. setDisableOutEsc keeps it
   * equal to the configured setting.
   */
  boolean old_doe = disableOutEsc;
  boolean firstElement = true;
  boolean scriptORstyle = false;
  boolean cdataElements = false;
  boolean characterMapped = false;

  HashMap mappings;

  /**
   * 65536 marks that no normalization is wanted. Every path compares against it before calling
   * UnicodeUtil.normalizeUnicode.
   */
  int normalizationform = 65536;
  /**
   * Set only by setOutputEncoding. Together with extEncoding it chooses the charset written in the
   * HTML META tag.
   */
  boolean extencspecified = false;
  String  extEncoding;
  
  /**
   * True while the last start tag still lacks its closing ">".
   */
  boolean needClosingTag = false;
  int outMethod = UNKNOWN;
  /**
   * Local name of the last started element. The XHTML branch of endElement compares it with the
   * ending element to spot one that had no child elements.
   */
  String prevElem = "";

  /**
   * Output method codes. outMethod stays UNKNOWN until a setting or the first event resolves it.
   */
  static int HTML=0, XML=1, TEXT=2, UNKNOWN=3, XHTML=4;

  /**
   * When true, text bypasses all escaping. Whitespace-only text seen before the method is known is
   * also kept instead of dropped.
   */
  boolean printWS = false;

  public XSLSAXPrintDriver(PrintWriter out, XSLOutput xslOut)
  {
    this.out = new XMLOutputStream(out);
    this.printWriter = true;
    // printProlog later calls setMethod on this object when it infers the method.
    this.xslOut = xslOut.copy();
  }

  public XSLSAXPrintDriver(OutputStream out, XSLOutput xslOut)
  {
    this.out = new XMLOutputStream(out);
    this.printWriter = false;
    this.xslOut = xslOut.copy();
  }

  public void setPrintWS(boolean printWS)
  {
    this.printWS = printWS;
  }

  /**
   * Must run before any event, because it creates elemNames and writes the byte order mark and XML
   * declaration ahead of all content. An IOException is rethrown as a SAXException with only its
   * message.
   */
  void init() throws SAXException
  {
    try
    {
      cdataElements = xslOut.isCDATASectionElement();
      characterMapped = xslOut.isCharacterMapped();
      if (characterMapped)
        mappings = xslOut.getMappings();
      normalizationform = xslOut.normalizationForm();

      if (cdataElements)
        elemNames = new Stack();

      setEncoding(xslOut.getEncoding());

      // The mark goes before the XML declaration; a UTF-16 or UCS-2 byte stream already got it
      // from setEncoding.
      String enc = xslOut.getEncoding().toUpperCase();
      if (xslOut.getBOM() && (printWriter || !(enc.equals("UTF-16") || enc.endsWith("UCS-2"))))
        out.write('\uFEFF');

      // Any other method value leaves outMethod UNKNOWN, so the first content event decides it.
      // Only the xml method prints the declaration here.
      String method = xslOut.getMethod();

      // Map the output method of the stylesheet to its internal code
      if (method == "html")
        outMethod = HTML;
      else if (method == "xhtml")
        outMethod = XHTML;
      else if (method == "text")
        outMethod = TEXT;
      else if (method == "xml")
      {
        outMethod = XML;
        printXMLDecl();
      }
    }
    catch (IOException e)
    {
      throw new SAXException(e.getMessage());
    }
  }

  /**
   * Also updates old_doe, so an enable-output-escaping instruction falls back to this value rather
   * than to false.
   */
  void setDisableOutEsc(boolean disableOutEsc)
  {
    this.disableOutEsc = disableOutEsc;
    old_doe = disableOutEsc;
  }

  /**
   * Applies only to byte streams; a PrintWriter already receives characters.
   */
  void setEncoding(String encoding) throws IOException
  {
    if (!printWriter)
      out.setEncoding(encoding, true, true);
  }

  /**
   * An empty string still sets extencspecified but leaves the stream encoding alone. An HTML head
   * then gets a META tag with no charset, through the third branch in startElement.
   */
  void setOutputEncoding(String extEncoding) throws IOException
  {
    this.extencspecified = true;
    this.extEncoding = extEncoding;

    if (!printWriter && !extEncoding.equals(""))
      out.setEncoding(extEncoding, true, true);
  }
  
  /**
   * Flushes the buffered output and then calls finalFlush on the stream.
   */
  public void flush() throws IOException
  {
    out.flush();
    out.finalFlush();
  }

  void flushDebugStream() throws IOException
  {
    out.flushDebugStream();
  }

  void close() throws IOException
  {
    out.close();
  }

  /**
   * The encoding comes from the explicit setting if there is one. Otherwise, unless the Oracle
   * omit-encoding option is on, it comes from the system property, with UTF-8 as the default. If
   * that option is on, it is left null. An empty standalone value is passed as null.
   */
  void printXMLDecl() throws IOException
  {
    if (xslOut.getOmitXMLDecl())
      return;

    String encoding=null, standalone=null;

    if (xslOut.isEncodingSpecified())
    {
      encoding = xslOut.getEncoding();
    }
    else if (!xslOut.getOraOmitXMLEncoding())
    {
      encoding = System.getProperty("oracle.xdo11g.parser.default.character.set",
                                    "UTF-8");
    }

    if (xslOut.getStandalone() != "")
      standalone = xslOut.getStandalone();

    XMLDeclPI.printXMLDecl(out, xslOut.getVersion(), encoding, standalone);
  }

  /**
   * Runs once, for the first element. With no method set, a lower-case "html" in the XHTML
   * namespace selects XHTML, and "html" in any case with no namespace selects HTML. Any other
   * first element selects XML and prints the declaration.
   */
  void printProlog(String uri, String localName, String qName) throws IOException
  {
    prolog = true;

    // Method was not specified: infer it from the first element
    if (outMethod == UNKNOWN)
    {
      if (localName.equals("html") && uri.equals("http://www.w3.org/1999/xhtml"))
      {
        outMethod = XHTML;
        xslOut.setMethod("xhtml");
      }
      else if (localName.equalsIgnoreCase("html") && uri.equals(""))
      {
        outMethod = HTML;
        xslOut.setMethod("html");
      }
      else
      {
        outMethod = XML;

        printXMLDecl();
      }
    }

    String doctypeSystem = xslOut.getDoctypeSystem();
    String doctypePublic = xslOut.getDoctypePublic();

    // A DOCTYPE is written when a system id is set, or for HTML with only a public id. With both
    // set, the result is "<!DOCTYPE root PUBLIC" followed by both quoted ids; with only the system
    // id it is "SYSTEM" and that id. An XML document with only a public id gets no DOCTYPE.
    if (doctypeSystem != "" || (outMethod == HTML && doctypePublic != ""))
    {
      out.writeChars("<!DOCTYPE ");
      out.writeChars(qName);
      out.write(' ');
      if (doctypePublic != "")
      {
        out.writeChars("PUBLIC ");
        out.writeQuotedString(doctypePublic);
        out.write(' ');
      }
      else if (doctypeSystem != "")
      {
        out.writeChars("SYSTEM ");
      }

      if (doctypeSystem != "")
        out.writeQuotedString(doctypeSystem);

      out.writeChars(">");
      out.writeNewLine();
    }

    if (!xslOut.getIndent())
      out.setOutputStyle(2);
  }

  /**
   * TEXT output drops all markup. In that case the method returns before prevElem is updated.
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException
  {
    try
    {
      if (outMethod == TEXT)
        return;

      writeClosingTag();

      if (!prolog)   // This is the first element
      {
        printProlog(uri, localName, qName);
      }
      else if (!textPrinted && !firstElement &&
          !(outMethod == HTML && checkHtmlIndentTag(localName.toLowerCase())))
      {
        out.writeNewLine();
        out.writeIndent();
      }

      // Stays set until the next endElement in HTML, so text inside script or style is written
      // without escaping.
      if (outMethod == HTML &&
          (localName.equalsIgnoreCase("script") || localName.equalsIgnoreCase("style")))
        scriptORstyle = true;

      firstElement = false;
      elemEmpty = true;
      textPrinted = false;

      if (cdataElements)
      {
        String qualifiedName;

        if (uri == null || uri.equals(""))
          qualifiedName = localName;
        else
          qualifiedName = uri + ":" + localName;

        elemNames.push(qualifiedName);
      }

      // The ">" is deliberately left off. endElement may still turn this into an empty tag, and
      // any other content closes it through writeClosingTag.
      out.writeChars("<");
      out.writeChars(qName);
      printAttributes(localName, atts);
      needClosingTag = true;
      out.addIndent(1);

      // For an HTML or XHTML head, the start tag is closed at once and the META tag is written as
      // its first child. elemEmpty is then cleared, so endElement writes a full </head>.
      if ((outMethod == HTML || outMethod == XHTML) && localName.equalsIgnoreCase("head"))
      {
        writeClosingTag();
        if (xslOut.getIncludeContentType())
        {
          out.writeNewLine();
          out.writeIndent();
        }
          
        // The charset comes from setOutputEncoding when that gave a non-empty value. If
        // setOutputEncoding was never called, it comes from the output settings. If it gave an
        // empty value, no charset is written.
        if (extencspecified && !extEncoding.equals("") && xslOut.getIncludeContentType())
          out.writeChars("<META http-equiv=\"Content-Type\" content=\"" +
                         xslOut.getMediaType() + "; charset=" +
                         extEncoding + "\">");
        else if (!extencspecified && xslOut.getIncludeContentType())
          out.writeChars("<META http-equiv=\"Content-Type\" content=\"" +
                         xslOut.getMediaType() + "; charset=" +
                         xslOut.getEncoding() + "\">");
        else if (xslOut.getIncludeContentType())
          out.writeChars("<META http-equiv=\"Content-Type\" content=\"" +
                         xslOut.getMediaType() + "\">");
        
        elemEmpty = false;
      }
    }
    catch (IOException e)
    {
      throw new SAXException(e.getMessage());
    }
    prevElem = localName;
  }

  /**
   * Writes each attribute as space, name, and quoted value. It works on the stream directly, so it
   * must run while the start tag is still open.
   */
  void printAttributes(String elemName, Attributes atts) throws SAXException, IOException
  {
    int length = atts.getLength();

    for (int i = 0; i < length; i++)
    {
      out.writeChars(" ");
      out.writeChars(atts.getQName(i));
      String attVal = atts.getValue(i);

      // Values are normalized only when a form is set. If normalizeUnicode returns null, this
      // branch is skipped, but the name written above stays.
      if (normalizationform == 65536 ||
          (attVal = UnicodeUtil.normalizeUnicode(attVal, normalizationform)) != null)
      {
        if (outMethod == HTML || outMethod == XHTML)
        {
          String nm = atts.getLocalName(i).toLowerCase();
          elemName = elemName.toLowerCase();

          // Boolean attributes whose value equals their name are written minimized
          if (checkHtmlAttribute(elemName, nm, booleanAttrs) && nm.equalsIgnoreCase(attVal))
            continue;

          // A URI attribute is URL-encoded. For XSLT 2.0 and later with escape-uri-attributes set,
          // it is also normalized per RFC 2396.
          if (checkHtmlAttribute(elemName, nm, uriAttrs))
          {
            attVal = XMLUtil.encodeURL(attVal);

            if (xslOut.getXSLTVersion() >= 20 &&
               xslOut.getEscapeURIAttributes())
            {
               attVal = UnicodeUtil.normalize2RFC2396(attVal);
            }
          }
        }

        out.writeChars("=");
        out.write('"');
        // A null value is written as "".
        int size = (attVal==null) ? 0 : attVal.length();

        for (int j = 0; j < size; j++)
        {
          if (attVal.charAt(j) == '&')
          {
            // In HTML, "&{" is written unescaped, so "a&{b}" stays "a&{b}" while "a&b" becomes
            // "a&amp;b".
            if (outMethod == HTML && j+1 < size && attVal.charAt(j+1) == '{')
              out.write('&');
            else
              out.writeChars("&amp;");
          }
          else if (attVal.charAt(j) == '<')
            out.writeChars("&lt;");
          else if (attVal.charAt(j) == '"')
            out.writeChars("&quot;");
          else if (attVal.charAt(j) == '\r' && (outMethod == XML || outMethod == XHTML))
            out.writeChars("&#xD;");
          else if (attVal.charAt(j) == '\n' && (outMethod == XML || outMethod == XHTML))
            out.writeChars("&#xA;");
          else if (attVal.charAt(j) == '\t' && (outMethod == XML || outMethod == XHTML))
            out.writeChars("&#x9;");
          else
          if (!characterMapped)
            out.write(attVal.charAt(j));
          else
            write(attVal.charAt(j));
        }
        out.write('"');
      }
    }
  }

  /**
   * Pops elemNames and removes one indent level, matching the push and addIndent(1) in
   * startElement.
   */
  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException
  {
    try
    {
      if (outMethod == TEXT)
        return;

      out.addIndent(-1);
      if (cdataElements)
        elemNames.pop();

      if (outMethod == HTML)
      {
        scriptORstyle = false;

        // An HTML void element with no namespace, such as br, gets only its pending ">" and no end
        // tag: "<br>".
        if (emptyTags.get(localName.toLowerCase()) != null && uri.equals(""))
        {
          elemEmpty = false;
          textPrinted = false;
          writeClosingTag();
          return;
        }
      }

      // XHTML looks up emptyTags with the unchanged local name, so only lower-case void names
      // count as empty. Any other element is treated as non-empty.
      if (outMethod == XHTML)
      {
        if (emptyTags.get(localName) != null)
          elemEmpty = true;
        else
          elemEmpty = false;
      }

      // An element with no content still has its start tag open. HTML closes it and writes the end
      // tag: "<div></div>". XML writes "<a/>", and XHTML writes "<br />".
      if (elemEmpty)
      {
        if (outMethod == HTML)
        {
          writeClosingTag();
          out.writeChars("</");
          out.writeChars(qName);
          out.write('>');
        }
        else
        {
          if (outMethod == XHTML)
            out.writeChars(" ");
          out.writeChars("/>");
        }
      }
      else
      {
        if (!textPrinted)
        {
          // An XHTML element with no child elements, such as an empty p, closes its start tag and
          // ends on the same line: "<p></p>". Any other element without trailing text gets the end
          // tag on a new indented line.
          if (outMethod == XHTML && prevElem.equals(localName))
          {
            writeClosingTag();
            if (localName.equals("head") && xslOut.getIncludeContentType())
            {
              out.writeNewLine();
              out.writeIndent();
            }
          }
          else
          {
            out.writeNewLine();
            out.writeIndent();
          }
        }

        out.writeChars("</");
        out.writeChars(qName);
        out.write('>');
      }
      elemEmpty = false;
      textPrinted = false;
      needClosingTag = false;
    }
    catch (IOException e)
    {
      throw new SAXException(e.getMessage());
    }
  }

  /**
   * A comment before any element resolves an unknown method to XML. If normalization returns null,
   * nothing is written, although the pending start tag has already been closed.
   */
  @Override
  public void comment(char ch[], int start, int length) throws SAXException
  {
    try
    {
      if (outMethod == TEXT)
        return;

      if (outMethod == UNKNOWN)
      {
        outMethod = XML;
        printXMLDecl();
      }

      writeClosingTag();

      if (!textPrinted && !firstElement)
      {
        out.writeNewLine();
        out.writeIndent();
      }

      firstElement = false;
      elemEmpty = false;
      textPrinted = false;

      if (normalizationform != 65536)
      {
        ch = UnicodeUtil.normalizeUnicode(ch, start, length, normalizationform);
        if (ch == null)
        {
          return;
        }
        start = 0;
        length = ch.length;
      }
      out.writeChars("<!--");
      int end = start + length;
      // Comment text is copied unescaped and without the character map.
      for (int i=start; i<end; i++)
      {
        out.write(ch[i]);
      }
      out.writeChars("-->");
    }
    catch (IOException e)
    {
      throw new SAXException(e.getMessage());
    }
  }

  @Override
  public void processingInstruction(String target, String data)
      throws SAXException
  {
    // The two JAXP escaping instructions only toggle disableOutEsc and are never written. They are
    // handled before the TEXT check, so they also work for text output.
    if (target.equals("javax.xml.transform.disable-output-escaping"))
    {
      disableOutEsc = true;
      return;
    }

    if (target.equals("javax.xml.transform.enable-output-escaping"))
    {
      disableOutEsc = old_doe;
      return;
    }

    try
    {
      if (outMethod == TEXT)
        return;

      if (outMethod == UNKNOWN)
      {
        outMethod = XML;
        printXMLDecl();
      }

      writeClosingTag();

      if (!textPrinted && !firstElement)
      {
        out.writeNewLine();
        out.writeIndent();
      }

      firstElement = false;
      elemEmpty = false;
      textPrinted = false;

      out.writeChars("<?");
      out.writeChars(target);
      out.write(' ');
      out.writeChars(data);

      // HTML processing instructions end with ">", while the other methods use "?>".
      if (outMethod == HTML)
        out.writeChars(">");
      else
        out.writeChars("?>");
    }
    catch (IOException e)
    {
      throw new SAXException(e.getMessage());
    }
  }

  @Override
  public void characters(char ch[], int start, int length)
      throws SAXException
  {
    // Set first, so even text that is later dropped counts as content for endElement's empty-tag
    // check.
    elemEmpty = false;
    textPrinted = true;

    if (normalizationform != 65536)
    {
      ch = UnicodeUtil.normalizeUnicode(ch, start, length, normalizationform);
      if (ch == null)
      {
        return;
      }
      start = 0;
      length = ch.length;
    }

    try {

      writeClosingTag();

    // Whitespace-only text does not decide the method. Unless printWS is set, it is dropped. Any
    // other character selects XML and prints the declaration.
    if (outMethod == UNKNOWN)
    {
      boolean onlyws = true;

      for (int i=start; i<start+length; i++)
        if (!XMLUtil.isWhiteSpaceChar(ch[i]))
        {
          onlyws = false;
          break;
        }

      if (!onlyws)
      {
        outMethod = XML;
        printXMLDecl();
      }
      else if (!printWS)
        return;
    }
    int end = start + length;
    // Text output, disabled escaping, HTML script or style content, and printWS all write the
    // characters raw, applying only the character map.
    if (outMethod == TEXT || disableOutEsc || scriptORstyle || printWS)
    {
      for (int i=start; i<end; i++)
      {
        if (!characterMapped)
          out.write(ch[i]);
        else
          write(ch[i]);
      }
      return;
    }

    if (cdataElements && !elemNames.empty() &&
        xslOut.checkCDATASectionElement((String)elemNames.peek()))
    {
      out.writeChars("<![CDATA[");
      for (int i=start; i<end; i++)
      {
        // The i > 1 test keeps the look-back within the array. Traced: "a]]>b" becomes
        // "<![CDATA[a]]]]><![CDATA[>b]]>".
        if (ch[i] == '>' && i > 1)
        {
          // Split the section so that "]]>" never appears inside it
          if (ch[i-1] == ']' && ch[i-2] == ']')
            out.writeChars("]]><![CDATA[");
          out.write('>');
        }
        else
        {
          if (!characterMapped)
            out.write(ch[i]);
          else
            write(ch[i]);
        }
      }
      out.writeChars("]]>");
      return;
    }

    for (int i=start; i<end; i++)
    {
      if (ch[i] == '&')
        out.writeChars("&amp;");
      else if (ch[i] == '<')
        out.writeChars("&lt;");
      else if (ch[i] == '>' && i > 1)
      {
        if (outMethod==HTML ||
            (ch[i-1] == ']' && ch[i-2] == ']'))
          out.writeChars("&gt;");
        else
          out.write('>');
      }
      else if (ch[i] == 160)
      {
        if (outMethod == HTML || outMethod == XHTML)
          out.writeChars("&nbsp;");
        else
        {
          if (!characterMapped)
            out.write(ch[i]);
          else
            write(ch[i]);
        }
      }
      else
        if (!characterMapped)
          out.write(ch[i]);
        else
          write(ch[i]);
    }
    }
    catch (IOException e)
    {
      throw new SAXException(e.getMessage());
    }
  }

  /**
   * Returns true when the attribute is listed and the element name occurs anywhere in its
   * comma-separated element list. The match is by substring, using indexOf.
   */
  private boolean checkHtmlAttribute(String elemName, String attrName, Hashtable attrHash)
  {
    String value;

    if ((value = (String)attrHash.get(attrName)) != null)
    {
      if (value.indexOf(elemName) != -1)
        return true;
    }
    return false;
  }

  /**
   * True for the inline HTML tags listed below, before which startElement adds no newline.
   */
  private boolean checkHtmlIndentTag(String tag)
  {
    if (hasHtmlIndentTag.get(tag) != null)
      return true;

    return false;
  }

  /**
   * Writes the replacement characters that XMLUtil.mappingChars returns for this character under
   * the stylesheet's character maps.
   */
  private void write(char currentChar) throws IOException
  {
    char[] o_chrs = XMLUtil.mappingChars(currentChar, mappings);

    for (int j=0; j<o_chrs.length; j++)
      out.write(o_chrs[j]);
  }

  /**
   * Called before any output that may follow a start tag. It writes the pending ">" at most once.
   */
  private void writeClosingTag() throws IOException
  {
    if (needClosingTag)
    {
      out.writeChars(">");
      needClosingTag = false;
    }
  }

  /**
   * Keys are lower case and are matched against the lower-cased local name.
   */
  private static Hashtable hasHtmlIndentTag = new Hashtable();

  static
  {
    hasHtmlIndentTag.put("tt", "tt");
    hasHtmlIndentTag.put("i", "i");
    hasHtmlIndentTag.put("b", "b");
    hasHtmlIndentTag.put("big", "big");
    hasHtmlIndentTag.put("small", "small");
    hasHtmlIndentTag.put("em", "em");
    hasHtmlIndentTag.put("strong", "strong");
    hasHtmlIndentTag.put("dfn", "dfn");
    hasHtmlIndentTag.put("code", "code");
    hasHtmlIndentTag.put("samp", "samp");
    hasHtmlIndentTag.put("kbd", "kbd");
    hasHtmlIndentTag.put("var", "var");
    hasHtmlIndentTag.put("cite", "cite");
    hasHtmlIndentTag.put("abbr", "abbr");
    hasHtmlIndentTag.put("acronym", "acronym");
    hasHtmlIndentTag.put("a", "a");
    hasHtmlIndentTag.put("img", "img");
    hasHtmlIndentTag.put("object", "object");
    hasHtmlIndentTag.put("br", "br");
    hasHtmlIndentTag.put("script", "script");
    hasHtmlIndentTag.put("map", "map");
    hasHtmlIndentTag.put("q", "q");
    hasHtmlIndentTag.put("sub", "sub");
    hasHtmlIndentTag.put("sup", "sup");
    hasHtmlIndentTag.put("span", "span");
    hasHtmlIndentTag.put("bdo", "bdo");
    hasHtmlIndentTag.put("input", "input");
    hasHtmlIndentTag.put("select", "select");
    hasHtmlIndentTag.put("textarea", "textarea");
    hasHtmlIndentTag.put("label", "label");
    hasHtmlIndentTag.put("button", "button");
    hasHtmlIndentTag.put("u", "u");
    hasHtmlIndentTag.put("s", "s");
    hasHtmlIndentTag.put("strike", "strike");
    hasHtmlIndentTag.put("applet", "applet");
    hasHtmlIndentTag.put("font", "font");
    hasHtmlIndentTag.put("basefont", "basefont");
    hasHtmlIndentTag.put("iframe", "iframe");
  }

  /**
   * HTML void elements. HTML output lower-cases the local name before the lookup, while XHTML
   * output uses it as given.
   */
  private static Hashtable emptyTags = new Hashtable(20);
  static
  {
    emptyTags.put("area", "area");
    emptyTags.put("base", "base");
    emptyTags.put("basefont", "basefont");
    emptyTags.put("br", "br");
    emptyTags.put("col", "col");
    emptyTags.put("frame", "frame");
    emptyTags.put("hr", "hr");
    emptyTags.put("img", "img");
    emptyTags.put("input", "input");
    emptyTags.put("isindex", "isindex");
    emptyTags.put("link", "link");
    emptyTags.put("meta", "meta");
    emptyTags.put("param", "param");
  }

  /**
   * Maps each attribute name to the elements where it is boolean. The value is a comma-separated
   * list searched by checkHtmlAttribute.
   */
  private static Hashtable booleanAttrs = new Hashtable(20);
  static
  {
    booleanAttrs.put("checked", "input");
    booleanAttrs.put("compact", "dir, menu, dl, ol, ul");
    booleanAttrs.put("declare", "object");
    booleanAttrs.put("defer", "script");
    booleanAttrs.put("disabled", "button, input, optgroup, option, select, textarea");
    booleanAttrs.put("ismap", "img");
    booleanAttrs.put("multiple", "select");
    booleanAttrs.put("nohref", "area");
    booleanAttrs.put("noresize", "frame");
    booleanAttrs.put("noshade", "hr");
    booleanAttrs.put("nowrap", "td, th");
    booleanAttrs.put("readonly", "textarea, input");
    booleanAttrs.put("selected", "option");
  }

  /**
   * Maps each attribute name to the elements where its value is a URI and gets URL-encoded in HTML
   * and XHTML output.
   */
  private static Hashtable uriAttrs = new Hashtable(20);
  static
  {
    uriAttrs.put("action", "form");
    uriAttrs.put("archive", "object");
    uriAttrs.put("background", "body");
    uriAttrs.put("cite", "blockquote, del, ins");
    uriAttrs.put("classid", "object");
    uriAttrs.put("codebase", "object, applet");
    uriAttrs.put("data", "object");
    uriAttrs.put("href", "a, area, base");
    uriAttrs.put("longdesc", "img, frame");
    uriAttrs.put("profile", "head");
    uriAttrs.put("src", "script, input, frame, img");
    uriAttrs.put("usemap", "img, input");
  }

}
