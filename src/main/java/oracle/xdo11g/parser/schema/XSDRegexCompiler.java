package oracle.xdo11g.parser.schema;

class XSDRegexCompiler implements XSDConstantValues
{
    /**
     * Compiles a Regular Expression pattern into a program.
     * @param pattern1 the Regular Expression pattern
     * @return the compiled Regular Expression program
     */
    XSDRegexProgram compile(String pattern1) throws XSDException
    {
        pattern    = pattern1;
        minOccr    = 0;
        maxOccr    = 0;
        brans      = new int[16];
        exprs      = new int[16];
        int  depth = 0;
        boolean hasWildcard = false;
        patLen     = pattern.length();
        program    = new char[psize];
        char[] allChars = new char[patLen];
        int  charLen = 0;
        pos        = 0;
        progLen    = 0;
        boolean newAtom = true;
        atom = -1;
        piece      = -1;
        branch     = instruction(BRANCH, 0);

        int endExpr = -1;

        loop:
        while (pos < patLen)
        {
            char ch = pattern.charAt(pos++);

            switch (ch)
            {
                case WILDCARD:
                    if (atom >= 0) piece = atom;
                    atom = instruction(WILDCARD, 0);
                    this.connect(piece, atom);
                    program[atom + 1] = WILDCARD;
                    newAtom  = true;
                    hasWildcard = true;

                    break;

                case '?':
                    if (atom < 0) error(24501, "Quantifier without atom");
                    insert(BRANCH, 0, atom);  // insert | before atom
                    this.connect(atom, instruction(BRANCH, 0));
                    int n1 = instruction(NULL, 0);
                    this.connect(atom, n1);
                    this.connect(atom + 3, n1);
                    piece  = atom;
                    atom = -1;
                    newAtom = true;

                    break;

                case '*':
                    if (atom < 0) error(24501, "Quantifier without atom");
                    insert(BRANCH, 0, atom);      // first |
                    this.connect(atom + 3, instruction(BRANCH, 0)); // second |
                    this.connect(atom + 3, instruction(GOTO, 0));    // goto
                    this.connect(atom + 3, atom);     // goto atom
                    this.connect(atom, instruction(BRANCH, 0));
                    this.connect(atom, instruction(NULL, 0));
                    newAtom  = true;
                    piece  = atom;
                    atom = -1;

                    break;

                case '+':
                    if (atom < 0) error(24501, "Quantifier without atom");
                    int n2 = instruction(BRANCH, 0);
                    this.connect(atom, n2);
                    this.connect(instruction(GOTO, 0), atom);
                    this.connect(n2, instruction(BRANCH, 0));
                    this.connect(atom, instruction(NULL, 0));
                    newAtom  = true;
                    piece  = atom;
                    atom = -1;

                    break;

                case ESCAPE:
                    if (pos < patLen)
                    {
                        char c = (char)pattern.charAt(pos);
                        char escCh = escape();

                        switch (escCh)
                        {
                            case '\uffff'://Unicode category
                                if (atom >= 0) piece = atom;
                                atom = instruction(c, 0);
                                this.connect(piece, atom);
                                XSDCharClass chCls = category(c == NCATEGORY);
                                program[atom + 1] = (char)addCharClass(chCls);

                                newAtom = true;

                                if (pattern.charAt(pos) == '}') pos++;

                                break;

                            case '\ufffd': //character class escape
                                if (atom >= 0) piece = atom;
                                atom = instruction(ESCAPE, 0);
                                this.connect(piece, atom);
                                XSDCharClass cls = XSDCharClass.createEscClass(c);
                                program[atom + 1] = (char)addCharClass(cls);
                                newAtom = true;

                                break;

                            default:
                                if ((pos < patLen)
                                  && this.quantifier(pattern.charAt(pos)))
                                {
                                    newAtom = true;
                                }

                                if (newAtom)
                                {
                                    if (atom >= 0) piece = atom;
                                    atom = instruction('A', 0);
                                    this.connect(piece, atom);
                                    newAtom  = false;
                                }

                                if (psize <= progLen) increase(psize);
                                this.program[progLen++] = escCh;
                                program[atom + 1]++;
                                allChars[charLen++] = escCh;
                        }//end switch
                    }else
                    {
                        error(24501, "Unecpected pattern end");
                    }

                    break;

                case '[':
                    if (atom >= 0) piece = atom;
                    atom = instruction(CHARCLASS, 0);
                    this.connect(piece, atom); //link continuous atom
                    if (progLen + 4 > psize) increase(progLen + 4);
                    program[atom + 1] = 1;

                    int tmp = addCharClass(parseCharExpr());
                    program[progLen++] = (char)tmp;

                    break;

                case ']':
                    newAtom = true;

                    break;

                case '{':
                    if (atom < 0) error(24501, "Quantifier without atom");
                    minMaxOccr();
                    int occr = maxOccr - minOccr;
                    saveAtom(atom);
                    int copies = (occr == 0 ? minOccr - 1 : minOccr);
                    while (copies > 0)
                    {
                        int n3 = progLen;
                        this.copyAtom();
                        this.connect(atom, n3);
                        atom = n3;
                        copies--;
                    }

                    while (occr > 0)
                    {
                        this.insert(BRANCH, 0, atom);
                        this.connect(atom, instruction(BRANCH, 0));
                        int n4 = instruction(NULL, 0);
                        this.connect(atom, n4);
                        this.connect(atom + 3, n4);
                        occr--;
                        copies = occr;

                        if (copies > 0)
                        {
                            atom = progLen;
                            this.copyAtom();
                            this.connect(n4, atom);
                        }
                    }

                    if (maxOccr < 0)// unbounded maximum
                    {
                        this.insert(BRANCH, 0, atom); // first |
                        this.connect(atom + 3, instruction(BRANCH, 0)); //second |
                        this.connect(atom + 3, instruction(GOTO, 0));    //goto
                        this.connect(atom + 3, atom);     // goto atom
                        this.connect(atom, instruction(BRANCH, 0));
                        this.connect(atom, instruction(NULL, 0));
                    }
                    newAtom  = true;
                    piece  = atom;


                    break;

                case '}':
                    error(24501, "Unexpected character");

                    break loop;

                case '|':
                    if ((piece < 0) && (atom < 0))
                    {
                        error(24501, "Empty branch");
                    }

                    piece  = -1;
                    atom = -1;
                    newAtom  = true;

                    int n5 = instruction(BRANCH, 0);
                    this.connect(branch, n5);
                    branch = n5;

                    break;

                case '(':
                    if (depth >= 10)
                    {
                        error(24501, "Too many levels of sub-expression");
                    }
                    depth++;
                    int oexpr = instruction(STARTEXPR, 0);
                    if (atom >= 0) piece = atom;
                    this.connect(piece, oexpr);  //link prev atom
                    exprs[depth] = oexpr;
                    brans[depth] = branch;
                    branch = instruction(BRANCH, depth);
                    this.connect(oexpr, branch);  //link | to sub-expr

                    atom = -1;
                    piece  = -1;
                    newAtom  = true;

                    break;

                case ')':
                    if (depth == 0) error(24501, "unmatched bracket");
                    newAtom  = true;
                    int cexpr = instruction(ENDEXPR, depth);
                    this.connect(piece, cexpr);   // link prev atom
                    this.connect(branch, cexpr);  // link branch to )
                    this.linkBranch(exprs[depth], cexpr);
                    atom = exprs[depth];
                    piece  = -1;
                    branch = brans[depth];
                    depth--;

                    break;

                default:
                    if (this.pos < this.patLen)
                    {
                        if (this.quantifier(this.pattern.charAt(this.pos)))
                        {
                            newAtom = true;
                        }
                    }

                    if (newAtom)
                    {
                        if (atom >= 0) piece = atom;
                        atom = instruction(CHARS, 0);
                        this.connect(piece, atom);
                        newAtom  = false;
                    }

                    if (psize <= progLen) increase(psize);
                    program[progLen++] = ch;
                    program[atom + 1]++;
                    allChars[charLen++] = ch;
            }//swicth...
        }//while...
        endExpr = instruction('E', 0); // END marker
        if (atom >= 0) piece = atom;

        this.connect(piece, endExpr);
        this.connect(branch, endExpr);  // link branch to end
        this.linkBranch(0, endExpr); // link all branch to end

        if (depth == 0)
        {
            XSDRegexProgram rp = new XSDRegexProgram(program, progLen,
              chClass);

            if (!hasWildcard)
            {
                rp.allChars = allChars;
                rp.charLen = charLen;
            }else
            {
                rp.hasWildcard = true;
            }

            return rp;
        }else
        {
            error(24501, "Unmatched parenthesis");

            return null;
        }
    }

