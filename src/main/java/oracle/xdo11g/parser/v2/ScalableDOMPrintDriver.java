/*
 * Writes XML elements to the output, streaming an element from its InfosetReader when its node
 * flags allow and otherwise handing it to the inherited DOM printing. The streaming path writes a
 * start tag from the reader's current event, then advances event by event, recursing for child
 * elements and dispatching other events to small writers until the matching end event. Namespace
 * state is shared through inherited fields: nsVector, prefixVector and prefixCount are saved when
 * a start tag begins and restored at its end tag. nsDeclToPrint is cleared per element, and
 * prevSize is recorded for printNsDecls.
 */
package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Enumeration;

import javax.xml.namespace.QName;

import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.util.QxName;

public class ScalableDOMPrintDriver extends XMLPrintDriver
{
/*
 * Print driver that can stream elements of a scalable DOM from their
 * infoset reader.
 */

  public ScalableDOMPrintDriver(Writer w)
  {
    super(w);
  }

  public ScalableDOMPrintDriver(PrintWriter w)
  {
    super(w);
  }

  public ScalableDOMPrintDriver(OutputStream os)
  {
    super(os);
  }

  @Override
  public void printElement(XMLElement elem, boolean doFirstElem)
    throws IOException
  {
    // Streaming is used only when node flag 2048 is set and flag 64 is clear. doFirstElem matters
    // only on the superclass path.
    if (elem.isNodeFlag(2048) &&
        !elem.isNodeFlag(64))
    {
      // Stream the element from its infoset reader
      InfosetReader reader = elem.xdkGetReader();
      // Seeking to the element's offset makes the start event current, which the private
      // printElement reads attributes and the name from.
      reader.seek(elem.xdkGetOffset());
      printElement(reader);
    }
    else
      // Process standard DOM
      super.printElement(elem, doFirstElem);
  }

  private void printElement(InfosetReader rd)
    throws IOException
  {
    // These output settings are put back when the end tag is written, so a child's changes do not
    // leak into its parent.
    boolean wasMixed = out.mixed;
    boolean isEmpty = true;
    int outStyle = out.getOutputStyle();

    // Remember the namespace state to restore it at the end tag.
    int prevLevel = nsVector.size();
    int prevNsDeclSize = this.prefixCount;
    // printNsDecls reads this field. It must run before any child is printed, because the
    // recursive call overwrites prevSize.
    prevSize = prevLevel;
    nsDeclToPrint.clear();

    out.writeIndent();
    out.writeChars("<");

    SAXAttrList attrs = (SAXAttrList)rd.getAttributes();
    scanNSDecls(attrs);
    QName qname = rd.getQName();
    String qName = ((QxName)qname).getQName();
    String prefix = qname.getPrefix();
    String name = qname.getLocalPart();
    // A null result means the original qName is written unchanged. An empty string means the name
    // is written with no prefix. Any other value replaces the element's prefix; the same choice is
    // repeated for the end tag.
    String fixedPrefix = checkConflicts(prefix,
                                        qname.getNamespaceURI(), true);

    if (fixedPrefix == null)
      out.writeChars(qName);
    else
    {
      if (!fixedPrefix.equals(""))
      {
        out.writeChars(fixedPrefix);
        out.write(':');
      }
      out.writeChars(name);
    }

    printAttributes(attrs);
    printNsDecls();

    // The event right after the start decides the form of the tag. An immediate end event leaves
    // isEmpty true, so the tag closes as "/>" and the indent is never raised.
    rd.next();
    int next = rd.getEventType();

    // 2: end of element
    if (next != 2)
    {
      out.writeChars(">");
      isEmpty = false;
      // mixed stays true while the content is written and is reset to wasMixed at the end tag.
      out.mixed = true;
      out.writeNewLine();

      out.addIndent(1);
    }

    // Loop through children of this tag.
    while (true)
    {
      switch (next)
      {
        case 1: // start of element
          // The recursive call returns with its own end event still current. The next() at the
          // bottom of the loop then moves past it.
          printElement(rd);
          break;

        case 2: // end of element
          // Write closing Element; only a start tag written with '>' raised the indent.
          if (!isEmpty)
          {
            out.addIndent(-1);
            out.writeIndent();
          }
          out.mixed = wasMixed;
          if (isEmpty)
            out.writeChars("/>");
          else
          {
            out.writeChars("</");
            if (fixedPrefix == null)
              out.writeChars(qName);
            else
            {
              if (!fixedPrefix.equals(""))
              {
                out.writeChars(fixedPrefix);
                out.write(':');
              }
              out.writeChars(name);
            }
            out.writeChars(">");
          }
          out.writeNewLine();
          out.setOutputStyle(outStyle);
          out.flush();
          // Truncating to the saved sizes drops the namespace entries added for this element's
          // scope before control returns to the parent.
          this.prefixCount = prevNsDeclSize;
          nsVector.setSize(prevLevel);
          prefixVector.setSize(prevLevel);

          return;

        case 3: // processing instruction
          printPI(rd);
          break;

        case 4: // text
          printText(rd);
          break;

        case 6: // white space
          printSpace(rd);
          break;

        case 5: // comment
          printComment(rd);
          break;

        case 12: // CDATA section
          printCDATA(rd);
          break;

        case 9: // entity reference
          printEntityReference(rd);
          break;

        default:
          break;
      }

      // Advances past the event just handled. The loop ends only through the return at an end
      // event.
      rd.next();
      next = rd.getEventType();
    }
  }


