package com.oracle.tuxedo.adapter.tja;

import weblogic.wtc.jatmi.Objinfo;

/**
 * The object information TJAService.createObjinfo hands to the library. The adapter keeps no
 * object information of its own, so it holds nothing.
 */
public final class ObjinfoImpl implements Objinfo
{
	public ObjinfoImpl()
	{
	}
}
