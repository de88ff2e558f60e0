package com.oracle.tuxedo.adapter.svc;

import weblogic.wtc.jatmi.TypedView;

/** VIEW buffer of the call tests (view name CallView, registered through the config's Resources). */
public class CallView extends TypedView
{
	public String name;
	public int count;
}
