/*
 * Parses one sequence type from the token stream into an OXMLSequenceType. parse reads one token
 * and branches three ways: an empty-sequence token, an item or atomic type name with an optional
 * occurrence indicator, or a kind test handed to a private helper for that kind. Each helper reads
 * its arguments and expects token 26 after them. Most helpers then read an optional indicator
 * through nextOccurIndicator, which translates the indicator codes with mapOccurIndicator.
 * Malformed input raises XPathException 1013 naming the construct. Some kind tests are rejected
 * with 23003, and named types are resolved against the stylesheet's schema.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.util.QxName;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xslt.XSLException;

class XPathSeqType
    implements XSLExprConstants
{

    static OXMLSequenceType parse(XSLParseString parseString)
        throws XSLException
    {
        // The type stays null if the token or kind matches no branch, so parse can return null.
        OXMLSequenceType type = null;
        int token = parseString.nextToken();
        if ( token == 116 )
        {
            type = OXMLSequenceType.EMPTY_SEQUENCE;
        } else
        {
            if ( token == 114 )
            {
                switch ( parseString.getItemType() )
                {
                // This is the item form. With no indicator it is exactly one item. Otherwise the
                // mapped code chooses the constant, and an unrecognised indicator maps to -1,
                // which matches no case and leaves the type null.
                case 710:
                    if ( parseString.peekToken(115) )
                    {
                        switch ( mapOccurIndicator(parseString.getOccurIndicator()))
                        {
                        case 1:
                            type = OXMLSequenceType.ITEM_ONE;
                            break;

                        case 2:
                            type = OXMLSequenceType.ITEM_ZERO_OR_ONE;
                            break;

                        case 3:
                            type = OXMLSequenceType.ITEM_ONE_OR_MORE;
                            break;

                        case 4:
                            type = OXMLSequenceType.ITEM_ZERO_OR_MORE;
                            break;
                        }
                    } else
                    {
                        type = OXMLSequenceType.ITEM_ONE;
                    }
                    break;

                case 711:
                {
                    // The type name comes from the namespace and local name of the current token.
                    // The schema lookup receives occurrence 1 when no indicator follows.
                    QxName typeName = new QxName(parseString
                            .getNamespace(), parseString.getLocalName());
                    if ( parseString.peekToken(115) )
                    {
                        type = OXMLSequenceType.createValueType(typeName,
                                mapOccurIndicator(parseString.getOccurIndicator()),
                                parseString.getStylesheet().
                                      getSchema());
                    } else
                    {
                        type = OXMLSequenceType.createValueType(typeName, 1,
                                parseString.getStylesheet().getSchema());
                    }

                }
                }

            } else
            if ( token == 117 )
            {
                switch ( parseString.getKindTest() )
                {
                case 400:
                    type = parsePITest(parseString);
                    break;

                case 401:
                    type = parseCommentTest(parseString);
                    break;

                case 402:
                    type = parseTextTest(parseString);
                    break;

                case 403:
                    type = parseAnyKindTest(parseString);
                    break;

                case 404:
                    // A null type is passed in, so a document test with empty parentheses builds a
                    // plain document-node type.
                    type = parseDocTest(parseString, type);
                    break;

                case 405:
                    // Kind 1 is used for a standalone element test. The document test reuses the
                    // same parser with kind 9.
                    type = parseElementTest(parseString, 1);
                    break;

                case 406:
                    type = parseAttrTest(parseString);
                    break;

                case 407:
                    // Kinds 407 and 408 are rejected here with error 23003.
                    throw new XPathException(23003);

                case 408:
                    throw new XPathException(23003);
                }
            }
        }
        return type;
    }

    private static OXMLSequenceType parseDocTest(XSLParseString parseString,
            OXMLSequenceType type)
        throws XPathException
    {
        // Only an element test may appear inside a document test. Kind 407 gives error 23003, and
        // any other kind gives error 1013 for document-node.
        if ( parseString.peekToken(117) )
        {
            int kindTest = parseString.getKindTest();
            if ( kindTest != 405 )
            {
                if ( kindTest == 407 )
                {
                    throw new XPathException(23003);
                } else
                {
                    throw new XPathException(1013, "document-node");
                }
            }
            // Kind 9 makes the element parser skip its own occurrence indicator. The indicator is
            // read instead after the document test's closing token and stored on the returned
            // type.
            type = parseElementTest(parseString, 9);
        }
        // This is the document test's own closing token, because the inner element test already
        // consumed its own.
        if ( parseString.nextToken() != 26 )
        {
            throw new XPathException(1013, "document-node");
        }
        int occurrence = nextOccurIndicator(parseString);
        if ( type == null )
        {
            type = OXMLSequenceType.createNodeType(9, occurrence);
        } else
        {
            type.setOccurence(occurrence);
        }
        return type;
    }

    private static OXMLSequenceType parseElementTest(XSLParseString parseString,
            int nodeKind)
        throws XPathException
    {
        QxName elementName = null;
        QxName typeName = null;
        int nillable = 0;
        int token = parseString.peekToken();
        // Token 120 carries an element name. Token 119 is also accepted, but it leaves elementName
        // null.
        if ( token == 120 || token == 119 )
        {
            parseString.nextToken();
            if ( token == 120 )
            {
                elementName = new QxName(parseString.getNamespace(), parseString
                        .getLocalName());
            }
            // After that separator a type name token is required, otherwise error 1013 is raised.
            if ( parseString.peekToken(1) )
            {
                if ( parseString.nextToken() != 120 )
                {
                    throw new XPathException(1013, "element");
                }
                typeName = new QxName(parseString.getNamespace(), parseString
                        .getLocalName());
                if ( parseString.peekToken(115) )
                {
                    // An indicator after the type name is allowed only if it is code 722, and it
                    // marks the test as nillable. Any other indicator is an error. Nillable is
                    // stored as -1 and later passed as true.
                    if ( parseString.getOccurIndicator() != 722 )
                    {
                        throw new XPathException(1013, "element");
                    }
                    nillable = -1;
                }
            }
        }
        if ( parseString.nextToken() != 26 )
        {
            throw new XPathException(1013, "element");
        }
        int occurrence = 1;
        // Only a standalone element test reads an occurrence indicator here. For kind 9 the
        // occurrence stays 1.
        if ( nodeKind == 1 )
        {
            occurrence = nextOccurIndicator(parseString);
        }
        return OXMLSequenceType.createNodeType(elementName, typeName, nodeKind, nillable != 0, occurrence,
                parseString.getStylesheet().
                      getSchema());
    }

    private static OXMLSequenceType parseAttrTest(XSLParseString parseString)
        throws XPathException
    {

        QxName attrName = null;
        QxName typeName = null;
        int token = parseString.peekToken();
        // The attribute test has the same shape as the element test, but has no nillable marker
        // and always reads its own occurrence indicator.
        if ( token == 120 || token == 119 )
        {
            parseString.nextToken();
            if ( token == 120 )
            {
                attrName = new QxName(parseString.getNamespace(), parseString
                        .getLocalName());
            }
            if ( parseString.peekToken(1) )
            {
                if ( parseString.nextToken() != 120 )
                {
                    throw new XPathException(1013, "attribute");
                }
                typeName = new QxName(parseString.getNamespace(), parseString
                        .getLocalName());
            }
        }
        if ( parseString.nextToken() != 26 )
        {
            throw new XPathException(1013, "attribute");
        } else
        {
            return OXMLSequenceType.createNodeType(attrName, typeName, 2, false,
                    nextOccurIndicator(parseString), parseString
                            .getStylesheet().getSchema());
        }
    }

    private static OXMLSequenceType parseSchemaElementTest(
            XSLParseString parseString, int nodeKind)
        throws XPathException
    {

        if ( parseString.nextToken() == 120 )
        {
            new QxName(parseString.getNamespace(), parseString.getLocalName());
            if ( parseString.nextToken() != 26 )
            {
                throw new XPathException(1013, "schema-element");
            }
            int occurrence = 1;
            if ( nodeKind == 1 )
            {
                nextOccurIndicator(parseString);
            }
            return null;
        } else
        {
            throw new XPathException(1013, "schema-element");
        }
    }

    private static OXMLSequenceType parseSchemaAttrTest(XSLParseString parseString)
        throws XPathException
    {

        if ( parseString.nextToken() == 120 )
        {
            new QxName(parseString.getNamespace(), parseString.getLocalName());
            if ( parseString.nextToken() != 26 )
            {
                throw new XPathException(1013, "schema-attribute");
            }
            nextOccurIndicator(parseString);
            return null;
        } else
        {
            throw new XPathException(1013, "schema-attribute");
        }
    }

    private static OXMLSequenceType parsePITest(XSLParseString parseString)
        throws XPathException
    {

        String target = null;
        // The target may be an NCName token or a literal. A literal is accepted only if its type
        // is 303, and any other type is error 1013.
        if ( parseString.peekToken(118) )
        {
            target = parseString.getNCName();
        } else
        if ( parseString.peekToken(109) )
        {
            if ( parseString.getLiteralType() != 303 )
            {
                throw new XPathException(1013, "processing-instruction");
            }
            target = parseString.getLiteralValue();
        }
        if ( parseString.nextToken() != 26 )
        {
            throw new XPathException(1013, "processing-instruction");
        }
        int occurrence = nextOccurIndicator(parseString);
        // With no target the result is a generic processing-instruction type of kind 7. With a
        // target, the target becomes a QxName with an empty namespace.
        if ( target == null )
        {
            return OXMLSequenceType.createNodeType(7, occurrence);
        } else
        {
            return OXMLSequenceType.createNodeType(new QxName("", target), null, 7,
                    false, occurrence);
        }
    }

    private static OXMLSequenceType parseCommentTest(XSLParseString parseString)
        throws XPathException
    {
        if ( parseString.nextToken() != 26 )
        {
            throw new XPathException(1013, "comment");
        } else
        {
            // A comment test takes no arguments and maps to node kind 8.
            return OXMLSequenceType.createNodeType(8, nextOccurIndicator(parseString));
        }
    }

    private static OXMLSequenceType parseTextTest(XSLParseString parseString)
        throws XPathException
    {
        if ( parseString.nextToken() != 26 )
        {
            throw new XPathException(1013, "text");
        } else
        {
            // A text test takes no arguments and maps to node kind 3.
            return OXMLSequenceType.createNodeType(3, nextOccurIndicator(parseString));
        }
    }

    private static OXMLSequenceType parseAnyKindTest(XSLParseString parseString)
        throws XPathException
    {
        if ( parseString.nextToken() != 26 )
        {
            throw new XPathException(1013, "node");
        } else
        {
            // A node() test takes no arguments and uses the kind-less node type with the parsed
            // occurrence.
            return OXMLSequenceType.createNodeType(nextOccurIndicator(parseString));
        }
    }

    private static int nextOccurIndicator(XSLParseString parseString)
        throws XPathException
    {
        // If the next token is not an occurrence indicator, the default of 1 is returned.
        if ( parseString.peekToken(115) )
        {
            return mapOccurIndicator(parseString.getOccurIndicator());
        } else
        {
            return 1;
        }
    }

    private static int mapOccurIndicator(int indicator)
    {
        // The returned codes line up with the switch in parse: 2 means zero-or-one, 3 one-or-more
        // and 4 zero-or-more. Example: indicator 720 maps to 4. Any other indicator gives -1.
        switch ( indicator )
        {
        default:
            return -1;

        case 720:
            return 4;

        case 721:
            return 3;

        case 722:
            return 2;
        }
    }

    static String getNormalizedExpr(OXMLSequenceType type)
        throws XQException
    {
        return "";
    }

}
