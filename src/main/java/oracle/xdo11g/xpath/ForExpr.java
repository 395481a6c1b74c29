/*
 * Parses and evaluates an iteration over one or more variable bindings followed by token 24 and a
 * body. Each binding is token 112 giving a name, then token 19 and an `ExprSingle`; further
 * bindings follow token 1 and then token 7. Parsing builds a right-leaning chain of `ForExpr`
 * nodes, each holding its binding expression in `leftExpr` and the next node, or finally the body,
 * in `rightExpr`. Binding names are pushed on the stylesheet while later parts are parsed, and all
 * of them are popped after the body.
 */
package oracle.xdo11g.xpath;

import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;
import oracle.xdo11g.xslt.XSLException;
import oracle.xdo11g.xslt.XSLStylesheet;
import oracle.xdo11g.xslt.XSLTContext;

class ForExpr extends XSLExprBase {

    static XSLExprBase parse(XSLParseString paramStr) throws XSLException, XQException {


      XSLExprBase expr=null;
      if (paramStr.peekToken(13)){

        XSLStylesheet stylesheet   = paramStr.getStylesheet();
        // This counts the names pushed on the stylesheet, so that `popVariable` removes exactly
        // those after the body is parsed.
        int declaredCounter=0;
        XSLExprBase parentPath=new ForExpr();
        parentPath.setCompatibilityFlags(paramStr.getXSLTVersion(),
                                         paramStr.isBackwardCompatibilityMode(),
                                         paramStr.isForwardCompatibilityMode());

        if (paramStr.peekToken(112)){
          declaredCounter++;
          String uri   = paramStr.getNamespace();
          String localname = paramStr.getLocalName();

          if (paramStr.peekToken(19)){
            // The binding expression is parsed before its name is pushed, so a variable is not in
            // scope in its own binding expression.
            parentPath.leftExpr=ExprSingle.parse(paramStr);
            stylesheet.pushVariable(uri,localname);

            expr=parentPath;
            // Each extra binding hangs a new `ForExpr` off the current node's `rightExpr` and then
            // moves `expr` down to it. Later bindings and the body therefore attach to the newest
            // node.
            while (paramStr.peekToken(1)){
              expr.rightExpr=new ForExpr();
              if (paramStr.peekToken(7) && paramStr.peekToken(112)){
                declaredCounter++;
                uri   = paramStr.getNamespace();
                localname = paramStr.getLocalName();


                if (paramStr.peekToken(19)){
                  expr.rightExpr.leftExpr=ExprSingle.parse(paramStr);
                  stylesheet.pushVariable(uri,localname);

                  expr=expr.rightExpr;
                }
                else{
                  throw new XPathException(1013,"for");
                }
              }
              else{
                throw new XPathException(1013,"for");
              }
            }
          }
          else{
            throw new XPathException(1013,"for");
          }
        }
        else{
          throw new XPathException(1013,"for");
        }

        // The body attaches to the last node in the chain. With two bindings, `declaredCounter` is
        // 2 and both names are popped after the body.
        if (paramStr.peekToken(24)){
          expr.rightExpr=ExprSingle.parse(paramStr);
          stylesheet.popVariable(declaredCounter);
          ((ForExpr)parentPath).setForExprType();
        }
        else{
          throw new XPathException(1013,"for");
        }

        expr=parentPath;
        // Caching is decided on the outermost node, which is the one returned.
        if ((paramStr.isCachingExpr())&&(!expr.canCacheExpr())){
          expr.cacheSubExpr();
        }
        return expr;
      }

      // Without token 13, parsing falls through to `QuantifiedExpr`.
      return QuantifiedExpr.parse(paramStr);
    }

    /**
     * Recursion sets the innermost node first. Every node's type then equals the body's type with
     * bit 0x2000000 added, because the OR on an already-set bit leaves it unchanged.
     */
    private void setForExprType(){
      if (rightExpr instanceof ForExpr)
        ((ForExpr)rightExpr).setForExprType();

      super.setExprType(rightExpr.getExprType()|0x2000000);
    }


    void cacheSubExpr( )throws XQException{
      if (leftExpr.canCacheExpr()) leftExpr=leftExpr.createCachedExpr();
      if (rightExpr.canCacheExpr()) rightExpr=rightExpr.createCachedExpr();
    }

    boolean canCacheExpr(){
      return leftExpr.canCacheExpr()&&rightExpr.canCacheExpr();
    }

    String getNormalizedExpr()throws XQException{
      StringBuffer normed=new StringBuffer();
      // The key is "13", the binding text, "24", then the right side's text, so nested bindings
      // are folded in recursively.
      normed.append(13);
      normed.append(leftExpr.getNormalizedExpr());
      normed.append(24);
      normed.append(rightExpr.getNormalizedExpr());

      return normed.toString();
    }

    boolean checkPosLastFN(){
      return (leftExpr.checkPosLastFN()||rightExpr.checkPosLastFN());
    }

    public void evaluate(XSLTContext context)throws XSLException, XQException{
      context.setCompatibilityFlags(getXSLTVersion(),
                                    isBackwardCompatibilityMode(),
                                    isForwardCompatibilityMode());
      leftExpr.evaluate(context);
      // The binding result stays on the stack beneath two new slots. `resultSeq` holds the single
      // item bound as the variable, and `bkSeq` collects the body results.
      OXMLSequence expr=context.peekExprValue();
      OXMLSequence resultSeq=context.pushExprValue();
      OXMLSequence bkSeq=context.pushExprValue();
      // One item is reused for every iteration. `copyItem` overwrites it with the current binding
      // item before the body runs.
      XPathItem item=context.allocItem();
      resultSeq.appendItem(item);
      while (expr.next()){
        item.copyItem(expr.getItem());
        // The variable is pushed and popped around each body evaluation, so the variable depth is
        // the same at the start of every iteration.
        context.pushVariable(resultSeq);
        rightExpr.evaluate(context);
        XPathSequence.concatSequence(bkSeq,context.popExprValue());
        context.popVariable(1);
      }
      // The binding slot is reset and filled with the collected results. The two helper slots are
      // then popped, leaving that slot as the result.
      expr.reset();
      XPathSequence.concatSequence(expr,bkSeq);
      context.popExprValue(2);
    }
  }
