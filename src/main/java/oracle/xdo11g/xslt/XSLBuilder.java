/*
 * Builds an XSLStylesheet tree from SAX events, and can be driven by any SAX parser as a content
 * handler or used as a JAXP TemplatesHandler. startDocument creates the stylesheet and a root node
 * for each document. startElement picks a node factory based on contentMode, which is the element
 * type of the current node, then pushes the new node on nodeStack and applies its attributes.
 * endElement pops the node and restores the mode, XSLT version and compatibility flags from the
 * parent. Imports and includes are parsed by a nested SAXParser that sends its events back into
 * this same builder, with includeProcessing marking that nesting. When the stylesheet's debug
 * property is on, the builder also fills the stylesheet's debugger line and variable tables.
 */
package oracle.xdo11g.xslt;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Stack;

import javax.xml.transform.Templates;

import oracle.xdo11g.jaxp.JXEntityResolver;
import oracle.xdo11g.jdwp.LineTable;
import oracle.xdo11g.jdwp.VariableTable;
import oracle.xdo11g.jdwp.XSLJDWPUtil;
import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.parser.v2.SAXAttrList;
import oracle.xdo11g.parser.v2.SAXParser;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.util.XMLError;
import oracle.xdo11g.util.XMLUtil;
import oracle.xdo11g.xqxp.XQException;

import org.xml.sax.Attributes;

/**
 * Builds an XSLStylesheet from SAX events.
 */
public class XSLBuilder extends org.xml.sax.helpers.DefaultHandler implements XSLConstants, javax.xml.transform.sax.TemplatesHandler
{
  /**
   * No stylesheet exists yet. startDocument creates one, and contentMode 0 sends the first element
   * to processStylesheetRoot.
   */
  public XSLBuilder()
  {
    super();
    nodeStack = new FastVector(16);
    contentMode = 0;
  }

  /**
   * Binds an existing stylesheet. Because fixedXss is true, reset() keeps this stylesheet, so the
   * builder can be reused to fill the same object.
   */
  XSLBuilder(XSLStylesheet xss)
  {
    super();
    this.xss = xss;
    this.fixedXss = true;
    nodeStack = new FastVector(16);
    contentMode = 0;
  }

  public XSLStylesheet getStylesheet()  throws XSLException
  {
    // The builder's secure flag is copied into the stylesheet on every call. xss must already
    // exist, either from this constructor or from a completed startDocument.
    xss.setSecure(isSecure ? Boolean.TRUE : Boolean.FALSE);
    return xss;
  }

  /**
   * Clears only the per-parse state. Settings from the setters (error handler, entity resolver,
   * secure flag, base URLs, forced XSLT version) survive, and so do the debugger counters.
   */
  public void reset()
  {
    if(fixedXss == false)
    {
      xss = null;
    }
    locator = null;
    nodeStack.setSize(0);
    currentNode = null;
    contentMode = 0;
    importLevel = 0;
    importPriority = 0;
    skipTopLevel = 0;
    includeProcessing = 0;
    bkwdCompFlag = false;
    fwdCompFlag = false;
    impNinc = null;
  }

  public void setBaseURL(URL baseURL)
  {
    // xssURL stays fixed as the top stylesheet's URL, which is used for href resolution and the
    // cycle check. baseURL is the moving base that xml:base and includes change.
    this.xssURL = this.baseURL = baseURL;
  }

  public void setError(XMLError err)
  {
    this.err = err;
  }

  public void setEntityResolver(org.xml.sax.EntityResolver resolver)
  {
    this.entityResolver = resolver;
  }

  public org.xml.sax.Locator getLocator()
  {
    return this.locator;
  }
  
  public void setSecure(boolean flag)
  {
    this.isSecure = flag;
  }
  
  public void setDocumentLocator(org.xml.sax.Locator locator)
  {
    this.locator = locator;
  }
  
  /**
   * Runs once for the top document and once for each imported or included document that the nested
   * parser reads.
   */
  public void startDocument() throws org.xml.sax.SAXException
  {
    try
    {
      // Only the top document creates the error handler and the stylesheet. Nested documents add
      // to the same ones.
      if (includeProcessing == 0)
      {
        if (this.err == null) this.err = new XMLError();
        if (xss == null) xss = new XSLStylesheet();
        xss.set2029Compatibility(this.compat2029);
      }
      // Each document gets its own root node, stamped with the current import priority.
      // processIncludeHref saves and restores the outer root around a nested parse.
      xssRoot = new XSLNode(xss);
      xssRoot.elementType = 1;
      xssRoot.xssImportPriority = importPriority;
      xssRoot.setLocalName("stylesheet");

      // In debug mode, method numbering restarts at 1 for each document, and 1 is the global
      // method registered by addGlobalMethodID.
      boolean debug = xss.getXSLDebugProp().debug();
      if(debug == true){
          methodID = 1;
      }

      // A nested document keeps the caller's nodeStack and currentNode, so its elements attach
      // inside the builder's existing state.
      if (includeProcessing > 0)
      {
        return;
      }
      xss.err = this.err;
      // The stylesheet sits at the bottom of nodeStack, so when the outermost element ends,
      // endElement can read it at size-2.
      nodeStack.addElement(xss);
      if (locator != null)
      {
        err.setLocator(locator);
        xss.setDebugInfo(locator.getLineNumber(), locator.getColumnNumber(), locator.getSystemId());
      }
      currentNode = xss;
      contentMode = 0;
    }
    catch (XSLException e)
    {
      throw new org.xml.sax.SAXException(e);
    }
  }
  
  /**
   * Attaches the finished document root directly to the stylesheet. Roots are never appended by
   * pushXSLNode, so every document's root ends up as a child of the stylesheet.
   */
  public void endDocument() throws org.xml.sax.SAXException
  {
    try
    {
      xss.appendChild(xssRoot);

      boolean debug = xss.getXSLDebugProp().debug();
      if(debug == true){
          methodID = 1;
      }
      
      // For a nested document, importPriority is set back to that document's root priority. Only
      // the top document's end finalizes the stylesheet through endContent.
      if (includeProcessing > 0)
      {
        importPriority = xssRoot.xssImportPriority;
        return;
      }
   
      xss.endContent();
    }
    catch (XSLException e)
    {
      throw new org.xml.sax.SAXException(e);
    } 
    catch (XQException e)
    {
      throw new org.xml.sax.SAXException(e);
    }
  }
  
  public void startPrefixMapping(String prefix, String uri) throws org.xml.sax.SAXException
  {  
  }

  public void endPrefixMapping(String prefix) throws org.xml.sax.SAXException
  {
  }