    /**
     * Parses the Unicode category of a \p{..} or \P{..} escape
     * and returns the matching XSDCharClass object.
     * @param bNegated true for \P
     * @throws XSDException
     */
    private XSDCharClass category(boolean bNegated) throws XSDException
    {
        //now pos points to the category name
        char ch = pattern.charAt(pos++);

        if (pos >= patLen) error(24501, REGEX_ERROR);

        char first = pattern.charAt(pos);

        if (first != '}') ++pos;

        int cat = 0;
        switch (ch)
        {
            case 'M' :
                switch (first)
                {
                    case 'n' : cat = iNON_SPACING;
                        break;
                    case 'e' : cat = iENCLOSING;
                        break;
                    case 'c' :  cat = iCOMBINING_SPACING;
                        break;
                    case '}' :
                        cat = iMARKS;
                        break;
                    default :
                        error(24501, REGEX_ERROR);
                }

                break;

            case 'P':
                switch (first)
                {
                    case 'c':  cat = iCONNECTOR;
                        break;
                    case 'd':  cat = iDASH;
                        break;
                    case 's':  cat = iSTART;
                        break;
                    case 'e':   cat = iEND;
                        break;
                    case 'i':  cat = iINITIAL_QUOTE;
                        break;
                    case 'f':  cat = iFINAL_QUOTE;
                        break;
                    case 'o':  cat = iOTHERP;
                        break;
                    case '}':
                        cat = iPUNCTUATIONS;
                        break;
                    default:
                        error(24501, REGEX_ERROR);
                }

                break;

            case 'Z':
                switch (first)
                {
                    case 's':  cat = iSPACE;
                        break;
                    case 'l':  cat = iLINE;
                        break;
                    case 'p':
                        cat = iPARAGRAPH;
                        break;
                    case '}':
                        cat = iSEPARATORS;
                        break;
                    default:
                        error(24501, REGEX_ERROR);
                }

                break;

            case 'S':
                switch (first)
                {
                    case 'm':
                        cat = iMATH;
                        break;
                    case 'c':
                        cat = iCURRENCY;
                        break;
                    case 'k':
                        cat = iMODIFIERS;
                        break;
                    case 'o':
                        cat = iOTHERS;
                        break;
                    case '}':
                        cat = iSYMBOLS;
                        break;
                    default:
                        error(24501, REGEX_ERROR);
                }

                break;

            case 'N':
                switch (first)
                {
                    case 'd':
                        cat = iDECIMAL_DIGIT;
                        break;
                    case 'l':
                        cat = iLETTER_NUMBER;
                        break;
                    case 'o':
                        cat = iOTHERN;
                        break;
                    case '}':
                        cat = iNUMBERS;
                        break;
                    default:
                        error(24501, REGEX_ERROR);
                }

                break;

            case 'L':
                switch (first)
                {
                    case 'u':
                        cat = iUPPERCASE;
                        break;
                    case 'l':
                        cat = iLOWERCASE;
                        break;
                    case 't':
                        cat = iTITLECASE;
                        break;
                    case 'm':
                        cat = iMODIFIER;
                        break;
                    case 'o':
                        cat = iOTHERL;
                        break;
                    case '}':
                        cat = iLETTERS;
                        break;
                    default:
                        error(24501, REGEX_ERROR);
                }

                break;

            case 'C':
                switch (first)
                {
                    case 'c':
                        cat = iCONTROL;
                        break;
                    case 'f':
                        cat = iFORMAT;
                        break;
                    case 'o':
                        cat = iPRIVATE_USE;
                        break;
                    case 'n':
                        cat = iUNASSIGNED;
                        break;
                    case '}':
                        cat = iOTHERC;
                        break;
                    default:
                        error(24501, REGEX_ERROR);
                }

                break;

            case 'I': //is block
                if (first == 's')
                {
                    return unicodeBlock(bNegated);
                }else
                {
                    error(24501, REGEX_ERROR);
                }

                break;

            default:
                error(24501, REGEX_ERROR);
        }

        if (pattern.charAt(pos) != '}') error(24501, REGEX_ERROR);

        XSDCharClass cClass = XSDCharClass.createCatClass(bNegated, cat);

        return cClass;
    }

