/*
 * Handles an element in a stylesheet that is not an XSLT instruction: a literal result element, an
 * extension element, or the vendor "output" element in the Java-extension namespace. While the
 * stylesheet is built, setAttribute collects attributes into parallel vectors, and startContent
 * inherits excluded result prefixes from the nearest ancestor that has any. finalizeXSLNode then
 * sets up the namespace declarations to emit and picks the element's mode. That is the named
 * output definition, a reflectively loaded extension class, or a qualified name plus an appended
 * end-element node. At run time, processAction follows the same choice: fallback processing of the
 * children, delegation to the extension, writing the children to a file, or emitting the start
 * tag, attributes and namespaces.
 */
package oracle.xdo11g.xslt;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import oracle.xdo11g.parser.v2.XSLExtensionElement;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.QxName;
import oracle.xdo11g.util.QxNameHash;
import oracle.xdo11g.xqxp.XQException;

public class XSLResultElement extends XSLNode implements XSLConstants {
  XSLResultElement(XSLStylesheet p_sheet) throws XSLException {
    super(p_sheet );
    elementType = 7;
  }

  public void processAction(XSLTContext context)
      throws XSLException, XQException {
		String aliasNS = xss.getNamespaceAlias( namespace );
    if (context.isInDebugMode())
    	if (aliasNS != null)
				addJDWPDataBefore(context, this, aliasNS + ":" + localName, "", (byte) -1);
    	else
				addJDWPDataBefore(context, this, localName, "", (byte) -1);
    setContextBaseURL( context );
    setDefaultCollation( context );
    // Set when the extension class could not be loaded; the children run with the context's
    // extension-error flag raised and lowered around them.
    if (extelemerr) {
      context.setIsExtElemErr( true );
      processChildren( context );
      context.setIsExtElemErr( false );
      return;
    }
    if (extElem != null) {
      extElem.setXSLNode( this );
      try {
        extElem.processAction( context );
      } catch (oracle.xdo11g.parser.v2.XSLException ee) {
        //throw oracle.xdo11g.xslt.XSLException instance.
        throw (ee instanceof XSLException) ? (XSLException)ee : new XSLException(ee.getMessage());
      }
      return;
    }
    if (namespace == "http://www.oracle.com/XSL/Transform/java" && localName == "output") {
      processOraOutput(context);
      return;
    }
    // No processChildren here: finalizeXSLNode moves the children, which end with the end-element
    // node, after this node in the parent's list, so they run as following siblings.
    XSLEventHandler evt = context.getEventHandler();
    evt.startElement( qxname );
    processAttrSets( context );
		// The four attribute vectors are index-aligned; each attribute's namespace is mapped
		// through any namespace alias before the evaluated value is sent.
		if (attrPrefixVec != null) {
			int siz = attrPrefixVec.size();
			for (int i = 0; i < siz; i++) {
				AttrValueTmpl avt = (AttrValueTmpl)attrValueVec.elementAt( i );
				String attrNS = (String)attrNamespaceVec.elementAt( i );
				String aliasAttrNS = xss.getNamespaceAlias( attrNS );
				if (aliasAttrNS == null)
					aliasAttrNS = attrNS;
				evt.attribute( (String)attrPrefixVec.elementAt( i ),
					(String)attrLocalNameVec.elementAt( i ),
					aliasAttrNS, avt.getValue( context ) );
			}
		}
    int siz = (nsKeyVec == null) ? 0 : nsKeyVec.size();
    for (int i = 0; i < siz; i++) {
      evt.namespaceAttr( (String)nsKeyVec.elementAt(i), (String)nsValVec.elementAt(i) );
    }
    if (context.isInDebugMode() &&
				!hasAttributeInsChild() &&
				!isXSLMessageChildren()) {
			org.xml.sax.ContentHandler jdwpContentHandle = context.getJDWPContentHandler();
			flushPartialOutput( evt, jdwpContentHandle );
		}
  }

  /**
   * Adds a declaration for the element's own prefix unless one is already listed; no-prefix names
   * are skipped. For example, x:foo in namespace U with no "x" entry appends ("x", U).
   */
  private void nsfixup(QxName qn) {
    String prefix = qn.getPrefix();
    if (prefix == null || prefix.length() == 0)
      return;
    if (nsKeyVec == null) {
      nsKeyVec = new FastVector();
      nsValVec = new FastVector();
      nsKeyVec.addElement( prefix );
      nsValVec.addElement( qn.getNamespaceURI() );
    }
    else if (nsKeyVec.indexOf( prefix ) == -1) {
      nsKeyVec.addElement( prefix );
      nsValVec.addElement( qn.getNamespaceURI() );
    }
  }

