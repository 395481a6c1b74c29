/*
 * Stand-in for the W3C DOM Level 3 Validation interface
 * org.w3c.dom.validation.CharacterDataEditVAL (W3C Recommendation, 27 January 2004), which no
 * package registry serves.
 */
package org.w3c.dom.validation;

import org.w3c.dom.DOMException;

public interface CharacterDataEditVAL extends NodeEditVAL {
    public short isWhitespaceOnly();

    public short canSetData(String arg);

    public short canAppendData(String arg);

    public short canReplaceData(int offset, int count, String arg) throws DOMException;

    public short canInsertData(int offset, String arg) throws DOMException;

    public short canDeleteData(int offset, int count) throws DOMException;
}
