package com.oracle.tuxedo.tjatmi.clsutils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedList;

public class ClassUtils {

    /**
     * Returns the <code>Class</code> object associated with the class or
     * interface with the given string name, using the class loader
     * provided by ClassLoaderUtils.
     *
     * @param  className   the fully qualified name of the desired class.
     * @return the  <code>Class</code> object for the class with the  specified name.
     * @exception ClassNotFoundException if the class cannot be located.
     */
   public static Class forName(String className) throws ClassNotFoundException
   {
     // use the ClassLoader instance in the ClassLoaderUtils instance in JVM.
     ClassLoader cl = ClassLoaderUtils.getClassLoader();

     // initialize=true runs the class's static initializers on first lookup. The loader comes from
     // ClassLoaderUtils, not from the caller's own loader.
     return Class.forName(className, true, cl);
   }


   /**
    * This is a utility method to invoke a public method on a given object.
    *
    *
    * @param cl          the Class; cannot be null.
    * @param instance    the object instance; like to invoke a method; cannot be null.
    * @param methodName  Name of the method; cannot be null or empty.
    * @param param       Object instance; representing the single parameter of the method; cannot be null.
    *
    * @throws Exception  any execption such as: NoSuchMethodException, IllegalAccessException, IllegalArgumentException;
    *                               or the exception thrown by the invoked method.
    */
   public static Object invokeMethod(Class cl, Object instance, String methodName, Object param) throws Throwable
   {
     Method method;
     Class paramClass;

     // Boxed arguments are looked up as their primitive type, so an Integer finds m(int) but never
     // m(Integer). Any other argument must match the declared parameter class exactly, because
     // getMethod does not accept a supertype. A null param fails at param.getClass().
     if(param instanceof Integer)
       paramClass = int.class;
     else if(param instanceof Long)
       paramClass = long.class;
     else if(param instanceof Short)
       paramClass = short.class;
     else if(param instanceof Boolean)
       paramClass = boolean.class;
     else if(param instanceof Double)
       paramClass = double.class;
     else if(param instanceof Float)
       paramClass = float.class;
     else if(param instanceof Character)
       paramClass = char.class;
     else if(param instanceof Byte)
       paramClass = byte.class;
     else
       paramClass = param.getClass();

     // find the method
     method = cl.getMethod(methodName, paramClass);

     // invoke the method
     try {
          return method.invoke(instance, param);
     } catch (InvocationTargetException e) {
          // Unwraps the reflection wrapper so callers see the exception the target method itself
          // threw, which is why Throwable is declared.
          throw e.getCause();
     }
   }

   /**
    * This is a utility method to invoke a static public method on a given class.
    * It call invoke() with a Null Instance object.
    *
    *
    * @param cl          the Class; cannot be null.
    * @param methodName  Name of the method; cannot be null or empty.
    * @param param       Object instance; representing the single parameter of the method; cannot be null.
    * @param paramClass  Class instance; representing the type of the parameter; cannot be null.
    *
    * @throws Exception any exception in creating such as: NoSuchMethodException, InvocationTargetException, IllegalAccessException, IllegalArgumentException.
    */
   public static Object invokeStaticMethod(Class cl, String methodName, Object param, Class paramClass) throws Throwable {

       Method method;

       // find the method
       method = cl.getMethod(methodName, paramClass);

       // invoke the static method, using a Null Instance
       try {
         // Only static methods work here; an instance method reached with a null receiver makes
         // invoke throw NullPointerException.
         return method.invoke(null, param);
       } catch (InvocationTargetException e) {
         throw e.getCause();
       }
   }

   /**
     * This is a utility method to create an object instance w/o any arguments
     * of the specified class.
     *
     * @param className the name of the class to be created.
     * @exception ClassNotFoundException if the class cannot be located.
     */
    public static Object createObject(String className)
                 throws   ClassNotFoundException
                        , InstantiationException
                        , IllegalAccessException {
      Class clazzImpl = forName(className);
      // Requires an accessible no-argument constructor. Class.newInstance passes on even checked
      // exceptions thrown by that constructor.
      return clazzImpl.newInstance();
    }

