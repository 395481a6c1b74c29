/*
 * Runs the xsl:apply-imports instruction. At build time with-param children are moved out of the
 * normal child list, and finalizeXSLNode finalizes them. At run time they are evaluated into a
 * parameter table, an imported template is looked up from the current template state, and it runs
 * with those parameters.
 */
package oracle.xdo11g.xslt;

import java.util.Hashtable;

import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.xqxp.XQException;

/**
 * <code>xsl:apply-imports</code>.
 */

class XSLApplyImport extends XSLNode implements XSLConstants {

  XSLApplyImport(XSLStylesheet xss) throws XSLException {
    super(xss);
    localName = "apply-imports";
    elementType = 4;
  }


  public void processAction(XSLTContext context) 
    throws XSLException, XQException {
    if(context.isInDebugMode()){
    addJDWPDataBefore(context,(XSLNode)this,"xsl:apply-imports", "", (byte)-1);
    }
    setContextBaseURL(context);
    setDefaultCollation(context);
    Hashtable params = null;
    // Parameters are evaluated in the caller's context before control passes to the imported
    // template.
    if(nParams > 0) {
      params = context.allocHashtable();
      for(int i=0; i<nParams; i++) {
        XSLVariable param = (XSLVariable)paramList.elementAt(i);
        params.put(param.getName(), param.getValue(context));
      }
    }
    // get invoking template who calls the imported template
    XSLTemplate tmpl = null;
    // Values above -1 are the index of a matched template and select a matching imported template.
    // -2 means a named template is running. Any other value finds no template and reports an
    // error.
    int tindex = context.getCurrentTmpl();
    if(tindex > -1) tmpl = xss.getMatchingImportTemplate(context);
    else if(tindex == -2) // current template is named template
      tmpl = xss.getImportedNamedTemplate(context, getCurrentTemplate());
    if(tmpl != null) {
      tmpl.setParams(params, context);
      tmpl.processAction(context); 
    }
    else context.getError().error0(1046, 1);
    // Restores the template index, since the invoked template's run may have changed it.
    context.setCurrentTmpl(tindex);
    if(params != null) context.freeHashtable(params);
    if(context.isInDebugMode()){
    addJDWPDataAfter((XSLNode)this,(byte)-1,null);
    }
  }

  /**
   * With version 10 every child is ignored. Otherwise with-param nodes are kept in paramList, and
   * the list is shrunk by one to remove the child that super just appended.
   */
  public void appendChild(XSLNode node) throws XSLException {
    if(version == 10) return;
    super.appendChild(node);
    if(node.namespace == "http://www.w3.org/1999/XSL/Transform" && node.localName == "with-param") {
        if(paramList == null) paramList = new FastVector(4);
        paramList.addElement((node));
        nParams++;
        children.setSize(children.size()-1);
    }
  }

  public void finalizeXSLNode() throws XSLException, XQException {
    for(int i=0; i<nParams; i++) {
      XSLNode param = (XSLNode)paramList.elementAt(i);
      param.finalizeXSLNode();
    }
    super.finalizeXSLNode();
  }

  private FastVector paramList;
  private int nParams;
}