    /**
     * This method is called by the category() method
     * It parses the Unicode block and returns the XSDCharClass
     * object
     * @param bNegated true for a negated block
     * @throws XSDException
     */
    private XSDCharClass unicodeBlock(boolean bNegated) throws XSDException
    {
        int end = pattern.indexOf('}', pos);
        if (end < 0)
        {
            error(24501, REGEX_ERROR);
  
            return null;
        }

        XSDCharClass chClass  = null;
        String       block    = pattern.substring(pos, end);
        pos                   = end;

        if (block.equals("BasicLatin"))//{0x0000, 0x007F}
        {
            chClass = XSDCharClass.createRange(0x0000, 0x007F);
        }else if (block.equals("Latin-1Supplement"))//{0x0080, 0x00FF}
        {
            chClass = XSDCharClass.createRange(0x0080, 0x00FF);
        }else if (block.equals("LatinExtended-A"))//{0x0100, 0x017F}
        {
            chClass = XSDCharClass.createRange(0x0100, 0x017F);
        }else if (block.equals("LatinExtended-B"))//{0x0180, 0x024F}
        {
            chClass = XSDCharClass.createRange(0x0180, 0x024F);
        }else if (block.equals("IPAExtensions"))//{0x0250, 0x02AF}
        {
            chClass = XSDCharClass.createRange(0x0250, 0x02AF);
        }else if (block.equals("SpacingModifierLetters"))//{0x02B0, 0x02FF}
        {
            chClass = XSDCharClass.createRange(0x02B0, 0x02FF);
        }else if (block.equals("CombiningDiacriticalMarks"))//{0x0300, 0x036F}
        {
            chClass = XSDCharClass.createRange(0x0300, 0x036F);
        }else if (block.equals("Greek"))//{0x0370, 0x03FF}
        {
            chClass = XSDCharClass.createRange(0x0370, 0x03FF);
        }else if (block.equals("Cyrillic"))//{0x0400, 0x04FF}
        {
            chClass = XSDCharClass.createRange(0x0400, 0x04FF);
        }else if (block.equals("Amenian"))//{0x0530, 0x058F}
        {
            chClass = XSDCharClass.createRange(0x0530, 0x058F);
        }else if (block.equals("Hebrew"))//{0x0590, 0x05FF}
        {
            chClass = XSDCharClass.createRange(0x0590, 0x05FF);
        }else if (block.equals("Arabic"))//{0x0600, 0x06FF}
        {
            chClass = XSDCharClass.createRange(0x0600, 0x06FF);
        }else if (block.equals("Syriac"))//{0x0700, 0x074F}
        {
            chClass = XSDCharClass.createRange(0x0700, 0x074F);
        }else if (block.equals("Thaana"))//{0x0780, 0x078F}
        {
            chClass = XSDCharClass.createRange(0x0780, 0x078F);
        }else if (block.equals("Devanagari"))//{0x0900, 0x097F}
        {
            chClass = XSDCharClass.createRange(0x0900, 0x097F);
        }else if (block.equals("Bengali"))//{0x0980, 0x09FF}
        {
            chClass = XSDCharClass.createRange(0x0980, 0x09FF);
        }else if (block.equals("Gurmukhi"))//{0x0A00, 0x0A7F}
        {
            chClass = XSDCharClass.createRange(0x0A00, 0x0A7F);
        }else if (block.equals("Gujarati"))//{0x0A80, 0x0AFF}
        {
            chClass = XSDCharClass.createRange(0x0A80, 0x0AFF);
        }else if (block.equals("Oriya"))//{0x0B00, 0x0B7F}
        {
            chClass = XSDCharClass.createRange(0x0B00, 0x0B7F);
        }else if (block.equals("Tamil"))//{0x0B80, 0x0BFF}
        {
            chClass = XSDCharClass.createRange(0x0B80, 0x0BFF);
        }else if (block.equals("Telugu"))//{0x0C00, 0x0C7F}
        {
            chClass = XSDCharClass.createRange(0x0C00, 0x0C7F);
        }else if (block.equals("Kannada"))//{0x0C80, 0x0CFF}
        {
            chClass = XSDCharClass.createRange(0x0C80, 0x0CFF);
        }else if (block.equals("Malayalam"))//{0x0D00, 0x0D7F}
        {
            chClass = XSDCharClass.createRange(0x0D00, 0x0D7F);
        }else if (block.equals("Sinhala"))//{0x0D80, 0x0DFF}
        {
            chClass = XSDCharClass.createRange(0x0D80, 0x0DFF);
        }else if (block.equals("Thai"))//{0x0E00, 0x0E7F}
        {
            chClass = XSDCharClass.createRange(0x0E00, 0x0E7F);
        }else if (block.equals("Lao"))//{0x0E80, 0x0EFF}
        {
            chClass = XSDCharClass.createRange(0x0E80, 0x0EFF);
        }else if (block.equals("Tibetan"))//{0x0F00, 0x0FFF}
        {
            chClass = XSDCharClass.createRange(0x0F00, 0x0FFF);
        }else if (block.equals("Myanmar"))//{0x1000, 0x109F}
        {
            chClass = XSDCharClass.createRange(0x1000, 0x109F);
        }else if (block.equals("Georgian"))//{0x10A0, 0x10FF}
        {
            chClass = XSDCharClass.createRange(0x10A0, 0x10FF);
        }else if (block.equals("HangulJamo"))//{0x1100, 0x11FF}
        {
            chClass = XSDCharClass.createRange(0x1100, 0x11FF);
        }else if (block.equals("Ethiopic"))//{0x1200, 0x137F}
        {
            chClass = XSDCharClass.createRange(0x1200, 0x137F);
        }else if (block.equals("Cherokee"))//{0x13A0, 0x13FF}
        {
            chClass = XSDCharClass.createRange(0x13A0, 0x13FF);
        }else if (block.equals("UnifiedCanadianAboriginalSyllabics"))//{0x1400, 0x167F}
        {
            chClass = XSDCharClass.createRange(0x1400, 0x167F);
        }else if (block.equals("Ogham"))//{0x1680, 0x169F}
        {
            chClass = XSDCharClass.createRange(0x1680, 0x169F);
        }else if (block.equals("Runic"))//{0x16A0, 0x16FF}
        {
            chClass = XSDCharClass.createRange(0x16A0, 0x16FF);
        }else if (block.equals("Khmer"))//{0x1780, 0x17FF}
        {
            chClass = XSDCharClass.createRange(0x1780, 0x17FF);
        }else if (block.equals("Mongolian"))//{0x1800, 0x18AF}
        {
            chClass = XSDCharClass.createRange(0x1800, 0x18AF);
        }else if (block.equals("LatinExtendedAdditional"))//{0x1E00, 0x1EFF}
        {
            chClass = XSDCharClass.createRange(0x1E00, 0x1EFF);
        }else if (block.equals("GreekExtended"))//{0x1F00, 0x1FFF}
        {
            chClass = XSDCharClass.createRange(0x1F00, 0x1FFF);
        }else if (block.equals("GeneralPunctuation"))//{0x2000, 0x206F}
        {
            chClass = XSDCharClass.createRange(0x2000, 0x206F);
        }else if (block.equals("SuperscriptsandSubscripts"))//{0x2070, 0x209F}
        {
            chClass = XSDCharClass.createRange(0x2070, 0x209F);
        }else if (block.equals("CurrencySymbols"))//{0x20A0, 0x20CF}
        {
            chClass = XSDCharClass.createRange(0x20A0, 0x20CF);
        }else if (block.equals("CombiningMarksforSymbols"))//{0x20D0, 0x20FF}
        {
            chClass = XSDCharClass.createRange(0x20D0, 0x20FF);
        }else if (block.equals("LetterlikeSymbols"))//{0x2100, 0x214F}
        {
            chClass = XSDCharClass.createRange(0x2100, 0x214F);
        }else if (block.equals("NumberForms"))//{0x2150, 0x218F}
        {
            chClass = XSDCharClass.createRange(0x2150, 0x218F);
        }else if (block.equals("Arrows"))//{0x2190, 0x21FF}
        {
            chClass = XSDCharClass.createRange(0x2190, 0x21FF);
        }else if (block.equals("MathematicalOperators"))//{0x2200, 0x22FF}
        {
            chClass = XSDCharClass.createRange(0x2200, 0x22FF);
        }else if (block.equals("MiscellaneousTechnical"))//{0x2300, 0x23FF}
        {
            chClass = XSDCharClass.createRange(0x2300, 0x23FF);
        }else if (block.equals("ControlPictures"))//{0x2400, 0x243F}
        {
            chClass = XSDCharClass.createRange(0x2400, 0x243F);
        }else if (block.equals("OpticalCharacterRecognition"))//{0x2440, 0x245F}
        {
            chClass = XSDCharClass.createRange(0x2440, 0x245F);
        }else if (block.equals("EnclosedAlphanumerics"))//{0x2460, 0x24FF}
        {
            chClass = XSDCharClass.createRange(0x2460, 0x24FF);
        }else if (block.equals("BoxDrowing"))//{0x2500, 0x257F}
        {
            chClass = XSDCharClass.createRange(0x2500, 0x257F);
        }else if (block.equals("BlockElements"))//{0x2580, 0x259F}
        {
            chClass = XSDCharClass.createRange(0x2580, 0x259F);
        }else if (block.equals("GeometricShapes"))//{0x25A0, 0x25FF}
        {
            chClass = XSDCharClass.createRange(0x25A0, 0x25FF);
        }else if (block.equals("MiscellaneousSymbols"))//{0x2600, 0x26FF}
        {
            chClass = XSDCharClass.createRange(0x2600, 0x26FF);
        }else if (block.equals("Dingbats"))//{0x2700, 0x27BF}
        {
            chClass = XSDCharClass.createRange(0x2700, 0x27BF);
        }else if (block.equals("BraillePatterns"))//{0x2800, 0x28FF}
        {
            chClass = XSDCharClass.createRange(0x2800, 0x28FF);
        }else if (block.equals("CJKRadicalsSupplement"))//{0x2E80, 0x2EFF}
        {
            chClass = XSDCharClass.createRange(0x2E80, 0x2EFF);
        }else if (block.equals("KangxiRadicals"))//{0x2F00, 0x2FDF}
        {
            chClass = XSDCharClass.createRange(0x2F00, 0x2FDF);
        }else if (block.equals("IdeographicDescriptionCharacters"))//{0x2FF0, 0x2FFF}
        {
            chClass = XSDCharClass.createRange(0x2FF0, 0x2FFF);
        }else if (block.equals("CJKSymbolsandPunctuation"))//{0x3000, 0x303F}
        {
            chClass = XSDCharClass.createRange(0x3000, 0x303F);
        }else if (block.equals("Hiragana"))//{0x3040, 0x309F}
        {
            chClass = XSDCharClass.createRange(0x3040, 0x309F);
        }else if (block.equals("Katakana"))//{0x30A0, 0x30FF}
        {
            chClass = XSDCharClass.createRange(0x30A0, 0x30FF);
        }else if (block.equals("Bopomofo"))//{0x3100, 0x312F}
        {
            chClass = XSDCharClass.createRange(0x3100, 0x312F);
        }else if (block.equals("HanguComopatibilityJamo"))//{0x3130, 0x318F}
        {
            chClass = XSDCharClass.createRange(0x3130, 0x318F);
        }else if (block.equals("Kanbun"))//{0x3190, 0x319F}
        {
            chClass = XSDCharClass.createRange(0x3190, 0x319F);
        }else if (block.equals("BopomofoExtended"))//{0x31A0, 0x31BF}
        {
            chClass = XSDCharClass.createRange(0x31A0, 0x31BF);
        }else if (block.equals("EnclosedCJKLettersandMonths"))//{0x3200, 0x32FF}
        {
            chClass = XSDCharClass.createRange(0x3200, 0x32FF);
        }else if (block.equals("CJKCompatibility"))//{0x3300, 0x33FF}
        {
            chClass = XSDCharClass.createRange(0x3300, 0x33FF);
        }else if (block.equals("CJKUnifiedIdeographsExtensionA"))//{0x3400, 0x4DBF}
        {
            chClass = XSDCharClass.createRange(0x3400, 0x4DBF);
        }else if (block.equals("CJKUnifiedIdeographs"))//{0x4E00, 0x9FFF}
        {
            chClass = XSDCharClass.createRange(0x4E00, 0x9FFF);
        }else if (block.equals("YiSyllables"))//{0xA000, 0xA48F}
        {
            chClass = XSDCharClass.createRange(0xA000, 0xA48F);
        }else if (block.equals("YiRadicals"))//{0xA490, 0xA4CF}
        {
            chClass = XSDCharClass.createRange(0xA490, 0xA4CF);
        }else if (block.equals("HangulSyllables"))//{0xAC00, 0xD7A3}
        {
            chClass = XSDCharClass.createRange(0xAC00, 0xD7A3);
        }else if (block.equals("PrivateUse"))//{0xE000, 0xF8FF}
        {
            chClass = XSDCharClass.createRange(0xE000, 0xF8FF);
        }else if (block.equals("CJKCompatibilityIdeographs"))//{0xF900, 0xFAFF}
        {
            chClass = XSDCharClass.createRange(0xF900, 0xFAFF);
        }else if (block.equals("AlphabeticPresentationForms"))//{0xFB00, 0xFB4F}
        {
            chClass = XSDCharClass.createRange(0xFB00, 0xFB4F);
        }else if (block.equals("ArabicPresentationForms-A"))//{0xFB50, 0xFDFF}
        {
            chClass = XSDCharClass.createRange(0xFB50, 0xFDFF);
        }else if (block.equals("CombiningHalfMarks"))//{0xFE20, 0xFE2F}
        {
            chClass = XSDCharClass.createRange(0xFE20, 0xFE2F);
        }else if (block.equals("CJKCompatibilityForms"))//{0xFE30, 0xFE4F}
        {
            chClass = XSDCharClass.createRange(0xFE30, 0xFE4F);
        }else if (block.equals("SmallFormVariants"))//{0xFE50, 0xFE6F}
        {
            chClass = XSDCharClass.createRange(0xFE50, 0xFE6F);
        }else if (block.equals("ArabicPresentationForms-B"))//{0xFE70, 0xFEFE}
        {
            chClass = XSDCharClass.createRange(0xFE70, 0xFEFE);
        }else if (block.equals("Specials"))//{0xFEFF, 0xFEFF}, {0xFFF0, 0xFFFD}
        {
            chClass = XSDCharClass.createRange(0xFEFF, 0xFEFF);
            chClass.appendClass(XSDCharClass.createRange(0xFFF0, 0xFFFD));
        }else if (block.equals("HalfwidthandFullwidthForms"))//{0xFF00, 0xFFFD}
        {
            chClass = XSDCharClass.createRange(0xFF00, 0xFFFD);
        }else { error(24501, REGEX_ERROR); }//end if...

        if (bNegated) chClass = XSDCharClass.createNegClass(chClass);

        return chClass;
    }

