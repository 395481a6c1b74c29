/*
 * Represents one schema element declaration: its occurrence bounds, default and fixed values,
 * nillable flag, block/final/abstract bits and exactly one type, complex (type 1) or simple (type
 * 2). References are resolved in stages: setRef or setTypeRef record a pending name and refState,
 * and resolveReference or resolveTypeReference later copy in the target's type and settings.
 * postProcess resolves a pending substitution-group head, checks that same-named local elements
 * share one type through a cache passed in by the caller, and queues complex-typed elements into
 * ptable. buildPathTable, buildPaths and addPath feed the content-model path tables; the query
 * methods answer through the complex type's group and attribute group.
 */
package oracle.xdo11g.parser.schema;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.namespace.QName;

import oracle.xdo11g.util.FastVector;

public class XSDElement extends XSDNode implements XSDParticleNode, XSDTypeConstants {
  /**
   * Default element: see init for the starting values.
   */
  XSDElement()
  {
    init();
  }

  XSDElement(String uri, String name)
  {
    super(uri, name);
    init();
  }

  XSDElement(int nodeType)
  {
    init();
    this.nodeType = nodeType;
  }

  /**
   * Builds an element view of an attribute with nodeType 4: always simple-typed, occurring at most
   * once, and copying the attribute's name, form, values, parent and reference state.
   */
  XSDElement(XSDAttribute attr)
  {
    this(4);
    this.simpleType = attr.simpleType;
    this.complexType = null;
    this.type = 2;
    this.minOccurs = attr.minOccurs;
    this.maxOccurs = 1;
    this.name = attr.name;
    this.qualified = attr.qualified;
    this.defaultVal = attr.defaultVal;
    this.fixedVal = attr.fixedVal;
    this.parent = attr.parent;
    this.refLocalname = attr.refLocalname;
    this.refNamespace = attr.refNamespace;
    this.refState = attr.refState;
  }

  /**
   * Starting state: occurs exactly once, typed by the ur-type complex type, qualified, no pending
   * type reference (refState 2), no pending substitution head (equivRefState 4), empty
   * substitution group.
   */
  private void init()
  {
    this.nodeType = 3;

    this.minOccurs = 1;
    this.maxOccurs = 1;
    this.defaultVal = null;
    this.fixedVal = null;

    this.complexType = XSDComplexType.urType;

    this.simpleType = null;
    this.qualified = 1;

    this.type = 1;
    this.refState = 2;
    this.equivRefState = 4;

    this.equivClass = new Vector(10);
    this.properties = new BitSet(8);
    this.seenType = false;
  }

  /**
   * The vector is created on first use, so an element with no constraints keeps identities null.
   */
  void addIdentity(XSDIdentity id) {
    if (this.identities == null) {
      this.identities = new Vector(10);
    }
    this.identities.addElement(id);
  }

  public boolean hasIdentityConstraints()
  {
    return (this.identities != null) && (!this.identities.isEmpty());
  }

  public boolean isEmptiable()
  {
    return this.minOccurs == 0;
  }

  /**
   * Returns null rather than an empty array when no constraint was ever added.
   */
  public XSDIdentity[] getIdentities()
  {
    if (this.identities == null)
    {
      return null;
    }

    XSDIdentity[] retValue = new XSDIdentity[this.identities.size()];

    this.identities.copyInto(retValue);

    return retValue;
  }

  /**
   * Only complex-typed elements (type 1) carry attributes; a simple-typed element gives null, and
   * a null uri is treated as the empty namespace.
   */
  public XSDAttribute getAttributeDeclaration(String uri, String name)
  {
    if (uri == null) uri = "";
    if (name == null) return null;

    switch (this.type)
    {
    case 1:
      XSDAttrGroup attrGroup = this.complexType.getAttrGroup();
      return attrGroup.getAttributeDeclaration(uri, name);
    }

    return null;
  }

  public XSDAttribute[] getAttributeDeclarations()
  {
    switch (this.type)
    {
    case 1:
      return this.complexType.getAttributeDeclarations();
    }

    return null;
  }

