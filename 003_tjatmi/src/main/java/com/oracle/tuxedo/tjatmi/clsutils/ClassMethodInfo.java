package com.oracle.tuxedo.tjatmi.clsutils;

import java.lang.reflect.Modifier;

/**
 * Holds a method name and its java.lang.reflect.Modifier bit flags. With the default modFlags of
 * 0, every is* check returns false.
 */
public class ClassMethodInfo {

	protected String methodName = null;
	protected int modFlags = 0;

	public void setMethodName(String name) {
		this.methodName = name;
	}

	public void setModFlags(int mFlag) {
		this.modFlags = mFlag;
	}

	public String getMethodName() {
		return this.methodName;
	}

	public int getModFlags() {
		return this.modFlags;
	}

	/**
	 * Return boolean value to indicate if a method has static modifier
	 */
	public boolean isStatic() {
		return Modifier.isStatic(modFlags);
	}

	/**
	 * Return boolean value to indicate if a method has public modifier
	 */
	public boolean isPublic() {
		return Modifier.isPublic(modFlags);
	}

	/**
	 * Return boolean value to indicate if a method has protected modifier
	 */
	public boolean isProtected() {
		return Modifier.isProtected(modFlags);
	}

	/**
	 * Return boolean value to indicate if a method has private modifier
	 */
	public boolean isPrivate() {
		return Modifier.isPrivate(modFlags);
	}

}
