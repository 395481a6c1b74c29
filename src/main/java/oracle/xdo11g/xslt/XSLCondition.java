package oracle.xdo11g.xslt;

import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xpath.XSLExprBase;
import oracle.xdo11g.xqxp.XQException;

/**
 * Handles xsl:choose, xsl:when, xsl:otherwise and xsl:if; which one a node is comes from its
 * interned local name, compared by reference.
 */
class XSLCondition extends XSLNode implements XSLConstants{
  private XSLExprBase testExpr;
  private int childState;
  XSLCondition(XSLStylesheet xss) throws XSLException{
    super(xss);
  }
  public int getElementType(){
    if(localName == CHOOSE) 
      elementType=MISC_ELEMENTS;
    else
     elementType=INST_TEMPLATE;
    return elementType;
  }
  /**
   * Outside debug mode xsl:choose runs the first xsl:when whose test is true and stops, or runs
   * xsl:otherwise if none matched; in debug mode every child is visited for stepping, but only the
   * first true xsl:when or the otherwise body is executed.
   */
  public void processAction(XSLTContext cxt) throws XSLException,XQException{
    setContextBaseURL(cxt);
    setDefaultCollation(cxt);
    
    String name = getLocalName();
    if(name == CHOOSE)
    {
      boolean hasWhenChoosed=false;
      int childNum = children.size();
      /* for jdwp debug - stepping out for multiple when's block */
      if(cxt.isInDebugMode()){
       addJDWPDataBefore(cxt, this,XSLConstants.CHOOSE, "",
               (byte) -1);
      }
	  for(int i = 0; i <childNum; i++)
      {
        // The cast holds only because appendChild on a choose accepts only when and otherwise
        // children, which are themselves XSLCondition nodes.
        XSLCondition child = (XSLCondition)children.elementAt(i);
        if(child.getLocalName() == WHEN)
        {
          /* for jdwp debug - stepping for multiple when's block */
          if(cxt.isInDebugMode()){
                addJDWPDataBefore(cxt, child,XSLConstants.WHEN, "",
                                   (byte) -1);
          }
          if(!hasWhenChoosed && child.testCondition(cxt)){
            hasWhenChoosed=true;
            child.processAction(cxt);
            // In debug mode the loop continues after a true test so each later branch still gets
            // before and after debug events.
            if(cxt.isInDebugMode()){
              /* The choose instruction is evaluated. If the test attribute
               * of any when or otherwise element is true, keep on evaluating
               */
            } else
              break;
          }
          /* The test attribute of when element is  false, keep on  evaluating
           * for jdwp debug - stepping for multiple when's block
           */
          if(cxt.isInDebugMode()){
            addJDWPDataAfter(child, (byte) -1,null);
          }
        } else{
          /* It is otherwise,  keep on evaluating
           * for jdwp debug - stepping for multiple when's block
           */
          if(cxt.isInDebugMode()){
            addJDWPDataBefore(cxt, child,XSLConstants.OTHERWISE, "",
                                   (byte) -1);
          }
          // Outside debug mode reaching otherwise already means no xsl:when matched, so it always
          // runs; in debug mode the flag stops it running after a chosen branch.
          if (!cxt.isInDebugMode()
              || (cxt.isInDebugMode() && !hasWhenChoosed))                         
            child.processAction(cxt);
          /* for jdwp debug - stepping for multiple when's block */
          if(cxt.isInDebugMode()){
            addJDWPDataAfter(child, (byte) -1,
                             null);
          }
          if (cxt.isInDebugMode()){
            /* in debug mode all children are visited */
          }else 
            break;
        }
      }
      /* for jdwp debug - stepping out for multiple when's block */
      if(cxt.isInDebugMode()){
        addJDWPDataAfter(this, (byte) -1,null);
      }
    }
    else if(name == WHEN || name == OTHERWISE)
      processChildren(cxt);
    else if (name == IF)
    {
      if(cxt.isInDebugMode()){
       addJDWPDataBefore(cxt, this,XSLConstants.IF, "",
                        (byte) -1);
      }
      if(testCondition(cxt))
        processChildren(cxt);
      if(cxt.isInDebugMode()){
       addJDWPDataAfter(this,XSLConstants.IF,"",
                        (byte) -1,null);
      }
    }
    
  }
  private boolean testCondition(XSLTContext cxt) throws XSLException,XQException
  {
    // The error is reported but the method goes on; if error2 returns, the next line dereferences
    // a null expression.
    if(testExpr == null)
      cxt.getError().error2(1009, ERROR, TEST, localName);
    testExpr.evaluate(cxt);
    return XPathSequence.getBooleanValue(cxt.popExprValue());
  }
  /**
   * Keeps a small state for xsl:choose: 0 means no child seen yet, 1 means at least one xsl:when,
   * 2 means xsl:otherwise was added; any child after otherwise is reported.
   */
  public void appendChild(XSLNode child) throws XSLException
  {
    super.appendChild(child);
    if(localName != CHOOSE) return;
    if(childState == 2) {
      xss.err.error2(1029, ERROR, child.localName, CHOOSE);
    }
      if(child.namespace == XSLNAMESPACE)
      {
        if(child.localName == WHEN)
          childState = 1;
        else if(child.localName == OTHERWISE)
        {
          // An otherwise with no preceding when is reported, yet the state still moves to 2.
          if(childState == 0)
          {
            xss.err.error2(1010, ERROR, WHEN, getQualifiedName());
          }
          childState = 2;
        }
      }
  }
  public void setAttribute(String tns, String tln, String qName, String value) throws XSLException,XQException{

    // The test attribute is only parsed for when and if; it is ignored on choose and otherwise.
    if(localName != CHOOSE && localName != OTHERWISE && tns == "" && qName == TEST)
        testExpr = XSLExprBase.createExpression(value, this, xss);
    super.setAttribute(tns, tln, qName,value);
  }
  public void startContent() throws XSLException{
    if(localName == CHOOSE || localName == OTHERWISE) return;
    if(testExpr == null) {
      xss.err.error2(1009, ERROR, TEST, getQualifiedName());
    }
  }
  void endContent() throws XSLException,XQException
  {
    // A choose whose content ended with no when at all is an error.
    if(localName == CHOOSE && childState == 0) {
      xss.err.error2(1010, ERROR, WHEN , getQualifiedName());
    }
    super.endContent();
  }
}