  private void scanNSDecls(SAXAttrList attrs)
    throws IOException
  {
    // For an attribute with prefix "xmlns", the stored name is the declared prefix. A bare "xmlns"
    // attribute registers the empty prefix. Other attributes are ignored here.
    int length = attrs.count;
    for (int i = 0; i < length; ++i)
    {
      String uri = attrs.name[i];
      String prefix = attrs.prefix[i];
      String value = attrs.values[i];

      if ("xmlns".equals(prefix))
        addNsDeclPrinted(uri, value);
      else if ("xmlns".equals(uri))
        addNsDeclPrinted("", value);
    } // for (int i = 0; i < length; ++i)
  }

  private void printAttributes(SAXAttrList attrs)
    throws IOException
  {
    int length = attrs.count;
    String uri;
    String lName;
    String apref;
    String qName;
    for (int i = 0; i < length; ++i)
    {
      uri = attrs.namespace[i];
      lName = attrs.name[i];
      apref = attrs.prefix[i];
      qName = attrs.qname[i];
      // Namespace declarations are written here as ordinary attributes. Their keys are removed
      // from nsDeclToPrint so that printNsDecls does not write them a second time.
      if ("xmlns".equals(apref))
        nsDeclToPrint.remove(lName);
      else if ("xmlns".equals(lName))
        nsDeclToPrint.remove("");
      else
        if ((uri != null) && !uri.equals(""))
          apref = checkConflicts(apref, uri, false);
        else
          apref = null;

      // The namespace handling above runs even for attributes that are then skipped here.
      if (attrs.specified[i] || printAllAttrs)
      {
        out.write(' ');

        if (apref == null)
          out.writeChars(qName);
        else
        {
          if (!apref.equals(""))
          {
            out.writeChars(apref);
            out.write(':');
          }
          out.writeChars(lName);
        }

        out.write('=');
        out.write('"');

        String val = attrs.values[i];
        if (val != null)
        {
          int valLen = val.length();
          char[] valSb = new char[valLen];
          val.getChars(0, valLen, valSb, 0);
          // CR, LF and TAB become character references so that attribute-value normalization on
          // re-parsing does not turn them into spaces, e.g. a<TAB>b becomes a&#x9;b. '>' is left
          // as is because the value is quoted with '"'.
          for (int j = 0; j < valLen; ++j)
          {
            if (valSb[j] == '&')
              out.writeChars("&amp;");
            else if (valSb[j] == '<')
              out.writeChars("&lt;");
            else if (valSb[j] == '\"')
              out.writeChars("&quot;");
            // control characters are written as &#xD; &#xA; &#x9;
            else if (valSb[j] == '\r')
              out.writeChars("&#xD;");
            else if (valSb[j] == '\n')
              out.writeChars("&#xA;");
            else if (valSb[j] == '\t')
              out.writeChars("&#x9;");
            else
              out.write(valSb[j]);
          }
        }

        out.write('\"');
        out.flush();
      }
    }
  }

  private void printNsDecls()
    throws IOException
  {
    Enumeration keyList = nsDeclToPrint.keys();
    while (keyList.hasMoreElements())
    {
      String nsName = (String)keyList.nextElement();
      String value = (String)nsDeclToPrint.get(nsName);
      // 1: already printed at this level
      if (lookupNsDecl(nsName, value, prevSize) == 1)
        continue;

      out.write(' ');
      out.writeChars("xmlns");
      if (!(nsName == null || nsName.equals("")))
      {
        out.write(':');
      }
    
      // For the default namespace nsName is empty, so the result is a bare xmlns="...".
      out.writeChars(nsName);
      out.write('=');
      out.write('\"');
      if (value != null)
        out.writeChars(value);
      out.write('\"');
      out.flush();
    }
  }

  private void printText(InfosetReader rd)
    throws IOException
  {
    char[] data = rd.getData();
    int length = rd.getDataLength();
    for (int i = rd.getDataStart(); i < length; ++i)
    {
      if (data[i] == '&')
        out.writeChars("&amp;");
      else
        if (data[i] == '<')
          out.writeChars("&lt;");
        else
        {
          // '>' is escaped only after "]]", so "]]>" never appears in character data, e.g. a]]>b
          // becomes a]]&gt;b. The i > 1 test keeps data[i - 2] in range.
          if (i > 1 && data[i] == '>')
          {
            if (data[i - 1] == ']' && data[i - 2] == ']')
              out.writeChars("&gt;");
            else
              out.write('>');
          }
          else
            out.write(data[i]);
        }
    }
    out.flush();
  }

  private void printSpace(InfosetReader rd)
    throws IOException
  {
    // Whitespace is escaped in the same way as text.
    printText(rd);
  }

  private void printComment(InfosetReader rd)
   throws IOException
  {
    out.writeIndent();
    out.writeChars("<!--");
    char[] data = rd.getData();
    int length = rd.getDataLength();
    // The comment body is copied without any escaping.
    for (int i = rd.getDataStart(); i < length; ++i)
      out.write(data[i]);
    out.writeChars("-->");
    out.writeNewLine();
    out.flush();
  }

  private void printCDATA(InfosetReader rd)
   throws IOException
  {
    out.writeIndent();
    out.writeChars("<![CDATA[");
    char[] data = rd.getData();
    int length = rd.getDataLength();
    for (int i = rd.getDataStart(); i < length; ++i)
      out.write(data[i]);
    out.writeChars("]]>");
    out.writeNewLine();
    out.flush();
  }

  private void printPI(InfosetReader rd)
    throws IOException
  {
    out.writeIndent();
    // The PI target and its value are joined by a single space.
    out.writeChars("<?" + rd.getQName().getLocalPart() + " " + rd.getValue() + "?>");
    out.writeNewLine();
    out.flush();
  }

  private void printEntityReference(InfosetReader rd)
    throws IOException
  {
    // Written inline without indentation or a newline, so that neighbouring text stays intact.
    out.writeChars("&" + rd.getQName().getLocalPart() + ";");
    out.flush();
  }
}
