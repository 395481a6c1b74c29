package oracle.xdo11g.parser.v2;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.NamedNodeMap;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Validating parser. Names that may legally be declared after their first use (elements, IDs,
 * entities, notations) are queued in nameCheck and reported by checkNames.
 */
class ValidatingParser extends NonValidatingParser
  implements XMLConstants
{
  /**
   * @serial A list of names that must be validated after the DTD has been
   * completely parsed.
   */
  transient NameCheck nameCheck;

  /**
   * @serial A list of ID's that were encountered during the parse.
   */
  transient Hashtable ids;

  /**
   * valMode 1 is what pushState tests when choosing the severity of undeclared-element errors.
   */
  public ValidatingParser()
  {
    if (reader != null)
      reader.valMode = 1;
  }

  public ValidatingParser(NonValidatingParser psr)
  {
    super(psr);
  }

  void init() throws SAXException, IOException
  {
    // Deferred names and IDs from an earlier parse must not carry over.
    super.init();
    this.nameCheck = null;
    this.ids = null;
  }

  void reset()
  {
    super.reset();
    this.nameCheck = null;
    this.ids = null;
  }

  void parseRootElement() throws XMLParseException, SAXException, IOException
  {
    /*
     * Parse the document's root element.
     */
    if (reader.tryRead(0x3c))
    {
      String rootTagName = parseElement();
      // When the DTD names a root tag, the actual root element must match it; otherwise error 130
      // is reported.
      if (dtd.getRootTag() != null && !rootTagName.equals(dtd.getRootTag()))
      {
        err.error0(130, 1);
      }
    }
    else
    {
      err.error0(108, 0);
      err.flushErrors1();
    }
  } // parseRootElement

  XMLEntity parseEntityDecl() throws XMLParseException, SAXException, IOException
  {
    /*
     * Parse a entity declaration/definition.
     */
    XMLEntity result = super.parseEntityDecl();

    // -- add notation name if unknown
    if ((result.getNotationName() != null) &&
        ((XMLNotation)dtd.findNotation(result.getNotationName()) == null))
    {
      // The notation of an unparsed entity may be declared later in the DTD, so the check is
      // deferred.
      addNameCheck(result.getNotationName(), reader, 12);
    }

    return result;
  } // parseEntityDecl

  ElementDecl parseAttlistDecl() throws XMLParseException, SAXException, IOException
  {
    ElementDecl atd = super.parseAttlistDecl();

    // -- add element name to be checked if element is entered that is not declared
    if (atd.isNodeFlag(65536))
      addNameCheck(atd.getNodeName(), reader, 1);

    return atd;
  } // parseAttlistDecl

  AttrDecl parseAttrDecl(ElementDecl ed) throws XMLParseException, SAXException, IOException
  {
    AttrDecl atr = super.parseAttrDecl(ed);

    switch (atr.atttype)
    {
      case 1: // ID
        /* 3.3 A name cannot be declared with more than one ID attribute type. */

        if (ed.isNodeFlag(131072))
          // Error: Element already had ID declared.
          err.error0(132, 1);
        else
          ed.setNodeFlag(131072);
        break;
      case 8: // NOTATION
        {
          Vector notations = atr.getEnumerationValues();
          int n = notations.size();
          // Check if each notation entity was declared
          for (int i = 0; i < n; i++)
          {
            String value = (String)notations.elementAt(i);
            XMLNotation ne = (XMLNotation)dtd.findNotation(value);
            if (ne == null)
            {
              // trigger error later if notation not declared
              addNameCheck(value, reader, 12);
            }
          }
        }
    } // switch

    // An ID attribute may not carry attpres 3 (#FIXED) or attpres 0.
    if (((atr.attpres == 3) ||
         (atr.attpres == 0)) &&
        (atr.atttype == 1))
    {
      // Error: ID attribute with a fixed or default value
      err.error0(134, 1);
    }
    return atr;
  } // parseAttrDecl

  void parseText() throws XMLParseException, SAXException, IOException
  {
    /** non-validating parser can have contextless scans of markup, but
     * this code keeps track of PCDATA events, possibly allow to interleave
     * them wit ignoreable spaces if the content model specifies
     */

    if (currentState.ed == null)
    {
      super.parseText();
      return;
    }

    /* Parse Text segment. */
    char[] wsstring = reader.scanWhiteSpace(charLimits);

    if (charLimits[1] != 0)
    {
      // With standalone="yes", whitespace in element-only content (type 4) of an element carrying
      // flag 128 raises error 145.
      if (currentState.ed.getContentType() == 4 &&
          reader.isStandalone() && currentState.ed.isNodeFlag(128))
        err.error1(145, 1, currentState.qname);

      // interleave WS and non-WS PCDATA if content model allows
      if (isMarkup() && preserveWS != 0 && currentState.ed.getContentType() == 4)
        cntHandler.ignorableWhitespace(wsstring, charLimits[0], charLimits[1]);
      else
        cntHandler.characters(wsstring, charLimits[0], charLimits[1]);
    }

    boolean[] bool = new boolean[1];
    bool[0] = false;

    // Chunks keep arriving while charChunks is set and bool[0] stays false; an empty chunk ends
    // the text.
    do
    {
      char[] string = reader.scanChars(charLimits, charChunks, bool);

      if (charLimits[1] == 0)
        return;

      reportCharacters(string, charLimits[0], charLimits[1]);
    }
    while (charChunks && !bool[0]);

    return;
  }

  AttrDecl parseAttr() throws XMLParseException, SAXException, IOException
  {
    AttrDecl decl = super.parseAttr();

    if (decl == null)
    {
      /* Error: Attribute not declared. */
      if (parseAttrParts[0] != "")
        err.error1(137, doctypePresent ? 1 : 2,
                   parseAttrParts[0] + ":" + parseAttrParts[1]);
      else
        err.error1(137, doctypePresent ? 1 : 2,
                   parseAttrParts[1]);
    }
    return decl;
  }

  void checkDefaultAttributes() throws XMLParseException, SAXException
  {
    /*
     * Default atribute checking (default retrieval, standalone checking).
     */

    if (currentState.ed == null)
      return;

    // First pass: record the specified attributes by qualified name and copy their declared types
    // into attrType. Second pass: handle the declarations that were not specified.
    Hashtable foundAttr = new Hashtable(20);
    NamedNodeMap al = currentState.ed.getAttrDecls();

    /* Put all specified attributes into a hash. */
    if (al != null)
    {
      SAXAttrList attrlist = currentState.attrlist;

      for (int i = 0; i < attrlist.count; i++)
      {
        foundAttr.put(attrlist.qname[i], attrlist.qname[i]) ;

        AttrDecl d = (AttrDecl)al.getNamedItem(attrlist.qname[i]);

        if (d != null)
          currentState.attrlist.attrType[i] = d.atttype;
      }

      int n = al.getLength();

      /* Compare attribute decl's to specified attributes. */
      for (int i = 0; i < n; i++)
      {
        AttrDecl decl = (AttrDecl)al.item(i);
        String names = decl.getNodeName();

        if (foundAttr.get(names) == null)
        {
          // attpres 1 (#REQUIRED) with no value raises error 138.
          if (decl.attpres == 1)
            /* Error: required attribute not specified. */
            err.error1(138, 1, names);

          String val = decl.getDefaultValue();

          if (val != null)
          {
            /** 6.1 Attribute values that are used must be declared */
            if (reader.isStandalone() && decl.isNodeFlag(128))
              /* Error: Externally declared attribute values are not used,
               * but needed (standalone="yes" is in effect). */
              err.error1(137, 1, names);

            /** IDREF values must refer to declared IDs */
            if (decl.atttype == 2)
              if (findID(val) == null)
                addNameCheck(val, reader, 2);

            /** Same for each token of IDREFS */
            if (decl.atttype == 3)
            {
              /* We parsed ID/IDREF values into multiple ID/IDREFs, do the same
               * here. */
              int start = 0;
              int index = 0;

              // IDREFS defaults are split on single spaces, e.g. "a b c" gives a, b and c; each
              // one is queued if no matching ID has been seen yet.
              do
              {
                String subString;

                index = val.indexOf(0x20, start);

                if (index == -1)
                  subString = val.substring(start, val.length());
                else
                {
                  subString = val.substring(start, index);
                  start = index + 1;
                }

                if (findID(subString) == null)
                  addNameCheck(subString, reader, 2);
              }
              while (index != -1);
            }

            /*
             * Note: An ID attribute can't have a default value so we don't
             * check for that condition here.
             */
            String ln = XMLUtil.getLocalName(names);
            String fix = XMLUtil.getPrefix(names);
            addNamespaceDef(fix, ln, val);
            // Defaulted attributes are added with specified = false.
            currentState.attrlist.addAttr(fix, ln, names, val, false, decl.atttype);
          }
        }
      }
    }
  } // checkDefaultAttributes()

  String normalizeAttrValue(String val, AttrDecl attr, boolean fromDefault)
    throws XMLParseException, SAXException, IOException
  {
    // Non-CDATA values are re-scanned token by token, which strips leading and trailing whitespace
    // and joins tokens with one space, e.g. NMTOKENS "  a   b " becomes "a b".
    String result = val;

    // type 0 (CDATA) needs no normalization
    if (attr != null && attr.atttype != 0)
    {
      /** 3.3 Attribute-values Values of the different attribute types are
       * subject to the following validity constraints. */

      XMLCharReader creader = new XMLCharReader(val, reader.getSystemId(), reader.getPublicId() );

      /** Part of the work of preparing the reader for parsing nested entities.
       * Attribute values might be wrapped into entites when parsed. */
      reader.syncCurrentPos();
      creader.setPrevReader(reader.input);

      /** Encapsulate the attribute value into an XMLReader */
      XMLReader vreader = new XMLReader(dtd, err, entResolver, true);
      vreader.attrReader = true;
      vreader.pushXMLReader(creader);

      /** At this point, name references may refer to undeclared IDs.*/
      /** This error can be checked at the end of parsing. */
      result = new String();
      vreader.skipWhiteSpace();
      String temp ;

      switch (attr.atttype)
      {
        case 1: // ID
          temp = vreader.scanQName();
          /** 3.3 ID An ID attribute value must not appear more than once per
           * document */

          Object found = findID(temp);

          if (found != null)
            /* Error: ID value specified more than once. */
            err.error1(139, 1, temp);
          // The ID is recorded even when it is a duplicate.
          addID(temp);
          result = temp;
          break;
        case 3: // IDREFS
          /** Loop over subtokens to check each one. */
        {
          while (true)
          {
            temp = vreader.scanQName();
            result = result.concat(temp);

            /* Add value to check list unless we're normalizing a default value,
             * in which case we already know the result. */
            if (!fromDefault && ((findID(temp)) == null))
              addNameCheck(temp, reader, 2);

            if (vreader.skipWhiteSpace() && !vreader.isEOF())
              result = result.concat(" ");
            else
              break;
          }
        }
        break;
        case 2: // IDREF

          temp = vreader.scanQName();
          result = temp;

          /* Add value to check list unless we're normalizing a default value,
           * in which case we already know the result. */
          if (!fromDefault && ((findID(temp)) == null))
            addNameCheck(temp, reader, 2);
          break;
        case 4: // ENTITY

          temp = vreader.scanQName();
          result = temp;

          XMLEntity entity = (XMLEntity)dtd.findEntity(result, false);

          /* Queue up a check for an entity name later */
          if (entity == null)
          {
            // An entity used in a default may still be declared later in the DTD, so the check is
            // deferred; in element content a missing entity is an error right away.
            if (fromDefault)
              addNameCheck(result, reader, 6);
            else
              err.error1(105, 1, result);
          }
          else if (entity.getNotationName() == null)
            /** from default: 5.10
             *nonvalidating: 4.24 */
            err.error1(105, 1, result);
          break;
        case 5: // ENTITIES

          while (true)
          {
            temp = vreader.scanQName();
            result = result.concat(temp);
            entity = (XMLEntity)dtd.findEntity(temp, false);

            if (entity == null)
            {
              if (fromDefault)
                addNameCheck(temp, reader, 6);
              else
                err.error1(105, 1, temp);
            }
            else if (entity.getNotationName() == null)
              err.error1(105, 1, temp);

            if (vreader.skipWhiteSpace() && !vreader.isEOF())
              result = result.concat(" ");
            else
              break;

          }
          break;
        case 6: // NMTOKEN
          result = vreader.scanNmToken();
          break;
        case 7: // NMTOKENS
        {
          while (true)
          {
            temp = vreader.scanNmToken();
            result = result.concat(temp);

            if (vreader.skipWhiteSpace() && !vreader.isEOF())
              result = result.concat(" ");
            else
              break;
          }
        }
        break;
        case 9: // enumeration
        case 8: // NOTATION
          if (attr.atttype == 8)
            result = vreader.scanQName();
          else
            result = vreader.scanNmToken();

          Vector values = attr.getEnumerationValues();

          /** Scan and check map value against given names. */
          boolean isValue = false;
          for (int vi = 0; vi < values.size(); vi++)
          {
            Object value = values.elementAt(vi);
            if (value.equals(result))
            {
              isValue = true;
              break;
            }

          }
          // The value must be one of the declared enumeration or notation names.
          if (!isValue)
            err.error1(141, 1, result);
          break;
        default:

          /*
           * Let's assert that all AttrDecl types are covered above.
           */
          err.error0(142, 0);
          err.flushErrors1();
      }

      /** Skip trailing white space. */
      vreader.skipWhiteSpace();

      /** Report error if something left inside after scanning a single value */
      if (!vreader.isEOF())
        err.error0(143, 1);

      /**
       * Standalone normalization.
       * 2.8 There is an internal entity corresponding to each character defined
       * by the predefined general entity declarations described in section 4.6
       * 2.9 Standalone documents are those which do not require information from
       * an external DTD for full application processing, and such documents must
       * have the declaration "standalone='yes'".
       */
      if (reader.isStandalone() && attr.isNodeFlag(128)
          && !val.equals(result))
        /**
         * Error: externally declared attribute values are used during
         * normalization when standalone="yes" in the XML declaration.
         */
        err.error1(137, 1, attr.getNodeName());
    }
    /**
     * 3.3.3 If the declaration is #FIXED and the element has an attribute
     * with a different value, declared error
     */
    if (!fromDefault &&
        attr != null &&
        attr.attpres == 3 &&
        !result.equals(attr.getDefaultValue()))
      err.error1(144, 1, result);

    // Errors are located at the main reader again before returning.
    err.setLocator(reader);
    return result;
  } // normalizeAttrValue()

  void reportCharacters(char[] string, int start, int length)
    throws XMLParseException, SAXException, IOException
  {
    if (currentState.ed != null &&
        (currentState.ed.checkContent(currentState, "PCDATA")) == false)
    {
      Vector expect = currentState.ed.expectedElements(currentState.state);

      if (expect.isEmpty())
        err.error1(145, doctypePresent ? 1 : 2,
                   currentState.qname);
      else
        err.error2(146, doctypePresent ? 1 : 2,
                   currentState.qname, expect.toString());
    }
    super.reportCharacters(string, start, length);
  } // reportCharacters

  void pushState(String qNamespace, String name, String qname)
    throws XMLParseException, SAXException, IOException
  {
    /*
     * Parse root element, or internal child element.
     */
    if (stateIndex != -1 &&
        currentState.ed != null &&
        !currentState.ed.checkContent(currentState, qname))
    {
      Vector expect = currentState.ed.expectedElements(currentState.state);
      if (expect.isEmpty())
        err.error2(147, doctypePresent ? 1 : 2,
                   qname, currentState.ed.getNodeName());
      else
        err.error3(148, doctypePresent ? 1 : 2,
                   qname, currentState.ed.getNodeName(), expect.toString());
    }

    super.pushState(qNamespace, name, qname);
    ElementDecl d = currentState.ed;
    // An element with no declaration, or whose declaration lacks flag 65536, raises error 149.
    // Without a DOCTYPE the severity is 2 only when valMode is 1.
    if (d == null || !d.isNodeFlag(65536))
      err.error1(149, doctypePresent ? 1 :
                   (reader.valMode != 1 ? 1 : 2), qname);
  } // pushState

  ParserState popState() throws XMLParseException, SAXException, IOException
  {
    // Before the element is popped, its content must have reached an accepting state of the
    // content model.
    if (currentState.ed != null &&
        currentState.ed.checkAcceptState(currentState) == false)
    {
      Vector expect = currentState.ed.expectedElements(currentState.state);
      err.error2(150, doctypePresent ? 1 : 2, currentState.qname, expect.toString());
    }
    return super.popState();
  } // popState

  /**
   * Queue up a name for later checking
   */
  final void addNameCheck(String name, XMLReader r, int type)
  {
    // Entries are prepended, so checkNames reports them in reverse order of discovery; each entry
    // also serves as the error locator.
    nameCheck = new NameCheck(nameCheck, name, r, type);
  } // addNameCheck

  void checkNames(XMLError err) throws XMLParseException
  {
    // The caller's locator is restored after all deferred names are reported. Entry types other
    // than 1, 2, 6 and 12 are ignored.
    Locator save = err.getLocator();

    for (NameCheck nc = nameCheck; nc != null; nc = nc.next)
    {
      err.setLocator(nc);
      switch (nc.type)
      {
        case 1: // element
          if (dtd.findElementDecl(nc.name) == null)
            /* Error: required element not specified. */
            err.error1(107, 1, nc.name);
          break;
        case 2: // ID
          if (findID(nc.name) == null)
            /* Error: ID reference/s not specified. */
            err.error1(140, 1, nc.name);
          break;
        case 6: // entity
        {
          XMLEntity e = (XMLEntity)dtd.findEntity(nc.name, false);
          if ((e == null) || (e.getNotationName() == null))
            /** from default: 5.10
             * nonvalidating: 4.24 */
            err.error1(105, 1, nc.name);
        }
        break;
        case 12: // notation
          if (dtd.findNotation(nc.name) == null)
            /* Error: notation not specified  */
            err.error1(106, 1, nc.name);
          break;
      }
    }

    err.setLocator(save);
  } // checkNames

  private void addID(String s)
  {
    // The table is created on the first ID; until then findID returns null.
    if (ids == null)
      ids = new Hashtable(20);
    ids.put(s, s);
  } // addID ()

  private Object findID(String s)
  {
    return ((ids == null) ? null : ids.get(s));
  } // findID ()
}