  /**
   * Returns false when the attribute isn't declared; otherwise the attribute's own validation
   * decides.
   */
  public boolean validateAttr(String uri, String name, String value)
    throws XSDException
  {
    XSDAttribute attr = getAttributeDeclaration(uri, name);
    if (attr == null)
    {
      return false;
    }

    return attr.validateValue(value);
  }

  /**
   * Gives the particles of the complex type's group; if the group's element list hasn't been built
   * yet, builds its path table first, and any failure during that build gives null.
   */
  public XSDNode[] getChildElements()
  {
    FastVector particles = null;
    switch (this.type)
    {
    case 1:
      XSDGroup groupNode = this.complexType.getGroup(); if (groupNode == null) return null; particles = groupNode.elemList;

      if (particles == null) {
        try
        {
          groupNode.buildPathTable(null, null, 0);
        }
        catch (Exception e)
        {
          return null;
        }
        particles = groupNode.elemList;
      }

      if (particles == null)
      {
        return null;
      }
      int sz = particles.size();
      XSDNode[] retValue = new XSDNode[sz];
      for (int i = 0; i < sz; i++) {
          retValue[i] = ((XSDNode)particles.elementAt(i));
      }

      return retValue;
    }

    return null;
  }

  /**
   * Counts identity constraints, giving 0 while the vector is still null.
   */
  int getNIdentities()
  {
    if (this.identities == null)
    {
      return 0;
    }

    return this.identities.size();
  }

  /**
   * Marks a pending element reference (refState 1) and sets name and targetNS to the referenced
   * ones, so the element already answers to the target's name before resolveReference runs.
   */
  void setRef(String uri, String localname)
  {
    this.refLocalname = localname.intern();
    this.refNamespace = uri.intern();
    this.refState = 1;
    this.name = this.refLocalname;
    this.targetNS = this.refNamespace;
  }

  /**
   * Marks a pending type reference (refState 3); resolveTypeReference later clears it to 2.
   */
  void setTypeRef(String uri, String localname)
  {
    this.refLocalname = localname.intern();
    this.refNamespace = uri.intern();
    this.refState = 3;
  }

  /**
   * Records the substitution-group head by name; equivRefState 5 makes postProcess call
   * resolveEquivClass.
   */
  void setEquivClassRef(String uri, String localname)
  {
    this.equivRefLocalname = localname.intern();
    this.equivRefNamespace = uri.intern();
    this.equivRefState = 5;
  }

  public String getEquivClassRef()
  {
    return this.equivRefLocalname;
  }

  /**
   * Returns 0 on success or a nonzero error code; if the head isn't found, equivRefState stays 5
   * and 0 is returned.
   */
  int resolveEquivClass()
  {
    XMLSchema schema = getOwnerSchema();

    XSDElement rootEq = schema.getElement(this.equivRefNamespace, this.equivRefLocalname);

    XSDNode currentType = getType();
    if (rootEq != null)
    {
      this.equivRefState = 4;
      XSDNode rootEqType = rootEq.getType();
      BitSet rootEqProp = rootEq.getProperties();

      // With no type of its own the element takes the head's type; otherwise its type must be
      // substitutable given the head's final bits 4 and 3.
      if (!this.seenType)
      {
        setType(rootEqType);
        currentType = rootEqType;
      }
      else if (!currentType.isSubstitutableFor(rootEqType, rootEqProp.get(4), rootEqProp.get(3)))
      {
        return 24541;
      }

      // Abstract elements are left out of every head's substitution group.
      if (isAbstract())
      {
        return 0;
      }

      // Walks the chain of heads upward; reaching this element means a circular chain, and the
      // visited map stops a loop that doesn't pass through this element.
      IdentityHashMap visited = new IdentityHashMap();
      while (rootEq != null)
      {
        if (rootEq == this)
        {
          return 24297;
        }
        if (visited.put(rootEq, rootEq) != null)
        {
          break;
        }

        BitSet eqProps = rootEq.getProperties();
        // A head that blocks substitution (bit 0) doesn't receive the element; otherwise it is
        // added when its type derives from that head's type under that head's properties.
        if ((!eqProps.get(0)) && (currentType.isDerivedFrom(rootEq.getType(), eqProps)))
        {
          rootEq.addToEquivClass(this);
        }

        if (rootEq.equivRefLocalname != null)
        {
          rootEq = schema.getElement(rootEq.equivRefNamespace, rootEq.equivRefLocalname);
        }
        else {
          rootEq = null;
        }
      }
    }
    return 0;
  }

