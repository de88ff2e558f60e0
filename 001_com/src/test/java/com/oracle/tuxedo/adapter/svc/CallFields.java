package com.oracle.tuxedo.adapter.svc;

import weblogic.wtc.jatmi.FldTbl;

/** Field table of the call tests: NAME (string) and COUNT (long), as FML32 and FML16 (NAME16, COUNT16) fields. */
public class CallFields implements FldTbl
{
	private static final String[] NAMES = { "NAME", "COUNT", "NAME16", "COUNT16" };
	private static final int[] IDS = { (5 << 25) | 100, (1 << 25) | 101, (5 << 13) | 100, (1 << 13) | 101 };

	public int Fldid(String name)
	{
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i].equals(name))
				return IDS[i];
		return -1;
	}

	public String Fname(int fldid)
	{
		for (int i = 0; i < IDS.length; i++)
			if (IDS[i] == fldid)
				return NAMES[i];
		return null;
	}
}
