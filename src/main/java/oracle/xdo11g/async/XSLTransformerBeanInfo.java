/*
 * Tells JavaBeans tools which XSLTransformer properties to show and which icon files to load.
 */
package oracle.xdo11g.async;

import java.awt.Image;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class XSLTransformerBeanInfo extends SimpleBeanInfo
{
  Class beanClass = XSLTransformer.class;
  String iconColor16x16Filename = "xmltrans16c.gif";
  String iconColor32x32Filename = "xmltrans32c.gif";
  String iconMono16x16Filename = "xmltrans16m.gif";
  String iconMono32x32Filename = "xmltrans32m.gif";

  public PropertyDescriptor[] getPropertyDescriptors()
  {
    try
    {
      // errorStream has only a setter, while id and result have only getters. If a named method is
      // missing, IntrospectionException leads to a null return, and the Introspector then analyses
      // the class itself.
      PropertyDescriptor errorStreamDescriptor = new PropertyDescriptor("errorStream", beanClass, null, "setErrorStream");
      PropertyDescriptor idDescriptor = new PropertyDescriptor("id", beanClass, "getId", null);
      PropertyDescriptor resultDescriptor = new PropertyDescriptor("result", beanClass, "getResult", null);
      PropertyDescriptor[] descriptors = { errorStreamDescriptor, idDescriptor, resultDescriptor };

      return descriptors;
    }
    catch (IntrospectionException e)
    {
      e.printStackTrace();
      return null;
    }
  }

  public Image getIcon(int iconKind)
  {
    // Kinds 1 to 4 are the BeanInfo ICON_ constants for color and mono icons at 16 and 32 pixels.
    // Any other kind gets null.
    switch (iconKind)
    {
    case 1:
      return loadImage(iconColor16x16Filename);
    case 2:
      return loadImage(iconColor32x32Filename);
    case 3:
      return loadImage(iconMono16x16Filename);
    case 4:
      return loadImage(iconMono32x32Filename);
    }
    return null;
  }
}
