package com.oracle.tuxedo.adapter.svc;

import weblogic.wtc.jatmi.TypedView32;

/** VIEW32 buffer of the call tests (view name CallView32, registered through the config's Resources). */
public class CallView32 extends TypedView32
{
	public String name;
	public int count;
}
