/*
 * Holds a vocabulary id as raw bytes; with no equals override, hash tables match instances by
 * identity.
 */
package oracle.xdo11g.binxml;

public class BinXMLVocabId
{
  public BinXMLVocabId()
  {
  }

  byte[] vocabID;
  byte[] getVocabID()
  {
    return this.vocabID;
  }

  public void setVocabID(byte[] vID)
  {
    this.vocabID = vID;
  }
}
