/*
 * Parses an operand optionally followed by token 22 and a type name, and evaluates the result as a
 * castability test. The operand comes from `XPathCastExpr` in XPath 2.0 mode and from
 * `ComparisonExpr` otherwise. Without token 22 the operand is returned unchanged. At evaluation,
 * the operand's sequence is replaced with a boolean: the `optional` flag when the occurrence is 0,
 * and otherwise the first atomized item's `isCastable` answer. An atomized occurrence of 2 raises
 * error 1019.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.util.QxName;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xqxp.datamodel.OXMLSequenceType;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLTContext;

class CastableAsExpr extends XSLExprBase {

    /**
     * This is the target type, built as a value type from the namespace and local name read at
     * parse time.
     */
    private OXMLSequenceType stype;
    /**
     * Set only when the occurrence indicator after the type is 722. It is the answer returned when
     * the operand's occurrence is 0.
     */
    private boolean optional=false;

    CastableAsExpr(){
      super.setExprType(4);
    }

    static XSLExprBase parse(XSLParseString paramStr) throws XSLException, XQException {


      XSLExprBase expr = null;

      if (XSLExpr.isXPath20Compatible(paramStr))
        expr = XPathCastExpr.parse(paramStr);
      else
        expr = ComparisonExpr.parse(paramStr);


      // At most one test is attached to an operand. There is no loop, unlike the binary nodes.
      if (paramStr.peekToken(22)){
        // After token 22, only token 114 with item type 711 is accepted. Anything else reaches the
        // error at the end of this block.
        if (paramStr.peekToken(114)&&(paramStr.getItemType()==711)){
          XSLExprBase comparePath=new CastableAsExpr();
          comparePath.setCompatibilityFlags(paramStr.getXSLTVersion(),
                                            paramStr.isBackwardCompatibilityMode(),
                                            paramStr.isForwardCompatibilityMode());

          comparePath.leftExpr=expr;
          paramStr.getStylesheet().getSchema();

          ((CastableAsExpr)comparePath).stype=OXMLSequenceType.createValueType(
                                                  new QxName(paramStr.getNamespace(),paramStr.getLocalName()),1);
          // `getDataType` is called only to check that the type resolves. Its `XQException`
          // becomes error 1013, which names the local name.
          try{
            ((CastableAsExpr)comparePath).stype.getDataType();
          }catch(XQException ex){
            throw new XPathException(1013,"castable as "+paramStr.getLocalName());
          }

          ((CastableAsExpr)comparePath).optional=false;
          // An occurrence indicator is optional, but if one is present it must be 722. Any other
          // value raises error 1013.
          if (paramStr.peekToken(115)){
            if (paramStr.getOccurIndicator()==722)
              ((CastableAsExpr)comparePath).optional=true;
            else
              throw new XPathException(1013,"castable as");
          }

          // Only the left operand can be cached, since the type is fixed at parse time.
          if ((paramStr.isCachingExpr())&&(!comparePath.canCacheExpr())){
            comparePath.cacheSubExpr();
          }
          return comparePath;

        }
        throw new XPathException(1013,"castable as");
      }

      return expr;
    }


    void cacheSubExpr( )throws XQException{
      if (leftExpr.canCacheExpr()) leftExpr=leftExpr.createCachedExpr();

    }

    boolean canCacheExpr(){
      return leftExpr.canCacheExpr();
    }

    /**
     * The key starts with "22", then namespace:name, then the operand text. The same operand
     * tested against different types therefore gives different keys.
     */
    String getNormalizedExpr()throws XQException{
      StringBuffer normed=new StringBuffer();
      normed.append(22);
      normed.append(stype.getDataType().getTargetNS());
      normed.append(":");
      normed.append(stype.getDataType().getName());
      normed.append(leftExpr.getNormalizedExpr());
      return normed.toString();
    }

    boolean checkPosLastFN(){
      return (leftExpr.checkPosLastFN());
    }

    public void evaluate(XSLTContext context)throws XSLException, XQException{
      context.setCompatibilityFlags(getXSLTVersion(),
                                    isBackwardCompatibilityMode(),
                                    isForwardCompatibilityMode());

      leftExpr.evaluate(context);


      // The operand's sequence is peeked, not popped. It stays on the stack and is overwritten
      // with the boolean result.
      OXMLSequence castTarget=context.peekExprValue();

      if (castTarget.getItemOccurrence()==0){
        XPathSequence.setBooleanValue(castTarget,optional);

      }
      else{
          // Atomizing can change the occurrence, so it is checked again afterwards. A value of 2
          // raises error 1019.
          castTarget.atomizeInPlace();
          if (castTarget.getItemOccurrence() == 2){
          throw new XPathException(1019,"singleton",
                                         "sequence");
          }

          // `next()` moves to the first item, whose castability to `stype` replaces the sequence's
          // contents.
          if (castTarget.next()){
            XPathSequence.setBooleanValue(castTarget,castTarget.getItem().isCastable(stype));
          }

      }

    }
  }