  void addToEquivClass(XSDParticleNode e) {
    this.equivClass.addElement(e);
  }

  public int getRefState()
  {
    return this.refState;
  }

  /**
   * For a pending reference (refState 1) the element's own annotation is returned; once resolved
   * (refState 0), resolveReference has moved the element's own annotation into refAnnotation.
   */
  @Override
  public XSDAnnotation getRefAnnotation()
  {
    if (this.refState == 1)
    {
      return this.annotation;
    }
    if (this.refState == 0)
    {
      return this.refAnnotation;
    }

    return null;
  }

  public Vector getSubstitutionGroup()
  {
    return this.equivClass;
  }

  /**
   * Depth-first search: matches this element first, then recurses into each substitution-group
   * member and returns the first hit, or null.
   */
  public XSDElement findEquivClass(String uri, String localname)
  {
    String targetNS = getTargetNS();
    String name = getName();
    if ((targetNS.equals(uri)) && (name.equals(localname)))
    {
      return this;
    }

    int size = this.equivClass.size();

    for (int i = 0; i < size; i++)
    {
      XSDElement e = ((XSDElement)this.equivClass.elementAt(i)).findEquivClass(uri, localname);

      if (e != null)
      {
        return e;
      }

    }

    return null;
  }

  /**
   * Any value other than "qualified" makes the element unqualified.
   */
  void setForm(String value)
  {
    if (value.equals("qualified"))
    {
      this.qualified = 1;
    }
    else
    {
      this.qualified = 0;
    }
  }

  void setNillable(boolean n)
  {
    this.bNillable = n;
  }

  public boolean isNullable()
  {
    return this.bNillable;
  }

  public boolean isNillable() {
      return this.bNillable;
  }

  /**
   * Only sets bit 7; passing false leaves an earlier true in place.
   */
  void setAbstract(boolean n)
  {
    if (n)
      this.properties.set(7);
  }

  public boolean isAbstract()
  {
    return this.properties.get(7);
  }

  @Override
  BitSet getProperties() {
    return this.properties;
  }

  /**
   * The default value is interned; the fixed value set in setFixed is not.
   */
  void setDefault(String value)
  {
    this.defaultVal = value.intern();
  }
  public String getDefaultVal() {
    return this.defaultVal;
  }
  public String getFixedVal() {
    return this.fixedVal;
  }

  /**
   * After a reference is resolved (refState 0) the referenced local name wins over the name field.
   */
  @Override
  public String getName()
  {
    if ((this.refState == 0) && (this.refLocalname != null))
    {
      return this.refLocalname;
    }

    return this.name;
  }

  public String getRefNamespace()
  {
    return this.refNamespace;
  }

  @Override
  public String getRefLocalname()
  {
    return this.refLocalname;
  }

  int getForm()
  {
    return this.qualified;
  }

  /**
   * Resolved references report the referenced namespace; otherwise a qualified element takes its
   * parent's target namespace and an unqualified one gets "", e.g. an unqualified local element
   * under a parent in "urn:a" reports "".
   */
  @Override
  public String getTargetNS() {
    if ((this.refState == 0) && (this.refNamespace != null))
    {
      return this.refNamespace;
    }
    if (this.qualified == 1) {
      return this.parent.getTargetNS();
    }
    return "";
  }

  @Override
  XSDNode getMatchingNode(XMLSchema owner, String uri, String localname)
  {
    return findEquivClass(uri, localname);
  }

  /**
   * Throws when the element is neither complex-typed nor simple-typed.
   */
  boolean isTypeAbstract()
    throws XSDException
  {
    if (this.type == 1)
    {
      return this.complexType.isAbstract();
    }

    if (this.type == 2)
    {
      return this.simpleType.isAbstract();
    }

    throw new XSDException();
  }

  void setFixed(String fixedVal)
  {
    this.fixedVal = fixedVal;
  }