    /**
     * This is a utility method to create an object instance.
     *
     * @param className the name of the class to be created; cannot be null or empty.
     * @param arguments the arguments of the original method to be invoked; cannot be null.
     * @param paramClass  the class type of the arguments of the original method to be invoked; cannot be null.
     *
     * @exception Exception execption such as: ClassNotFoundException, SecurityException,
     *            NoSuchMethodException, IllegalArgumentException, InstantiationException,
     *            IllegalAccessException, InvocationTargetException.
     */
    public static Object createObject(String className, Object[]arguments, Class[] paramClass)
                 throws   ClassNotFoundException
                        , SecurityException
                        , NoSuchMethodException
                        , IllegalArgumentException
                        , InstantiationException
                        , IllegalAccessException
                        , InvocationTargetException {
      Class clazzImpl = forName(className);
      // Needs a public constructor whose parameter types exactly equal paramClass. Primitive
      // parameters are given as int.class and so on, while the arguments hold boxed values that
      // newInstance unboxes.
      Constructor ctor = clazzImpl.getConstructor(paramClass);
      return ctor.newInstance(arguments);
    }

    /**
     * checkSpecificMethods - look for any specific methods with the definite
     *                        signature in the specified class name, whoes
     *                        name space is currently accessible/loadable.
     *
     * @param clsName   - the name of the class.
     * @param methodSign- the method signature to match.
     * @param modFlags  - optional, the modifier flags to match;
     *                    0, all methods will be considered.
     * @return          - the count of the matched methods.
     */
    public static int checkSpecificMethods(String clsName, String methodSign, int modFlags)
    throws Exception
    {
      String           mthSignature   = null;
      Class            clazz          = null;

      String exMsg = null;
      try {
           // The one-argument Class.forName resolves through the loader that defined ClassUtils,
           // not the ClassLoaderUtils loader used by forName(String) above.
           clazz = Class.forName(clsName);
      } catch (ClassNotFoundException ex) {
         exMsg= "ERROR: Cannot find specific class \""+clsName+"\".";
         // Callers get only this message text, because the ClassNotFoundException is not passed on
         // as a cause.
         throw new Exception(exMsg);
      }

      Method[]        methodsArray   = clazz.getDeclaredMethods();

      // A class with no declared methods returns 0 before any signature is built.
      if(0 == methodsArray.length)
        return 0;

       // now search all declared methods for a match
      int i, methodCnt = 0;
      for(i=0; i<methodsArray.length ; i++)
      {
        mthSignature = getMethodSignature(methodsArray[i]);
        if(mthSignature.equals(methodSign))
        {
          if((0 != modFlags) && (0 == (methodsArray[i].getModifiers() & modFlags)))
            continue;
          else
            methodCnt ++;
        }
      }

      return methodCnt;
    }

    /**
     * checkSpecificMethods - look for any specific methods in the specified
     *                        class with ANY modifier.
     *
     * @param clazz     - the target class to check.
     * @param paramType - the Class array to define the parameter types in sequence.
     * @param methodName- the name of the method in the target class.
     * @int             - the count of the matched methods.
     */
    public static int checkSpecificMethods(Class<?> clazz, Class<?>[] paraTypes, String methodName)
    throws Exception
    {
      Class<?>[]      paramTypes     = null;
      Method[]        methodsArray   = null;
      int             methodCnt      = 0;

      // Inherited methods are not included; only clazz's own declared methods are counted.
      methodsArray   = clazz.getDeclaredMethods();

      if(0 == methodsArray.length)
        return 0;

       // now search all declared methods for a match
      nextMethod:
      for(int i=0; i<methodsArray.length ; i++)
      {
        if(methodName.equals(methodsArray[i].getName()))
        {
          // type matched; now process match check on parameters.
          paramTypes = methodsArray[i].getParameterTypes();
          if(paraTypes.length != paramTypes.length)
            continue;
          else {
            // parameter count matched.
            // compare the parameter types.
            for(int j=0; j<paramTypes.length;j++)
            {
              // parameter type does not match.
              if(!(paraTypes[j].equals(paramTypes[j])))
                continue nextMethod;
              }
              methodCnt ++;
            }
        }
      }

      return methodCnt;
    }

