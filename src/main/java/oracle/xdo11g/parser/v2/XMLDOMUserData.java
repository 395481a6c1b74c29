/*
 * Holds a user data object together with the UserDataHandler passed with it, storing both as given
 * and returning them unchanged.
 */
package oracle.xdo11g.parser.v2;

import org.w3c.dom.UserDataHandler;

class XMLDOMUserData
{
  Object          data;
  UserDataHandler handler;

  XMLDOMUserData(Object data, UserDataHandler handler)
  {
    this.data = data;
    this.handler = handler;
  }

  Object getData()
  {
    return data;
  }

  // returns the handler registered with the data
  UserDataHandler getHandler()
  {
    return handler;
  }
}
