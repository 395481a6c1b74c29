/*
 * Runs an xsl:document instruction by bracketing the output of its child instructions between
 * startXSLDocumentInst and endXSLDocumentInst on the context's event handler; in debug mode JDWP
 * records are added before and after.
 */
package oracle.xdo11g.xslt;

import oracle.xdo11g.xqxp.XQException;

/* <xsl:document>element instruction>
*  Represents <xsl:document> instruction.
*/
class XSLDocument extends XSLNode implements XSLConstants
{
  XSLDocument(XSLStylesheet xss) throws XSLException
  {
    super(xss);
    elementType = INST_TEMPLATE;
  }

  /**
   * Wraps the output of the instruction's content in a document node.
  */
  public void processAction(XSLTContext xslCxt) throws XSLException, XQException
  {
    if(xslCxt.isInDebugMode()){
      addJDWPDataBefore(xslCxt, this,XSLConstants.XSLDOCUMENT, "",
                        (byte) -1);
    }
    setContextBaseURL(xslCxt);
    setDefaultCollation(xslCxt);

    XSLEventHandler EH = xslCxt.getEventHandler();

    // Opened before the children run so that their events fall inside the bracket.
    EH.startXSLDocumentInst();

    processChildren(xslCxt);

    EH.endXSLDocumentInst();

    if(xslCxt.isInDebugMode()){
       addJDWPDataAfter(this, (byte) -1,null);
    }
  }
}