    /**
     * Tells whether the character is a quantifier.
     */
    boolean quantifier(char ch)
    {
        switch (ch)
        {
            case '*' : return true;
            case '+' : return true;
            case '?' : return true;
            case '{' : return true;
            default  : return false;
        }
    }

    /**
     * Inserts a node at position which in the internal program
     */
    void insert(char op, int arg, int which)
    {
        if (psize < progLen + 3) increase(progLen + 3);
        System.arraycopy(program, which, program, which + 3, this.progLen - which);
        program[which]       = op;
        program[which + 1]   = (char)arg;
        program[which + 2]   = '\u0000';
        progLen += 3;
    }

    /**
     * Appends a node to the program and returns its position
     */
    int instruction(char op, int arg)
    {
        if (psize <= progLen + 3) increase(progLen + 3);
        program[progLen++] = op;
        program[progLen++] = (char)arg;
        program[progLen++] = '\u0000';

        return progLen - 3;
    }

    /**
     * Links the branches starting at from to the node at to
     */
    void linkBranch(int from, int to)
    {
        char offset   = (char)65535;
        int  from1    = from;
        while (offset != '\u0000')
        {
            if (program[from1] == '|')
            {
                this.connect(from1 + 3, to);
            }
            offset = program[from1 + 2];
            from1 += offset;
        }
    }