    /**
     * checkSpecificMethods - look for any specific methods in the specified
     *                        class with match modifier.
     *
     * @param clazz     - the target class to check.
     * @param paramType - the Class array to define the parameter types in sequence.
     * @param retType   - the return type.
     * @param methodName- the name of the method in the target class.
     * @param modFlags  - optional, the modifier flags to match;
     *                    0, all methods will be considered.
     * @int             - 0  not found any method with the attributes.
     *                    1  found a non-static method.
     *                    2  found a static method.
     */
    public static int checkSpecificMethods(Class<?> clazz, Class<?>[] paraTypes, Class<?> retType, String methodName, int modFlags)
    throws Exception
    {
      Class<?>[]      paramTypes   = null;
      Class<?>        returnType   = null;
      Method[]        methodsArray = null;

      methodsArray = clazz.getDeclaredMethods();

      if(0 == methodsArray.length)
        return 0;

       // now search all declared methods for a match
      nextMethod:
      for(int i=0; i<methodsArray.length ; i++)
      {
        // Only methods declared by clazz are scanned, so inherited methods yield 0.
        if(methodName.equals(methodsArray[i].getName()))
        {
          // method name matched; now process match check on parameters.
          if((0 != modFlags) && (0 == (methodsArray[i].getModifiers() & modFlags)))
            continue;
          else {
            // method modifiers are matched.
            // now process match check on parameters.
            returnType = methodsArray[i].getReturnType();
            if(!(returnType.equals(retType)))
              continue;
            else {
              // returnType matched.
              paramTypes = methodsArray[i].getParameterTypes();
              if(paraTypes.length != paramTypes.length)
                continue;
              else {
                // parameter count matched.
                // compare the parameter types.
                for(int j=0; j<paramTypes.length;j++)
                {
                  // parameter type does not match.
                  if(!(paraTypes[j].equals(paramTypes[j])))
                    continue nextMethod;
                }

                // The result is 2 for a static method and 1 otherwise, and the scan stops at the
                // first method that reaches here.
                if(Modifier.isStatic(methodsArray[i].getModifiers()))
                  return 2;
                else
                  return 1;
              }
            }
          }
        }
      }

      return 0;
    }

    /**
     * checkSpecificMethods - look for any specific methods in the
     *                        specified class name, which must be
     *                        accessible/loadable.
     *
     * @param clsName   - the name of the class.
     * @param paramType - the Class array to define the parameter types in sequence.
     * @param retType   - the return type.
     * @param methodName- the name of the method in the target class.
     * @param modFlags  - optional, the modifier flags to match;
     *                    0, all methods will be considered.
     * @int             - 0  not found any method with the attributes.
     *                    1  found a non-static method.
     *                    2  found a static method.
     */
    public static int checkSpecificMethods(String clsName, Class<?>[] paraTypes, Class<?> retType, String methodName, int modFlags)
    throws Exception
    {
      Class<?>        clazz        = null;
      Class<?>[]      paramTypes   = null;
      Class<?>        returnType   = null;
      Method[]        methodsArray = null;
      boolean         isMatched    = true;

      // Uses the ClassLoaderUtils loader and initializes the class, unlike the
      // Class.forName(clsName) overloads.
      clazz = (Class<?>)forName(clsName);
      methodsArray = clazz.getDeclaredMethods();

      if(0 == methodsArray.length)
        return 0;

       // now search all declared methods for a match
      for(int i=0; i<methodsArray.length ; i++)
      {
        // Reset for every method so that a failed earlier candidate cannot hide a later match.
        isMatched = true;

        if(!(methodName.equals(methodsArray[i].getName()))) {
          isMatched = false;
        } else {
          // method name matched; now process match check on parameters.
          if(((0 != modFlags)) &&
             ((0 == (methodsArray[i].getModifiers() & modFlags))) ) {
             isMatched = false;
          } else {
            // method modifiers are matched.
            // now process match check on return.
            returnType = methodsArray[i].getReturnType();
            // An exact type match is required, so a covariant or boxed return type does not match
            // retType.
            if(!(returnType.equals(retType))) {
              isMatched = false;
            } else {
              // returnType matched.
              // now process match check on parameter.
              paramTypes = methodsArray[i].getParameterTypes();
              if(paraTypes.length != paramTypes.length) {
                isMatched = false;
              } else {
                // parameter count matched.
                // compare the parameter types.
                for(int j=0; j<paramTypes.length;j++)
                {
                  // parameter type does not match.
                  if(!(paraTypes[j].equals(paramTypes[j])))
                    isMatched = false;
                }

                // Every parameter is compared before deciding, and a single mismatch clears the
                // flag. The result is 2 for a static method and 1 otherwise, taken from the first
                // method that passes.
                if(true == isMatched) {
                   if(Modifier.isStatic(methodsArray[i].getModifiers()))
                     return 2;
                   else
                     return 1;
                }
              }
            }
          }
        }
      }

      return 0;
    }

