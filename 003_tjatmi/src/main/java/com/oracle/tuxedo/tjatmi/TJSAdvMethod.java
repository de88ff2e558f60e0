package com.oracle.tuxedo.tjatmi;

/**
 * Describes one service method found by TJSConfigUtils.getDeclaredServices.
 */
public class TJSAdvMethod {
    public String methodName = null;
    public int isStatic = 0; // 0 -- False, not static; 1 -- True, static;
}
