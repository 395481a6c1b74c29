/*
 * Codes shared by both builders: the DOM_GEN values choose which listener callback an event fires,
 * and the DOM_METHOD values tell run which parse call and source field to use.
 */
package oracle.xdo11g.async;

interface DOMBuilderConstants {
    public static final int DOM_GEN_STARTED = 0;
    public static final int DOM_GEN_ENDED = 1;
    public static final int DOM_GEN_ERROR = 2;

    /**
     * Codes 1 to 5 select a DTD parse with a root name and 6 to 10 a document parse; SAXBuilder
     * sets only 6 to 10.
     */
    public static final int DOM_METHOD1 = 1;
    public static final int DOM_METHOD2 = 2;
    public static final int DOM_METHOD3 = 3;
    public static final int DOM_METHOD4 = 4;
    public static final int DOM_METHOD5 = 5;
    public static final int DOM_METHOD6 = 6;
    public static final int DOM_METHOD7 = 7;
    public static final int DOM_METHOD8 = 8;
    public static final int DOM_METHOD9 = 9;
    public static final int DOM_METHOD10 = 10;
}
