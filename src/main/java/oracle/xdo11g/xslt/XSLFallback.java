package oracle.xdo11g.xslt;

import oracle.xdo11g.xqxp.XQException;

class XSLFallback extends XSLNode implements XSLConstants {

    XSLFallback(XSLStylesheet xslStylesheet) throws XSLException {
        super(xslStylesheet);
        elementType = 7;
    }

    // Process the instruction immediately
    @Override
    public void processAction(XSLTContext xslTContext) throws XSLException, XQException {

      // In debug mode the debug data brackets the whole execution.
      if (xslTContext.isInDebugMode()) {
        // Add debugging data before executing the instruction.
        this.addJDWPDataBefore(xslTContext, this, "fallback", "", (byte) -1);
      }
      setContextBaseURL(xslTContext);
      setDefaultCollation(xslTContext);
      processChildren(xslTContext);

      if (xslTContext.isInDebugMode()) {
        // Add debugging data after executing the instruction.
        this.addJDWPDataAfter(this, (byte) -1, xslTContext.getJDWPContentHandler());
      }

    }
}