  public void startElement(String uri, String name, String qName, Attributes atts) throws org.xml.sax.SAXException
  {
    try
    {
      XSLNode newNode = null;
      // Inside a skipped unknown top-level element, only the depth is counted, so the matching
      // endElement calls can unwind it.
      if (skipTopLevel > 0)
      {
        skipTopLevel++;
        return;
      }

      // The cases fall through deliberately. Mode 1 tries import first and then top-level
      // elements. Mode 6 tries leading children, then template instructions, then character-level
      // instructions, then parent-specific children. Modes 7, 5 and 4 start further down that same
      // chain. Modes not listed here, such as 3, leave newNode null.
      switch (contentMode) {
      case 0 : newNode = processStylesheetRoot(uri, name, qName, atts);break;
      case 1 :
        newNode = processImport(uri, name, atts);
        if (newNode != null) break;
      case 2 :
        // A null result means createTopLevelInstruction has already set skipTopLevel to 1, so this
        // element's subtree is ignored.
        newNode = createTopLevelInstruction(uri, name, atts);
        if (newNode == null)
        {
          //For unknown element ignore
          if(version == 10)
          {
            return;
          }
        else
          {
            xbases.push(baseURL);
            return;
          }
        }
        break;
      case 6 :
        newNode = createMiscTemplateInstruction(uri, name);
        if (newNode != null) break;
      case 7 :
        newNode = createTemplateInstruction(uri, name);
        if (newNode != null) break;
      case 5 :
        newNode = createCharTemplateInstruction(uri, name);
        if (newNode != null) break;
      case 4 :
        newNode = createMiscTemplateElement(uri, name);
        break;
      }
      // An element not allowed here still becomes a node of type 7, so its subtree is still built
      // and the error can be reported in context.
      if (newNode == null)
      {
        newNode = new XSLNode(xss);
        newNode.elementType = 7;
        String parentName = currentNode.getQualifiedName();
        String currName = currentNode.getLocalName();
        // createMiscTemplateInstruction accepts these four parent and child pairs only as leading
        // children. Reaching this point with one of them means it came after other content, so it
        // gets error 1048 instead of 1029.
        if((currName.equals("template") && name.equals("param")) ||
           (currName.equals("for-each") && name.equals("sort")) ||
           (currName.equals("for-each-group") && name.equals("sort")) ||
           (currName.equals("perform-sort") && name.equals("sort")))
        {
          err.error2(1048, 2, qName, parentName);
        }
        else
        {
          err.error2(1029, 2, qName, parentName);
          newNode.setErrorId(1047, 1, 2);
          newNode.addErrorParam(0, qName);
          newNode.addErrorParam(1, parentName);
        }
      }
      // The URI and local name must be set before processAttributes, because it reads them to
      // decide whether a version attribute applies. The mode taken from the node's element type
      // then decides how its children are dispatched.
      newNode.setURI(uri);
      newNode.setPrefix(XMLUtil.getPrefix(qName));
      newNode.setLocalName(name);
      pushXSLNode(newNode);
      processAttributes(newNode, atts);
      newNode.startContent();
      contentMode = newNode.getElementType();
      pushBaseURL(newNode, uri, name);
 
      boolean debug = xss.getXSLDebugProp().debug();
      if(debug == true){
        // codeIndex rises by one on every start and end event across all documents. For example, a
        // template holding one value-of gets indices n, n+1, n+2 and n+3.
        codeIndex++;
        XSLJDWPUtil.printTrace(xss.dbgProp, "XSLBuilder.startElement: " + name + " is: " + newNode.getLineNumber() + ":" + codeIndex);
        newNode.setCodeIndexBegin(codeIndex);
        addMethodID(newNode);
        addGlobalLineVarTableData(newNode.getLineNumber(), uri,name, newNode, true);
        addLineTableData(newNode.getLineNumber(), uri,name, newNode, true);
        addVariableTableData(newNode,uri,name);
      }
    }
    catch (XSLException e)
    {
      throw new org.xml.sax.SAXException(e);
    }
    catch (XQException e)
    {
      throw new org.xml.sax.SAXException(e);
    }
  }

  /**
   * Applies only to XSLT 2.0. The base is the node's own xml:base if it has one, otherwise the
   * innermost pushed base, otherwise the top stylesheet URL. One entry is pushed per element, and
   * endElement pops it.
   */
  private void pushBaseURL(XSLNode newNode,String uri, String name)
  {
    URL newBaseURL;
    if(version == 10)
    {
      return;
    }

    URL xbaseURL = newNode.getXBaseURL();
    if (xbaseURL != null)
    {
      newBaseURL = xbaseURL;
      baseURL = newBaseURL;
    }
    else
    {
      int size = xbases.size();
      if(size > 0)
      {
        newBaseURL = (URL)xbases.peek();
        baseURL = newBaseURL;
      }
      else
      {
        newBaseURL = xssURL ;
        baseURL = newBaseURL ;
      }
    }
    xbases.push(newBaseURL);
    newNode.setBaseURL(newBaseURL);
  }

  public void endElement(String uri, String name, String qName) throws org.xml.sax.SAXException
  {
    // Ends of elements inside a skipped subtree only unwind the skip depth. No node was pushed for
    // them.
    if (skipTopLevel > 0)
    {
      skipTopLevel--;
      return;
    }
    try
    {
      currentNode.endContent();

      boolean debug = xss.getXSLDebugProp().debug();
      if(debug == true){
        if (locator != null)
        {
          currentNode.setEndingLineNumber(locator.getLineNumber());
        }
        codeIndex++;
        XSLJDWPUtil.printTrace(xss.dbgProp, "XSLBuilder.endElement: " + name + " is: " + currentNode.getEndingLineNumber() + ":" + codeIndex);
        currentNode.setCodeIndexEnd(codeIndex);
        addGlobalLineVarTableData(currentNode.getEndingLineNumber(),uri,name,currentNode,false);
        addLineTableData(currentNode.getEndingLineNumber(),uri,name,currentNode,false);
        processMethodEnd(currentNode);
      }
    }
    catch (XSLException e)
    {
      throw new org.xml.sax.SAXException(e);
    } 
    catch (XQException e)
    {
      throw new org.xml.sax.SAXException(e);
    }
    int stackSize = nodeStack.size();
    // The parent is the entry below the top of nodeStack. Its element type may have been switched
    // to 7 by createMiscTemplateInstruction, so once a parent has moved past its leading children
    // it stays in mode 7.
    currentNode = (XSLNode) nodeStack.elementAt(stackSize - 2);
    contentMode = currentNode.elementType;
    nodeStack.setSize(stackSize - 1);
    if(version != 10)
    {
      xbases.pop();
    }
    // A version attribute changes the version only for its own element and descendants. Reading
    // the values back from the parent undoes that change at the element's end.
    this.version = currentNode.getXSLTVersion();
    this.bkwdCompFlag = currentNode.isBackwardCompatibilityMode();
    this.fwdCompFlag = currentNode.isForwardCompatibilityMode();
  }

