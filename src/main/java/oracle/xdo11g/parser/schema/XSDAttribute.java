/*
 * Represents an attribute declaration or a reference to one, with its simple type, default or
 * fixed value and occurrence bounds. refState tracks resolution: setRef sets 1, setTypeRef sets 3,
 * setSimpleType sets 2, and resolveReference sets 0 once the referenced declaration and its type
 * are known. resolveReference or resolveTypeReference fills in the type, checkConstraints
 * canonicalizes the values, and validateValue checks instance values.
 */
package oracle.xdo11g.parser.schema;

public class XSDAttribute extends XSDNode
  implements XSDTypeConstants
{
  /**
   * 1 means the name takes its parent's target namespace and 0 means no namespace. Set by setForm;
   * init makes it 1.
   */
  int qualified;
  XSDSimpleType simpleType;
  String refNamespace;
  String refLocalname;
  int refState;
  /**
   * Keeps this node's own annotation after resolveReference replaces annotation with the
   * referenced declaration's.
   */
  XSDAnnotation refAnnotation;
  String defaultVal;
  String fixedVal;
  int minOccurs;
  int maxOccurs;

  XSDAttribute()
  {
    init();
  }

  XSDAttribute(String tns, String name)
  {
    super(tns, name);
    init();
  }

  void setRef(String refns, String name)
    throws XSDException
  {
    this.refLocalname = name.intern();
    this.refNamespace = refns.intern();
    super.setName(name);
    this.refState = 1;
  }

  void setTypeRef(String refns, String name) {
    this.refLocalname = name.intern();
    this.refNamespace = refns.intern();
    this.refState = 3;
  }

  public int getRefState() {
    return this.refState;
  }

  /**
   * At refState 1 the local annotation is still in annotation; after resolution it has moved to
   * refAnnotation. Other states return null.
   */
  public XSDAnnotation getRefAnnotation() {
    if (this.refState == 1)
      return this.annotation;
    if (this.refState == 0) {
      return this.refAnnotation;
    }
    return null;
  }

  void setMinOccurs(int minOccurs) {
    this.minOccurs = minOccurs;
  }

  void setMaxOccurs(int maxOccurs) {
    this.maxOccurs = maxOccurs;
  }

  void setForm(String form)
    throws XSDException
  {
    if (form.equals("qualified"))
      this.qualified = 1;
    else if (form.equals("unqualified"))
      this.qualified = 0;
    else
      throw new XSDException(24526, "invalid form attribute");
  }

  void setDefault(String defVal)
  {
    this.defaultVal = defVal;
  }

  public String getDefaultVal() {
    return this.defaultVal;
  }

  public String getFixedVal() {
    return this.fixedVal;
  }

  /**
   * A resolved reference reports the referenced local name. A type reference also fills
   * refLocalname but never reaches state 0 that way, so it keeps this.name.
   */
  public String getName() {
    if ((this.refState == 0) && (this.refLocalname != null)) {
      return this.refLocalname;
    }
    return this.name;
  }

  public String getRefNamespace() {
    return this.refNamespace;
  }

  public String getRefLocalname() {
    return this.refLocalname;
  }

  /**
   * A qualified name needs a non-null parent to supply the target namespace.
   */
  public String getTargetNS() {
    if ((this.refState == 0) && (this.refNamespace != null)) {
      return this.refNamespace;
    }
    if (this.qualified == 1) {
      return this.parent.getTargetNS();
    }
    return "";
  }

  /**
   * Only minOccurs 1 counts as required.
   */
  public boolean isRequired()
  {
    return this.minOccurs == 1;
  }

  /**
   * A missing type throws, while a value the type rejects just returns false. A fixed value is
   * compared through compareValues rather than by string equality.
   */
  boolean validateValue(String value) throws XSDException {
    if (this.simpleType == null)
      throw new XSDException();
    try
    {
      this.simpleType.validateValue(value);
    }
    catch (Exception e)
    {
      return false;
    }

    if ((this.fixedVal != null) && 
      (this.simpleType.compareValues(value, this.fixedVal) != 0)) {
      return false;
    }
    return true;
  }

  /**
   * The parsed flag makes this run once per node. A default is reported if a fixed value is also
   * set, or if the attribute is prohibited (maxOccurs 0) or required (minOccurs 1). Default and
   * fixed values are replaced by the type's canonical form, and a value without one is reported. A
   * name that is null or the interned xmlns is reported too.
   */
  void checkConstraints() throws XSDException { if (this.parsed) {
      return;
    }
    this.parsed = true;
    XSDBuilder builder = getOwnerSchema().getBuilder();

    Object o = null;
    if (this.defaultVal != null) {
      if ((this.fixedVal != null) || (this.maxOccurs == 0) || 
        (this.minOccurs == 1)) {
        builder.error(this.domNode, 24543, getName(), false);
      }

      String canonical = this.simpleType.getCanonicalForm(this.defaultVal);

      if (canonical == null)
        builder.error(this.domNode, 24543, getName(), false);
      else
        this.defaultVal = canonical;
    }
    else if (this.fixedVal != null) {
      if (this.maxOccurs == 0) {
        builder.error(this.domNode, 24543, getName(), false);
      }

      String fVal = this.simpleType.getCanonicalForm(this.fixedVal);

      if (fVal == null)
        builder.error(this.domNode, 24543, getName(), false);
      else {
        this.fixedVal = fVal;
      }
    }

    if ((this.name == null) || (this.name == "xmlns"))
      builder.error(this.domNode, 24543, getName(), false);
  }

  void setFixed(String fixed)
  {
    this.fixedVal = fixed;
  }

  public XSDNode getType() {
    return this.simpleType;
  }

  void setType(XSDNode simpleType) {
    setSimpleType((XSDSimpleType)simpleType);
  }

  void setSimpleType(XSDSimpleType simpleType) {
    this.simpleType = simpleType;
    this.refState = 2;
  }

  void resolveTypeReference(XMLSchema schema) throws XSDException {
    XSDNode typedef = null;

    // Tries type kind 1, then kind 2; if both miss, refState stays 3.
    typedef = schema.getType(this.refNamespace, this.refLocalname, 1);

    if (typedef == null)
      typedef = schema.getType(this.refNamespace, this.refLocalname, 2);

    if (typedef != null)
      setSimpleType((XSDSimpleType)typedef);
  }

  /**
   * If the referenced declaration's type is still a pending reference, it is resolved first. If it
   * stays pending, this attribute is left at refState 1.
   */
  void resolveReference(XMLSchema schema)
    throws XSDException
  {
    XSDAttribute attr = (XSDAttribute)schema.getComponent(this.refNamespace, 
      this.refLocalname, this.nodeType);

    if (attr != null) {
      if (attr.refState == 3)
        attr.resolveTypeReference(schema);
      if (attr.refState != 3) {
        // setType sets refState to 2, so the assignment of 0 below must come after it.
        setType(attr.getType());
        this.name = attr.name;
        this.refAnnotation = this.annotation;
        this.annotation = attr.annotation;

        // Local default and fixed values take precedence; the declaration's pair is copied only
        // when neither is set here.
        if ((this.defaultVal == null) && (this.fixedVal == null)) {
          this.defaultVal = attr.defaultVal;
          this.fixedVal = attr.fixedVal;
        }

        this.refState = 0;
      }
    }
  }

  /**
   * Defaults to optional, at most once, the ur-type, qualified and refState 2.
   */
  private void init()
  {
    this.nodeType = 4;
    this.minOccurs = 0;
    this.maxOccurs = 1;
    this.defaultVal = null;
    this.fixedVal = null;
    this.simpleType = XSDSimpleType.urType;
    this.qualified = 1;
    this.refState = 2;
  }

  void print(int indent)
  {
    boolean isRef = false;

    printSTag(indent);

    super.printAnnotation();

    if (this.defaultVal != null) {
      System.out.println(indent(indent) + "default =" + this.defaultVal);
    }
    if (this.fixedVal != null) {
      System.out.println(indent(indent) + "fixed = " + this.fixedVal);
    }
    switch (this.qualified)
    {
    case 0:
      System.out.println(indent(indent) + "form = " + "unqualified");

      break;
    case 1:
      System.out.println(indent(indent) + "form = " + "qualified");

      break;
    }

    System.out.println(indent(indent) + "minOccurs = " + this.minOccurs);
    System.out.println(indent(indent) + "maxOccurs = " + this.maxOccurs);

    // States 0 and 1 print a reference name and states 2 and 3 a type name, but only when
    // refLocalname is set. Printing a name suppresses the inline type.
    switch (this.refState) {
    case 0:
    case 1:
      if (this.refLocalname != null) {
        isRef = true;
        System.out.print(indent(indent) + "ref = " + this.refNamespace);
        System.out.println(":" + this.refLocalname);
        break; } break;
    case 2:
    case 3:
      if (this.refLocalname != null) {
        isRef = true;
        System.out.print(indent(indent) + "type = " + this.refNamespace);
        System.out.println(":" + this.refLocalname);
        break;
      }
    }
    printSTagEnd(indent);

    if (!isRef) {
      this.simpleType.print(indent + 3);
    }
    printETag(indent);
  }
}
