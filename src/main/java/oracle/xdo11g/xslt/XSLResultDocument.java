/*
 * Implements result-document: href and the serialization attributes are stored as attribute value
 * templates while the stylesheet is built, then evaluated for each run. At run time, processAction
 * sets the base URL and collation and calls process. When href is absent or evaluates to an empty
 * string, the children write to the current output. Otherwise process resolves href against the
 * context's base URL and opens a file there. It overrides a copy of the named output definition
 * with the evaluated attributes, swaps in an event handler that prints to that file, runs the
 * children and then restores the previous handler.
 */
package oracle.xdo11g.xslt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.util.XMLUtil;
import oracle.xdo11g.xqxp.XQException;

class XSLResultDocument extends XSLNode implements XSLConstants {
  XSLResultDocument(XSLStylesheet p_sheet) throws XSLException {
    super(p_sheet);
    elementType = 7;
  }

  public void processAction(XSLTContext context)
      throws XSLException, XQException {
    if (context.isInDebugMode())
				addJDWPDataBefore(context, this, "result-document", "", (byte) -1);
    setContextBaseURL( context );
    setDefaultCollation( context );
    process( context );
    if (context.isInDebugMode())
			addJDWPDataAfter(this, "result-document", "", (byte) -1, null);
  }

  public void setAttribute(String namespaceURI, String prefix, String localName,
                           String value) throws XSLException, XQException {
    // The == tests compare references, so the namespace and local names passed in must be the same
    // String instances as these literals, as interned names are.
    if (namespaceURI == "") {
      // format is resolved to a qualified name once, here; cdata-section-elements and
      // use-character-maps are kept as raw strings, while every other recognised attribute becomes
      // a template evaluated per run.
      if (localName == "format")
        format = resolveQname( value );
      else if (localName == "href")
        hrefavt = new AttrValueTmpl(value, this);
			else if (localName == "method")
        methodavt = new AttrValueTmpl(value, this);
			else if (localName == "cdata-section-elements")
				cdataSecElemQNameList = value;
			else if (localName == "doctype-public")
        doctypepubavt = new AttrValueTmpl(value, this);
			else if (localName == "doctype-system")
        doctypesysavt = new AttrValueTmpl(value, this);
			else if (localName == "encoding")
        encodingavt = new AttrValueTmpl(value, this);
			else if (localName == "escape-uri-attributes")
        eua_avt = new AttrValueTmpl(value, this);
			else if (localName == "include-content-type")
        ict_avt = new AttrValueTmpl(value, this);
			else if (localName == "indent")
        indentavt = new AttrValueTmpl(value, this);
			else if (localName == "media-type")
        mediatypeavt = new AttrValueTmpl(value, this);
			else if (localName == "omit-xml-declaration")
        omitxmldecavt = new AttrValueTmpl(value, this);
			else if (localName == "standalone")
        standaloneavt = new AttrValueTmpl(value, this);
			else if (localName == "byte-order-mark")
        bomavt = new AttrValueTmpl(value, this);
			else if (localName == OUTPUT_VERSION)
        outversionavt = new AttrValueTmpl(value, this);
      else if (localName == "use-character-maps")
        ucmlist = value.trim();
			else if (localName == "normalization-form")
        normalizationformavt = new AttrValueTmpl(value, this);
    }
    // Every attribute, recognised or not, is also passed on to the base node.
    super.setAttribute( namespaceURI, prefix, localName, value );
  }

  /**
   * Only attributes that were given on the element (non-null template) override the output
   * settings. Yes/no attributes go through checkYesNo, which reports bad values through the
   * stylesheet's error handler.
   */
  private void processAttributes(XSLOutput xslOutput, XSLTContext context)
			throws XSLException, XQException {
    if (methodavt != null) {
      method = methodavt.getValue( context );
      xslOutput.setMethod( method );
    }
    if (cdataSecElemQNameList != null){
      Hashtable ht = xslOutput.getCdataSectionElements();
      // The element's cdata list is processed together with the table already on the output (flag
      // true), and the result replaces that table.
      Hashtable xht = xslOutput.processCdataSectionElement(ht,
          xslOutput, cdataSecElemQNameList, true);
      xslOutput.setCdataSectionElements(xht);
    }
    if (doctypepubavt != null) {
      doctypepub = doctypepubavt.getValue( context );
      xslOutput.setDoctypePublic(doctypepub);
    }
    if (doctypesysavt != null) {
      doctypesys = doctypesysavt.getValue( context );
      xslOutput.setDoctypeSystem(doctypesys);
    }
    if (encodingavt != null) {
      encoding = encodingavt.getValue( context );
      xslOutput.setEncoding(encoding);
    }
    if (eua_avt != null) {
      eua = eua_avt.getValue( context );
      xslOutput.setEscapeURIAttributes(XMLUtil.checkYesNo(eua, xss.err));
    }
    if (ict_avt != null) {
      ict = ict_avt.getValue( context );
      xslOutput.setIncludeContentType(XMLUtil.checkYesNo(ict, xss.err));
    }
    if (indentavt != null) {
      indent = indentavt.getValue( context );
      xslOutput.setIndent(XMLUtil.checkYesNo(indent, xss.err));
    }
    if (mediatypeavt != null) {
      mediatype = mediatypeavt.getValue( context );
      xslOutput.setMediaType(mediatype);
    }
    if (omitxmldecavt != null) {
      omitxmldec = omitxmldecavt.getValue( context );
      xslOutput.setOmitXMLDecl(XMLUtil.checkYesNo(omitxmldec, xss.err));
    }
    if (standaloneavt != null) {
      standalone = standaloneavt.getValue( context );
      xslOutput.setStandalone(standalone);
    }
    if (outversionavt != null) {
      outversion = outversionavt.getValue( context );
      xslOutput.setVersion(outversion);
    }
    if (ucmlist != null && ucmlist.length() > 0) {
      // The character maps named here are merged with those the output already calls, and the
      // merged list is rebuilt on the output.
      Vector newCharMaps = xslOutput.processUseCharacterMaps( ucmlist );
      Vector oldCharMaps = xslOutput.calledUCM();
      Vector finalCharMaps = xslOutput.mergeCharacterMaps( oldCharMaps, newCharMaps );
      xslOutput.makeCharacterMaps( finalCharMaps );
    }
    if (normalizationformavt != null) {
      normalizationform = normalizationformavt.getValue( context );
      xslOutput.setNormalizationForm(normalizationform);
    }
    if (bomavt != null) {
      bom = bomavt.getValue( context );
      xslOutput.setBOM(XMLUtil.checkYesNo(bom, xss.err));
    }
  }