  /**
   * Simple-typed elements report content 11, the same code isValidDecl checks for.
   */
  public int getContent()
  {
    if (this.type == 1)
    {
      return this.complexType.content;
    }

    return 11;
  }

  public boolean isElementGlobal()
  {
    return (isTopLevel()) || (this.refLocalname != null);
  }

  /**
   * Maps the type to a code: simple type 5, ur-type 2, complex content 10 gives 1, content 12
   * gives 4, anything else 3.
   */
  public short getContentType()
  {
    if (this.type == 2)
    {
      return 5;
    }
    if (this.complexType == XSDComplexType.urType)
    {
      return 2;
    }
    if (this.complexType.getContent() == 10)
    {
      return 1;
    }
    if (this.complexType.getContent() == 12)
    {
      return 4;
    }

    return 3;
  }

  public XSDNode getType()
  {
    if (this.type == 1)
    {
      return this.complexType;
    }

    return this.simpleType;
  }

  /**
   * Each setter clears the other type field, so only one of complexType and simpleType is ever set
   * by them.
   */
  void setType(XSDNode type)
  {
    if (type.isNodeType(1))
    {
      setComplexType((XSDComplexType)type);
    }
    else setSimpleType((XSDSimpleType)type);
  }

  void setComplexType(XSDComplexType type)
  {
    this.complexType = type;
    this.simpleType = null;
    this.type = 1;
  }

  void setSimpleType(XSDSimpleType type)
  {
    this.simpleType = type;
    this.complexType = null;
    this.type = 2;
  }

  /**
   * Looks the name up first as a complex type (kind 1), then as a simple type (kind 2); if neither
   * exists, refState stays 3.
   */
  void resolveTypeReference(XMLSchema owner)
  {
    XSDNode t = owner.getType(this.refNamespace, this.refLocalname, 1);

    if (t == null) {
      t = owner.getType(this.refNamespace, this.refLocalname, 2);
    }

    if (t != null)
    {
      if (t.isNodeType(2))
      {
        setSimpleType((XSDSimpleType)t);
      }
      else setComplexType((XSDComplexType)t);

      this.refState = 2;
    }
  }

  /**
   * Copies the target's type, name, nillable flag, values, properties and substitution group;
   * properties and equivClass become the same objects as the target's, so later changes through
   * either element show in both.
   */
  void resolveReference(XMLSchema owner)
    throws XSDException
  {
    int nodeType = this.nodeType;
    XSDElement refElement = (XSDElement)owner.getComponent(this.refNamespace, this.refLocalname, nodeType);

    if (refElement != null)
    {
      // A target still waiting on its type is resolved first; if it stays unresolved, this element
      // stays unresolved too and a later pass can retry.
      if (refElement.refState == 3)
        refElement.resolveTypeReference(owner);
      if (refElement.refState == 3) {
        return;
      }
      XSDNode t = refElement.getType();
      setType(t);
      this.name = refElement.name;

      this.bNillable = refElement.bNillable;

      this.defaultVal = refElement.defaultVal;
      this.fixedVal = refElement.fixedVal;

      this.properties = refElement.properties;


      // Identity constraints declared on this element are kept; the target's are used only when
      // there are none.
      if (this.identities == null) {
        this.identities = refElement.identities;
      }

      this.equivClass = refElement.equivClass;
      this.refState = 0;

      // The element's own annotation is saved for getRefAnnotation before the target's annotation
      // replaces it.
      this.refAnnotation = this.annotation;
      this.annotation = refElement.annotation;
    }
  }

  /**
   * An element with maxOccurs 0 can't occur, so it adds nothing and returns false.
   */
  @Override
  boolean buildPathTable(FastVector pelem, byte[] pwidth, int len)
    throws Exception
  {
    if (this.maxOccurs == 0)
    {
      return false;
    }

    if (pelem != null)
    {
      // The width is stored at the index the element is about to take, e.g. with 3 entries and len
      // 2, pwidth[3] becomes 3 and the element becomes entry 3.
      pwidth[pelem.size()] = (byte)(len + 1);

      pelem.addElement(this);
    }

    // isClean makes a nested type's group get built only once until postProcess clears the flag,
    // which also stops endless recursion through recursive types.
    if (!this.isClean)
    {
      this.isClean = true;
      XSDNode type = getType();
      if (type.isNodeType(1))
      {
        XSDGroup group = ((XSDComplexType)type).getGroup();
        if (group != null)
        {
          group.buildPathTable(null, null, 0);
        }
      }
    }

    return true;
  }

