/*
 * Stand-in for the W3C DOM Level 3 Validation interface org.w3c.dom.validation.DocumentEditVAL
 * (W3C Recommendation, 27 January 2004), which no package registry serves.
 */
package org.w3c.dom.validation;

import org.w3c.dom.DOMException;
import org.w3c.dom.NameList;

public interface DocumentEditVAL extends NodeEditVAL {
    public boolean getContinuousValidityChecking();

    public void setContinuousValidityChecking(boolean continuousValidityChecking)
        throws DOMException, ExceptionVAL;

    public NameList getDefinedElements(String namespaceURI);

    public short validateDocument();
}
