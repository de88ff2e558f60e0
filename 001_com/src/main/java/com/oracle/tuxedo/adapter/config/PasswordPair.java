/*
 * Holds a local and a remote domain password, with null checks, a length check against
 * MAX_DM_PW_LENGTH, and clearPwd, which drops both references. The length checks call length()
 * directly, so callers must first confirm, through the matching not-null check, that the password
 * is not null.
 */
package com.oracle.tuxedo.adapter.config;

/**
 *
 * The class to hold local/remote domain passwords
 */
public final class PasswordPair
{

    public static int MAX_DM_PW_LENGTH = 30;



	private String _lpwd = null;

	private String _rpwd = null;



	public PasswordPair(String lpwd, String rpwd)
	{

		_lpwd = lpwd;

		_rpwd = rpwd;

	}



	public String getLocalPassword()
	{

		return _lpwd;

	}



	public String getRemotePassword()

	{

		return _rpwd;

	}



	public boolean isLocalPasswordNotNull()

	{

		if (_lpwd != null)

			return true;

		return false;

	}



	public boolean isRemotePasswordNotNull()

	{

		if (_rpwd != null)

			return true;

		return false;

	}



	public boolean isLocalPasswordLengthLegal()

	{

		// A password of exactly 30 characters passes; 31 fails.
		if (_lpwd.length() > MAX_DM_PW_LENGTH)

			return false;

		return true;

	}



	public boolean isRemotePasswordLengthLegal()

	{

		if (_rpwd.length() > MAX_DM_PW_LENGTH)

			return false;

		return true;

	}



	public void clearPwd()

	{

		_rpwd = null;

		_lpwd = null;

	}

}
