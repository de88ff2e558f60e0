package com.oracle.tuxedo.adapter.svc;

import com.bea.core.jatmi.intf.TCAuthenticatedUser;
import com.oracle.tuxedo.adapter.intf.AppKey;

import java.security.Principal;

import weblogic.wtc.jatmi.UserRec;

/** A custom application key class: alice has key 101, bob 102, other users no record. */
public class UserKeys implements AppKey
{
	public void init(String param, boolean anonAllowed, int defaultAppKey)
	{
	}

	public void uninit()
	{
	}

	public UserRec getTuxedoUserRecord(TCAuthenticatedUser user)
	{
		String name = ((Principal) user.getPrincipals()[0]).getName();
		int key = "alice".equals(name) ? 101 : "bob".equals(name) ? 102 : 0;
		return key == 0 ? null : () -> key;
	}
}