    /**
     * getSpecificMethods- look for any specific methods with the definite
     *                     signature in the specifed class name, which must
     *                     be accessible/loadable.
     * @param clsName   - the name of the class.
     * @param methodSign- the method signature to match.
     * @param modFlags  - optional, the modifier flags to match;
     *                    0, all methods will be considered.
     * @return          - the ClassMethodInfo array.
     */
    public static ClassMethodInfo[] getSpecificMethods(String clsName, String methodSign, int modFlags)
    throws Exception
    {
      LinkedList<ClassMethodInfo> methodsList = null;
      Class                clazz              = null;

      String               mthSignature       = null;
      ClassMethodInfo      clsMethodInf       = null;
      ClassMethodInfo[]    clsMethodAry       = null;

      String exMsg = null;
      try
      {
           // The one-argument Class.forName resolves through ClassUtils' own defining loader.
           clazz = Class.forName(clsName);
      }
      catch (ClassNotFoundException ex)
      {
         exMsg= "ERROR: Cannot find class \""+clsName+"\".";
         throw new Exception(exMsg);
      }

      Method[]        methodsArray   = clazz.getDeclaredMethods();
      // Returns null when the class declares no methods, but an empty array when methods exist and
      // none match, so callers must handle both.
      if(0 == methodsArray.length)
        return null;

      methodsList = new LinkedList<ClassMethodInfo>();

       // now search all declared methods for a match
      for(int i=0; i<methodsArray.length ; i++)
      {
        // Compared as a JVM descriptor, so methodSign must look like "(ILjava/lang/String;)V".
        mthSignature = getMethodSignature(methodsArray[i]);
        if(mthSignature.equals(methodSign))
        {
          // A nonzero modFlags matches when any one of its bits is set. For example, PUBLIC|STATIC
          // accepts a public instance method.
          if((0 == modFlags) || (0 != (methodsArray[i].getModifiers() & modFlags)))
          {
            // this signature matched; add to the list
            clsMethodInf = new ClassMethodInfo();
            clsMethodInf.setMethodName(methodsArray[i].getName());
            clsMethodInf.setModFlags(methodsArray[i].getModifiers());

            // add to the list
            methodsList.add(clsMethodInf);
          }
        }
      }

      clsMethodAry = new ClassMethodInfo[methodsList.size()];
      methodsList.toArray(clsMethodAry);

      return clsMethodAry;
    }