  void processOraOutput(XSLTContext context)
      throws XSLException, XQException {
    XSLEventHandler oldevtHandle = context.getEventHandler();
    // Initialised because the catch block reads it, and the compiler needs it definitely assigned.
    String filename = "";
    try {
      filename = oraOutputHrefVal.getValue( context );
      File file = new File( filename );
      String parentDir = file.getParent();
      if (parentDir != null) {
        File parent = new File(parentDir);
        if (!parent.exists())
          parent.mkdirs();
      }
      FileOutputStream xmlout = new FileOutputStream( file );
      // Uses the output definition looked up by the "use" name in finalizeXSLNode.
      XSLSAXPrintDriver printDriver = new XSLSAXPrintDriver(xmlout, oraXSLOutput);
      XSLEventHandler evtHandle = new XSLEventHandler(printDriver, printDriver, context);
      context.setEventHandler( evtHandle );
      processChildren( context );
      printDriver.flush();
      xmlout.close();
    } catch (IOException e2) {
      context.getError().error1( 1003, 1, filename);
    }
    context.setEventHandler( oldevtHandle );
  }

  public void setAttribute( String namespaceURI, String prefix, String localName, String value )
    throws XSLException, XQException {
    // On the output element only "use" and "href" are kept, and the method returns before the base
    // node sees any attribute.
    if (namespace == "http://www.oracle.com/XSL/Transform/java" && this.localName == "output") {
      if (namespaceURI == "") {
        if (localName == "use")
          oraOutputName = value;
        else if (localName == "href")
          oraOutputHrefVal = new AttrValueTmpl( value, this );
      }
      return;
    }
    if (namespaceURI == "http://www.w3.org/1999/XSL/Transform") {
      if (localName == "exclude-result-prefixes")
        addResultPrefixes( value );
			else if (localName == "extension-element-prefixes")
				xss.addExtensionNamespace( this, value );
    } else {
      // All non-XSLT attributes are stored as templates in the parallel vectors; XSLT-namespace
      // attributes other than the two handled above are passed only to the base node.
      if (attrPrefixVec == null) {
        attrPrefixVec = new FastVector();
        attrLocalNameVec = new FastVector();
        attrNamespaceVec = new FastVector();
        attrValueVec = new FastVector();
      }
      attrPrefixVec.addElement( prefix );
      attrLocalNameVec.addElement( localName );
			attrNamespaceVec.addElement( namespaceURI );
      attrValueVec.addElement( new AttrValueTmpl( value, this) );
    }
    super.setAttribute( namespaceURI, prefix, localName, value );
  }

  /**
   * Returns the attribute's unevaluated template text, while getAttributeTemplateValue evaluates
   * it against a context; both give null when no attribute matches.
   */
  public String getAttributeValue(String namespaceURI, String localName) {
    AttrValueTmpl avt = getAttrTmpl( namespaceURI, localName );
    if (avt != null)
      return avt.getAttrValue();
    return null;
  }

  public String getAttributeTemplateValue(XSLTContext context,
				String namespaceURI, String localName)
			throws XSLException, XQException {
    AttrValueTmpl avt = getAttrTmpl( namespaceURI, localName );
    if (avt != null)
      return avt.getValue( context );
    return null;
  }
  /**
   * Returns the first stored attribute whose local name and namespace are both equal, or null.
   */
  AttrValueTmpl getAttrTmpl(String namespaceURI, String localName) {
    if (attrLocalNameVec != null) {
      int siz = attrLocalNameVec.size();
      for (int i = 0; i < siz; i++) {
        if ((attrLocalNameVec.elementAt( i ).equals( localName )) &&
            attrNamespaceVec.elementAt( i ).equals( namespaceURI )) {
          AttrValueTmpl atv = (AttrValueTmpl)attrValueVec.elementAt( i );
          return atv;
        }
      }
    }
    return null;
  }

  public void startContent() throws XSLException {
    // The output element must name an output definition through "use"; otherwise error 1009 is
    // reported.
    if (namespace == "http://www.oracle.com/XSL/Transform/java" && localName == "output" && oraOutputName == null) {
      xss.err.error2( 1009, 1, "use", getQualifiedName() );
    }
    FastVector fv = null;
    XSLNode n = parent;
    while (n != null) {
      if (n.exclResPrefixes != null) {
        fv = n.exclResPrefixes;
        break;
      }
      n = n.parent;
    } // end of while
    // With no list of its own, this node takes the ancestor's vector object itself; otherwise the
    // ancestor's prefixes are appended, skipping duplicates.
    if (fv != null) {
      if (exclResPrefixes == null) {
        exclResPrefixes = fv;
      }
      else {
        int siz = fv.size();
        for (int i = 0; i < siz; i++) {
          String pfx = (String)fv.elementAt(i);
          if (exclResPrefixes.indexOf( pfx ) == -1) {
            exclResPrefixes.addElement( pfx );
          }
        }
      }
    } // endif fv != null
  }