  public void characters(char[] chars, int start, int length) throws org.xml.sax.SAXException
  {
    try
    {
      if (skipTopLevel > 0) return;
      // In these modes only elements are allowed. Whitespace is dropped, and any other text
      // reports error 1029 naming "text" and the parent.
      if (contentMode == 1 || contentMode == 2 || contentMode == 4 || contentMode == 3)
      {
        if (!XMLUtil.isWhiteSpace(chars, start, length))
        {
          err.error2(1029, 2, "text", currentNode.getQualifiedName());
        }
      }
      else
      {
        currentNode.appendText(chars, start, length);
      }
    } 
    catch (XSLException e)
    {
      throw new org.xml.sax.SAXException(e);
    }
  }
    
  /**
   * Sets a forced XSLT version: 10, 20, or any other value, in which case the version comes from
   * each stylesheet's version attribute, as setCompatibilityFlags shows.
   */
  void setXSLTVersion(int xstver)
  {
    xsltversion = xstver;
  }
  void set2029Compatibility(boolean compat2029)
  {
    this.compat2029 = compat2029;
  }
    
  /**
   * Returns the document root node, or null if the root is an XSLT element other than stylesheet
   * or transform, in which case startElement makes an error node. A literal result root keeps an
   * empty xsluri for its namespace check, but its version is read from the XSLT namespace. For
   * example, for html with xsl:version="1.0", xsluri becomes the XSLT namespace.
   */
  private XSLNode processStylesheetRoot(String uri, String name, String qName, Attributes atts) throws XSLException, org.xml.sax.SAXException, XQException
  {
    XSLNode xnode = xssRoot;
    String xsluri = "" ;
    if("http://www.w3.org/1999/XSL/Transform".equals(uri))
    {
      if (!name.equals("stylesheet") && !name.equals("transform"))
      {
        err.error1(1001, 1, qName);
        return null;
      }
    }
    else 
    {
      //stylesheet root may not be an xsl element -- treat as a literal result element with
      // template wrapped around it.
      xsluri = "http://www.w3.org/1999/XSL/Transform" ;

    }
    String versionval = atts.getValue(xsluri, "version") ;
    if (versionval != null)
    {
       // sets the version and compatibility flag(s)
       setCompatibilityFlags(new Double(versionval).doubleValue()); 

       // Only the top document sets the stylesheet-wide flags. Nested documents change only the
       // builder's own state.
       if(includeProcessing == 0)
       {
         xss.setCompatibilityFlags(this.version, this.bkwdCompFlag, this.fwdCompFlag); 
       }
    }
    else
    {
       String attName = "version" ;
       if(xsluri.equals("http://www.w3.org/1999/XSL/Transform") )
       {
       	 attName = "{http://www.w3.org/1999/XSL/Transform}:version" ;
       }
       // A missing version is reported with the attribute name written in the namespace it was
       // expected in.
       err.error2(1009, 1, attName, qName);
    }

    // Wrap a literal result root element in a template matching "/"
    if(!uri.equals("http://www.w3.org/1999/XSL/Transform"))
    {
      // An unqualified html root element, in any letter case, switches the output method to html.
      if(name.equalsIgnoreCase("html") && uri.equals(""))
      {
        xss.output.setMethod("html");
      }
      this.xssRoot.setCompatibilityFlags(this.version, this.bkwdCompFlag, this.fwdCompFlag); 
      // The template is started and ended at once because it has no events of its own. The literal
      // element then becomes its child through pushXSLNode. Neither the template nor the root is
      // pushed on nodeStack, so when the literal element ends, control returns to the node below
      // it.
      XSLTemplate xtmplNode = new XSLTemplate(xss);
      xtmplNode.setAttribute("", "", "match", "/");
      xtmplNode.setURI("http://www.w3.org/1999/XSL/Transform");
      xtmplNode.setLocalName("template");
      xtmplNode.startContent();
      xtmplNode.endContent();
      this.xssRoot.appendChild(xtmplNode);
      this.currentNode = xtmplNode;
      this.contentMode = 7;
      xtmplNode.elementType = 7;

      xnode = this.createTemplateInstruction(uri, name);
    }
    return xnode;
  }

  /**
   * Turns a version number into version and flags, and only ever sets flags to true. reset() and
   * endElement clear or restore them. With forced 10, "2.0" gives version 10 and forward mode.
   * With forced 20, "1.0" gives version 20 and backward mode. With neither forced, "3.0" gives 20
   * and forward mode, "1.0" gives 10, and "1.5" gives 10 and forward mode.
   */
  private void setCompatibilityFlags(double newversion)
  {
    if(this.xsltversion == 10)
    {
        this.version = 10;
        if (newversion > 1.0f) 
        {
          this.fwdCompFlag = true;
        }
    }
    else
    {
      if(this.xsltversion == 20)
      {
        this.version = 20;
        if (newversion < 2.0f) 
        {
          this.bkwdCompFlag = true;
        }
        else if (newversion > 2.0f) 
        {
          this.fwdCompFlag = true;
        }
      }
      else
      {
        if(newversion >= 2.0f)
        {
          this.version = 20;
          if(newversion > 2.0f) this.fwdCompFlag = true;
        }
        else
        {
          this.version = 10;
          if (newversion > 1.0f) 
          {
            this.fwdCompFlag = true;
          }
        }
      }
    }
  }  
  
  /**
   * Handles mode 6, the children allowed only at the start of their parent. Matching is by the
   * parent's local name. Template param is always accepted. The for-each-group sort, function
   * param and perform-sort sort are accepted only under XSLT 2.0.
   */
  private XSLNode createMiscTemplateInstruction(String uri, String name) throws XSLException
  {
    XSLNode newNode = null;
    final String parentName = currentNode.getLocalName();

    if (uri.equals("http://www.w3.org/1999/XSL/Transform"))
    {
       if (parentName.equals("template") && name.equals("param"))
       {
           newNode = new XSLVariable(xss, name);

           boolean debug = xss.getXSLDebugProp().debug();
           if(debug == true)
           {
             // Counts the params of the template that is currently open. methodID was assigned by
             // addMethodID when that template started.
             String fileName = ((XSLNode)currentNode).baseURL.toString();
             this.classID = this.xss.getJDWPVirtualMachine().getClassID(fileName);
             long lclassID = (long)this.classID;
             long lmethodID = (long)this.methodID;
             // class ID in the high word, method ID in the low word
             long key = (lclassID<<32)+lmethodID;
             java.util.Hashtable hash = xss.getClassMethodParams();
             Long lkey = new Long(key);
             Integer mIDParams = (Integer)hash.get(lkey);
             if(mIDParams==null) hash.put(lkey, new Integer(1));
             else
             {
               int methodParamSize = mIDParams.intValue();
               methodParamSize++ ;
               hash.put(lkey, new Integer(methodParamSize));
             }
           }
       }
       else if (parentName.equals("for-each") && name.equals("sort"))
       {
         newNode = new XSLSort(xss);
       }
       else if ((version >= 20) && parentName.equals("for-each-group") && name.equals("sort"))
       {
         newNode = new XSLSort(xss);
       }
       else if ((version >= 20) && parentName.equals("function") && name.equals("param"))
       {
         newNode = new XSLVariable(xss, name);
       }
       else if ((version >= 20) && parentName.equals("perform-sort")   && name.equals("sort") )
       {
         newNode = new XSLSort(xss);
       }
    }

    // The first child that is not a leading child switches both the builder and the parent to mode
    // 7. Later params or sorts under that parent then fall through to error 1048 in startElement.
    if (newNode == null)
    {
      contentMode = 7;
      currentNode.elementType = 7;
    }
    return newNode;
  }
  