    /**
     * getSpecificMethod - look for any specific methods with the
     *                     definite signature in the specifed class.
     * @param clazz     - the specified class to check.
     * @param methodName- the method name to match.
     * @param params    - the parameters to match.
     * @param retType   - the return type to match.
     * @param modFlags  - optional, the modifier flags to match;
     *                    0, all methods will be considered.
     *
     * @return ClassMethodInfo - the class method information object.
     *                           null if not found.
     */
    public static ClassMethodInfo getSpecificMethod(Class<?> clazz, String methodName, Class<?>[] params, Class<?> retType, int modFlags)
    throws Exception
    {
      ClassMethodInfo      clsMethodInfo  = null;

      Class<?>[]           paramTypes     = null;
      Class<?>             returnType     = null;
      Method[]             methodsArray   = null;

      methodsArray   = clazz.getDeclaredMethods();
      if(0 == methodsArray.length)
        return null;

       // now search all declared methods for a match
      for(int i=0; i<methodsArray.length ; i++)
      {
        // Reset for every method so that a mismatch on one method does not carry over to the next.
        boolean isMatched= true;

        // check modifiers
        if((0 != modFlags) && (0 == (methodsArray[i].getModifiers() & modFlags))) {
          isMatched = false;
        } else {
          // modiflag matched. process checking method name.
          if(!(methodName.equals(methodsArray[i].getName()))) {
            isMatched = false;
          } else {
            // method name matched.
            // check on parameters.
            paramTypes = methodsArray[i].getParameterTypes();
            if(params.length != paramTypes.length)
              isMatched = false;
            else {
              // compare the parameters
              for(int j=0; j<paramTypes.length;j++)
              {
                // parameter type does not match.
                if(!(params[j].equals(paramTypes[j])))
                  isMatched = false;
              }
              // now check return value
              returnType = methodsArray[i].getReturnType();
              if(!(returnType.equals(retType)))
                isMatched = false;
              else {
                if(true == isMatched) {
                  // found a match
                  clsMethodInfo = new ClassMethodInfo();
                  clsMethodInfo.setMethodName(methodsArray[i].getName());
                  clsMethodInfo.setModFlags(methodsArray[i].getModifiers());

                  // Returns the first match in getDeclaredMethods order. That order is
                  // unspecified, so with several matches the choice is not stable.
                  return clsMethodInfo;
                }
              }
            }
          }
        }
      }

      // Still null here, which means no declared method matched.
      return clsMethodInfo;
    }

    /**
     * getSpecificMethods  - look for any specific methods under the
     *                       specifed class.
     * @param clazz     - the specified class to check.
     * @param params    - the parameters to match.
     * @param modFlags  - optional, the modifier flags to match;
     *                    0, all methods will be considered.
     *
     * @return ClassMethodInfo[] - the array of ClassMethodInfo.
     *                             null if not found.
     */
    public static ClassMethodInfo[] getSpecificMethods(Class<?> clazz, Class<?>[] params, int modFlags)
    throws Exception
    {
      LinkedList<ClassMethodInfo> methodsList    = null;
      Class<?>[]           paramTypes     = null;

      ClassMethodInfo      clsMethodInf   = null;
      ClassMethodInfo[]    clsMethodAry   = null;
      Method[]             methodsArray   = clazz.getDeclaredMethods();

      // Null when the class declares nothing, and an empty array when nothing matches. The method
      // name is not checked, so any name with these parameter types qualifies.
      if(0 == methodsArray.length)
        return null;

      methodsList = new LinkedList<ClassMethodInfo>();

       // now search all declared methods for a match
      for(int i=0; i<methodsArray.length ; i++)
      {
        boolean isMatched= true;

        // check modifiers
        if((0 != modFlags) && (0 == (methodsArray[i].getModifiers() & modFlags))) {
          isMatched = false;
        } else {
          // check on parameters.
          paramTypes = methodsArray[i].getParameterTypes();
          if(params.length != paramTypes.length)
             isMatched = false;
          else {
              for(int j=0; j<paramTypes.length;j++)
              {
                 // parameter type does not match.
                 if(!(params[j].equals(paramTypes[j])))
                   isMatched = false;
              }
              if(true == isMatched) {
                // found a match; add to the list
                clsMethodInf = new ClassMethodInfo();
                clsMethodInf.setMethodName(methodsArray[i].getName());
                clsMethodInf.setModFlags(methodsArray[i].getModifiers());

                methodsList.add(clsMethodInf);
              }
          }
        }
      }

      clsMethodAry = new ClassMethodInfo[methodsList.size()];
      methodsList.toArray(clsMethodAry);

      return clsMethodAry;
    }