  @Override
  int getWidth()
  {
    if (this.maxOccurs == 0)
    {
      return 0;
    }
    return 1;
  }

  @Override
  void buildPaths(HashMap addset, int pathid)
  {
    addPath(addset, this, pathid);

    if (this.equivClass == null)
    {
      return;
    }

    int size = this.equivClass.size();
    for (int i = 0; i < size; i++)
    {
      XSDNode n = (XSDNode)this.equivClass.elementAt(i);
      if (n != this) {
        addPath(addset, n, pathid);
      }
    }
  }

  /**
   * Returns 0 for an element that can't occur and 1 otherwise; error codes from resolveEquivClass
   * become exceptions.
   */
  @Override
  int postProcess(FastVector ptable, Hashtable elemCache)
    throws Exception
  {
    int ret = 0;

    if (this.equivRefState == 5)
    {
      ret = resolveEquivClass();
      if (ret > 0) {
        throw new XSDException(ret, this.name, this.domNode);
      }
    }

    if (this.maxOccurs == 0)
    {
      return 0;
    }

    if (this.isClean)
    {
      this.targetNS = getTargetNS();
    }

    // Local elements with the same QName must use the very same type object; the first one seen
    // goes into the cache and later ones are compared with it.
    if (!isTopLevel())
    {
      XSDElement refe = (XSDElement)elemCache.get(getQName());

      if ((refe == null) || (refe == this))
      {
        elemCache.put(getQName(), this);
      }
      else
      {
        if (((this.type == 1) && (this.complexType != refe.complexType)) || ((this.type == 2) && (this.simpleType != refe.simpleType)))
        {
          throw new XSDException(24509, this.name, this.domNode);
        }
      }
    }

    // Only elements whose path table was built in this pass are queued, and clearing isClean keeps
    // each one from being queued twice.
    if (!this.isClean)
    {
      return 1;
    }

    this.isClean = false;

    if (getType().isNodeType(1))
    {
      ptable.addElement(this);
    }
    return 1;
  }

  /**
   * Cached on first call as "namespace:name".
   */
  String getExpandedName()
  {
    if (this.expandedName == null) {
      this.expandedName = (getTargetNS() + ":" + getName());
    }
    return this.expandedName;
  }

  /**
   * Bits 0, 1 and 2 stand for substitution, extension and restriction; all three together give
   * "#all", none give "".
   */
  String getBlockString() {
    if (this.properties.get(0)) {
      if (this.properties.get(1)) {
        if (this.properties.get(2)) {
          return "#all";
        }

        return "substitution extension";
      }
      if (this.properties.get(2)) {
        return "substitution restriction";
      }
      return "substitution";
    }

    if (this.properties.get(1)) {
      if (this.properties.get(2)) {
        return "extension restriction";
      }
      return "extension";
    }

    if (this.properties.get(2)) {
      return "restriction";
    }
    return "";
  }

  /**
   * Bit 3 stands for extension and bit 4 for restriction.
   */
  String getFinalString() {
    if (this.properties.get(3)) {
      if (this.properties.get(4)) {
        return "extension restriction";
      }
      return "extension";
    }

    if (this.properties.get(4)) {
      return "restriction";
    }
    return "";
  }

  /**
   * A declaration is invalid if it has both a default and a fixed value, or a name that is null or
   * "xmlns".
   */
  boolean isValidDecl()
  {
    String valString = null;
    if (this.defaultVal != null) {
      if (this.fixedVal != null) {
        return false;
      }
      valString = this.defaultVal;
    } else if (this.fixedVal != null) {
      valString = this.fixedVal;
    }

    // For simple content the value is checked against the element's simple type, or else the
    // complex type's simple type; a type with flag 8, or an element that can't occur, can't take a
    // value.
    if (getContent() == 11) {
      XSDSimpleType s = this.simpleType;
      if (s == null) {
        s = this.complexType.simpleType;
      }
      if (s == null) {
        return true;
      }
      if (valString != null) {
        if (s.hasFlag(8))
          return false;
        if (this.maxOccurs == 0)
          return false;
        try {
          s.validateValue(valString);
        }
        catch (Exception e)
        {
          return false;
        }

      }
    }

    return ((this.name == null) || (this.name == "xmlns")) ? false : true;
  }