  /**
   * Any element outside the XSLT namespace becomes a literal result element, so this returns null
   * only for XSLT names not listed here. Those fall through to createCharTemplateInstruction.
   */
  private XSLNode createTemplateInstruction(String uri, String name) throws XSLException
  {
    XSLNode newNode = null;
    
    if (uri.equals("http://www.w3.org/1999/XSL/Transform"))
    {
       if (name.equals("attribute"))
       {
          newNode = new XSLAttribute(xss);
       }
       else if (name.equals("element"))
       {
         newNode = new XSLElement(xss);
       }
       else if ( (name.equals("sequence"))  && (version >= 20) )
       {
          newNode = new XSLSequence(xss);
       }
       else if ((name.equals("document")) && (version >= 20))
       {
         newNode = new XSLDocument(xss);
       }
       else if ((name.equals("result-document")) && (version >= 20))
       {
         newNode = new XSLResultDocument(xss);
       }
       else if (name.equals("namespace")  && (version >= 20))
       {
         newNode = new XSLNamespace2(xss);
       }
       else if (name.equals("processing-instruction") || name.equals("comment"))
       {
         newNode = new XSLMiscElements(name,xss);
       }
    }
    else
    {
      newNode = new XSLResultElement(xss);
    }
    return newNode;
  }
  
  /**
   * Handles instructions allowed in modes 5 to 7.
   */
  private XSLNode createCharTemplateInstruction(String uri, String name) throws XSLException
  {
    XSLNode newNode = null;
    
    if (uri.equals("http://www.w3.org/1999/XSL/Transform"))
    {
       if (name.equals("text"))
       {
          newNode = new XSLText(xss);
       }
       else if (name.equals("message"))
       {
         newNode = new XSLMiscElements(name, xss);
       }
       else if (name.equals("apply-imports"))
       {
         newNode = new XSLApplyImport(xss);
       }
       else if (name.equals("next-match") && (version >= 20))
       {
         newNode = new XSLNextMatch(xss);
       }
       else if (name.equals("apply-templates"))
       {
          newNode = new XSLApplyTemplates(xss);
       }
       else if (name.equals("for-each"))
       {
         newNode = new XSLForEach(xss);
       }
       else if (name.equals("for-each-group") && (version >= 20))
       {
         newNode = new XSLForEachGroup(xss);
       }
       else if (name.equals("perform-sort") && (version >= 20))  
       {
         newNode = new XSLPerfSort(xss);
       }
       else if (name.equals("call-template"))
       {
         newNode = new XSLCallTemplate(xss);
       }
       else if (name.equals("copy"))
       {
         newNode = new XSLCopy(xss);
       }
       else if (name.equals("copy-of"))
       {
         newNode = new XSLCopyOf(xss);
       }
       else if (name.equals("value-of")) 
       {
         newNode = new XSLValueOf(xss);
       }
       else if (name.equals("number")) 
       {
         newNode = new XSLNumber(xss);
       }
       else if (name.equals("choose") || name.equals("if") )
       {
         newNode = new XSLCondition(xss);
       }
       else if (name.equals("variable"))
       {
         newNode = new XSLVariable(xss, name);
       }
       else if (name.equals("fallback"))
       {
         newNode = new XSLFallback(xss);
       }
       else if (fwdCompFlag)
       {
         newNode = new XSLOtherElements(xss);
       }
    }
    return newNode;
  }
  
  /**
   * Handles children that are valid only under a specific parent, matched by the parent's local
   * name. Elements that match nothing return null and become error nodes in startElement.
   */
  private XSLNode createMiscTemplateElement(String uri, String name) throws XSLException
  {
    XSLNode newNode = null;
    String parentName = currentNode.getLocalName();
    
    if (uri.equals("http://www.w3.org/1999/XSL/Transform"))
    {
       if (parentName.equals("apply-templates"))
       {
         if (name.equals("with-param"))
         {
           newNode = new XSLVariable(xss, name);
         }
         else if (name.equals("sort"))
         {
           newNode = new XSLSort(xss);
         }
       }
       else if ((version >= 20) && parentName.equals("apply-imports") && name.equals("with-param"))
       {
         newNode = new XSLVariable(xss, name);
       }
       else if ((version >= 20) && parentName.equals("next-match") && name.equals("with-param"))
       {
         newNode = new XSLVariable(xss, name);
       }
       else if (parentName.equals("call-template") && name.equals("with-param"))
       {
          newNode = new XSLVariable(xss, name);
       }
       else if (parentName.equals("choose"))   
       {
          if (name.equals("when") || name.equals("otherwise"))
            newNode = new XSLCondition(xss) ;
       }
       else if (parentName.equals("attribute-set") && name.equals("attribute"))
       {
         newNode = new XSLAttribute(xss);
       }
       else if (parentName.equals("sort-key") && (version >= 20))
       {
          if (name.equals("sort"))
            newNode = new XSLSort(xss);
       }
       else if (parentName.equals("character-map")) 
       {  
         if(name.equals("output-character"))
	       {
             newNode = new XSLOutputCharacter(xss);
         }
       } 
       else if (currentNode instanceof XSLOtherElements)
       {
          if (name.equals("fallback"))
            newNode = new XSLFallback(xss);
       }
    }
    else if (uri.equals("http://www.oracle.com/XSL/Transform/java"))
    {
      // In the extension namespace, element is valid only inside extlib, whose element type 4
      // sends its children here.
      if (parentName.equals("extlib") && name.equals("element"))
      {
        newNode = new XSLNode(xss);
      }
    }
    return newNode;
  }
  