    /**
     * getSpecificMethods  - look for any specific methods under the
     *                       specified class.
     * @param clazz     - the specified class to check.
     * @param params    - the parameters to match.
     * @param retType   - the return type to match.
     * @param modFlags  - optional, the modifier flags to match;
     *                    0, all methods will be considered.
     *
     * @return ClassMethodInfo[] - the array of ClassMethodInfo.
     *                             null if not found.
     */
    public static ClassMethodInfo[] getSpecificMethods(Class<?> clazz, Class<?>[] params, Class<?> retType, int modFlags)
    {
      LinkedList<ClassMethodInfo>          methodsList    = null;
      Class<?>[]           paramTypes     = null;
      Class<?>             returnType     = null;

      ClassMethodInfo      clsMethodInf   = null;
      ClassMethodInfo[]    clsMethodAry   = null;
      // Only methods declared by clazz itself are scanned; inherited methods are never returned.
      Method[]             methodsArray   = clazz.getDeclaredMethods();

      if(0 == methodsArray.length)
        return null;

      methodsList = new LinkedList<ClassMethodInfo>();

       // now search all declared methods for a match
      for(int i=0; i<methodsArray.length ; i++)
      {
        boolean isMatched= true;

        // check modifiers
        if((0 != modFlags) && (0 == (methodsArray[i].getModifiers() & modFlags))) {
          isMatched = false;
        } else {
          // check return type.
          returnType = methodsArray[i].getReturnType();
          // Called on retType, so retType must be non-null. A void method is matched only by
          // void.class.
          if(!(retType.equals(returnType)))
            isMatched = false;
          else {
            // check on parameters.
            paramTypes = methodsArray[i].getParameterTypes();
            if(params.length != paramTypes.length)
               isMatched = false;
            else {
              for(int j=0; j<paramTypes.length;j++)
              {
                 // parameter type does not match.
                 if(!(params[j].equals(paramTypes[j])))
                   isMatched = false;
              }
              if(true == isMatched) {
                // found a match; add to the list
                clsMethodInf = new ClassMethodInfo();
                clsMethodInf.setMethodName(methodsArray[i].getName());
                clsMethodInf.setModFlags(methodsArray[i].getModifiers());

                methodsList.add(clsMethodInf);
              }
            }
          }
        }
      }

      clsMethodAry = new ClassMethodInfo[methodsList.size()];
      methodsList.toArray(clsMethodAry);

      return clsMethodAry;
    }

    /**
     * getMethodSignature
     *     - returns the type descriptor string of the input argument.
     * @param Method       - the java.lang.reflect.Method to check.
     *
     * @return String      - the class method signature.
     */
    public static String getMethodSignature(Method m)
    {
      // A null method is rejected up front instead of failing inside getParameterTypes.
      if(null == m)
      {
        String exMsg= "ERROR: Invalid input argument parameter. (null)";
        throw new IllegalArgumentException(exMsg);
      }

      Class<?>[] paramArgs        = null;
      Class<?> returnParm         = null;
      String methodSignature      = null;
      try
      {
        paramArgs  = m.getParameterTypes();
        // Builds a JVM method descriptor. For example, void m(int, String[]) gives
        // "(I[Ljava/lang/String;)V".
        methodSignature =  "(";
        for(int i=0; i<paramArgs.length; i++)
          methodSignature = methodSignature + getTypeDescriptor(paramArgs[i]);

        methodSignature = methodSignature + ")";

        returnParm = m.getReturnType();
        methodSignature = methodSignature + getTypeDescriptor(returnParm);
      }
      catch (Throwable ex)
      {
        ex.printStackTrace();
      }
      return methodSignature;
    }

