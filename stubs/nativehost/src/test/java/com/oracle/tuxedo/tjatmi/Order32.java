package com.oracle.tuxedo.tjatmi;

import weblogic.wtc.jatmi.TypedView32;

/** VIEW32 of the conversion tests; the members are named as the fields of ConvTest.Fields. */
public class Order32 extends TypedView32 {
	public String NAME;
	public int AMOUNT;
	public double PRICE;
	public String[] TAGS;
}
