/*
 * Calls Java code from XPath/XSLT extension functions through reflection. A class named by the
 * function's namespace is loaded through `getClass`. `getConstructor` or `getMethod` then pick the
 * single public member whose arity and argument types match the XPath argument sequences.
 * `callConstructor`, `callStaticMethod` or `callMethod` convert each sequence to its Java
 * parameter type, invoke the member, and write any result into the result sequence. Resolution
 * must happen before the call, with the same argument vector, because the call methods index
 * arguments by the chosen member's parameter list. For instance methods, element 0 of that vector
 * is the target object and the real arguments start at element 1.
 */
package oracle.xdo11g.xpath;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import oracle.xdo11g.util.FastVector;
import oracle.xdo11g.xqxp.XQException;
import oracle.xdo11g.xqxp.datamodel.OXMLSequence;

/*--------------------------------------------------*/
// Extend functions
//
/**
 * This class is for XPath/XSLT extension functions
 */
class XSLExtFunctions implements XSLExprConstants
{
  /*--------------------------------------------------*/
  // Call JAVA static method.
  //
  /**
   * Call Java static method
   */
  static void callStaticMethod(Method method, FastVector argVectors,
                               OXMLSequence resSeq)
         throws XPathException, XQException
  {
    /* Java parameter */
    Class methodJavaParam[] = method.getParameterTypes();
    // One converted value per declared parameter; `argVectors` must hold at least this many
    // sequences, in parameter order.
    Object argValues[] = new Object[methodJavaParam.length];
    OXMLSequence argSeq = null;

    for (int i = 0; i < methodJavaParam.length; i++)
    {
      argSeq = (OXMLSequence) argVectors.elementAt(i);
      argValues[i] = XPathSequence.convertType(argSeq,
                                               methodJavaParam[i]);
    }

    Object result;

    try
    {
      // A null receiver works here only for static methods, which `getMethod` selects when the
      // argument count equals the parameter count.
      result = method.invoke(null, argValues);
    }
    catch (InvocationTargetException e)
    {
      // An exception thrown by the Java method itself is reported as error 1044, with the method
      // name and the target exception's text.
      throw new XPathException(1044,
                               method.getName(),
                               e.getTargetException().toString());
    }
    catch (Exception e)
    {
      // Any other reflection failure, such as an access or argument error, becomes error 1900 with
      // the original exception attached.
      XPathException xslt_e = new XPathException(1900, e.getMessage());
      xslt_e.setException(e);
      throw xslt_e;
    }

    // A null or void result leaves `resSeq` unchanged here, whereas `callMethod` stores an empty
    // string in that case.
    if (result != null)
      XPathSequence.setExtensionValue(resSeq, result);
  }

  /*--------------------------------------------------*/
  // Call JAVA method.
  //
  /**
   * Call Java method
   */
  static void callMethod(Method method, FastVector argVectors,
                         OXMLSequence resSeq)
         throws XPathException, XQException
  {
    Object object;

    /* Java parameter */
    Class methodJavaParam[] = method.getParameterTypes();
    Object argValues[] = new Object[methodJavaParam.length];
    OXMLSequence argSeq = null;

    /* Check target argument */
    argSeq = (OXMLSequence) argVectors.elementAt(0);
    // The first sequence is converted to the method's declaring class to obtain the receiver, so
    // the arguments below are read from index `i + 1`.
    object = XPathSequence.convertType(argSeq,
                                       method.getDeclaringClass());

    for (int i = 0; i < methodJavaParam.length; i++)
    {
      argSeq = (OXMLSequence) argVectors.elementAt(i + 1);
      argValues[i] = XPathSequence.convertType(argSeq,
                                               methodJavaParam[i]);
    }

    Object result;

    try
    {
      // The receiver comes from the first argument sequence, so a method with two parameters
      // consumes three sequences.
      result = method.invoke(object, argValues);
    }
    catch (InvocationTargetException e)
    {
      throw new XPathException(1044,
                               method.getName(),
                               e.getTargetException().toString());
    }
    catch (Exception e)
    {
      XPathException xslt_e = new XPathException(1900, e.getMessage());
      xslt_e.setException(e);
      throw xslt_e;
    }

    // A null or void result becomes the empty string so the caller always sees a value.
    if (result != null)
      XPathSequence.setExtensionValue(resSeq, result);
    else
      XPathSequence.setStringValue(resSeq, "");
  }

