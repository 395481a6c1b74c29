/*
 * A checked schema exception holding either a plain message or a numeric error id with up to three
 * text parameters and an optional source node. getMessage turns an error id into text through an
 * XMLError, choosing the formatting call by parameter count.
 */
package oracle.xdo11g.parser.schema;

import oracle.xdo11g.parser.v2.XMLElement;
import oracle.xdo11g.parser.v2.XMLError;

public class XSDException extends Exception {
  XSDException() {
    super("XMLSchema Error");
  }

  XSDException(String msg) {
    super(msg);
  }

  /**
   * Message-id constructors pass "" to the superclass; the text is produced later in getMessage.
   */
  XSDException(int id, String msg)
  {
    super("");
    this.errId = id;
    this.errParams = new String[1];
    this.errParams[0] = msg;
    this.nparam = 1;
  }

  XSDException(int id, String msg, XMLElement node)
  {
    super("");
    this.errId = id;
    this.errParams = new String[1];
    this.errParams[0] = msg;
    this.nparam = 1;

    this.node = node;
  }

  XSDException(int id, String msg, String de)
  {
    super("");
    this.errId = id;
    this.errParams = new String[2];
    this.errParams[0] = msg;
    this.errParams[1] = de;
    this.nparam = 2;
  }

  XSDException(int id, String de, String denode, String pnode)
  {
    super("");
    this.errId = id;
    this.errParams = new String[3];
    this.errParams[0] = de;
    this.errParams[1] = denode;
    this.errParams[2] = pnode;
    this.nparam = 3;
  }

  int getErrorId() {
    return this.errId;
  }

  /**
   * Returns "" instead of failing when the exception holds fewer parameters.
   */
  String getErrorPara1() {
    if (this.nparam < 1)
      return "";
    return this.errParams[0];
  }

  String getErrorPara2() {
    if (this.nparam < 2)
      return "";
    return this.errParams[1];
  }

  XMLElement getErrorNode() {
    return this.node;
  }

  @Override
  public String getMessage() {
    // An id of 0 means a plain-message constructor was used, so the stored text is returned
    // unchanged.
    if (this.errId == 0) return super.getMessage();
    return getMessage(this.defaultErr);
  }

  public String getMessage(XMLError messenger)
  {
    if (this.errId == 0) return super.getMessage();
    // The parameter count picks the matching XMLError method; an unexpected count falls back to
    // the stored text.
    switch (this.nparam) {
    case 0:
      return messenger.getMessage0(this.errId);
    case 1:
      return messenger.getMessage1(this.errId, this.errParams[0]);

    case 2:
      return messenger.getMessage2(this.errId, this.errParams[0], this.errParams[1]);

    case 3:
      return messenger.getMessage3(this.errId, this.errParams[0], this.errParams[1], this.errParams[2]);

    case 4:
      return messenger.getMessage4(this.errId, this.errParams[0], this.errParams[1], this.errParams[2], this.errParams[3]);

    case 5:
      return messenger.getMessage5(this.errId, this.errParams[0], this.errParams[1], this.errParams[2], this.errParams[3], this.errParams[4]);
    }

    return super.getMessage();
  }

  private int errId = 0;
  private String[] errParams;
  private int nparam;
  private XMLElement node;
  /**
   * Each exception creates its own XMLError for the no-argument getMessage.
   */
  private XMLError defaultErr = new XMLError();
}