  /**
   * Creates a top-level declaration or returns null. A null result bumps skipTopLevel so that
   * startElement and endElement ignore the whole subtree.
   */
  private XSLNode createTopLevelInstruction(String uri, String name, Attributes atts) throws XSLException, org.xml.sax.SAXException
  {
    XSLNode newNode = null;

    if (uri.equals("http://www.w3.org/1999/XSL/Transform"))
    {
       // Reaching import here means it came in mode 2, after another top-level element. It is
       // still processed, but error 1048 is reported.
       if (name.equals("import"))
       {
          newNode = processImport(uri, name, atts);
          err.error2(1048, 1, name, "stylesheet");
       }
       else if (name.equals("include"))
       {
          newNode = processInclude(uri, name, atts);
       }
       else if (name.equals("template"))
       {
         // Templates record the import depth and the current document root's priority, and both
         // values stay fixed for that template.
         newNode = new XSLTemplate(xss);
         newNode.setBaseURL(baseURL);
         ((XSLTemplate)newNode).importLevel = importLevel;
         ((XSLTemplate)newNode).importPriority = xssRoot.xssImportPriority;

       }
       else if (name.equals("variable") || name.equals("param"))
       {
         newNode = new XSLVariable(xss, name);
         newNode.setBaseURL(baseURL);
       }
       else if (name.equals("attribute-set"))
       {
         newNode = new XSLAttributeSet(xss);
       }
       else if (name.equals("key"))
       {
         newNode = new XSLKey(xss);
       }
       else if (name.equals("strip-space") || name.equals("preserve-space"))
       {
         newNode = new XSLSpaceElem(xss, name);
         ((XSLSpaceElem)newNode).importPriority = xssRoot.xssImportPriority;
       }
       else if (name.equals("output"))
       {
         newNode = new XSLOutput(xss);
       }
       else if (name.equals("namespace-alias"))
       {
         newNode = new XSLNode(xss);
       }
       else if (name.equals("decimal-format"))
       {
         newNode = new XSLNode(xss);
       }
       else if(name.equals("function") && (version >= 20))
       {
         newNode = new XSLFunction(xss);
         ((XSLFunction)newNode).funcstruc.importprecedence = importLevel;
       }
       else if(name.equals("sort-key") && (version >= 20))
       {
         newNode = new XSLSortKey(xss);
       }
       else if(name.equals("character-map") && (version >= 20))
       {
         newNode = new XSLCharacterMap(xss);
         ((XSLCharacterMap)newNode).importLevel = importLevel;
       }
    }
    else if (uri.equals("http://www.oracle.com/XSL/Transform/java"))
    {
      if (name.equals("output"))
      {
        newNode = new XSLOutput(xss);
      }
      else if (name.equals("extlib"))
      {
        newNode = new XSLNode(xss);
        // Element type 4 makes extlib's children dispatch through mode 4, that is,
        // createMiscTemplateElement.
        newNode.elementType = 4;
      }
    }
    if (newNode == null) skipTopLevel++;
    
    return newNode;
  }

  /**
   * attrs must be a SAXAttrList, because the prefix is read through that class.
   */
  private void processAttributes(XSLNode newNode, Attributes atts) throws XSLException, org.xml.sax.SAXException, XQException
  {
    int al = atts.getLength();

    // First record all the namespaces:
    for (int ii = 0; ii < al; ii++)
    {
      String prefix = ((SAXAttrList) atts).getPrefix(ii);
      String localName = atts.getLocalName(ii);
      String uri = atts.getURI(ii);
      String value = atts.getValue(ii);
      if (prefix.equals("xmlns")) newNode.addNamespace(localName, value.intern());
      else if (localName.equals("xmlns")) newNode.addNamespace("#default", value.intern());
      else if ((version >= 20) && (localName.equals("xpath-default-namespace"))) newNode.addNamespace("#xpath-default-namespace", value.intern());
    }

    for (int ii = 0; ii < al; ii++)
    {
      String prefix = ((SAXAttrList) atts).getPrefix(ii);
      String localName = atts.getLocalName(ii);
      String uri = atts.getURI(ii);
      String value = atts.getValue(ii);
      // Namespace declarations and xpath-default-namespace are never stored as plain attributes,
      // even under XSLT 1.0.
      if (!prefix.equals("xmlns") && !localName.equals("xmlns") && !localName.equals("xpath-default-namespace")) newNode.setAttribute(uri.intern(), prefix.intern(), localName.intern(), value.intern());
      
      // Version applies when it is unprefixed on an XSLT element or is xsl:version on a literal
      // element. For xsl:output, version means the output version and is skipped. For example,
      // version="1.0" on xsl:template in an auto-versioned 2.0 stylesheet makes that template
      // version 10.
      if (localName.equals("version") && !newNode.getLocalName().equals("output"))
      {   
         String nodeURI = newNode.getURI();
         if((uri.equals("") && nodeURI.equals("http://www.w3.org/1999/XSL/Transform")) ||
            (uri.equals("http://www.w3.org/1999/XSL/Transform") && !nodeURI.equals("http://www.w3.org/1999/XSL/Transform")))
         {
            setCompatibilityFlags(new Double(value).doubleValue());
            newNode.setCompatibilityFlags(this.version, this.bkwdCompFlag, this.fwdCompFlag); //Set current version to the XSLNode
         }
      }  
    }
    // XSLT 1.0 has no xpath-default-namespace: map it to no namespace
    if (version == 10 && newNode.prefixHash != null)  
        newNode.prefixHash.put("#xpath-default-namespace","");
  }
  
  /**
   * Returns a placeholder node for an import, with the imported content already parsed, or returns
   * null after leaving the import group. It is reached from mode 1 and, for late imports, from
   * createTopLevelInstruction.
   */
  private XSLNode processImport(String uri, String name, Attributes atts) throws XSLException, org.xml.sax.SAXException
  {
    XSLNode newNode = null;

    if (uri.equals("http://www.w3.org/1999/XSL/Transform") && name.equals("import"))
    {
      newNode = new XSLNode(xss);
      String href = atts.getValue("href");
      String href2 = href;
      if (href != null)
      {
         // The href is resolved against xssURL, the top stylesheet's URL, and not against the base
         // of the current element.
         URL hrefURL = getAbsoluteURL(atts,this.xssURL,href);
         if(hrefURL != null)
         {
           href2 = hrefURL.toString();
         }
         else
         {
           if ( entityResolver == null )
           {
             err.error2(1009, 1, "href", newNode.getQualifiedName());
           }
         }

         // guard against import/include cycles
         if( impNinc == null) impNinc = new Stack();
         
         // impNinc holds only the hrefs whose parse is still open, because each is pushed before
         // parsing and popped after. A loop such as a.xsl importing b.xsl importing a.xsl throws
         // error 1123, but two sibling imports of the same file are allowed.
         if( href2.equals( xssURL.toString() )  || impNinc.contains(href2) )
         {
           err.error2(1123, 0, hrefURL.toString(), "xsl:import or xsl:include");
           throw new XSLException(err,0);
         }
         impNinc.push(href2);
         processImportHref(href,atts);
         impNinc.pop(); 
      }
      else
      {
        err.error2(1009, 1, "href", newNode.getQualifiedName());
      }
    } 
    else
    {
      // Past the import group: include elements are still allowed,
      // import elements are not.
      xssRoot.elementType = 2;
      contentMode = 2;
    }
    return newNode;
  }