  /*--------------------------------------------------*/
  // Call JAVA constructor.
  //
  /**
   * Call Java constructor
   */
  static void callConstructor(Constructor cnst, FastVector argVectors,
                              OXMLSequence resSeq)
         throws XPathException, XQException
  {
    /* Java parameter */
    Class methodJavaParam[] = cnst.getParameterTypes();
    Object argValues[] = new Object[methodJavaParam.length];
    OXMLSequence argSeq = null;

    for (int i = 0; i < methodJavaParam.length; i++)
    {
      argSeq = (OXMLSequence) argVectors.elementAt(i);
      argValues[i] = XPathSequence.convertType(argSeq,
                                               methodJavaParam[i]);
    }

    Object result;

    try
    {
      // `newInstance` wraps an exception thrown by the constructor body in
      // `InvocationTargetException`.
      result = cnst.newInstance(argValues);
    }
    catch (InvocationTargetException e)
    {
      // Only the constructor's name is reported; the underlying cause is not attached.
      throw new XPathException(1039, cnst.getName());
    }
    catch (Exception e)
    {
      XPathException xslt_e = new XPathException(1900, e.getMessage());
      xslt_e.setException(e);
      throw xslt_e;
    }

    // The new object is stored unconditionally, since a successful constructor never yields null.
    XPathSequence.setExtensionValue(resSeq, result);
  }

  /*--------------------------------------------------*/
  // Get constructor
  //
  /**
   * get Java constructor
   */
  static Constructor getConstructor(String function,
                                    FastVector argVectors)
         throws XPathException
  {
    /* Java class */
    Class methodJavaClass = null;

    /* Java constructor */
    Constructor methodConstructor = null;
    Constructor[] methodConstructorArray = null;
    Constructor[] methodConstructorList = null;

    try
    {
      // `ClassNotFoundException` from the loader is mapped to error 1045 below; a class that loads
      // but is not public also gets 1045 here.
      methodJavaClass = getClass(function);
      if (!Modifier.isPublic(methodJavaClass.getModifiers()))
        throw new XPathException(1045, function);
    }
    catch (ClassNotFoundException e)
    {
      throw new XPathException(1045, e.getMessage());
    }

    int count = 0;

    try
    {
      methodConstructorArray = methodJavaClass.getConstructors();
      // The list can hold every constructor, but the loop stops at a second match, so at most one
      // entry is ever filled.
      methodConstructorList = new Constructor[methodConstructorArray.length];

      for (int i = 0; i < methodConstructorArray.length; i++)
      {
        Class methodJavaParam[] = methodConstructorArray[i].getParameterTypes();
        if (!Modifier.isPublic(methodConstructorArray[i].getModifiers()))
          continue;

        // Arity must match exactly; for example, two argument sequences skip every constructor
        // that does not take exactly two parameters.
        if (!(argVectors.size() == methodJavaParam.length))
          continue;

        /* check arguments */
        OXMLSequence argSeq;
        boolean isMatched = true;

        for (int j = 0; j < methodJavaParam.length; j++)
        {
          argSeq = (OXMLSequence) argVectors.elementAt(j);
          // `XPathSequence.checkType` decides whether each sequence is convertible; one failing
          // parameter rejects the whole constructor.
          if (!XPathSequence.checkType(argSeq, methodJavaParam[j]))
          {
            isMatched = false;
            break;
          }
        }

        if (isMatched)
        {
          // A second constructor matching the same arguments is ambiguous and raises error 1040
          // instead of picking one.
          if (count == 0)
            methodConstructorList[count++] = methodConstructorArray[i];
          else
            throw new XPathException(1040, methodConstructorArray[i].getName());
        }
      }

      // No match at all raises error 1041 naming the requested class.
      if (count == 0)
        throw new XPathException(1041, function);
      else
        methodConstructor = methodConstructorList[0];
    }
    catch (XPathException xpe)
    {
      // Rethrown as is so the 1040/1041 errors are not rewrapped as generic error 1900 below.
      throw xpe;
    }
    catch (Exception e)
    {
      XPathException xslt_e = new XPathException(1900, e.getMessage());
      xslt_e.setException(e);
      throw xslt_e;
    }

    return methodConstructor;
  }

