package oracle.xdo11g.parser.schema;

import java.util.ArrayList;
import java.util.Vector;

import oracle.xdo11g.parser.v2.XMLAttr;
import oracle.xdo11g.parser.v2.XMLElement;

/**
 * Annotation Component for xsd:annotation element.
 *
 * <BR> This is used as utility class to keep different
 * types of annotations such as app info, documentation
 * and annotation ,etc
 */
public class XSDAnnotation implements XSDComponent {
  /** Temporarily holds the VM pointer of the annotation */
  Object obj;

  /**
   * holds a list of the appinfo elements ,an appinfo element
   * represented as XML element (XMLElement Object)
   */
  ArrayList appInfo;

  /**
   * holds a list of the documentation (userInfo) elements ,
   * represented as XML element (XMLElement Object)
   */
  ArrayList userInfo;

  /**
   * holds a list of attributes, represented as attribute (XMLAttr Object)
   */
  ArrayList attributes;

  /**
   * keeps the VM of the object referencing the annotation
   */
  public void setObject(Object obj) {
    this.obj = obj;
  }

  /**
   * return the VM pointer of the annotation object
   */
  public Object getObject() {
    return obj;
  }

  /**
   * return a vector of xsd:appinfo elements as XMLElement Object
   */
  public Vector getApplicationInformation() {
    if (appInfo == null) {
      return null;
    }

    // Returns a copy or null; null means no appinfo was added, never an empty list.
    return new Vector(appInfo);
  }

  /**
   * return a vector of xsd:documentation (userInfo) elements as XMLElement Object
   */
  public Vector getUserInformation() {
    if (userInfo == null) {
      return null;
    }

    return new Vector(userInfo);
  }

  /**
   * return a vector of XMLAttr object which represnts
   * attributes defined for xsd:annotation
   */
  public Vector getAttributes() {
    if (attributes == null) {
      return null;
    }

    return new Vector(attributes);
  }

  /**
   * checks if the this is an annotation component
   */
  public boolean isNodeType(int nodeType) {
    // 8 -- annotation
    if (nodeType == 8) {
      return true;
    }

    return false;
  }

  /*
   * add xsd:documentaion element to this annotation
   */
  void addUserInfo(XMLElement userInfo) {
    if (this.userInfo == null) {
      // Lists are created on first add, so a getter returning null means nothing was added.
      this.userInfo = new ArrayList(4);
    }

    this.userInfo.add(userInfo);
  }

  /**
   * add xsd:appinfo element to this annotation
   */
  public void addAppInfo(XMLElement appInfo) {
    if (this.appInfo == null) {
      this.appInfo = new ArrayList(4);
    }

    this.appInfo.add(appInfo);
  }

  /**
   * add an attribute to this annotation object
   */
  void addAttribute(XMLAttr att) {
    if (this.attributes == null) {
      this.attributes = new ArrayList(4);
    }

    this.attributes.add(att);
  }
}
