/*
 * Records where a source node sits (its system ID and line number) together with the transform
 * context and its stylesheet, and add() hands the record to that stylesheet's event manager.
 */
package oracle.xdo11g.jdwp;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.xslt.XSLStylesheet;
import oracle.xdo11g.xslt.XSLTContext;

public class XSLJDWPEventValue4ContextNode {
  private  String            baseURL;
  private  int               linenumber;
 
  private  XSLStylesheet     xss;
  private  XSLJDWPEventManager    manager;

  private  XSLTContext context;

  public XSLJDWPEventValue4ContextNode(XMLNode node,XSLTContext ctx) {
     this.baseURL = node.getSystemId();
     this.linenumber  = node.getLineNumber();
     // The stylesheet and its manager are fixed here from ctx, so add() reports to the manager
     // current at construction.
     xss= ctx.getStyleSheet();
     manager= xss.getEventManager();
     this.context= ctx;
  }

  public void  add() {
    manager.addSourceNode(this);
  }


  public String getBaseURL(){
    return this.baseURL;
  }

  public int getLineNumber() {
    return this.linenumber;
  }

  public XSLStylesheet getXSLStylesheet()  {
    return this.xss ;
  }

  public  XSLTContext getContext() {
     return this.context;
  }

}
