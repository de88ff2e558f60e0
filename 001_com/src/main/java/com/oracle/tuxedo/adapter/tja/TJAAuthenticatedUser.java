package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.intf.TCAuthenticatedUser;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.Serializable;
import java.security.Principal;
import java.util.HashSet;

/**
 * Claims an authenticated user for the implementation of TC.
 */
public final class TJAAuthenticatedUser implements TCAuthenticatedUser,
		Serializable {

	/**
	 * Kept fixed so that serialized instances stay compatible while the fields stay the same.
	 */
	static final long serialVersionUID = 3257277652989361369L;
	private TjaPrincipal _prin = null;
	/**
	 * Set only by the username constructor, and then it holds exactly one TjaPrincipal.
	 */
	private HashSet _p_set = null;
	private boolean traceEnabled = false;

	/**
	 * Constructor - creates a user without any principal.
	 */
	public TJAAuthenticatedUser() {
		// Read once per instance, so later changes to trace level 4 don't affect this user's
		// tracing.
		traceEnabled = ntrace.isTraceEnabled(4);
		if (traceEnabled) {
			TuxedoLogger.logTrace(
					"TJAAuthenticatedUser",
					"TJAAUthenticatedUser",
					"> ()");
			TuxedoLogger.logTrace(
					"TJAAuthenticatedUser",
					"TJAAUthenticatedUser",
					"< return(10)");
		}
	}

	/**
	 * Constructor - creates a user holding a single principal with the given
	 * user name.
	 */
	public TJAAuthenticatedUser(String username) {
		traceEnabled = ntrace.isTraceEnabled(4);
		if (traceEnabled) {
			TuxedoLogger.logTrace(
					"TJAAuthenticatedUser",
					"TJAAUthenticatedUser",
					"> (" + username + ")");
			// Both branches build the same principal set; only the tracing differs.
			_prin = new TjaPrincipal(username);
			_p_set = new HashSet();
			_p_set.add(_prin);
			TuxedoLogger.logTrace(
					"TJAAuthenticatedUser",
					"TJAAUthenticatedUser",
					"< return(10)");
		} else {
			_prin = new TjaPrincipal(username);
			_p_set = new HashSet();
			_p_set.add(_prin);
		}
	}

	/**
	 * Only traces the call; no current-user context is kept here.
	 */
	public void setAsCurrentUser() {
		if (traceEnabled) {
			TuxedoLogger.logTrace(
					"TJAAuthenticatedUser",
					"setAsCurrentUser",
					"> ()");
			TuxedoLogger.logTrace(
					"TJAAuthenticatedUser",
					"setAsCurrentUser",
					"< return(10)");
		}
	}

	/**
	 * Call to get all the principals associated with this User.
	 * 
	 * @return an array of Objects claiming to be certified users - will
	 *         typically be Principals
	 */
	public Object[] getPrincipals() {
		Object[] prin;
		if (traceEnabled) {
			TuxedoLogger.logTrace(
					"TJAAuthenticatedUser",
					"getPrincipals",
					"> ()");
			prin = _p_set == null ? new Object[0] : _p_set.toArray();
			TuxedoLogger.logTrace(
					"TJAAuthenticatedUser",
					"getPrincipals",
					"< return(10)");
		} else {
			prin = _p_set == null ? new Object[0] : _p_set.toArray();
		}
		return prin;
	}

	/**
	 * Principal carrying only a user name.
	 */
	private class TjaPrincipal implements Principal, Serializable {
			String my_name = null;
			
		public TjaPrincipal(String name) {
			this.my_name = name ;
		}
		/**
		 * Equal to any Principal with the same name, whatever its class. my_name must be non-null
		 * here.
		 */
		public boolean equals(Object another) {
			if (!(another instanceof Principal)) {
				return false;
			}
			Principal o = (Principal) another;
			if (my_name.equals(o.getName())) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Sums the name's bytes in the default charset. For example, "ab" gives 97 + 98 = 195, so
		 * equal names always hash alike.
		 */
		public int hashCode() {
			int ret = 0;
			byte[] bv = my_name.getBytes();
			for (int i = 0; i < bv.length; i++) {
				ret += bv[i];
			}
			return ret;
		}

		public String getName() {
			return my_name;
		}

		public String toString() {
			return new String("TjaPrincipal: " + my_name);
		}
	}
}
