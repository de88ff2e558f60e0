package com.oracle.tuxedo.adapter.svc;

import weblogic.wtc.jatmi.TypedXCommon;

/** X_COMMON buffer of the call tests (view name CallXCommon, registered through the config's Resources). */
public class CallXCommon extends TypedXCommon
{
	public String name;
	public int count;
}
