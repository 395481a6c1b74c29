/*
 * Answers JDWP array-reference commands for stylesheet values registered in the object reference's
 * ID maps. execute reads the command number from the packet and dispatches to the length,
 * get-values or set-values handler; each reads the array ID from the command stream and builds a
 * reply. The high byte of an ID selects the view: type 6 treats the object as a string of
 * characters, and any other type as an XML node list. Failures become error replies with a numeric
 * code.
 */
package oracle.xdo11g.jdwp;

import oracle.xdo11g.parser.v2.XMLNode;
import oracle.xdo11g.parser.v2.XMLNodeList;
import oracle.xdo11g.xpath.XPathSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

class XSLJDWPArrayReference extends XSLJDWPCommandSet implements XSLJDWPConstants
{
    XSLJDWPObjectReference or;

    XSLJDWPArrayReference(XSLJDWPObjectReference or)
    {
        this.or = or;
    }

    XSLJDWPPacket execute(XSLJDWPPacket c)
    {
        // The packet and its read stream are stored in inherited fields that the handlers read
        // from, so execute must set them before any handler runs.
        this.cmd = c;
        cmdStrm = new XSLJDWPPacketStream(cmd);
        XSLJDWPPacket e = null;

        switch(getCommand())
        {
        case 1: e = lengthCmd(); // length
            break;
        case 2: e = getValuesCmd(); // get values
            break;
        case 3: e = setValuesCmd(); // set values
            break;
        default:
            // Any command number other than 1, 2 or 3 gets error code 99.
            e = cmd.createErrorReply((short)99);
        }

        return e;
    }

    XSLJDWPPacket lengthCmd()
    {
        int arrayID =  cmdStrm.readArrayID();

        XSLJDWPPacketStream rplyStrm =
            new XSLJDWPPacketStream(cmd.createReply());

        int len = generateLengthData(arrayID);

        rplyStrm.writeInt(len);
        rplyStrm.close();

        return rplyStrm.packet();
    }
    
    XSLJDWPPacket setValuesCmd()
    {
        int arrayID =  cmdStrm.readArrayID();
        int first = cmdStrm.readInt();
        int values = cmdStrm.readInt();

        Integer strID = new Integer(arrayID);
        Object seq = or.getIds2Objs().get(strID);
        char[] charArr = XSLJDWPUtil.toString(seq).toCharArray();
        // Compares against length minus values so that first plus values cannot overflow; with a
        // 5-character string, first 3 and values 3 fail because 3 is greater than 2, and error 503
        // is returned.
        if (first < 0 || values < 0 || first > charArr.length - values)
            return cmd.createErrorReply((short)503); // invalid index
        for(int i = 0; i < values; i++)
        {            
            char c = cmdStrm.readChar();
            charArr[i + first] = c;
        }
        // The edited characters replace the sequence's string value, and the sequence is
        // re-registered under the same ID in both directions of the map.
        String s = new String(charArr);
        XPathSequence.setStringValue((OXMLSequence)seq, s);
        or.getIds2Objs().put(strID, seq);
        or.getObjs2Ids().put(seq, strID);

        return cmd.createReply();
    }

    XSLJDWPPacket getValuesCmd()
    {
        int arrayID =  cmdStrm.readArrayID();
        int first = cmdStrm.readInt();
        int length = cmdStrm.readInt();

        XSLJDWPPacketStream rplyStrm =
            new XSLJDWPPacketStream(cmd.createReply());

        try
        {
            XSLJDWPPacketValue[] values =
                generateGetValuesData(arrayID, first, length);
            jdwpvm.xsl.getJDWPObjectReference().generateArrayElementData(values);

            // An empty value array writes no array region; otherwise the first element's type
            // decides whether the region is tagged as characters or objects.
            if (values.length > 0)
                if (values[0].getType() == 'C')
                    rplyStrm.writeArrayRegion((byte)'C', values);
                else
                    rplyStrm.writeArrayRegion((byte)'L', values);
        }
        catch(XSLJDWPException x)
        {
            return cmd.createErrorReply(x.errorCode());
        }
        
        rplyStrm.close();
        return rplyStrm.packet();
    }

    private int generateLengthData(int id)
    {
        // The top 8 bits of the ID select how the stored object is read.
        byte type = (byte)(id >> 24);
        int len = 0;
        if (type == 6)
        {
            Object o = or.getIds2Objs().get(new Integer(id));
            String s = XSLJDWPUtil.toString(o);
            if (s != null)
                len = s.length();
        }
        else
        {
            XMLNodeList nl = (XMLNodeList)(or.getIds2Objs().get(new Integer(id)));
            if (nl != null)
            {
                nl.setDebugFlag();
                len = nl.getLength();
            }
        }    

        return len;
    }

    private XSLJDWPPacketValue[] generateGetValuesData(int id, int first, int length)
    {
        byte type = (byte)(id >> 24);
        if (type == 6)
        {
            Object o = or.getIds2Objs().get(new Integer(id));
            String s = XSLJDWPUtil.toString(o);
            if (s == null)
                return new XSLJDWPPacketValue[0];

            int len = s.length();
            int last = 0;
            // A non-positive length leaves last at 0, which yields an empty result. For example,
            // for "hello" with first 1 and length 10, last becomes 11, is clamped to 5, and the
            // characters e, l, l, o are returned.
            if (length > 0)
                last = first + length;
            if (last > len)
                last = len;
            if (first < 0 || first > last)
                return new XSLJDWPPacketValue[0];
            XSLJDWPPacketValue[] val = new XSLJDWPPacketValue[last - first];
            for(int i = first; i < last; i++)
                val[i - first] = new XSLJDWPPacketValue((byte)'C',
                                                        new Character(s.charAt(i)));
            return val;
        }
        else
        {
            XMLNodeList nl = (XMLNodeList)(or.getIds2Objs().get(new Integer(id)));
            if (nl == null)
                return new XSLJDWPPacketValue[0];

            int len = nl.getLength();
            int last = 0;
            if (length > 0)
                last = first + length;
            if (last > len)
                last = len;
            if (first < 0 || first > last)
                return new XSLJDWPPacketValue[0];
            XSLJDWPPacketValue[] val = new XSLJDWPPacketValue[last - first];
            for(int i = first; i < last; i++)
            {
                XMLNode n = (XMLNode)(nl.item(i));
                val[i - first] = new XSLJDWPPacketValue((byte)'L', n);
            }
            return val;
        }
    }
}
