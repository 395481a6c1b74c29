/*
 * Records one whitespace declaration. The constructor sets preserve from the local name, and
 * setAttribute splits the elements attribute into WildCard patterns. Readers then use strip(),
 * length(), elementAt() and the import priority to decide whether matching elements keep their
 * whitespace text.
 */
package oracle.xdo11g.xslt;

import java.util.StringTokenizer;

import oracle.xdo11g.xqxp.XQException;

/**
 * Represents an xsl:strip-space or xsl:preserve-space element
 **/
class XSLSpaceElem extends XSLNode implements XSLConstants
{
   private boolean preserve;
   private WildCard[] wildCards;
   int importPriority;

   //Constructor
   XSLSpaceElem(XSLStylesheet root, String name) throws XSLException
   {
      super(root);
      elementType = 3;
      localName = name;
      // The literal is compared by identity, so preserve is true only when the interned name
      // preserve-space is passed in; any other name makes the element strip.
      preserve = (getLocalName() == "preserve-space");
   }

   @Override
   public void setAttribute(String namespace, String qname,
            String name, String value) throws XSLException,XQException
   {
      if (namespace == "" && name == "elements")
         wildCards = getWildCards(value);
      super.setAttribute(namespace, qname, name, value);
   }

   // One wildcard per whitespace-separated token
   private WildCard[] getWildCards(String value) throws XSLException
   {
       // StringTokenizer splits on default whitespace, so "a   b:*" yields two wildcards, and a
       // blank value yields a zero-length array.
       StringTokenizer tokenizer = new StringTokenizer(value);                                                          
       int numTokens = tokenizer.countTokens();
       WildCard[] wcArray = new WildCard[numTokens];
       for (int i=0; i < numTokens; ++i)
       {
           wcArray[i] = new WildCard(tokenizer.nextToken(), this);
       }                                                                                                                                                                                                                             
       return wcArray;
   }

   int getImportPriority()
   {
      return importPriority;
   }

   boolean strip()
   {
      return !preserve;
   }

   int length()
   {
      return wildCards.length;
   }

   WildCard elementAt(int ii)
   {
      // An index out of range returns null instead of throwing, so a probe past the end gets null.
      if (ii < 0 || ii >= wildCards.length)
         return null;
      return wildCards[ii];
   }
}