  public void finalizeXSLNode()
      throws XSLException, XQException {
    super.finalizeXSLNode();
    // Each in-scope prefix becomes a namespace declaration unless it is the XSLT namespace or its
    // aliased URI is excluded; "#default" is emitted with the empty prefix.
    if (prefixHash != null) {
      Enumeration enum1 = prefixHash.keys();
      while (enum1.hasMoreElements()) {
        String ns = (String)enum1.nextElement();
				// the xpath-default-namespace entry is not a real prefix
				if (ns.equals("#xpath-default-namespace"))
					continue;
        String nsURI = (String)prefixHash.get( ns );
        if (nsURI == "http://www.w3.org/1999/XSL/Transform") continue;
				String aliasURI = xss.getNamespaceAlias( nsURI );
				if (aliasURI == null) aliasURI = nsURI;
				if (excludeResultNamespace( aliasURI )) continue;
      	if (ns == "#default") ns = "";
      	if (nsKeyVec == null) {
        	nsKeyVec = new FastVector();
        	nsValVec = new FastVector();
				}
        nsKeyVec.addElement( ns );
        nsValVec.addElement( aliasURI );
      }
    }
    // The output element needs a matching output definition and an href, taken from the element or
    // else from that definition's own href; each missing piece is reported and stops finalisation.
    if (namespace == "http://www.oracle.com/XSL/Transform/java" && localName == "output") {
      oraXSLOutput = xss.getOutput( oraOutputName );
      if (oraXSLOutput == null) {
        xss.err.error2( 1030, 1, oraOutputName, "output" );
        return;
      }
      if (oraOutputHrefVal == null) {
        String href = oraXSLOutput.getOraHref();
        if (href != null) {
          // The fallback template is created with the output definition as its owner node.
          oraOutputHrefVal = new AttrValueTmpl( href, oraXSLOutput );
        }
      }
			//if null, it's an error.
      if (oraOutputHrefVal == null) {
				xss.err.setLocator( oraXSLOutput );
        xss.err.error2( 1009, 1, "href", oraXSLOutput.getQualifiedName() );
        return;
      }
    }
		else if (xss.isExtensionNamespace( namespace)) {
			String s = xss.getExtensionElement( namespace, localName );
			try {
				// Any failure in loading or instantiating the class is caught, and the element
				// then falls back to processing its children at run time.
				Class c = Class.forName( s );
				extElem = (XSLExtensionElement)c.newInstance();
			} catch (Exception e) {
				extelemerr = true;
				extElem = null;
			}
		} else {
			String nsr = xss.getNamespaceAlias( namespace );
			if (nsr != null) namespace = nsr;
			qxname = QxNameHash.create( namespace,  localName, prefix );
			// The end-element node gets the same variable count as this node before the children
			// are moved into the parent's list.
			XSLNode n = XSLElement.createEndElement(xss);
      n.nVars = nVars;
			appendChild(n);
			parent.children.insertAfter( children, this );
		}
    // qxname is set only in the literal-element branch, so only literal elements get their own
    // prefix declared.
    if (qxname != null)
      nsfixup( qxname );
  }

  /**
   * "#all" is recognised only as the first entry; other entries are compared with equals against
   * the aliased namespace URI.
   */
  private boolean excludeResultNamespace( String nsStr ) {
    if (exclResPrefixes == null) return false;
    String pfx = (String)exclResPrefixes.elementAt( 0 );
    if (pfx.equals( "#all" )) return true;
    int siz = exclResPrefixes.size();
    for (int i = 0; i < siz; i++) {
      pfx = (String)exclResPrefixes.elementAt( i );
      if (nsStr.equals( pfx ))
        return true;
    }
    return false;
  }

  void printAttributes(PrintWriter out) {
    if (attrPrefixVec != null) {
      int siz = attrPrefixVec.size();
      for (int i = 0; i < siz; i++) {
        String prefixStr = (String)attrPrefixVec.elementAt(i);
        // Reference comparison with ""; a non-empty prefix such as "x" with local name "a" prints
        // as x:a="...", using the template's string form.
        if (prefixStr != "")
          prefixStr = prefixStr + ":";
        out.print(" " + prefixStr + (String)attrLocalNameVec.elementAt( i ) +
                  "=\"" + attrValueVec.elementAt( i ) + "\"" );
      }
    }
  }

  /**
   * Set only for literal result elements, after any namespace alias is applied.
   */
  private QxName qxname; //essentially the qualified name
  private FastVector attrPrefixVec;
  private FastVector attrLocalNameVec;
  private FastVector attrNamespaceVec;
  private FastVector attrValueVec;
  /**
   * Prefix and URI pairs, index-aligned, emitted as namespace declarations after the attributes.
   */
  private FastVector nsKeyVec;
  private FastVector nsValVec;
  private String oraOutputName;
  private AttrValueTmpl oraOutputHrefVal;
  private XSLOutput oraXSLOutput;
  private XSLExtensionElement extElem;
  private boolean extelemerr = false;
}
