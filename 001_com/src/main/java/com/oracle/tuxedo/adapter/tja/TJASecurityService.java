package com.oracle.tuxedo.adapter.tja;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.intf.TCAppKey;
import com.bea.core.jatmi.intf.TCAuthenticatedUser;
import com.bea.core.jatmi.intf.TCSecurityService;
import com.oracle.tuxedo.adapter.intf.AppKey;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.Serializable;
import java.util.HashMap;

import javax.security.auth.login.LoginException;

import weblogic.wtc.jatmi.TPException;

/**
 * The implementation of the TCSecurityService interface. <p/> This class
 * implements the security methods of the com.bea.core.jatmi.intf package.
 *
 *
 */
public final class TJASecurityService implements TCSecurityService,
		Serializable {
	static final long serialVersionUID = -2563145107053158113L;

	private static TJASecurityService _singleton = null;
	
	private ClassLoader _loader = null;
	
	//by default, we serve anonymous until user says otherwise.
	private String _anon_username = "anonymous";
	// current user per thread.
	private HashMap<Thread, TCAuthenticatedUser> userStack = null;

	public TJASecurityService()
	{
		if (ntrace.isTraceEnabled(4)) {
			TuxedoLogger.logTrace("TJASecurityService", //sourceClass
					"TJASecurityService", //sourceMethod
					"> ()");
		}
		// Only the first instance constructed becomes the singleton and gets the per-thread user
		// map. getInstance returns null until some instance has been constructed.
		if (_singleton == null) {
			userStack = new HashMap<Thread, TCAuthenticatedUser>();
			_singleton = this;
		}
		if (ntrace.isTraceEnabled(4)) {
			TuxedoLogger.logTrace("TJASecurityService", //sourceClass
					"TJASecurityService", //sourceMethod
					"< return(10)");
		}
	}

	public static TJASecurityService getInstance()
	{
		return _singleton;
	}

	public void shutdown(int type)
	{
	}

	/**
	 * Sets the given user as current user and records it for the current thread
	 *
	 */
	public synchronized void pushUser(TCAuthenticatedUser sub)
	{
		if (ntrace.isTraceEnabled(4)) {
			TuxedoLogger.logTrace("TJASecurityService", //sourceClass
					"pushUser", //sourceMethod
					"> (" + sub + ")");
			// Each thread holds at most one user, so a second push replaces the first, and popUser
			// then leaves the thread with no user rather than the earlier one. A null user is
			// ignored and leaves the current entry in place.
			if (sub != null) {
				sub.setAsCurrentUser();
				userStack.put(Thread.currentThread(), sub);
			}
			TuxedoLogger.logTrace("TJASecurityService", //sourceClass
					"pushUser", //sourceMethod
					"< return(10)");
		} else {
			if (sub != null) {
                                sub.setAsCurrentUser();
				userStack.put(Thread.currentThread(), sub);
                        }
		}
	}

	/**
	 * Method called to get the peek the current user. If no user, it returns
	 * null
	 *
	 */
	public synchronized TCAuthenticatedUser getUser()
	{
		TCAuthenticatedUser user = null;
		if (ntrace.isTraceEnabled(4)) {
			TuxedoLogger.logTrace("TJASecurityService", //sourceClass
					"getUser", //sourceMethod
					"> ()");
			// The isEmpty check only skips the lookup; a thread with no entry gets null either
			// way.
			if (!userStack.isEmpty()) {
				user = userStack.get(Thread.currentThread());
			}
			TuxedoLogger.logTrace("TJASecurityService", //sourceClass
					"getUser", //sourceMethod
					"< return(10) " + user);
			return user;
		} else {
			if (!userStack.isEmpty()) {
				user = userStack.get(Thread.currentThread());
			}
			return user;
		}
	}

	/**
	 * This method removes the user recorded for the current thread, if any.
	 *
	 */
	public synchronized void popUser()
	{
		TCAuthenticatedUser user = null;
		if (ntrace.isTraceEnabled(4)) {
			TuxedoLogger.logTrace("TJASecurityService", //sourceClass
					"popUser", //sourceMethod
					"> ()");
			// The entry is removed only when the thread has one, so popping with nothing pushed
			// does nothing.
			if (!userStack.isEmpty()) {
				user = userStack.get(Thread.currentThread());
				if (user != null) {
					userStack.remove(Thread.currentThread());
				}
			}
			TuxedoLogger.logTrace("TJASecurityService", //sourceClass
					"popUser", //sourceMethod
					"< return(10)");
		} else {
			if (!userStack.isEmpty()) {
				user = userStack.get(Thread.currentThread());
				if (user != null) {
					userStack.remove(Thread.currentThread());
				}
			}
		}
	}

	/**
	 * Return the anonymous user name
	 *
	 */
	public String getAnonymousUserName()
	{

		if (ntrace.isTraceEnabled(4)) {
			TuxedoLogger.logTrace("TJASecurityService", //sourceClass
					"getAnonymousUserName", //sourceMethod
					"> ()");
			TuxedoLogger.logTrace("TJASecurityService", //sourceClass
					"getAnonymousUserName", //sourceMethod
					"< return(10)");
		}
		return _anon_username;
	}

	/**
	 * This will generate a handle to an authenticated user object. This is
	 * useful when the application wants to impersonate a user. This will
	 * create a new TJAAuthenticatedUser object with the given name.
	 *
	 * @param username : user name
	 * @return com.bea.core.jatmi.intf.TCAuthenticatedUser : handle to the user
	 * object
	 */
	public TCAuthenticatedUser impersonate(String username) throws
			LoginException
	{
		if (ntrace.isTraceEnabled(4)) {
			TuxedoLogger.logTrace("TJASecurityService", //sourceClass
					"impersonate", //sourceMethod
					"> (" + username + ")");
		}
		// A new user object is built on every call. It is not made the current user here; callers
		// do that through pushUser.
		TJAAuthenticatedUser usr = new TJAAuthenticatedUser(username);
		if (ntrace.isTraceEnabled(4)) {
			TuxedoLogger.logTrace("TJASecurityService", //sourceClass
					"impersonate", //sourceMethod
					"< (10) return " + usr);
		}
		return usr;
	}

	/**
	 * This will create an AppKey generator with the given parameters. Only
	 * the "CUSTOM" type is supported; null is returned on any failure.
	 *
	 */
	public TCAppKey getAppKeyGenerator(String sel, String className,
			String initParam, boolean anonAllowed, int defaultAppKey)
	{

		boolean traceEnabled = ntrace.isTraceEnabled(4);
		TCAppKey appkey = null;
		boolean need_delegate = false;	
	

		if (traceEnabled) {
			TuxedoLogger.logTrace("TJASecurityService", //sourceClass
					"getAppKeyGenerator", //sourceMethod
					"> (sel = " + sel
					+ ", p1 = " + className
					+ ", p2 = " + initParam
					+ ", p3 = " + anonAllowed
					+ ", p4 = " + defaultAppKey + ")");
		}

	
		// sel is compared ignoring case, so "custom" is accepted too. A null or any other value
		// returns null without loading a class.
		if (sel == null) {
			if (traceEnabled) {
				TuxedoLogger.logTrace("TJASecurityService", //sourceClass
							"getAppKeyGenerator", //sourceMethod
							"< return(50) null");
			}
			return null;	
		} else if (sel.compareToIgnoreCase("CUSTOM") != 0) {
			if (traceEnabled) {
				TuxedoLogger.logTrace("TJASecurityService", //sourceClass
							"getAppKeyGenerator", //sourceMethod
							"unsupported AppKey Generator type: " + sel);
				TuxedoLogger.logTrace("TJASecurityService", //sourceClass
							"getAppKeyGenerator", //sourceMethod
							"< return(10) null");
			}
			return null;	
		}

		need_delegate = true;
		String cname = className;
		String param = initParam; 

		/**
			First of all, we try to instantiate from the parameter p1 using param p2 for initialisation.
			if any problem, we return null.
		*/
		try {
			//obtain the class loader used to load the generator class.
			if (_loader == null) {
				Object obj = this;
				Class cls = obj.getClass();
				_loader = cls.getClassLoader();
			}
			// The generator class is loaded through the class loader of this class, which is
			// cached on first use. The class needs a public no-argument constructor for
			// newInstance.
			Class cobj = _loader.loadClass(cname);
			Object nobj = cobj.newInstance();
			// Classes implementing the adapter's AppKey are wrapped to fit TCAppKey. Any other
			// class must implement TCAppKey itself, or the cast fails and the catch below returns
			// null.
			if (nobj instanceof AppKey) {
				appkey = new TJAAppKeyDelegate((AppKey)nobj);
			} else {
				appkey = (TCAppKey)nobj;
			}
			// A TPException from init also yields null, so callers see the same null for a missing
			// class, a failed init or any other exception.
			appkey.init(param, anonAllowed, defaultAppKey);
			if (!need_delegate) {
				if (traceEnabled) {
					TuxedoLogger.logTrace("TJASecurityService", //sourceClass
							"getAppKeyGenerator", //sourceMethod
							"Cache enabled");
					ntrace.doTrace("Cache enabled");
				}
				appkey.doCache(true);	
			} else {
				appkey.doCache(false);	
			}
        	} catch (ClassNotFoundException cnfe) {
				if (traceEnabled) {
					TuxedoLogger.logTrace("TJASecurityService", //sourceClass
							"getAppKeyGenerator", //sourceMethod
							"< return(20) null");
				}
				return null;
        	} catch (TPException tpe) {
				if (traceEnabled) {
					TuxedoLogger.logTrace("TJASecurityService", //sourceClass
							"getAppKeyGenerator", //sourceMethod
							"< return(30) null");
				}
				return null;
        	} catch (Exception e) {
				if (traceEnabled) {
					TuxedoLogger.logTrace("TJASecurityService", //sourceClass
							"getAppKeyGenerator", //sourceMethod
							"< return(40) null");
				}
				return null;
			}
	
		if (traceEnabled) {
			TuxedoLogger.logTrace("TJASecurityService", //sourceClass
					"getAppKeyGenerator", //sourceMethod
					"< return(50) null");
		}
		return appkey;	
	}

	/**
	 * Returns the ID assigned to this security provider.
	 *
	 */
	public int getSecProviderId()
	{
		return 3;
	}

	/**
	 * Returns this security provider name.
	 *
	 */
	public String getSecProviderName()
	{
		return "Security Service for Tuxedo JCA Adapter";
	}
}