    /**
     * Links the end of the node chain starting at from to the node at to
     */
    void connect(int from, int to)
    {
        if ((from < 0) || (to < 0)) return;

        int  diff;
        char tmpDiff;
        while ((tmpDiff = program[from + 2]) != '\u0000')
           {from += tmpDiff;}

        diff = to - from;
        program[from + 2] = (char)(short)diff;
    }

    /**
     * Saves the code of the atom starting at whichAtom
     */
    void saveAtom(int whichAtom)
    {
        this.bufLen = this.progLen - whichAtom;

        if ((this.bufAtom == null) || (this.bsize < bufLen))
        {
            this.bufAtom = new char[this.bufLen];
            this.bsize   = this.bufLen;
        }

        System.arraycopy(this.program, whichAtom, this.bufAtom, 0, this.bufLen);
    }

    /**
     * Appends the saved atom to the program
     */
    void copyAtom()
    {
        if (this.psize < this.progLen + this.bufLen)
        {
            this.increase(this.progLen + this.bufLen);
        }

        System.arraycopy(this.bufAtom, 0, this.program, this.progLen, this.bufLen);
        this.progLen += this.bufLen;
    }

    /**
     * Parses the {min,max} quantifier
     * @throws XSDException
     */
    void minMaxOccr() throws XSDException
    {
        StringBuffer sb1 = new StringBuffer();
        while ((this.pos < this.patLen) && Character.isDigit(this.pattern.charAt(this.pos)))
        {
            sb1.append(this.pattern.charAt(this.pos++));
        }

        try
        {
            this.minOccr = Integer.parseInt(sb1.toString());
        }catch (NumberFormatException e)
        {
            error(24501, "Minimal occurance not a number");
        }

        //exactly
        if ((this.pos < this.patLen) && (this.pattern.charAt(this.pos) == '}'))
        {
            this.pos++;
            this.maxOccr = this.minOccr;
        }else if ((this.pos >= this.patLen)
         || (this.pattern.charAt(this.pos++) != ','))// no comma
        {
            error(24501, "Expected a comma.");
        }else if (this.pos >= this.patLen)// no expected char
        {
            error(24501, "Expected a digit or }.");
        }else if (this.pattern.charAt(this.pos) == '}')// at least
        {
            this.pos++;
            this.maxOccr = -1;
        }else// min and max
        {
            sb1.setLength(0);
            while ((this.pos < this.patLen) && Character.isDigit(this.pattern.charAt(this.pos)))
            {
                sb1.append(this.pattern.charAt(this.pos++));
            }
            try
            {
                this.maxOccr = Integer.parseInt(sb1.toString());
            }catch (NumberFormatException e)
            {
                error(24501, "Not a valid number.");
            }
            if (this.minOccr > this.maxOccr)
            {
                error(24501, "Bad Range of occurance.");
            }
            if ((this.pos >= this.patLen) || (this.pattern.charAt(this.pos++) != '}'))
            {
                error(24501, "Expected a closing brace.");
            }
       }
      }

