package oracle.xdo11g.parser.v2;

//--------------------------------------------------------------------------
// Used for debugging (when used with the parser)
//--------------------------------------------------------------------------
class XMLDebugInfo
{
  private int      lineNumber[];
  private int      endTagLineNum[];
  private int      colNumber[];
  private String   systemId[];

  
  /**
   * Starting capacity; the four parallel arrays always share this length.
   */
  private int size = 1000;

  public XMLDebugInfo()
  {
    lineNumber = new int[size];
    endTagLineNum = new int[size];
    colNumber = new int[size];
    systemId = new String[size];
  }

  /**
   * Ensure that the arrays have sufficient capacity.
   *
   * @param i node position (could be greater than size)
   */
  void ensureCapacity(int i)
  {
    if (i >= size)
    {
      // Doubles, or jumps to i+1 when doubling is not enough, e.g. size 1000 and i 2500 gives
      // 2501.
      int n = size*2;
      if (i >= n)
        n = i+1;

      int olineNumber[] = lineNumber;
      lineNumber = new int[n];
      // Only the first size entries are copied; new slots start at 0 or null.
      System.arraycopy(olineNumber, 0, lineNumber, 0, size);

      int oendline[] = endTagLineNum;
      endTagLineNum = new int[n];
      System.arraycopy(oendline, 0, endTagLineNum, 0, size);

      int ocolNumber[] = colNumber;
      colNumber = new int[n];
      System.arraycopy(ocolNumber, 0, colNumber, 0, size);

      String osystemId[] = systemId;
      systemId = new String[n];
      System.arraycopy(osystemId, 0, systemId, 0, size);

      size = n;
    }
  }

  /**
   * Sets the line, col and systemId of the node index.
   *
   * @param i node position (could be greater than size)
   * @param lineno the line number
   * @param colno the column number
   * @param id the system id
   */
  void setDebugInfo(int i, int lineno, int colno, String id)
  {
    ensureCapacity(i);
    lineNumber[i] = lineno;
    colNumber[i] = colno;
    systemId[i] = id;
  }

  /**
   * Sets the end tag line number of the node index.
   *
   * @param i node position
   * @param lineno the line number
   */
  void setDebugInfoEndTagLineNum(int i, int lineno)
  {
    // Does not grow the arrays, so an index never passed to setDebugInfo beyond size throws
    // ArrayIndexOutOfBoundsException.
    endTagLineNum[i] = lineno;
  }

  /**
   * Gets the line number for the node at the index.
   * zero is returned if i >= size.
   *   
   * @param i the Nodes's index
   * @return the line number if the index has a line number
   * <br>Otherwise, zero is returned.
   */
  public int getLineNumber(int i)
  {
    // Indexes past the arrays give 0; a negative index still throws.
    return (i >= size) ? 0 : lineNumber[i];
  }

  /** 
   * Gets the line number for the end tag of the node at index.
   *
   * @param i the Node's index
   * @return end tag line number if index has one, else 0.
   */
  public int getEndTagLineNum(int i)
  {
    return (i >= size) ? 0 : endTagLineNum[i];
  }

  /** 
   * Gets the column number for the node at index.
   *
   * @param i the Node's index
   * @return column number if index has one, zero otherwise
   */
  public int getColumnNumber(int i)
  {
    return (i >= size) ? 0 : colNumber[i];
  }

  /**
   * Gets the system id for the node at index.
   *
   * @param i the Node's index
   * @return the systemId text if index has one, null otherwise
   */
  public String getSystemId(int i)
  {
    return (i >= size) ? null : systemId[i];
  }

}
