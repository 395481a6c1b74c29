/*
 * Describes DOMBuilder to bean tools: it names each property's getter and setter on that class,
 * and it supplies the bean's icon images in two sizes, each in colour and in mono.
 */
package oracle.xdo11g.async;

import java.awt.Image;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;

public class DOMBuilderBeanInfo extends SimpleBeanInfo {

   /**
    * Every descriptor below looks up its named methods on this class.
    */
   Class beanClass = DOMBuilder.class;
   String iconColor16x16Filename = "dombld16c.gif";  
   String iconColor32x32Filename = "dombld32c.gif";
   String iconMono16x16Filename = "dombld16m.gif";
   String iconMono32x32Filename = "dombld32m.gif";

   /**
    * Each PropertyDescriptor finds its methods by name on DOMBuilder, and a null name makes that
    * property write-only or read-only. A missing or mismatched method throws
    * IntrospectionException, and this method then returns null, so the Introspector falls back to
    * plain reflection.
    */
   @Override
   public PropertyDescriptor[] getPropertyDescriptors()
   {
      try
      {
         PropertyDescriptor pd1 = new PropertyDescriptor("baseURL", beanClass, null, "setBaseURL");
         PropertyDescriptor pd2 = new PropertyDescriptor("doctype", beanClass, "getDoctype", "setDoctype");
         PropertyDescriptor pd3 = new PropertyDescriptor("document", beanClass, "getDocument", null);
         PropertyDescriptor pd4 = new PropertyDescriptor("errorStream", beanClass, null, "setErrorStream");
         PropertyDescriptor pd6 = new PropertyDescriptor("id", beanClass, "getId", null);
         PropertyDescriptor pd7 = new PropertyDescriptor("nodeFactory", beanClass, null, "setNodeFactory");
         PropertyDescriptor pd8 = new PropertyDescriptor("preserveWhitespace", beanClass, null, "setPreserveWhitespace");
         PropertyDescriptor pd9 = new PropertyDescriptor("releaseVersion", beanClass, "getReleaseVersion", null);
         PropertyDescriptor pd10 = new PropertyDescriptor("result", beanClass, "getResult", null);
         PropertyDescriptor pd11 = new PropertyDescriptor("validationMode", beanClass, "getValidationMode", "setValidationMode");
         PropertyDescriptor rv[] = {pd1, pd2, pd3, pd4,pd4,pd6,pd7,pd8,pd9,pd10,pd11};
         return rv;
      }
      catch (IntrospectionException ex)
      {
         ex.printStackTrace();
         return null;
      }
   }

   /**
    * loadImage reads the named file as a resource relative to this class and gives null if the
    * file is absent; icon types not listed here also get null.
    */
   @Override
   public Image getIcon(int iconType) {
      switch (iconType) {
	  case BeanInfo.ICON_COLOR_16x16:
              return loadImage(iconColor16x16Filename);
	  case BeanInfo.ICON_COLOR_32x32:
	      return loadImage(iconColor32x32Filename);
	  case BeanInfo.ICON_MONO_16x16:
	      return loadImage(iconMono16x16Filename);
	  case BeanInfo.ICON_MONO_32x32:
	      return loadImage(iconMono32x32Filename);
	  default:
	      return null;
      }
   }
}
