package oracle.xdo11g.comp;

import oracle.xdo11g.scalable.BinaryStream;
import oracle.xdo11g.scalable.InfosetReader;
import oracle.xdo11g.scalable.InfosetWriter;

public class CXMLStream extends BinaryStream
{
    CXMLContext     cxmlContext;
    CXMLCodeSpace   nsCodeSpace;
    CXMLCodeSpace   elemCodeSpace;
    CXMLCodeSpace   prefixCodeSpace;
    CXMLCodeSpace   attrCodeSpace;
    
    /**
     * Position just after the DTD once a reader has parsed it; -1 until then.
     */
    int             dtdEnd;

      
    //========================================================
    // Initialize CXMLStream
    //========================================================
    public CXMLStream()
    {
        this(new CXMLContext());
    }

    
    public CXMLStream(CXMLContext cxmlContext)
    {
        super();

        this.cxmlContext = cxmlContext;
        this.nsCodeSpace = this.cxmlContext.getNSCodeSpace();
        this.elemCodeSpace = this.cxmlContext.getElemCodeSpace();
        this.attrCodeSpace = this.cxmlContext.getAttrCodeSpace();
        this.dtdEnd = -1;
    }

    
    //========================================================
    // Override BinaryStream methods.
    //========================================================
    public InfosetReader getInfosetReader()
    {
        InfosetReader reader = null;
    
        // No reader is handed out while a writer is active; null is returned instead.
        if (this.writer == false)
        {
            reader = new CXMLReader(this);
            this.readers.add(reader);
        }

        return reader;
    }

    
    public InfosetWriter getInfosetWriter()
    {
        InfosetWriter writer = null;

        // A writer is only granted when no reader is registered, and it blocks new readers until
        // it is returned.
        if (this.readers.size() == 0)
        {
            this.writer = true;
            writer = new CXMLWriter(this);
        }

        return writer;
    }


    /**
     * Removing the reader is what allows a writer to be granted later.
     */
    public void returnInfosetReader(InfosetReader reader)
    {
        this.readers.remove(reader);
    }


    public void returnInfosetWriter(InfosetWriter writer)
    {
        this.writer = false;
    }
}
