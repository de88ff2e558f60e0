package com.oracle.tuxedo.adapter.tdom;

import com.oracle.tuxedo.adapter.config.PasswordPair;

/**
 * The domain passwords (DM_PW security) a session offers: pair one is the active (newest) pair,
 * pair two the fallback pair or null.
 */
public final class DomainPassword
{
	private final PasswordPair pairOne;
	private final PasswordPair pairTwo;

	public DomainPassword(PasswordPair one, PasswordPair two)
	{
		pairOne = one;
		pairTwo = two;
	}

	public PasswordPair getPairOne()
	{
		return pairOne;
	}

	public PasswordPair getPairTwo()
	{
		return pairTwo;
	}
}