  @Override
  void print(int level) {
    int printed = 0;

    printSTag(level);
    super.printAnnotation();
    if (isAbstract())
      System.out.println(indent(level) + "abstract = " + "true");
    else {
      System.out.println(indent(level) + "abstract = " + "false");
    }
    String blockStr = getBlockString();
    if (!blockStr.equals(""))
      System.out.println(indent(level) + "block =" + blockStr);
    String finalStr = getFinalString();
    if (!finalStr.equals("")) {
      System.out.println(indent(level) + "final = " + finalStr);
    }
    if (this.defaultVal != null) {
      System.out.println(indent(level) + "default =" + this.defaultVal);
    }

    if (this.fixedVal != null) {
      System.out.println(indent(level) + "fixed = " + this.fixedVal);
    }

    switch (this.qualified) {
    case 0: 
      System.out.println(indent(level) + "form = " + "unqualified");
      break;
    case 1: 
      System.out.println(indent(level) + "form = " + "qualified");
    }

    System.out.println(indent(level) + "minOccurs = " + this.minOccurs);
    System.out.println(indent(level) + "maxOccurs = " + this.maxOccurs);

    if (isNillable())
      System.out.println(indent(level) + "nullable = " + "true");
    else {
      System.out.println(indent(level) + "nullable = " + "false");
    }

    // refState 0 or 1 prints the reference and refState 2 or 3 the type name; either one sets
    // printed, which then suppresses the nested type dump below.
    switch (this.refState) {
    case 0: 
    case 1: 
      if (this.refLocalname != null) {
        printed = 1;
        System.out.print(indent(level) + "ref = " + this.refNamespace);
        System.out.println(":" + this.refLocalname);
      }
      break;
    case 2:
    case 3: 
      if (this.refLocalname != null) {
        printed = 1;
        System.out.print(indent(level) + "type = " + this.refNamespace);
        System.out.println(":" + this.refLocalname);
      }
      break;
    }

    if (this.equivRefLocalname != null) {
      System.out.print(indent(level) + "equivClass = " + this.equivRefNamespace);
      System.out.println(":" + this.equivRefLocalname);
    }

    int equivSize = 0;
    if (this.equivClass != null) {
      equivSize = this.equivClass.size();
    }
    if (equivSize != 0) {
      System.out.println(indent(level) + "equivClassSize = " + equivSize);
    }

    for (int i = 0; i < equivSize; i++)
      System.out.println(indent(level) + "equivClassName = " + ((XSDNode)this.equivClass.elementAt(i)).getTargetNS() + ":" + ((XSDNode)this.equivClass.elementAt(i)).getName());
    printSTagEnd(level);

    switch (this.type) {
    case 1:
      if (printed == 0) {
        this.complexType.print(level + 3);
      }break;
    case 2:
      if (printed == 0) {
        this.simpleType.print(level + 3);
      }break;
    }

    if (this.identities != null)
      for (int i = 0; i < this.identities.size(); i++)
        ((XSDIdentity)this.identities.elementAt(i)).print(level + 3);
    printETag(level);
  }

  int qualified;
  XSDSimpleType simpleType;
  XSDComplexType complexType;
  int type;
  String refNamespace;
  String refLocalname;
  int refState;
  int minOccurs;
  int maxOccurs;
  String defaultVal;
  String fixedVal;
  BitSet properties;
  boolean bNillable;
  Vector equivClass;
  String equivRefNamespace;
  String equivRefLocalname;
  int equivRefState;
  Vector identities;
  String expandedName;
  FastVector ptable;
  boolean seenType;
  XSDAnnotation refAnnotation;

  public int getMinOccurs()
  {
    return this.minOccurs;
  }

