package com.oracle.tuxedo.adapter.tdom;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.ServiceManager;
import com.oracle.tuxedo.adapter.config.DMExport;
import com.oracle.tuxedo.adapter.config.DMSession;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.transaction.xa.Xid;

import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPRequestAsyncReply;
import weblogic.wtc.jatmi.TuxedoService;
import weblogic.wtc.jatmi.TypedBuffer;

/**
 * Runs the service requests a remote domain sends on a session: finds the export of the service
 * for the session, builds the TPServiceInformation and calls the export, chosen by its Type:
 * <ul>
 * <li>POJO (also when no Type is set): Source names a class with a public no-argument
 * constructor, loaded from SourceLocation (jar files or directories, separated like a class
 * path) when one is set. Its public non-static method named like the service (the export's
 * name) takes (TPServiceInformation, TPRequestAsyncReply) and answers through the second
 * argument. One instance per class serves all requests.</li>
 * <li>EJB: Source is the JNDI name of a bean with the remote interface TuxedoService (or of its
 * home, whose create() gives it); service() returns the reply.</li>
 * </ul>
 * A service without an export for the session, or whose class, method or bean is not there, is
 * refused with TPENOENT; a service that throws a TPException fails with it, any other throwable
 * gives TPESVCERR.
 */
public final class TuxedoInvoke implements InvokeSvc
{
	private static final Class[] POJO_PARAMS = { TPServiceInformation.class, TPRequestAsyncReply.class };

	/** POJO instances by "Source|SourceLocation". */
	private static final HashMap<String, Object> pojos = new HashMap<String, Object>();

	private final DMSession _session;

	public TuxedoInvoke(DMSession session)
	{
		_session = session;
	}

	public void invoke(String svc, TypedBuffer data, int flags, int cd, int appkey, String user,
		Xid xid, ServiceReply reply) throws TPException
	{
		final boolean traceEnabled = ntrace.isTraceEnabled(2);
		String sname = (_session == null) ? null : _session.getSessionName();
		if (traceEnabled)
			ntrace.doTrace("[/TuxedoInvoke/invoke/" + svc + ", session " + sname + ", flags " + flags + ", cd " + cd);

		DMExport exp = ServiceManager.getExportedServiceBySession(svc, sname);
		if (exp == null)
		{
			if (traceEnabled)
				ntrace.doTrace("*]/TuxedoInvoke/invoke/10/no export");
			throw new TPException(TPException.TPENOENT, "Service " + svc + " is not exported on session " + sname);
		}
		String type = exp.getType();
		String source = exp.getSource();
		if (source == null || source.length() == 0)
		{
			if (traceEnabled)
				ntrace.doTrace("*]/TuxedoInvoke/invoke/20/no source");
			throw new TPException(TPException.TPENOENT, "Export " + exp.getResourceName() + " has no Source");
		}

		TPServiceInformation svcinfo = new TPServiceInformation(exp.getResourceName(), data, flags, appkey);
		if (type == null || type.length() == 0 || type.equalsIgnoreCase("POJO"))
		{
			invokePojo(exp, source, svcinfo, reply);
		}
		else if (type.equalsIgnoreCase("EJB"))
		{
			invokeEjb(source, svcinfo, reply);
		}
		else
		{
			if (traceEnabled)
				ntrace.doTrace("*]/TuxedoInvoke/invoke/30/type " + type);
			throw new TPException(TPException.TPENOENT, "Export " + exp.getResourceName() + " has unknown Type " + type);
		}
		if (traceEnabled)
			ntrace.doTrace("]/TuxedoInvoke/invoke/40/");
	}

	private void invokePojo(DMExport exp, String source, TPServiceInformation svcinfo,
		ServiceReply reply) throws TPException
	{
		Object target = getPojo(source, exp.getSourceLocation());
		Method m;
		try
		{
			m = target.getClass().getMethod(svcinfo.getServiceName(), POJO_PARAMS);
		}
		catch (NoSuchMethodException nsme)
		{
			m = null;
		}
		if (m == null || Modifier.isStatic(m.getModifiers()))
		{
			throw new TPException(TPException.TPENOENT, "Class " + source + " has no service method "
				+ svcinfo.getServiceName() + "(TPServiceInformation, TPRequestAsyncReply)");
		}
		try
		{
			m.invoke(target, new Object[] { svcinfo, reply });
		}
		catch (InvocationTargetException ite)
		{
			throw serviceFailure(ite.getCause());
		}
		catch (IllegalAccessException iae)
		{
			throw serviceFailure(iae);
		}
	}