  /*--------------------------------------------------*/
  // Get method
  //
  /**
   * get Java method
   */
  static Method getMethod(String function, String method,
                                 FastVector argVectors)
         throws XPathException
  {
    /* Java class */
    Class methodJavaClass = null;

    /* Java method */
    Method methodInvoke = null;
    Method[] methodMethodArray = null;
    Method[] methodMethodList = null;

    try
    {
      methodJavaClass = getClass(function);
      if (!Modifier.isPublic(methodJavaClass.getModifiers()))
        throw new XPathException(1045, function);
    }
    catch (ClassNotFoundException e)
    {
      throw new XPathException(1045, e.getMessage());
    }

    int count = 0;

    try
    {
      methodMethodArray = methodJavaClass.getMethods();
      methodMethodList = new Method[methodMethodArray.length];
      // The XPath name is converted first, so `format-number` is compared against Java methods
      // named `formatNumber`.
      String XSLTMethodName = getJavaMethodName(method);

      for (int i = 0; i < methodMethodArray.length; i++)
      {
        int modifiers = methodMethodArray[i].getModifiers();
        if (!Modifier.isPublic(modifiers) ||
            !methodMethodArray[i].getName().equals(XSLTMethodName))
          continue;

        boolean static_method = Modifier.isStatic(modifiers);

        Class methodJavaParam[] = methodMethodArray[i].getParameterTypes();
        // An instance method needs one extra sequence for its receiver; for example, an instance
        // method with two parameters needs three sequences, a static one needs two.
        int element = methodJavaParam.length + (static_method ? 0 : 1);

        if (!((static_method && argVectors.size() == element) ||
              (!static_method && argVectors.size() == element)))
          continue;

        // The offset skips the receiver sequence when checking an instance method's parameters.
        int pos = static_method ? 0 : 1;

        /* check arguments */
        OXMLSequence argSeq;
        boolean isMatched = true;

        for (int j = 0; j < methodJavaParam.length; j++)
        {
          argSeq = (OXMLSequence) argVectors.elementAt(j + pos);
          if (!XPathSequence.checkType(argSeq, methodJavaParam[j]))
          {
            isMatched = false;
            break;
          }
        }

        if (isMatched)
        {
          // As with constructors, a second overload that accepts the same arguments raises error
          // 1042.
          if (count == 0)
            methodMethodList[count++] = methodMethodArray[i];
          else
            throw new XPathException(1042, methodMethodArray[i].getName());
        }
      }

      if (count == 0)
        throw new XPathException(1043, method);
      else
        methodInvoke = methodMethodList[0];
    }
    catch (XPathException xpe)
    {
      throw xpe;
    }
    catch (Exception e)
    {
      XPathException xslt_e = new XPathException(1900, e.getMessage());
      xslt_e.setException(e);
      throw xslt_e;
    }

    return methodInvoke;
  }

  /*--------------------------------------------------*/
  // Check method.
  //
  /**
   * Check whether the class has a public method of the given name
   */
  static boolean checkMethod(String function, String method)
         throws XPathException
  {
    // `new` names a constructor call, so it is accepted without loading the class.
    if (method.equals("new"))
      return true;

    /* Java class */
    Class methodJavaClass = null;

    try
    {
      methodJavaClass = getClass(function);
      if (!Modifier.isPublic(methodJavaClass.getModifiers()))
        throw new XPathException(1045, function);
    }
    catch (ClassNotFoundException e)
    {
      throw new XPathException(1045, e.getMessage());
    }

    /* Java method */
    Method[] methodInvoke = null;

    try
    {
      methodInvoke = methodJavaClass.getMethods();
      String XSLTMethodName = getJavaMethodName(method);

      // Only the name is compared here; arity and argument types are checked later by `getMethod`.
      for (int i = 0; i < methodInvoke.length; i++)
      {
        if (!Modifier.isPublic(methodInvoke[i].getModifiers()))
          continue;
        if (methodInvoke[i].getName().equals(XSLTMethodName))  /* matched */
          return true;
      }
      return false;
    }
    catch (Exception e)
    {
      XPathException xslt_e = new XPathException(1900, e.getMessage());
      xslt_e.setException(e);
      throw xslt_e;
    }
  }

  /*--------------------------------------------------*/
  // Change method name.
  //
  /**
   * Change method name from XSLT syntax to Java syntax
   */
  static String getJavaMethodName(String method)
  {
    int length;

    // Names without a hyphen are returned unchanged.
    if (method.indexOf('-') == -1)
      return method;

    // Compaction is done in place: the write index never passes the read index, so overwriting
    // earlier chars is sound.
    char[] name = method.toCharArray();
    length = name.length;
    int newLen = 0;

    for (int i = 0; i < length; i++)
    {
      // Each hyphen is dropped and the following lowercase letter is upper-cased: `a-b-c` becomes
      // `aBC`. A trailing hyphen is kept as is, and a non-letter after a hyphen is copied
      // unchanged.
      if (name[i] == '-' && i < length - 1)
      {
        i++;
        if (name[i] >= 'a' && name[i] <= 'z')
          name[newLen++] = (char) (name[i] - 'a' + 'A');
        else
          name[newLen++] = name[i];
      }
      else
        name[newLen++] = name[i];
    }

    return new String(name, 0, newLen);
  }

  /*--------------------------------------------------*/
  // Get class
  //
  /**
   * get class by classloader
   */
  static Class getClass(String className) throws ClassNotFoundException
  {

    Class methodJavaClass = null;
    ClassLoader loader = null;

    try
    {
      // When the thread has no context loader, `loadClass` on null throws `NullPointerException`,
      // which falls back to `Class.forName` below.
      loader = Thread.currentThread().getContextClassLoader();
      methodJavaClass = loader.loadClass(className);
    }
    catch (NoSuchMethodError err)
    {
      methodJavaClass = Class.forName(className);
    }
    catch (NullPointerException err)
    {
      methodJavaClass = Class.forName(className);
    }

    return methodJavaClass;
  }
}