  public int getMaxOccurs() {
    return this.maxOccurs;
  }

  public void setMinOccurs(int minOccurs)
  {
    this.minOccurs = minOccurs;
  }

  public void setMaxOccurs(int maxOccurs)
  {
    this.maxOccurs = maxOccurs;
  }

  /**
   * Maps each QName to the sorted-by-arrival path ids it appears in: a new id is appended in a
   * fresh array, e.g. {5} plus 7 gives a new {5,7}.
   */
  static void addPath(HashMap addset, XSDNode node, int id)
  {
    QName key = node.getQName();

    int[] p = (int[])(int[])addset.get(key);
    if (p != null)
    {
      int colSize = p.length;
      int[] newPath = new int[colSize + 1];
      System.arraycopy(p, 0, newPath, 0, colSize);
      newPath[colSize] = id;
      p = newPath;
    }
    else if (id < 1024)
    {
      p = pathSet[id];
      if (p == null)
      {
        p = new int[1];
        p[0] = id;
        pathSet[id] = p;
      }
    }
    else {
      p = new int[1];
      p[0] = id;
    }

    addset.put(key, p);
  }

  /**
   * Shared cache of one-element id arrays, indexed by id.
   */
  static int[][] pathSet = new int[1024][];

  /**
   * Only complex types without simple content have child elements to offer; the group computes
   * which ones may come first.
   */
  public XSDElement[] getAllowedFirstChildElements()
  {
    if ((this.type != 1) || (this.complexType.isSimpleContent())) {
      return null;
    }
    return this.complexType.getGroup().getVisible();
  }

  /**
   * The boolean passed to getVisible is true here for previous siblings and false in
   * getAllowedNextSiblings for next siblings.
   */
  public XSDElement[] getAllowedPreviousSiblings(String uri, String localname)
  {
    if ((this.type != 1) || (this.complexType.isSimpleContent())) {
      return null;
    }
    return this.complexType.getGroup().getVisible(true, uri, localname);
  }

  public XSDElement[] getAllowedNextSiblings(String uri, String localname)
  {
    if ((this.type != 1) || (this.complexType.isSimpleContent())) {
      return null;
    }
    return this.complexType.getGroup().getVisible(false, uri, localname);
  }

  /**
   * Scans every element set of every schema node in the owner schema and keeps each element
   * listing this one as a child; returns null rather than an empty array when none is found.
   */
  public XSDElement[] getAllowedParents()
  {
    XMLSchema sc = getOwnerSchema();
    Iterator it = sc.getXMLSchemaNodeTable().values().iterator();
    Vector els = new Vector();

    while (it.hasNext())
    {
      XSDNode[] e = ((XMLSchemaNode)it.next()).getElementSet();
      if (e == null) {
        continue;
      }
      for (int i = 0; i < e.length; i++)
      {
        XSDElement ee = (XSDElement)e[i];
        if (ee.isParentOf(this))
          els.addElement(ee);
      }
    }
    if (els.size() > 0) {
      int sz = els.size();
      XSDElement[] rs = new XSDElement[sz];
      for (int i = 0; i < sz; i++) {
        rs[i] = ((XSDElement)els.elementAt(i));
      }
      return rs;
    }
    return null;
  }

  /**
   * A child matches by target namespace and name, not by object identity.
   */
  boolean isParentOf(XSDElement e)
  {
    XSDNode[] set = getChildElements();
    if (set == null) {
      return false;
    }
    String uri = e.getTargetNS();
    String n = e.getName();
    for (int i = 0; i < set.length; i++)
    {
      XSDNode ele = set[i];
      if ((!uri.equals(ele.getTargetNS())) || (!n.equals(ele.getName())))
        continue;
      return true;
    }
    return false;
  }

  /**
   * A complex type without simple content gives null; otherwise the enumeration of the relevant
   * simple type is returned.
   */
  public Vector getEnumeratedValues()
  {
    XSDSimpleType s = null;
    if (this.type == 1)
    {
      if (!this.complexType.isSimpleContent()) {
        return null;
      }
      s = this.complexType.simpleType;
    }
    else
    {
      s = this.simpleType;
    }

    return s.getEnumeration();
  }
}