  /**
   * Works like processImport but leaves the import level and priority unchanged. The included
   * document's elements attach under their own root, and the returned node is only a placeholder.
   */
  private XSLNode processInclude(String uri, String name, Attributes atts) throws XSLException, org.xml.sax.SAXException
  {
    XSLNode newNode = null;

    if (uri.equals("http://www.w3.org/1999/XSL/Transform") && name.equals("include"))
    {
      newNode = new XSLNode(xss);
      String href = atts.getValue("href");
      String href2 = href;
      if (href != null)
      {
         URL hrefURL = getAbsoluteURL(atts,this.xssURL,href);
         if(hrefURL != null)
         {
           href2 = hrefURL.toString();
         }
         else
         {
           if ( entityResolver == null )
           {
             err.error2(1009, 1, "href", newNode.getQualifiedName());
           }
         }

         // guard against import/include cycles
         if( impNinc == null) impNinc = new Stack();

         if( href2.equals( xssURL.toString() )  || impNinc.contains(href2) )
         {
           err.error2(1123, 0, hrefURL.toString(), "xsl:import or xsl:include");
           throw new XSLException(err,0);
         }
         impNinc.push(href2);
         processIncludeHref(href,atts);
         impNinc.pop(); 
      }
      else
      {
        err.error2(1009, 1, "href", newNode.getQualifiedName());
      }
    }
    return newNode;
  }

  private void processImportHref(String href, Attributes atts) throws org.xml.sax.SAXException
  {
    // Raising importPriority before parsing gives the imported root a higher priority, while
    // importLevel is restored afterwards. Starting at 0, two successive top-level imports give
    // their roots priorities 1 and 2, because endDocument carries the root's value back into
    // importPriority.
    int oldImportPriority = importPriority;

    importLevel++;
    importPriority++;
    processIncludeHref(href,atts);
    importLevel--; 
  }

  /**
   * Returns null if the URL cannot be formed. The callers then report error 1009 unless an entity
   * resolver is set. An IOException from the resolver is reported as error 1002.
   */
  private URL getAbsoluteURL(Attributes atts, URL baseURL,String href) throws org.xml.sax.SAXException
  {
  	URL hrefURL = null;
  	try
  	{
      // xml:base on the import/include element
      if(version >= 20)
      {
        // Under XSLT 2.0, an xml:base on the import or include element is applied on top of the
        // given base first.
        String xmlbase = (String)atts.getValue("xml:base");
        if(xmlbase != null)
        {
          baseURL = new URL(baseURL, xmlbase);
        }
      }
  		if(entityResolver != null && entityResolver instanceof JXEntityResolver)
  		{
          org.xml.sax.InputSource inputsource = entityResolver.resolveEntity("",href);
          hrefURL = new URL(baseURL,inputsource.getSystemId());
  		}
  		hrefURL = new URL(baseURL,href);
  	}
  	catch (MalformedURLException murle)
  	{
  	}
  	catch (java.io.IOException ioe)
  	{
      err.setException(ioe);
      err.error1(1002, 0, href);
  	}
  	
  	return hrefURL;
  	
  }
  
  /**
   * Parses the referenced document with a new SAXParser whose handler is this builder, so its
   * events run through startDocument, startElement and the other handlers with includeProcessing
   * above 0. The root, locator, base URL and mode are saved here and restored at the end, so the
   * including document continues exactly where it was.
   */
  private void processIncludeHref(String href, Attributes atts) throws org.xml.sax.SAXException
  {
    XSLNode oldRoot = this.xssRoot;
    org.xml.sax.Locator oldLocator = this.locator;
    URL oldBaseURL = this.baseURL;
    int oldContentMode = this.contentMode;

    includeProcessing++;
    URL hrefURL;
    try
    {
      // xml:base on the import/include element
      if(version >= 20)
      { 
        String xmlbase = (String)atts.getValue("xml:base");
        if(xmlbase != null)
        {
          this.baseURL = new URL(this.baseURL, xmlbase);
        }
      }
      SAXParser xsParser = new SAXParser();
      xsParser.setPreserveWhitespace(true);
      xsParser.setContentHandler(this);
      // Mode 0 sends the nested document's first element to processStylesheetRoot.
      this.contentMode = 0;
      if(entityResolver != null)
      {
        org.xml.sax.InputSource inputsource;
        // This resolver type receives the raw href. Other resolvers receive the href resolved
        // against the current base, or the raw href if that URL is malformed, in which case the
        // base falls back to the innermost xbases entry or the top URL.
        if(entityResolver instanceof JXEntityResolver)
        {
          if(version >= 20)
          {
            xbases.push(this.baseURL);
          }
          inputsource = entityResolver.resolveEntity("",href);
        }
        else
        {
          URL url1;
          try
          {
            url1 = new URL(this.baseURL,href);
            inputsource = entityResolver.resolveEntity("",url1.toString());
          }
          catch (MalformedURLException e)
          {
            inputsource = entityResolver.resolveEntity("",href);
            if(xbases.size() > 0)
            {
              url1 = (URL)xbases.peek();
            }
            else
            {
              url1 = this.xssURL;
            }
          }
          this.baseURL = url1;
          xsParser.setBaseURL(url1);
          if(version >= 20)
            xbases.push(this.baseURL);
        }
        xsParser.setEntityResolver(entityResolver);
        xsParser.parse(inputsource);
      }
      else if(isSecure == false)
      {
        hrefURL = new URL(this.baseURL,href);
        this.baseURL = hrefURL;
        if(version >= 20)
          xbases.push(this.baseURL);
        xsParser.setBaseURL(hrefURL);
        xsParser.parse(hrefURL);
      }
      else // secure mode: nothing is loaded without an entity resolver
      {
        if(version >= 20)
          xbases.push(this.baseURL);
        err.error1(21028, 0, href);
      }
    }
    catch (MalformedURLException murle)
    {
      // thrown before anything was pushed
      if(version >= 20)
        xbases.push(this.baseURL);
      err.setException(murle);
      err.error1(1002, 0, href);
    }
    catch (java.io.IOException ioe)
    {
      err.setException(ioe);
      err.error1(1002, 0, href);
    }
    // Restoring the locator matters because the nested parser replaced it through
    // setDocumentLocator.
    this.locator = oldLocator;
    this.baseURL = oldBaseURL;
    this.xssRoot = oldRoot;
    this.contentMode = oldContentMode;
    if(version >= 20)
    {
      xbases.pop();
    }

    includeProcessing--;
  }

