/*
 * Declares an empty package-private class with no fields or methods.
 */
package oracle.xdo11g.binxml;

class BinXMLEncoderImpl$1 {
}