    /**
     * Parses the character escape syntax
     */
    char escape() throws XSDException
    {
        if (this.pos >= this.patLen)
        {
            error(24501, "Invalid character escape");
        }
        char chr = this.pattern.charAt(this.pos++);
        switch (chr)
        {
            case '(':
            case ')':
            case '*':
            case '+':
            case '-':
            case '.':
            case '?':
            case '[':
            case ESCAPE:
            case ']':
            case '^':
            case '{':
            case '|':
            case '}':
                return chr;

            case CATEGORY:
            case NCATEGORY:
                if ((this.pos >= this.patLen) || (this.pattern.charAt(this.pos++) != '{'))
                {
                    error(24501, "Invalid Regular Expression");
                }

                return '\uffff';//represents a category escape

            case 'C':
            case 'D':
            case 'I':
            case 'S':
            case 'W':
            case 'c':
            case 'd':
            case 'i':
            case 's':
            case 'w':
                return '\ufffd';//represents a character class escape

            case 't':
                return '\t';

            case 'n':
                return '\n';

            case 'r':
                return '\r';

            default:
                error(24501, "Invalid Regular Expression");
        }

        return chr;
    }

    /**
     * This method is called by parseCharExpr()
     * It parses the character ranges of the character class
     * @throws XSDException
     */
    private XSDCharClass parseCharRanges() throws XSDException
    {
        XSDCharClass firstChrCls = null;
        XSDCharClass prevCls     = null;
        XSDCharClass tmpCls      = null;
        boolean bNegative  = false;
        if (this.pattern.charAt(this.pos) == '^')
        {
            bNegative = true;
            this.pos++;
        }

        char chr = 0;

        while (this.pos < this.patLen)
        {
            char ch1 = 0;
            chr = this.pattern.charAt(this.pos);
            switch (chr)
            {
                case '[':
                case ']':
                    return bNegative ?
                      XSDCharClass.createNegClass(firstChrCls) : firstChrCls;

                case '^':
                    error(24501, "Invalid Regular Expression");

                    continue;

                case ESCAPE:
                    this.pos++;
                    ch1 = this.pattern.charAt(this.pos);
                    char escCh = this.escape();
                    switch (escCh)
                    {
                        case 0xFFFD:
                            switch (ch1)
                            {
                                case 'd':
                                case 'D':
                                case 'C':
                                case 'I':
                                case 's':
                                case 'S':
                                case 'w':
                                case 'W':
                                case 'i':
                                case 'c':
                                    tmpCls = XSDCharClass.createEscClass(ch1);

                                    break;

                                default:
                                    error(24501, REGEX_ERROR);
                            }//switch

                            break;

                        case 0xFFFF:
                            tmpCls = this.category(ch1 == NCATEGORY);
                            this.pos++; // skip the closing brace

                            break;

                        default:
                            ch1 = chr;
                            chr = escCh;
                            this.pos--;
                    }//end switch

                    if (tmpCls != null) break;

                default://normal char

                    if ((chr == '-') && (ch1 != ESCAPE))
                    {
                        if ((this.pos + 1 < this.patLen)
                          && (this.pattern.charAt(this.pos + 1) == '['))
                        {
                            return bNegative ?
                              XSDCharClass.createNegClass(firstChrCls) : firstChrCls;

                        }else if (bNegative || (( firstChrCls != null)
                          && (this.pos + 1 < this.patLen) && (this.pattern.charAt(this.pos + 1) != ']')))
                        {
                            error(24501, REGEX_ERROR);
                        }
                    }

                    if ((this.pos + 2 < this.patLen) && (this.pattern.charAt(this.pos + 1) == '-'))
                    {
                        char nextChar = this.pattern.charAt(this.pos + 2);
                        if (nextChar != ']' && nextChar != '[')
                        {
                            this.pos += 2;
                            if (nextChar == ESCAPE)
                            {
                                nextChar = escape();
                                this.pos--;
                            }else
                            {
                               this.pos++;
                               if (nextChar == '-' && ((this.pos + 1 >= this.patLen)
                                || (this.pattern.charAt(this.pos + 1) != ']')))
                               {
                                   error(24501, REGEX_ERROR);
                               }
                            }

                            if ((nextChar == 0xFFFD) || (nextChar == 0xFFFF))
                            {
                                error(24501, REGEX_ERROR);
                            }

                            tmpCls = XSDCharClass.createRange(chr, nextChar);

                            break;
                        }// if...
                    }//if...

                    tmpCls = XSDCharClass.createRange(chr, chr);
                    this.pos++;

                    break;
              }//end swith

              if (null == firstChrCls) firstChrCls = tmpCls;

              if (prevCls != null) prevCls.appendClass(tmpCls);

              prevCls = tmpCls;
              tmpCls  = null;
        }//end while

        // the pattern ended inside the character class
        error(24501, "Invalid Regular Expression");

        return firstChrCls;
    }