  private void process(XSLTContext context) throws XSLException, XQException {
    if (hrefavt == null) {
      href = null;
    } else {
      href = hrefavt.getValue( context );
    }
    // Empty href means no new document, so the children simply go to whatever handler is current.
    if (href == null || href.length() == 0) {
      processChildren( context );
    } else {
      XSLEventHandler oldevtHandle = context.getEventHandler();
      //check base url
      URL baseurl = context.getBaseURL();

      try {
        URL newurl = new URL(baseurl, href);
        String filename;
        try {
          // "+" is first turned into %2B so URLDecoder keeps it as a literal plus rather than a
          // space; for example a path "/out/a+b%20c.xml" decodes to "/out/a+b c.xml".
          filename = URLDecoder.decode(newurl.getPath().replace("+", "%2B"), "UTF-8");
        } catch (IllegalArgumentException e) {
          filename = newurl.getPath(); // a '%' that starts no escape is kept as it is
        }
        File file = new File(filename);
        String parentDir = file.getParent();
        if (parentDir != null) {
          File parent = new File(parentDir);
          // The result of mkdirs is not checked; if the folders can't be made, the
          // FileOutputStream below throws FileNotFoundException and error 1003 is reported.
          if (!parent.exists())
            parent.mkdirs();
        }
        FileOutputStream xmlout = new FileOutputStream( file );
        // Overrides are applied to the object returned by copy(), not to the output definition
        // that getOutput2 returns for the format name.
        XSLOutput xslOutput = xss.getOutput2(format).copy();
        // The attributes must be applied before the print driver is built, since the driver is
        // given xslOutput.
        processAttributes( xslOutput, context );
        XSLSAXPrintDriver printDriver = new XSLSAXPrintDriver(xmlout, xslOutput);
        XSLEventHandler evtHandle = new XSLEventHandler(printDriver, printDriver, context);
        // From here until the restore below, all child output goes to the new file.
        context.setEventHandler( evtHandle );
        processChildren( context );
        // Buffered output is flushed before the stream is closed so nothing is lost.
        printDriver.flush();
        xmlout.close();
      } catch (MalformedURLException e) {
        context.getError().error1( 1003, 1, href);
      } catch (FileNotFoundException e2) {
        context.getError().error1( 1003, 1, href);
      } catch (IOException e3) {
        context.getError().error1( 1003, 1, href);
      }
      // Runs after both normal completion and the three caught I/O errors, so later siblings write
      // to the original handler again.
      context.setEventHandler( oldevtHandle );
    }
  }

  private static final String OUTPUT_VERSION = "output-version";
  /**
   * Output definition name from the format attribute; it is passed to getOutput2 even when the
   * attribute was absent.
   */
  private NSName format;
  /**
   * Evaluated values below hold only the most recent run's results; the matching template fields
   * are null when the attribute was not given.
   */
  private String href;
  private String method;
	private Hashtable cdataSectionElements;
	private String cdataSecElemQNameList;
  private String doctypepub;
  private String doctypesys;
  private String encoding;
  private String eua;
  private String ict;
  private String indent;
  private String mediatype;
  private String omitxmldec;
  private String standalone;
  private String outversion;
  private String ucmlist;
  private String normalizationform;
  private String bom;
	private AttrValueTmpl hrefavt;
	private AttrValueTmpl methodavt;
  private AttrValueTmpl doctypepubavt;
  private AttrValueTmpl doctypesysavt;
  private AttrValueTmpl encodingavt;
  private AttrValueTmpl eua_avt;
  private AttrValueTmpl ict_avt;
  private AttrValueTmpl indentavt;
  private AttrValueTmpl mediatypeavt;
  private AttrValueTmpl omitxmldecavt;
  private AttrValueTmpl standaloneavt;
  private AttrValueTmpl outversionavt;
  private AttrValueTmpl normalizationformavt;
  private AttrValueTmpl bomavt;
}
