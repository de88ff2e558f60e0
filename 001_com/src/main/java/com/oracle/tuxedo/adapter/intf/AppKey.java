package com.oracle.tuxedo.adapter.intf;

import com.bea.core.jatmi.intf.TCAuthenticatedUser;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.UserRec;

public interface AppKey
{
	/**
	 * UIDMASK keeps the low 17 bits (0x1ffff = 131071) and GIDMASK keeps 14 bits (0x3fff = 16383).
	 * Because GIDSHIFT equals the UIDMASK width, a group value shifted by it starts just above the
	 * user bits.
	 */
	public static final int UIDMASK = 0x1ffff;
	public static final int GIDMASK = 0x3fff;
	public static final int GIDSHIFT = 17;
	/**
	 * Both keys have the top bit set, so as Java ints they are negative: TPSYSADM_KEY equals
	 * Integer.MIN_VALUE.
	 */
	public static final int TPSYSADM_KEY = 0x80000000;
	public static final int TPSYSOP_KEY = 0xc0000000;

	/**
	 * init subclass initialization
	 * 
	 * @param lap
	 *            - input, the local access point
	 * @param parity
	 *            - input, the paritySet in DMLocalAccessPoint factory
	 * @param key
	 *            - input, key pass by DMLocalAccessPoint
	 */
	public void init(String lap, boolean parity, int key) throws TPException;

	/**
	 * uninit subclass uninitialization
	 */
	public void uninit() throws TPException;

	/**
	 * public gets the Tuxedo equivalent user record for an authenticated user.
	 * 
	 * @param tcAuthUser
	 *            - input, the authenticated user
	 * @return - a valid UserRec record, otherwise return null
	 */
	public UserRec getTuxedoUserRecord(TCAuthenticatedUser tcAuthUser);
}
