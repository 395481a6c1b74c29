/*
 * Runs xsl:call-template. with-param children are moved out of the normal children and evaluated
 * into a parameter table each call. The named template is looked up once in finalizeXSLNode, after
 * the whole stylesheet is known. processAction runs it with the current template index set to -2
 * and then restores the index.
 */
package oracle.xdo11g.xslt;

import java.io.PrintWriter;
import java.util.Hashtable;

import oracle.xdo11g.parser.v2.NSName;
import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.xqxp.XQException;

class XSLCallTemplate extends XSLNode implements XSLConstants {

  XSLCallTemplate(XSLStylesheet xss) throws XSLException {
    super(xss);
    elementType = 4;
  }

  public void processAction(XSLTContext context)
    throws XSLException, XQException {
if(context.isInDebugMode()){
    addJDWPDataBefore(context,(XSLNode)this,"xsl:call-template", templName.getExpandedName(), (byte)-1);
}
    setContextBaseURL(context);
    setDefaultCollation(context);
    Hashtable params = null;
    if(nParams > 0) {
      params = context.allocHashtable();
      for(int i=0; i<nParams; i++) {
        XSLVariable param = (XSLVariable)paramList.elementAt(i);
        params.put(param.getName(), param.getValue(context));
      }
    }

    int tindex = context.getCurrentTmpl();
    // -2 marks that a named template is running, so an xsl:apply-imports inside it looks for an
    // imported named template instead of a match template.
    context.setCurrentTmpl(-2);
    template.setParams(params, context);
    template.processAction(context);
    context.setCurrentTmpl(tindex);
    if(params != null) context.freeHashtable(params);
    
if(context.isInDebugMode()){
    addJDWPDataAfter((XSLNode)this,(byte)-1,null);
}
   }

  /**
   * with-param children are moved into paramList, and the children list is shrunk by one to drop
   * the one super just appended.
   */
  public void appendChild(XSLNode node) throws XSLException {
    super.appendChild(node);
    if(node.namespace == "http://www.w3.org/1999/XSL/Transform" && node.localName == "with-param") {
        if(paramList == null) paramList = new FastVector(4);
        paramList.addElement((node));
        nParams++;
        children.setSize(children.size()-1);
    }
  }

  public void setAttribute(String namespace, String qName, String localname,
                           String value) throws XSLException, XQException {
    if(namespace == "" && localname == "name") {
      templName = resolveQname(value);
    }
    super.setAttribute(namespace, qName, localname, value);
  }

  public void startContent() throws XSLException {
    //if the name attr is not specified, error
    if(templName == null)
      xss.err.error2(1009, 1, "name", getQualifiedName());
  }

  /**
   * If no template has the given name, error 1049 is reported, and template stays null.
   */
  public void finalizeXSLNode() throws XSLException, XQException {
    for(int i=0; i<nParams; i++) {
      XSLNode param = (XSLNode)paramList.elementAt(i);
      param.finalizeXSLNode();
    }
    super.finalizeXSLNode();

    if(templName != null) {
      template = xss.getNamedTemplate(templName);
      if(template == null) { // Error
        xss.err.setLocator(this);
        xss.err.error1(1049, 1, templName.getQualifiedName());
        return;
      }
    }
  }

  void printChildren(PrintWriter out, int block) {
    for(int i=0; i<nParams; i++) {
      XSLNode param = (XSLNode)paramList.elementAt(i);
      param.printXSLNode(out, block);
    }
    super.printChildren(out, block);
  }

  private FastVector paramList;
  private int nParams;
  private NSName templName;
  private XSLTemplate template;
}
