/*
 * Empty package-private class with no fields or methods.
 */
package oracle.xdo11g.xqxp.functions.builtIns;

class FNFunctionLibrary$1
{
}