    /**
     * @throws XSDException
     * This method is called by charClass processing code
     * It returns the XSDCharClass object associated to the [] pair
     */
    XSDCharClass parseCharExpr() throws XSDException
    {
        XSDCharClass ranges = null;
        char left;

        ranges = this.parseCharRanges();

        if (ranges == null)
        {
            error(24501, "empty charactor class");

            return ranges;
        }

        if (this.pos == this.patLen)
        {
            error(24501, "char class not finish");

            return ranges;
        }

        left = this.pattern.charAt(this.pos);
        if (left == ']') return ranges;

        if (left == '-') // subtract char rages
        {
            this.pos++;
            char leftBrack;

            if ((this.pos < this.patLen) && (leftBrack = this.pattern.charAt(this.pos)) == '[')
            {
                this.pos++;// skip [, point to further ragnes

                XSDCharClass result = this.parseCharExpr();

                XSDCharClass cls1 = ranges;

                ranges = XSDCharClass.createSubtractionClass(cls1, result);

                if ((this.pattern.charAt(this.pos) != ']') || (this.pos == this.patLen))
                {
                    error(24501, REGEX_ERROR);
                }
                this.pos++;//skip ], point to further ranges

            }else
            {
                error(24501, REGEX_ERROR);
            }
        }else
        {
            error(24501, REGEX_ERROR);
        }

        return ranges;
    }

