/*
 * Declares an empty public class with no fields or methods.
 */
package com.oracle.tuxedo.tjatmi.utils;

public class TuxJUtils 
{
}
