package oracle.xdo11g.jaxp;

import oracle.xdo11g.parser.v2.DefaultXMLDocumentHandler;

import org.xml.sax.SAXException;

/**
*<p>Document handler that records parser events.
*<p> Currently only catches the Processing Instructions.
*
*/

class JXSAXData extends DefaultXMLDocumentHandler {
    /**
     *The Target of the PI
     */
    String m_piTarget;
    /**
     *The Data of the PI encountered
     */
    String m_piData;


   /**
     * Receive notification of a processing instruction.
     * the two arguments for this method are the target of the processing
     * instruction, and  a string containing the data between the target
     * name and "?&gt;". The content of the data string is implementation
     * dependent excepted for the following constraints :
     * <ul>
     * <li> "?&gt;" is not permitted in a processing instruction data
     * <li> if no data is provided, the data string is null
     * </ul>
     * @param data The data string.
     * @exception SAXException any SAX exception, possibly wrapped.
     * @see org.xml.sax.ContentHandler#processingInstruction
     */
    public void processingInstruction(String target, String data)
                                                        throws SAXException {
      // Remember the PI's target and data
      setPITarget(target);
      // Only the last processing instruction seen is kept; each new one replaces both fields.
      setPIData(data);
    }

    private void setPITarget(String target) {
      m_piTarget = target;
    }

    public String getPITarget() {
      return m_piTarget;
    }

    private void setPIData(String data) {
      m_piData = data;
    }

    public String getPIData() {
      return m_piData;
    }


    /**
    *<p> Parse the PI data and find the href attribute i.e. the location
    *of the stylesheet(XSL compliant)
    */
    public static String searchLinkedXSL(String s)
    {
        String result=null;
        // This matches the first "href" anywhere in the data, even inside another attribute's name
        // or value.
        int p = s.indexOf("href");

        if (p!=-1) {
            char arr[] = s.substring(p+4).toCharArray();
            int arrlength=arr.length;
            int i=0;

            // These scans do not check the array bounds, so data ending right after "href" or "="
            // throws ArrayIndexOutOfBoundsException.
            while ( (arr[i]==' ')||(arr[i]=='\t') )
                i++;

            if (arr[i]!='=')
                return null;

            i++;

            while ( (arr[i]==' ')||(arr[i]=='\t') )
                i++;

            // The value is taken to run from the opening quote to the matching closing quote.
            // For example, ` = "a.xsl" type="text/xsl"` gives a.xsl.
            char location[] = new char[arrlength-i];
            int close = new String(arr).indexOf(arr[i], i+1);
            int len = (close!=-1) ? close-i-1 : arrlength-i-2;

            // copy the value without its surrounding quotes
            for(int j=0;j<len;j++)
                location[j] = arr[i+j+1];

            result = new String(location, 0, Math.max(0, len));
        }

        return result;
    }


    public String getXMLStylesheetHref()
    {
        // This returns null when no instruction has been seen or when the data has no href.
        if (m_piData == null)
            return null;
        return searchLinkedXSL(m_piData);
    }

}
