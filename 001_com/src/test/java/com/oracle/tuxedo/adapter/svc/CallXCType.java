package com.oracle.tuxedo.adapter.svc;

import weblogic.wtc.jatmi.TypedXCType;

/** X_C_TYPE buffer of the call tests (view name CallXCType, registered through the config's Resources). */
public class CallXCType extends TypedXCType
{
	public String name;
	public int count;
}