    /**
     * getTypeDescriptor
     *     - returns the type descriptor string of the input argument.
     * @param Class        - the java.lang.Class to check.
     *
     * @return String      - the class type descriptor.
     */
    private static String getTypeDescriptor(Class<?> clsType)
    {
      String clsTypeDesp = null;

      // These are the JVM descriptor letters. Note that long is J and boolean is Z, not the first
      // letter of the name.
      if(clsType.isPrimitive())
      {
        if(clsType.getName().equals("byte"))
          clsTypeDesp = "B";
        else if(clsType.getName().equals("char"))
          clsTypeDesp = "C";
        else if(clsType.getName().equals("double"))
          clsTypeDesp = "D";
        else if(clsType.getName().equals("float"))
          clsTypeDesp = "F";
        else if(clsType.getName().equals("int"))
          clsTypeDesp = "I";
        else if(clsType.getName().equals("long"))
          clsTypeDesp = "J";
        else if(clsType.getName().equals("short"))
          clsTypeDesp = "S";
        else if(clsType.getName().equals("boolean"))
          clsTypeDesp = "Z";
        else if(clsType.getName().equals("void"))
          clsTypeDesp = "V";
      }
      else if(clsType.getName().startsWith("["))
      {
        // Array class names are already descriptors apart from the dots. For example, String[] has
        // the name "[Ljava.lang.String;", which becomes "[Ljava/lang/String;".
        clsTypeDesp = clsType.getName().replace('.', '/');
      }
      else if(clsType.getName().startsWith("L"))
      {
        clsTypeDesp = "L" + clsType.getName().replace('.', '/') + ";";
      }
      else
      {
        // For an ordinary class, "java.lang.String" becomes "Ljava/lang/String;".
        clsTypeDesp = "L";
        clsTypeDesp = clsTypeDesp + clsType.getName().replace('.', '/');
        clsTypeDesp = clsTypeDesp + ";";
      }

      return clsTypeDesp;

    }

    /**
     * checkSpecificField
     *     - Returns the count of the fields of the same specified type in the specified object.
     * @param Object - the<code>Object</code> to parse.
     * @param String - the Class name of the field to check (either the PRIMITIVE name or the Class name).
     * @param modFlags - optional, the modifier flags to match;
     *                    0, all fields will be considered.
     * @return int   - the count of the field in the specified object with the type.
     */
    public static int checkSpecificField(Object obj, String typeName, int modFlags)
    {
      // Uses the runtime class of obj, which must be non-null. Only fields declared by that class
      // are counted, not inherited ones.
      Class clsz = obj.getClass();

      Field[] fields = clsz.getDeclaredFields();
      int fldcnt = 0;

      for (Field field : fields)
      {
         // Class.getName gives "int" for primitives and "[I" or "[Ljava.lang.String;" for arrays,
         // so typeName must use that exact form.
         String clsTypeNM = field.getType().getName();
         if (clsTypeNM.equals(typeName))
         {
            // A nonzero modFlags counts a field when any one of its bits is present.
            if((0 == modFlags) || (0 != (field.getModifiers() & modFlags)))
              fldcnt += 1;
         }
      }

      return fldcnt;
    }

    /**
     * checkSpecificField
     *     - Returns the count of the fields of the same specified type in the specified object.
     * @param Class - the <code>Class</code> to parse.
     * @param String - the Class name of the field to check (either the PRIMITIVE name or the Class name).
     * @param modFlags - optional, the modifier flags to match;
     *                   0, all fields will be considered.
     * @return int   - the count of the field in the specified object with the type.
     */
    public static int checkSpecificField(Class<?> clazz, String typeName, int modFlags)
    {
      // Only fields declared directly by clazz are counted, not inherited ones.
      Field[] fields = clazz.getDeclaredFields();
      int fldcnt = 0;

      for (Field field : fields)
      {
         String clsTypeNM = field.getType().getName();
         if (clsTypeNM.equals(typeName))
         {
            if((0 == modFlags) || (0 != (field.getModifiers() & modFlags)))
              fldcnt += 1;
         }
      }

      return fldcnt;
    }

}