  /**
   * Document roots are not appended to the current node. endDocument attaches them to the
   * stylesheet instead.
   */
  private void pushXSLNode(XSLNode newNode) throws XSLException
  {
    nodeStack.addElement(newNode);
    if (newNode != xssRoot)
    {
      currentNode.appendChild(newNode);
    }
    currentNode = newNode;
    if (locator != null)
    {
      newNode.setDebugInfo(locator.getLineNumber(), locator.getColumnNumber(), locator.getSystemId());
    }
  }
  
  /**
   * Only templates and functions count as debugger methods. Each one gets the next methodID and a
   * pair of line and variable tables, which processMethodEnd pops when the element ends, so the
   * table pairs nest like the elements do.
   */
  private void addMethodID(XSLNode newNode){

          boolean isOk = false;

          if(newNode instanceof XSLTemplate){
              isOk = true;
          }else if(newNode instanceof XSLFunction){
              isOk = true;
          }
          if(isOk == false) return;

          String fileName = newNode.baseURL.toString();

          NSName templateNSName = null;

          if(newNode instanceof XSLTemplate)
         {
              templateNSName = ((XSLTemplate)newNode).templateNSName;
         } 
         else
         {
               templateNSName = ((XSLFunction)newNode).funcstruc.funcqname;
         }

         //Update the methodID and get the hashtable
          methodID++;
          classID = this.xss.getJDWPVirtualMachine().getClassID(fileName);
          String methodName = null;

         if(templateNSName!=null)
         {
             methodName = templateNSName.getExpandedName();
         }
          else
          {
             // unnamed: generated name "$$<n>", starting at 2
             if(dmethodID == -1){
               dmethodID = 2;
             }else{
               dmethodID++;
             }
             Integer nMethodNum = new Integer(dmethodID);
             String methodNumStr = nMethodNum.toString();
             methodName = "$$" + methodNumStr;
         }

         XSLJDWPUtil.printTrace(xss.dbgProp, "methodID: " + classID + ":" + methodID + " -> " + methodName + " " + fileName);

         Hashtable hashTable [] = this.xss.getClassID2methodID();
         Hashtable nameTable [] = this.xss.getClassID2methodName();    
     
         // The tables are indexed by classID-1, so classID must be at least 1. ensureHashtableSize
         // is expected to grow the arrays to fit.
         Hashtable hashTable2 [] = XSLJDWPUtil.ensureHashtableSize (hashTable, this.classID);
         Hashtable nameTable2 [] = XSLJDWPUtil.ensureHashtableSize (nameTable, this.classID);
     
         //Add the entire hashtable contents to the 'mapper' hashtables 
         Hashtable targetHash = hashTable2[this.classID-1];
         Hashtable targetNameTable = nameTable2[this.classID-1];

         if(targetHash == null)
         {
           targetHash = new Hashtable();
           targetHash.put(new Integer(this.methodID), methodName);
      hashTable2[this.classID-1] = targetHash;
         }
         else{
              hashTable2[this.classID-1].put(new Integer(this.methodID), methodName); 
         }
    
         //Add the name <-> ID mapping ~to~ the 'mapper'
         if(targetNameTable == null)
         {
           targetNameTable = new Hashtable();
           targetNameTable.put(methodName, new Integer(this.methodID));
           nameTable2[this.classID-1] = targetNameTable;
         }
         else
         {
           nameTable2[this.classID-1].put(methodName, new Integer(this.methodID));
         }
        
          this.xss.setClassID2methodID(hashTable2);     
          this.xss.setClassID2methodName(nameTable2);      
    
          LineTable ltable = new LineTable(this.classID, this.methodID, this.xss);   
          ltable.setStart(codeIndex);
          ltable.setStartLine(newNode.getLineNumber());   
       
          (this.xss.lineTables).push(ltable);
    
          VariableTable vTab = new VariableTable(this.classID, this.methodID, this.xss, codeIndex);
          (this.xss.variableTables).push(vTab);
  }//addMethodID()

  /**
   * Registers method 1 as "$$1" in both the ID-to-name and name-to-ID tables of the current class,
   * matching the methodID of 1 that startDocument sets.
   */
  private void addGlobalMethodID( ){
       
    // Registers method ID 1 as the global method "$$1" of the current class
      Hashtable hashTable[] = xss.getClassID2methodID();
      Hashtable nameTable[] = xss.getClassID2methodName();

      hashTable = XSLJDWPUtil.ensureHashtableSize(hashTable, this.classID);
      nameTable = XSLJDWPUtil.ensureHashtableSize(nameTable, this.classID);

      //Add the entire hashtable contents to the 'mapper' hashtables
      Hashtable targetHash = hashTable[this.classID-1];
      Hashtable targetNameTable = nameTable[this.classID-1];

      if(targetHash == null)
      {
        targetHash = new Hashtable();
        targetHash.put(new Integer(1), "$$" + "1");
        hashTable[this.classID-1] = targetHash;
      }
      else{
        hashTable[this.classID-1].put(new Integer(1), "$$" + 1);
      }

      //Add the name <-> ID mapping ~to~ the 'mapper'
      if(targetNameTable == null)
      {
        targetNameTable = new Hashtable();
        targetNameTable.put( "$$" + 1,new Integer(1));
        nameTable[this.classID-1] = targetNameTable;
      }
      else
      {
        nameTable[this.classID-1].put("$$" + 1, new Integer(1));
      }
      this.xss.setClassID2methodID(hashTable);
      this.xss.setClassID2methodName(nameTable);
  }
   /* addGlobalLineVarTableData is used for the creation of LineTable 
    * For Global variable xsl:param.
    */
  
  private void addGlobalLineVarTableData( int lineNumber, String uri, String name, XSLNode newNode,boolean isStart){  
      
      if (uri.equals("http://www.w3.org/1999/XSL/Transform") != true)
        return;

      if( name.equals("transform") || name.equals("stylesheet") ){
   
     if(isStart){  
        // The class is looked up by the root's system ID. addMethodID instead uses a node's base
        // URL.
        String fileName = newNode.getSystemId(); 
        classID = this.xss.getJDWPVirtualMachine().getClassID(fileName);

        addGlobalMethodID();     
        LineTable ltable = new LineTable( this.classID, 1 , this.xss);

        ltable.setStart(this.codeIndex);
        ltable.setStartLine(newNode.getLineNumber()); 

        ltable.setCodeIndexLineNumber(this.codeIndex, newNode.getLineNumber());
        this.xss.glbLineTable.push(ltable);

        VariableTable vTab = new VariableTable(this.classID, 1, this.xss, codeIndex);
        this.xss.glbVarTable.push(vTab);
        
     }else{
       
              LineTable lt = (LineTable)(this.xss.glbLineTable).pop();
              lt.setEnd(codeIndex);
              lt.setEndLine(newNode.getEndingLineNumber());
              lt.setCodeIndexLineNumber(codeIndex, newNode.getEndingLineNumber());
              lt.notifyEnd();

              VariableTable vt = (VariableTable) ((this.xss).glbVarTable).pop();
              vt.setEndCodeIndex(codeIndex);
              vt.notifyEnd();
            }//else
      }//if(name...) 
      
      if (name.equals("variable") && isStart){
       
          if ((uri.equals("http://www.w3.org/1999/XSL/Transform")) && ( newNode.parent.localName.equals("transform") || newNode.parent.localName.equals("stylesheet")))
          {

             LineTable lt = (LineTable)(this.xss.glbLineTable).peek();
             lt.setCodeIndexLineNumber(codeIndex, lineNumber);
             VariableTable vt = (VariableTable) ((this.xss).glbVarTable).peek();
             vt.set(codeIndex, ((XSLVariable) newNode).getName().getExpandedName());
          }
       }//else if( name.equals("variable"))
  } //addGlobalLineVarTableData()