    private void error(int errcode, String fname) throws XSDException
    {
        throw new XSDException(errcode, fname);
    }

    /**
     * Increases the program buffer
     */
    void increase(int amount)
    {
        char []newProg = new char[amount + psize];
        System.arraycopy(program, 0, newProg, 0 , psize);
        program = newProg;
        psize += amount;
    }

    /**
     * @return int
     * This method is called by the compile() method
     * It adds the XSDCharClass object to the chClass array
     */
    int addCharClass(XSDCharClass xcc)
    {
        if (chClass == null)
        {
            chClass = new XSDCharClass[5];
        }else if (chSize == chClass.length)
        {
            XSDCharClass[] tmp = new XSDCharClass[chClass.length + 5];
            System.arraycopy(chClass, 0, tmp, 0, chSize);
            chClass = tmp;
        }

        chClass[chSize] = xcc;
        chSize++;

        return chSize - 1;
    }

    String pattern;
    char[] program;
    int psize=128;
    char[] bufAtom;
    int    bufLen;
    int    bsize;
    int[]  brans;  //end nodes
    int[]  exprs;  // (...) "uplinks"
    int    atom;
    int    piece;
    int    branch;
    int    progLen;
    int    patLen;
    int    pos;
    XSDCharClass[] chClass;
    int    chSize;
    int    minOccr;
    int    maxOccr;
    static final char CATEGORY = 'p';
    static final char NCATEGORY = 'P';
    static final String REGEX_ERROR = "Invalid Regular Expression";

    static final char BRANCH = '|';
    static final char CHARS = 'A';
    static final char CHARCLASS = '[';
    static final char STARTEXPR = '(';
    static final char ENDEXPR = ')';
    static final char GOTO = 'G';
    static final char NULL = 'N';
    static final char END = 'E';
    static final char ESCAPE = '\\';
    static final char BLOCK = 'B';
    static final char WILDCARD = '.';

    static final int    iUPPERCASE   = 1 << 1;
    static final int    iLOWERCASE   = 1 << 2;
    static final int    iTITLECASE   = 1 << 3;
    static final int    iMODIFIER    = 1 << 4;
    static final int    iOTHERL      = 1 << 5;
    static final int    iLETTERS     = iUPPERCASE | iLOWERCASE | iTITLECASE
                                        | iMODIFIER | iOTHERL;

    static final int    iNON_SPACING       = 1 << 6;
    static final int    iCOMBINING_SPACING = 1 << 8;
    static final int    iENCLOSING         = 1 << 7;
    static final int    iMARKS             = iNON_SPACING | iCOMBINING_SPACING
                                           | iENCLOSING;
    static final int    iDECIMAL_DIGIT = 1 << 9;
    static final int    iLETTER_NUMBER = 1 << 10;
    static final int    iOTHERN        = 1 << 11;
    static final int    iNUMBERS       = iDECIMAL_DIGIT | iLETTER_NUMBER | iOTHERN;

    static final int    iCONNECTOR      = 1 << 23;
    static final int    iDASH           = 1 << 20;
    static final int    iSTART          = 1 << 21;
    static final int    iEND            = 1 << 22;
    static final int    iINITIAL_QUOTE  = 1 << 29;
    static final int    iFINAL_QUOTE    = 1 << 30;
    static final int    iOTHERP         = 1 << 24;
    static final int    iPUNCTUATIONS   = iCONNECTOR | iDASH | iSTART
                        | iEND | iINITIAL_QUOTE | iFINAL_QUOTE | iOTHERP;

    static final int    iSPACE      = 1 << 12;
    static final int    iLINE       = 1 << 13;
    static final int    iPARAGRAPH  = 1 << 14;
    static final int    iSEPARATORS = iSPACE | iLINE | iPARAGRAPH;

    static final int    iMATH       = 1 << 25;
    static final int    iCURRENCY   = 1 << 26;
    static final int    iMODIFIERS  = 1 << 27;
    static final int    iOTHERS     = 1 << 28;
    static final int    iSYMBOLS    = iMATH | iCURRENCY | iOTHERS;

    static final int    iCONTROL    = 1 << 15;
    static final int    iFORMAT     = 1 << 16;
    static final int    iPRIVATE_USE = 1 << 18;
    static final int    iUNASSIGNED = 1;
    static final int    iOTHERC     = iCONTROL | iFORMAT | iPRIVATE_USE | iUNASSIGNED;
}
