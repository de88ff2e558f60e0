/*
 * Loads classes through the calling thread's context class loader and creates or calls into them
 * by reflection, so code can work with classes named only at run time. forName resolves a class
 * with getClassLoader, and both createObject overloads use forName before calling either the
 * no-argument constructor or a public constructor chosen by exact parameter types. invokeMethod
 * and invokeStaticMethod look up a public one-parameter method; when the invoked code itself
 * throws, they rethrow its cause instead of the reflection wrapper. Caught failures are printed to
 * standard error before they propagate.
 */
package com.oracle.tuxedo.tjatmi.rm;

import com.oracle.tuxedo.tjatmi.TuxJDebug;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RMClassUtils {
    /**
     * Returns the context loader of the current thread. A null loader is reported as
     * NullPointerException rather than replaced by another loader, so callers must run on a thread
     * whose context loader is set.
     */
    public static ClassLoader getClassLoader() {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        TuxJDebug.debug(32, "Current Class loader is {"+cl+"}.");
        if (cl == null) {
            throw new NullPointerException("Thread's Context ClassLoader is null");	
        }
    	return cl;
    }

    public static Class forName(String name)
            throws ClassNotFoundException {
    	ClassLoader cl = getClassLoader();
    	Class clazz = null;
        TuxJDebug.debug(32, "Instantiate class: { "+name+" }.");
        // Passing true initializes the class during this call, so its static initializers run here
        // and any failure in them surfaces from this line.
        clazz = Class.forName(name, true, cl);
        TuxJDebug.debug(32, "clazz = { "+clazz+" }.");
    	return clazz;
    }
        
    /**
     * The lookup type is derived from the runtime class of param: boxed primitives map to their
     * primitive type, so passing Integer 5 finds a method declared as m(int). Any other object
     * uses its exact class, so a method declared with a supertype or interface parameter is not
     * matched. A null param fails with NullPointerException at getClass.
     */
    public static Object invokeMethod(Class cl, Object instance, String methodName, Object param) throws Throwable {
        Class paramClass;
        
        if(param instanceof Integer)
            paramClass = Integer.TYPE;
        else if(param instanceof Long)
        	paramClass = Long.TYPE;
        else if(param instanceof Short)
        	paramClass = Short.TYPE;
        else if(param instanceof Boolean)
        	paramClass = Boolean.TYPE;
        else if(param instanceof Double)
        	paramClass = Double.TYPE;
        else if(param instanceof Float)
        	paramClass = Float.TYPE;
        else if(param instanceof Character)
        	paramClass = Character.TYPE;
        else if(param instanceof Byte)
        	paramClass = Byte.TYPE;
        else
            paramClass = param.getClass();

        // getMethod sees only public methods, inherited ones included. It sits outside the try, so
        // its NoSuchMethodException propagates without being printed.
        Method method = cl.getMethod(methodName, paramClass);
        try {
            return method.invoke(instance, param);
        } catch(InvocationTargetException e) {
        	e.printStackTrace();
            // Rethrows what the target method threw, so callers see the real exception type rather
            // than InvocationTargetException.
            throw e.getCause();
        } catch (Exception e) {
        	e.printStackTrace();
            throw e;
        }
    }

    /**
     * The caller names the parameter type, so no boxed-to-primitive mapping is done and declared
     * supertypes can be matched. invoke gets a null target, which works only for a static method.
     */
    public static Object invokeStaticMethod(Class cl, String methodName, Object param, Class paramClass) throws Throwable {

        Method method = cl.getMethod(methodName, paramClass);
        try {
            return method.invoke(null, param);
        } catch(InvocationTargetException e) {
        	e.printStackTrace();
            throw e.getCause();
        } catch (Exception e) {
        	e.printStackTrace();
            throw e;
        }
    }

	/**
	 * Needs an accessible no-argument constructor; Class.newInstance lets exceptions thrown by
	 * that constructor propagate unwrapped.
	 */
	public static Object createObject(String className) 
			throws ClassNotFoundException, InstantiationException, IllegalAccessException, Throwable {

		Class clazzImpl;

		clazzImpl = RMClassUtils.forName(className);
		return clazzImpl.newInstance();
	}

	/**
	 * arguments and paramClass must line up by position, and getConstructor matches the declared
	 * types exactly, e.g. {Integer.TYPE, byte[].class, byte[].class} for a (int, byte[], byte[])
	 * constructor. Each catch prints, logs and rethrows the same exception; unlike invokeMethod,
	 * an InvocationTargetException is passed on still wrapped.
	 */
	public static Object createObject(String className, Object[] arguments, Class[] paramClass)
			throws ClassNotFoundException, SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException, IllegalAccessException, InvocationTargetException, Exception {

		Class clazzImpl;
		Constructor ctor;
		Object instance;

		// The arrays appear in the log as their type and identity hash, not their elements.
		TuxJDebug.debug(31, "> RMClassUtil.createObject( className \"" + className + "\", arguments \"" + arguments + "\"" + ", paramClass \"" + paramClass + "\" )...");
		try {
			clazzImpl = RMClassUtils.forName(className);
			TuxJDebug.debug(31, "  RMClassUtil.createObject(20) clazzImpl = { " + clazzImpl + " }.");
			ctor = clazzImpl.getConstructor(paramClass);
			TuxJDebug.debug(31, "  RMClassUtil.createObject(40) ctor = { " + ctor + " }.");
			instance = ctor.newInstance(arguments);
			TuxJDebug.debug(31, "< RMClassUtil.createObject(60) return instance { " + instance + " }.");
		} catch(ClassNotFoundException e) {
			e.printStackTrace();
			TuxJDebug.debug(31, "< RMClassUtil.createObject(110) Caught ClassNotFoundException. throw");
			throw e;
		} catch(SecurityException e) {
			e.printStackTrace();
			TuxJDebug.debug(31, "< RMClassUtil.createObject(130) Caught SecurityException. throw");
			throw e;
		} catch(NoSuchMethodException e) {
			e.printStackTrace();
			TuxJDebug.debug(31, "< RMClassUtil.createObject(150) Caught NoSuchMethodException. throw");
			throw e;
		} catch(IllegalArgumentException e) {
			e.printStackTrace();
			TuxJDebug.debug(31, "< RMClassUtil.createObject(170) Caught IllegalArgumentException. throw");
			throw e;
		} catch(InstantiationException e) {
			e.printStackTrace();
			TuxJDebug.debug(31, "< RMClassUtil.createObject(190) Caught InstantiationException. throw");
			throw e;
		} catch(IllegalAccessException e) {
			e.printStackTrace();
			TuxJDebug.debug(31, "< RMClassUtil.createObject(210) Caught IllegalAccessException. throw");
			throw e;
		} catch(InvocationTargetException e) {
			e.printStackTrace();
			TuxJDebug.debug(31, "< RMClassUtil.createObject(230) Caught InvocationTargetException. throw");
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
			TuxJDebug.debug(31, "< RMClassUtil.createObject(250) Caught Exception. throw");
			throw e;
		}

		return instance;
	}
}