	/** The instance of a POJO export, made at its first request. */
	private static Object getPojo(String source, String location) throws TPException
	{
		String key = source + "|" + location;
		synchronized (pojos)
		{
			Object o = pojos.get(key);
			if (o != null)
				return o;
			Class c;
			ClassLoader cl = loaderFor(location);
			try
			{
				c = Class.forName(source, true, cl);
			}
			catch (ClassNotFoundException cnfe)
			{
				closeLoader(cl, location);
				throw new TPException(TPException.TPENOENT, "Service class " + source + " not found");
			}
			catch (LinkageError le)
			{
				closeLoader(cl, location);
				throw new TPException(TPException.TPENOENT, "Service class " + source + " cannot be loaded: " + le);
			}
			try
			{
				o = c.getConstructor().newInstance();
			}
			catch (InvocationTargetException ite)
			{
				throw serviceFailure(ite.getCause());
			}
			catch (Exception e)
			{
				throw new TPException(TPException.TPESVCERR, "Service class " + source + " cannot be created: " + e);
			}
			pojos.put(key, o);
			return o;
		}
	}

	/** Closes a loader that loaderFor made for location; the shared parent loader is left open. */
	private static void closeLoader(ClassLoader cl, String location)
	{
		if (location == null || location.trim().length() == 0 || !(cl instanceof URLClassLoader))
			return;
		try
		{
			((URLClassLoader) cl).close();
		}
		catch (IOException ioe)
		{
			// nothing more to release
		}
	}

	/** The class loader of the adapter, or one over the entries of location on top of it. */
	private static ClassLoader loaderFor(String location) throws TPException
	{
		ClassLoader parent = Thread.currentThread().getContextClassLoader();
		if (parent == null)
			parent = TuxedoInvoke.class.getClassLoader();
		if (location == null || location.trim().length() == 0)
			return parent;
		ArrayList<URL> urls = new ArrayList<URL>();
		StringTokenizer st = new StringTokenizer(location, File.pathSeparator + ",");
		while (st.hasMoreTokens())
		{
			String entry = st.nextToken().trim();
			if (entry.length() == 0)
				continue;
			try
			{
				urls.add(new File(entry).toURI().toURL());
			}
			catch (MalformedURLException mue)
			{
				throw new TPException(TPException.TPENOENT, "Bad SourceLocation entry " + entry);
			}
		}
		return new URLClassLoader(urls.toArray(new URL[urls.size()]), parent);
	}

	private void invokeEjb(String jndiName, TPServiceInformation svcinfo, ServiceReply reply)
		throws TPException
	{
		TuxedoService bean = lookupBean(jndiName);
		Reply r;
		try
		{
			r = bean.service(svcinfo);
		}
		catch (TPException tpe)
		{
			throw tpe;
		}
		catch (RemoteException re)
		{
			throw serviceFailure(re.getCause() != null ? re.getCause() : re);
		}
		catch (RuntimeException rte)
		{
			throw serviceFailure(rte);
		}
		reply.success(r);
	}

	/** The bean named jndiName: the TuxedoService itself, or made by its home's create(). */
	private static TuxedoService lookupBean(String jndiName) throws TPException
	{
		Object o;
		try
		{
			o = new InitialContext().lookup(jndiName);
		}
		catch (NamingException ne)
		{
			throw new TPException(TPException.TPENOENT, "EJB " + jndiName + " not found: " + ne.getMessage());
		}
		if (o instanceof TuxedoService)
			return (TuxedoService) o;
		if (o != null)
		{
			try
			{
				Object bean = o.getClass().getMethod("create").invoke(o);
				if (bean instanceof TuxedoService)
					return (TuxedoService) bean;
			}
			catch (NoSuchMethodException nsme)
			{
				// not a home either
			}
			catch (InvocationTargetException ite)
			{
				throw serviceFailure(ite.getCause());
			}
			catch (IllegalAccessException iae)
			{
				throw serviceFailure(iae);
			}
		}
		throw new TPException(TPException.TPENOENT, "EJB " + jndiName + " is not a TuxedoService");
	}

	/** A TPException thrown by the service stands; anything else is TPESVCERR. */
	private static TPException serviceFailure(Throwable t)
	{
		if (ntrace.isTraceEnabled(2))
			ntrace.doTrace("/TuxedoInvoke/service failed: " + t);
		if (t instanceof TPException)
			return (TPException) t;
		return new TPException(TPException.TPESVCERR, "Service failed: " + t);
	}
}