  /*
      * @param lineNumber; @param uri ; @param name; @param newNode - of type = XSLNode
      * @param isStart - Is the element isStart or isEnd element 
      */

      private void addLineTableData( int lineNumber, String uri, String name, XSLNode newNode,boolean isStart){  
            
           // Nothing is recorded outside a template or function, because no method table is open
           // there.
           if(this.xss.lineTables.empty()) return;
       
           if ((uri.equals("http://www.w3.org/1999/XSL/Transform"))&& ((name.equals("with-param") || (name.equals("param"))))){
                  return;
           }

           LineTable lt = (LineTable)(this.xss.lineTables).peek();

           int lastVLine = lt.getLastVisitedLine();
           if(lineNumber == lastVLine) 
               return;

           lt.setCodeIndexLineNumber(codeIndex, lineNumber);

      }//addLineTableData()


     /*
      * @param newNode->It contains all the meta-data for the XSL instructions    
      * @param  uri -The current namespace
      * @param  name -The xslt instruction
      * This method is used to detect xsl:variable while going through the process startElement(...) 
      */

      private void addVariableTableData( XSLNode newNode, String uri, String name)
      {
          // Records local variables and params under the current code index in the innermost
          // method's variable table. with-param is excluded, and top-level ones are handled by
          // addGlobalLineVarTableData.
          if (newNode instanceof XSLVariable != true)
            return;
        
          if(uri.equals("http://www.w3.org/1999/XSL/Transform") && name.equals("with-param"))
          {
             return;
          }
          
          if (!((newNode.parent.localName.equals("transform")) || (newNode.parent.localName.equals("stylesheet"))) )
          {
             VariableTable vt = (VariableTable)(this.xss.variableTables).peek();
             vt.set(codeIndex, ((XSLVariable) newNode).getName().getExpandedName());
             return;
          }
       }

       /**
        * Closes the line and variable tables opened by addMethodID. It runs only in debug mode,
        * after the template's or function's endContent.
        */
       private void processMethodEnd( XSLNode newNode ){     

          boolean isOK = false;

          if(newNode instanceof XSLTemplate){
              isOK = true;
          }else if(newNode instanceof XSLFunction){
              isOK = true;
          }
          if(isOK == false) return;
          else
          {
             LineTable lt = (LineTable)(this.xss.lineTables).pop();
             lt.setEnd(codeIndex);
             lt.setEndLine(newNode.getEndingLineNumber()); 
             lt.notifyEnd();
             VariableTable vt = (VariableTable) ((this.xss).variableTables).pop();
             vt.setEndCodeIndex(codeIndex);
             vt.notifyEnd();
          }
   }//processMethodEnd
   
  
   /**
    * Set from the debugger VM by file name, once per document and per method.
    */
   private int classID        = 0;
   /**
    * 1 is the global method. Each template or function increments it, and startDocument resets it
    * in debug mode.
    */
   private int methodID       = 1;
   /**
    * -1 means no unnamed method has been named yet.
    */
   private int dmethodID      = -1;    
   private boolean fixedXss   ;
   private boolean compat2029 = false;
   private XSLStylesheet xss  ;
   /**
    * The root node of the document being parsed. There is one per top, imported or included
    * document.
    */
   private XSLNode xssRoot    ;
   private URL baseURL        ;
   private String baseStr     ;
   /**
    * Base URL stack, pushed and popped per element and per nested parse only under XSLT 2.0.
    */
   private Stack xbases  = new Stack();
   private URL xssURL         ;
   /**
    * Hrefs of the imports and includes whose parse is still open, used for cycle detection.
    */
   private Stack<String> impNinc     ;
   private XMLError err       ;
   private org.xml.sax.Locator locator;
   private org.xml.sax.EntityResolver entityResolver;
   
   /**
    * The bottom entry is the stylesheet, then the document root and the open elements.
    */
   private FastVector nodeStack;
   private XSLNode currentNode;
   
   /**
    * The element type of the current node: 0 is the root, 1 the import group, 2 the top level, and
    * 4 to 7 are template content levels chosen by the node.
    */
   private int contentMode;
 
   private int importLevel    ;
   private int importPriority ;
   /**
    * The depth inside an ignored top-level element. Zero means nothing is being skipped.
    */
   private int skipTopLevel   ;
   /**
    * The nesting depth of imports and includes being parsed. Above 0, startDocument and
    * endDocument act only for a nested document.
    */
   private int includeProcessing;

   /**
    * The forced XSLT version: 10, 20, or any other value for automatic detection.
    */
   private int xsltversion    ;
   /**
    * The effective version, 10 or 20, of the element being processed.
    */
   private int version        ;
   private boolean bkwdCompFlag;
   private boolean fwdCompFlag    ;
   
   private boolean isSecure;

   int codeIndex=0;

  /**
   * Returns null if the stylesheet reports an XSLException, since the TemplatesHandler signature
   * cannot throw it.
   */
  public Templates getTemplates()
  {
    try
    {
      return getStylesheet();
    }
    catch (XSLException xe)
    {
      return null;
    }
  }
  
  /**
   * On a malformed ID, error 1002 is reported and the base URLs keep their old values. The raw
   * string is still stored for getSystemId.
   */
  public void setSystemId(String systemId)
  {
    try
    {
      this.baseStr = systemId;
      if (systemId != null)
      {
        this.baseURL = new URL(systemId);
        this.xssURL = baseURL;
      }
    }
    catch (MalformedURLException murle)
    {
      if (err == null) this.err = new XMLError();
      err.setException(murle);
      err.error1(1002, 1, systemId);
    }
  }
  
  public String getSystemId()
  {
    // Prefers the URL form of the current base and falls back to the raw string given to
    // setSystemId.
    if (baseURL  != null)
    {
      return baseURL.toString();
    }  
    return baseStr;
  }
}
