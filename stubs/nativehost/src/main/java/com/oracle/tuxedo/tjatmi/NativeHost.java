/*
 * Stand-in for the native server process that hosts the tjatmi runtime (its boot, dispatch and
 * shutdown); see the class comment.
 */
package com.oracle.tuxedo.tjatmi;

import com.oracle.tuxedo.tjatmi.clsutils.ClassLoaderUtils;
import com.oracle.tuxedo.tjatmi.clsutils.ClassMethodInfo;
import com.oracle.tuxedo.tjatmi.clsutils.ClassUtils;
import com.oracle.tuxedo.tjatmi.rm.JDBCConnectionParm;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedMBString;
import weblogic.wtc.jatmi.TypedString;

/**
 * Stand-in for the native server process that hosts a Java server of this runtime. It does the
 * host's part through the runtime's own entry points and no more: boots the engine (debug and
 * logging levels, environment and config properties, class paths), creates the launcher, loads
 * field tables, views and the server class, creates a TuxAppContext per thread, calls tpsvrinit,
 * advertises the services, dispatches each request (buffer, TPSVCINFO, service method, then what
 * tpreturn/tpforward recorded, following forwards), runs admin commands, opens the XA resource
 * manager when one is configured, and calls tpsvrdone. The ATMI calls the server makes are
 * served by {@link NativeHostAtmi} through the stand-in libtuxj.so.
 * <p>
 * Configuration keys (a properties file or {@link Properties}):
 * <pre>
 * tuxj.debugLevel, tuxj.loggingLevel       engine debug level and JUL logging level
 * tuxj.extClassPath                        extra class paths of the engine (comma separated)
 * tuxj.mergeEnvironment=yes                copy the env.* properties into the system properties
 * tuxj.blockTime                           default block time in seconds (60)
 * env.KEY=VALUE                            Java environment property (TuxATMIEnvironment)
 * tuxcfg.KEY=VALUE                         domain configuration property (TuxCfgProperties)
 * module.name, module.server               server module name, server class
 * module.classpath                         class path of the module (comma separated, wildcards)
 * module.prop.KEY=VALUE                    server module property
 * module.fml16, module.fml32               FldTbl classes (comma separated)
 * module.view16, module.view32             view classes (comma separated)
 * module.services                          SVC or SVC=method, comma separated (default: every service method)
 * module.args                              argument of tpsvrinit(String...)
 * rm.datasource, rm.url, rm.openinfo       XA resource manager (JDBCConnectionParm), opened per thread
 * ulog                                     user log prefix (else env ULOGPFX, else standard error)
 * </pre>
 * One host runs per JVM at a time, as one server process.
 */
public final class NativeHost implements TuxATMIConstants, TuxATMIExceptionCode {

	static volatile NativeHost current;

	private final Properties cfg;
	private TuxJLauncher launcher;
	private FldTbl[] fml16;
	private FldTbl[] fml32;
	private Object server;
	private TuxAppSvrInfo svrInfo;
	private TuxAppContext mainCtx;
	private ClassLoader bootLoader;
	private ThreadPoolExecutor workers;
	private final Map<String, Target> services = new ConcurrentHashMap<String, Target>();
	private final Map<String, Target> adminCmds = new ConcurrentHashMap<String, Target>();
	private final Map<String, Object> targets = new ConcurrentHashMap<String, Object>();
	private final AtomicInteger cdSeq = new AtomicInteger(1);
	private final AtomicInteger threadSeq = new AtomicInteger();

	/** A service or admin command: the object and the name of its method. */
	static final class Target {
		final Object obj;
		final String method;
		Target(Object obj, String method) {
			this.obj = obj;
			this.method = method;
		}
	}

	/** One request as the host carries it between threads. */
	static final class Request {
		String svc;
		byte[] data;
		String type, subtype, enctype;
		long flags;
		int cd;
		int prio = 50;
		long appkey = -1L;
		long[] cltid;
		boolean admin;
		Map<Integer, List<Object>> meta;
		NativeHostTx.Tx tx;

		Request forward(String fsvc, byte[] fdata, String ftype, String fsubtype, String fenctype) {
			Request f = new Request();
			f.svc = fsvc;
			f.data = fdata;
			f.type = ftype;
			f.subtype = fsubtype;
			f.enctype = fenctype;
			f.flags = flags;
			f.cd = cd;
			f.prio = prio;
			f.appkey = appkey;
			f.cltid = cltid;
			f.meta = meta;
			f.tx = tx;
			return f;
		}
	}

	/** Outcome of one request: tperrno (0 on success), user return code and reply data. */
	static final class Result {
		final int tperrno;
		final long urcode;
		final byte[] data;
		final String type, subtype, enctype;
		int prio = 50;

		Result(int tperrno, long urcode, byte[] data, String type, String subtype, String enctype) {
			this.tperrno = tperrno;
			this.urcode = urcode;
			this.data = data;
			this.type = type;
			this.subtype = subtype;
			this.enctype = enctype;
		}

		static Result error(int tperrno) {
			return new Result(tperrno, 0, null, null, null, null);
		}
	}

	/** A reply as handed to the caller of {@link #call}. */
	public static final class Reply {
		private final int tperrno;
		private final long urcode;
		private final TypedBuffer data;

		Reply(int tperrno, long urcode, TypedBuffer data) {
			this.tperrno = tperrno;
			this.urcode = urcode;
			this.data = data;
		}

		/** 0 on success, else the tperrno the caller got (e.g. TPENOENT, TPESVCFAIL, TPESVCERR). */
		public int getTperrno() { return tperrno; }
		public long getUrcode() { return urcode; }
		public TypedBuffer getData() { return data; }

		@Override
		public String toString() {
			return "tperrno=" + tperrno + (0 != tperrno ? " (" + TuxATMITPException.tpstrerror(tperrno) + ")" : "")
				+ " urcode=" + urcode + " type=" + (null == data ? "null" : data.getType())
				+ " data=" + NativeHostAtmi.text(data);
		}
	}

	public NativeHost(Properties cfg) {
		this.cfg = cfg;
	}

	/* ------------------------------------------------------------------ */
	/* boot and shutdown                                                  */
	/* ------------------------------------------------------------------ */

	private String p(String key) {
		String v = cfg.getProperty(key);
		return (null == v || v.trim().isEmpty()) ? null : v.trim();
	}

	private static String[] list(String v) {
		return (null == v) ? new String[0] : v.split(",");
	}

	/** Boots the engine and the server module and calls tpsvrinit. */
	public synchronized void boot() throws Throwable {
		synchronized (NativeHost.class) {
			if (null != current) {
				throw new IllegalStateException("a server is already running in this process");
			}
			current = this;
		}
		try {
			bootServer();
		} catch (Throwable ex) {
			NativeHostAtmi.userlog("ERROR: server boot failed (" + ex + ")");
			stop(false);
			throw ex;
		}
	}

	private void bootServer() throws Throwable {
		bootLoader = Thread.currentThread().getContextClassLoader();
		if (null != p("tuxj.debugLevel")) {
			TuxJSysEngine.setTuxJDebugLvl(p("tuxj.debugLevel"));
		}
		if (null != p("tuxj.loggingLevel")) {
			TuxJSysEngine.setTuxLoggingLevel(p("tuxj.loggingLevel"));
		}
		for (String key : cfg.stringPropertyNames()) {
			if (key.startsWith("env.")) {
				TuxATMIEnvironment.addPropertyKV(key.substring(4), cfg.getProperty(key));
			} else if (key.startsWith("tuxcfg.")) {
				TuxCfgProperties.addPropertyKV(key.substring(7), cfg.getProperty(key));
			}
		}
		if ("yes".equalsIgnoreCase(p("tuxj.mergeEnvironment"))) {
			TuxATMIEnvironment.mergeIntoSystemProperties();
		}
		TuxATMIEnvironment.listATMIEnvironmentProperties();
		TuxCfgProperties.listTuxConfigProperties();
		// the engine-wide class path goes into the JVM's application loader, which becomes the
		// context loader and so the parent of the launcher's loader
		for (String path : list(p("tuxj.extClassPath"))) {
			TuxJSysEngine.addExtClassPaths(ClassLoaderUtils.getClassLoader(), path.trim());
		}

		launcher = TuxJSysEngine.createTuxJLauncher();
		launcher.setName(p("module.name"));
		for (String key : cfg.stringPropertyNames()) {
			if (key.startsWith("module.prop.")) {
				launcher.addPropertyKV(key.substring(12), cfg.getProperty(key));
			}
		}
		for (String path : list(p("module.classpath"))) {
			if (path.contains("*")) {
				launcher.addExpandingURL(path.trim());
			} else {
				launcher.addURL(path.trim());
			}
		}
		launcher.logAppURLs();
		launcher.logSysURLs();
		fml16 = launcher.getFML16FML32TblClasses(new String[] { cfg.getProperty("module.fml16", "") });
		fml32 = launcher.getFML16FML32TblClasses(new String[] { cfg.getProperty("module.fml32", "") });
		launcher.addView16View32Classes(new String[] { cfg.getProperty("module.view16", ""), cfg.getProperty("module.view32", "") });

		String svrClass = p("module.server");
		if (null == svrClass) {
			throw new IllegalArgumentException("no server class (module.server)");
		}
		server = launcher.createTuxedoJavaServer(svrClass);
		svrInfo = launcher.getTuxAppSvrInfo(server);
		targets.put(svrClass, server);
		NativeHostAtmi.userlog("INFO: server " + svrInfo);

		mainCtx = bindNewContext();

		String svcList = p("module.services");
		if (null != svcList) {
			for (String s : list(svcList)) {
				String[] kv = s.trim().split("=", 2);
				advertiseOrFail(kv[0].trim(), (2 == kv.length) ? kv[1].trim() : kv[0].trim());
			}
		}

		int rc = callInit(server, "tpsvrinit", svrInfo.svrInit, svrInfo.svrArgInit);
		if (0 != rc) {
			throw new IllegalStateException("tpsvrinit returned " + rc);
		}

		// Without a configured list every service method is advertised after tpsvrinit, unless the
		// server turned that off there (setServerProperty tuxedo.tjatmi.serverclass.autoadv=no).
		if (null == svcList && !"no".equalsIgnoreCase(launcher.getProperty("tuxedo.tjatmi.serverclass.autoadv"))) {
			for (ClassMethodInfo m : svrInfo.svcMethods) {
				advertiseOrFail(m.getMethodName(), m.getMethodName());
			}
		}

		workers = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 10, TimeUnit.MINUTES,
			new SynchronousQueue<Runnable>(), r -> {
				Thread t = new Thread(() -> runWorker(r), "tuxj-dispatch-" + threadSeq.incrementAndGet());
				t.setDaemon(true);
				return t;
			});
		NativeHostAtmi.userlog("INFO: server " + svrClass + " started, services " + services.keySet());
	}

	private void advertiseOrFail(String svc, String method) {
		int err = advertise(svc, server.getClass().getName(), method, false);
		if (0 != err) {
			throw new IllegalArgumentException("cannot advertise " + svc + "=" + method + ": " + TuxATMITPException.tpstrerror(err));
		}
	}

	/** tpsvrinit(String...)/tpsvrthrinit(String...) with module.args when present, else the plain form. */
	private int callInit(Object obj, String name, int plain, int withArg) throws Throwable {
		Method m;
		Object[] args;
		if (0 == withArg && 0 != plain) {
			m = obj.getClass().getMethod(name);
			args = new Object[0];
		} else if (0 != withArg) {
			m = obj.getClass().getMethod(name, String[].class);
			String argLine = cfg.getProperty("module.args", "");
			String[] argv = argLine.trim().isEmpty() ? new String[0] : argLine.trim().split("\\s+");
			args = new Object[] { argv };
		} else {
			return 0;
		}
		try {
			Object rc = m.invoke(obj, args);
			return (rc instanceof Integer) ? (Integer) rc : 0;
		} catch (java.lang.reflect.InvocationTargetException ex) {
			throw ex.getCause();
		}
	}

	private void callDone(Object obj, String name, int present) {
		if (0 == present) {
			return;
		}
		try {
			obj.getClass().getMethod(name).invoke(obj);
		} catch (Throwable ex) {
			NativeHostAtmi.userlog("ERROR: " + name + " failed (" + ex + ")");
		}
	}

	/** Calls tpsvrdone, ends the dispatch threads (each calls tpsvrthrdone) and closes the resource managers. */
	public synchronized void shutdown() {
		if (current != this) {
			return;
		}
		stop(true);
	}

	private void stop(boolean done) {
		if (null != workers) {
			workers.shutdown();
			try {
				workers.awaitTermination(30, TimeUnit.SECONDS);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
			}
		}
		NativeHostAtmi.ThreadState s = NativeHostAtmi.st();
		TuxAppContext saved = s.ctx;
		TuxRmManager savedRm = s.rm;
		if (null != mainCtx) {
			s.ctx = mainCtx;
			if (done) {
				callDone(server, "tpsvrdone", svrInfo.svrDone);
			}
			s.rm = mainRm;
			closeRm(s);
		}
		s.ctx = (saved == mainCtx) ? null : saved;
		s.rm = (saved == mainCtx) ? null : savedRm;
		if (null != bootLoader) {
			Thread.currentThread().setContextClassLoader(bootLoader);
		}
		NativeHostAtmi.userlog("INFO: server " + (null != svrInfo ? svrInfo.svrClsName : "") + " stopped");
		current = null;
	}

	/* ------------------------------------------------------------------ */
	/* contexts, one per thread                                           */
	/* ------------------------------------------------------------------ */

	private TuxRmManager mainRm;

	/** Creates a TuxAppContext for the calling thread, opens its resource manager if configured, and binds it. */
	private TuxAppContext bindNewContext() throws Exception {
		NativeHostAtmi.ThreadState s = NativeHostAtmi.st();
		TuxAppContext ctx = new TuxAppContext();
		ctx.setAppCtxtName(p("module.name"));
		ctx.setClassLoader(launcher.getLauncherClassLoader());
		ctx.setAppCtxtFldTbls(fml16, fml32);
		ctx.setTuxJLauncher(launcher);
		TuxRmManager rm = null;
		if (null != p("rm.datasource")) {
			rm = new TuxRmManager();
			rm.setRmMgrName(p("module.name"));
			rm.setClassLoader(launcher.getLauncherClassLoader());
			rm.openRM(0, new JDBCConnectionParm(p("rm.datasource"), p("rm.url"), cfg.getProperty("rm.openinfo", "")));
			ctx.setTuxRmManager(rm);
			if (null == mainCtx) {
				// at boot: the host keeps no transaction log, so a branch an earlier run left in doubt is rolled back
				for (Xid xid : rm.do_xaRecover(0, XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN)) {
					rm.do_xaRollback(0, xid);
					NativeHostAtmi.userlog("INFO: in-doubt branch " + xid + " rolled back");
				}
			}
		}
		s.ctx = ctx;
		s.rm = rm;
		if (null == mainCtx) {
			mainRm = rm;
		}
		return ctx;
	}

	private static void closeRm(NativeHostAtmi.ThreadState s) {
		if (null != s.rm) {
			try {
				s.rm.closeRM(0);
			} catch (Throwable ex) {
				NativeHostAtmi.userlog("ERROR: closeRM failed (" + ex + ")");
			}
			s.rm = null;
		}
	}

	/** tpappthrinit: a context for a thread the application created. */
	void attachThread() throws Exception {
		bindNewContext();
	}

	/** tpappthrterm. */
	void detachThread() {
		NativeHostAtmi.ThreadState s = NativeHostAtmi.st();
		closeRm(s);
		s.ctx = null;
	}

	private void runWorker(Runnable loop) {
		NativeHostAtmi.ThreadState s = NativeHostAtmi.st();
		try {
			bindNewContext();
			int rc = callInit(server, "tpsvrthrinit", svrInfo.svrThrInit, svrInfo.svrArgThrInit);
			if (0 != rc) {
				NativeHostAtmi.userlog("ERROR: tpsvrthrinit returned " + rc);
			}
		} catch (Throwable ex) {
			NativeHostAtmi.userlog("ERROR: dispatch thread init failed (" + ex + ")");
		}
		try {
			loop.run();
		} finally {
			callDone(server, "tpsvrthrdone", svrInfo.svrThrDone);
			closeRm(s);
			s.ctx = null;
		}
	}

	/* ------------------------------------------------------------------ */
	/* service table                                                      */
	/* ------------------------------------------------------------------ */

	/** tpadvertise / tpregadmcmd: 0, or the tperrno. */
	int advertise(String name, String clsname, String method, boolean admin) {
		Object obj = targets.get(clsname);
		try {
			if (null == obj) {
				obj = launcher.createServerAdminObject(clsname);
				targets.put(clsname, obj);
			}
			if (null == launcher.getTuxSvrObjMethodInfo(obj, method)) {
				return TPEINVAL;
			}
		} catch (Throwable ex) {
			return TPEINVAL;
		}
		Map<String, Target> table = admin ? adminCmds : services;
		synchronized (table) {
			Target old = table.get(name);
			if (null != old && !(old.obj == obj && old.method.equals(method))) {
				return TPEMATCH;
			}
			table.put(name, new Target(obj, method));
		}
		return 0;
	}

	Map<String, Target> services() {
		return services;
	}

	Map<String, Target> adminCommands() {
		return adminCmds;
	}

	TuxJLauncher launcher() {
		return launcher;
	}

	TuxAppContext mainContext() {
		return mainCtx;
	}

	/** Names of the services advertised now. */
	public java.util.Set<String> getServices() {
		return new java.util.TreeSet<String>(services.keySet());
	}

	String ulogPrefix() {
		String u = p("ulog");
		return (null != u) ? u : System.getenv("ULOGPFX");
	}

	long defaultBlockTimeMs() {
		return Long.parseLong(cfg.getProperty("tuxj.blockTime", "60").trim()) * 1000L;
	}

	int bbOptions() {
		return Integer.decode(cfg.getProperty("bb.options", "0").trim());
	}

	int securityType() {
		return Integer.decode(cfg.getProperty("bb.sectype", "0").trim());
	}

	void setAaaOam() {
		NativeHostAtmi.userlog("INFO: AAA OAM flag set");
	}

	private static String hostName;

	static synchronized String hostName() {
		if (null == hostName) {
			try {
				hostName = InetAddress.getLocalHost().getHostName();
			} catch (Exception ex) {
				hostName = "localhost";
			}
		}
		return hostName;
	}

	static String procName() {
		NativeHost h = current;
		return (null != h && null != h.svrInfo) ? h.svrInfo.svrClsName : "TMJAVASVR";
	}

	/* ------------------------------------------------------------------ */
	/* dispatch                                                           */
	/* ------------------------------------------------------------------ */

	/** A request from the calling thread (its served request gives the client id and app key). */
	Request newRequest(String svc, byte[] data, String type, String subtype, String enctype, long flags) {
		NativeHostAtmi.ThreadState s = NativeHostAtmi.st();
		Request rq = new Request();
		rq.svc = svc;
		rq.data = data;
		rq.type = type;
		rq.subtype = subtype;
		rq.enctype = enctype;
		rq.flags = flags;
		rq.cd = cdSeq.incrementAndGet();
		rq.cltid = NativeHostAtmi.clientId(s);
		rq.appkey = NativeHostAtmi.appKey(s);
		if (0 <= s.nextPrio) {
			rq.prio = s.nextPrio;
			s.nextPrio = -1;
		} else if (null != s.serving) {
			rq.prio = s.serving.prio;
		}
		s.lastPrio = rq.prio;
		return rq;
	}

	/** Hands a request to a dispatch thread. */
	CompletableFuture<Result> submit(Request rq) {
		CompletableFuture<Result> f = new CompletableFuture<Result>();
		if (null == workers) {
			f.complete(Result.error(TPEPROTO));
			return f;
		}
		try {
			workers.execute(() -> f.complete(serve(rq)));
		} catch (Exception ex) {
			f.complete(Result.error(TPELIMIT));
		}
		return f;
	}

	/** Serves one request on this dispatch thread, following forwards. */
	private Result serve(Request rq) {
		NativeHostAtmi.ThreadState s = NativeHostAtmi.st();
		TuxAppContext ctx = s.ctx;
		for (int hops = 0; hops < 64; hops++) {
			Target t = (rq.admin ? adminCmds : services).get(rq.svc);
			if (null == t) {
				return Result.error((0 == hops) ? TPENOENT : TPESVCERR);
			}
			TypedBuffer buf = null;
			if (null != rq.data) {
				buf = ctx.genTypedBuffer(rq.data, rq.data.length, rq.type, rq.subtype, rq.enctype);
				if (null == buf && 0 != rq.data.length) {
					return Result.error(TPEITYPE);
				}
			}
			TPSVCINFO info = new TPSVCINFO(rq.svc, buf, rq.flags, rq.cd, rq.appkey, rq.cltid);
			s.serving = rq;
			s.nativeForward = null;
			s.lastPrio = rq.prio;
			boolean joined = NativeHostTx.join(s, rq.tx);
			if (joined) {
				TuxTransactionManager.setImportedPropagatedTransaction();
			}
			ctx.clearAppSvcReturn();
			boolean threw = false;
			try {
				ClassUtils.invokeMethod(t.obj.getClass(), t.obj, t.method, info);
			} catch (Throwable ex) {
				threw = true;
				NativeHostAtmi.userlog("ERROR: service " + rq.svc + " failed (" + ex + ")");
			}
			int rtype = ctx.whatSvcReturnType();
			TuxATMISVCReturn ret = ctx.getAppSvcReturn();
			ctx.clearAppSvcReturn();
			Request fwd = s.nativeForward;
			s.nativeForward = null;
			s.serving = null;
			s.outstanding.clear();
			if (joined) {
				TuxTransactionManager.clrImportedPropagatedTransaction();
			}
			TuxTransactionManager.clrInitiatedTransaction();
			boolean txOk = NativeHostTx.leave(s, rq.tx, !threw && TuxATMISVCReturn.TUXATMISVCRETURN_TPRETURN == rtype
				&& TPSUCCESS == (((TPRETURN) ret).getReturnValue() & 3));

			if (threw || (0 == rtype && null == fwd) || !txOk) {
				return Result.error(TPESVCERR);
			}
			byte[] data;
			try {
				data = TuxATMIBufTrans.transJavaTypedBufferToByteArray((null != ret) ? ret.getReturnData() : null);
			} catch (TuxATMITPException ex) {
				return Result.error(TPESVCERR);
			}
			if (TuxATMISVCReturn.TUXATMISVCRETURN_TPRETURN == rtype) {
				TPRETURN r = (TPRETURN) ret;
				long rval = r.getReturnValue();
				if (0 != (rval & TPEXIT)) {
					NativeHostAtmi.userlog("INFO: service " + rq.svc + " returned TPEXIT");
				}
				int err = (TPSUCCESS == (rval & 3)) ? 0 : (TPFAIL == (rval & 3)) ? TPESVCFAIL : TPESVCERR;
				Result res = new Result(err, r.getReturnUsrCode(), data, ret.getDataType(), ret.getDataSubType(), ret.getDataEncType());
				res.prio = rq.prio;
				return res;
			}
			if (TuxATMISVCReturn.TUXATMISVCRETURN_TPFORWARD == rtype) {
				TPFORWARD f = (TPFORWARD) ret;
				rq = rq.forward(f.getForwardSvc(), data, ret.getDataType(), ret.getDataSubType(), ret.getDataEncType());
			} else {
				rq = fwd;
			}
		}
		return Result.error(TPESVCERR);
	}

	/* ------------------------------------------------------------------ */
	/* requests from outside the server                                   */
	/* ------------------------------------------------------------------ */

	/** Sends one request to a service of the server, as a client would, and waits for the reply. */
	public Reply call(String svc, TypedBuffer data, long flags, Map<Integer, List<Object>> meta) throws Exception {
		return request(svc, data, flags, meta, false);
	}

	public Reply call(String svc, TypedBuffer data) throws Exception {
		return call(svc, data, 0L, null);
	}

	/** Runs an admin command registered with tpregadmcmd. */
	public Reply admin(String cmd, TypedBuffer data) throws Exception {
		return request(cmd, data, 0L, null, true);
	}

	private Reply request(String svc, TypedBuffer data, long flags, Map<Integer, List<Object>> meta, boolean admin) throws Exception {
		if (current != this) {
			throw new IllegalStateException("server is not running");
		}
		Request rq;
		if (null == data) {
			rq = newRequest(svc, null, null, null, null, flags);
		} else {
			rq = newRequest(svc, TuxATMIBufTrans.transJavaTypedBufferToByteArray(data), data.getType(), data.getSubtype(),
				(data instanceof TypedMBString) ? ((TypedMBString) data).getMBEncoding() : null, flags);
		}
		rq.cltid = new long[] { ProcessHandle.current().pid(), 0, 0, 0 };
		rq.appkey = -1L;
		rq.meta = meta;
		rq.admin = admin;
		Result res = ((admin ? adminCmds : services).containsKey(svc)) ? submit(rq).get() : Result.error(TPENOENT);
		TypedBuffer buf = (null == res.data) ? null
			: TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(res.data, res.type, res.subtype, res.enctype, fml16, fml32);
		return new Reply(res.tperrno, res.urcode, buf);
	}

	/* ------------------------------------------------------------------ */
	/* start command                                                      */
	/* ------------------------------------------------------------------ */

	private static void usage() {
		System.err.println("usage: NativeHost [-config FILE] [-cp PATH] [-D KEY=VALUE] SERVERCLASS"
			+ " [[-m FLDID=VALUE]... [-admin] [-carray] SERVICE DATA | [-m FLDID=VALUE]... [-admin] -fml32 FLDID=VALUE... SERVICE]...");
		System.err.println("  -config FILE   host configuration (see the NativeHost class comment)");
		System.err.println("  -cp PATH       class path of the server module (module.classpath)");
		System.err.println("  -D KEY=VALUE   one configuration key, e.g. -D env.tuxedo.tjatmi.strictlyCheck=yes");
		System.err.println("  -m FLDID=VALUE meta-TCM field of the next request (repeat for more occurrences)");
		System.err.println("  -admin         the next request is an admin command");
		System.err.println("  -carray        the DATA of the next request goes as a CARRAY buffer (else STRING)");
		System.err.println("  -fml32 FLDID=VALUE  field of the next request, an FML32 buffer that takes the place of DATA");
		System.exit(2);
	}

	/**
	 * An FML32 buffer of "FLDID=VALUE" fields (repeat a FLDID for more occurrences), each value typed by the
	 * type bits of its field id as the meta-TCM getters type the values of -m.
	 */
	public static TypedFML32 fml32Buffer(List<String> fields) throws Exception {
		TypedFML32 b = new TypedFML32();
		for (String f : fields) {
			String[] kv = f.split("=", 2);
			int id = Integer.decode(kv[0]);
			String v = (2 == kv.length) ? kv[1] : "";
			Object typed;
			switch ((id >>> TuxMetaTcmUtil.FTSHIFT32) & TuxMetaTcmUtil.FTMASK32) {
			case 0: typed = Short.parseShort(v.trim()); break;
			case 1: typed = Long.parseLong(v.trim()); break;
			case 2: typed = v.charAt(0); break;
			case 3: typed = Float.parseFloat(v.trim()); break;
			case 4: typed = Double.parseDouble(v.trim()); break;
			case 6: typed = v.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1); break;
			default: typed = v;
			}
			b.Fchg(id, b.Foccur(id), typed);
		}
		return b;
	}

	/**
	 * Boots the server class, sends each SERVICE DATA request as a STRING (or CARRAY) buffer and each
	 * request given -fml32 fields as an FML32 buffer, prints each reply.
	 */
	public static void main(String[] args) throws Throwable {
		Properties cfg = new Properties();
		int i = 0;
		for (; i < args.length && args[i].startsWith("-"); i += 2) {
			if (i + 1 >= args.length) {
				usage();
			}
			if ("-config".equals(args[i])) {
				try (InputStream in = new FileInputStream(args[i + 1])) {
					cfg.load(in);
				}
			} else if ("-cp".equals(args[i])) {
				String cp = cfg.getProperty("module.classpath");
				cfg.setProperty("module.classpath", (null == cp ? "" : cp + ",") + args[i + 1].replace(java.io.File.pathSeparatorChar, ','));
			} else if ("-D".equals(args[i])) {
				String[] kv = args[i + 1].split("=", 2);
				cfg.setProperty(kv[0], (2 == kv.length) ? kv[1] : "");
			} else {
				usage();
			}
		}
		if (i >= args.length) {
			if (null == cfg.getProperty("module.server")) {
				usage();
			}
		} else {
			cfg.setProperty("module.server", args[i++]);
		}
		NativeHost host = new NativeHost(cfg);
		host.boot();
		int failed = 0;
		try {
			Map<Integer, List<Object>> meta = new LinkedHashMap<Integer, List<Object>>();
			boolean admin = false;
			boolean carray = false;
			List<String> fields = new ArrayList<String>();
			while (i < args.length) {
				if ("-fml32".equals(args[i]) && i + 1 < args.length) {
					fields.add(args[i + 1]);
					i += 2;
					continue;
				}
				if ("-m".equals(args[i]) && i + 1 < args.length) {
					String[] kv = args[i + 1].split("=", 2);
					meta.computeIfAbsent(Integer.decode(kv[0]), k -> new ArrayList<Object>()).add((2 == kv.length) ? kv[1] : "");
					i += 2;
					continue;
				}
				if ("-admin".equals(args[i])) {
					admin = true;
					i++;
					continue;
				}
				if ("-carray".equals(args[i])) {
					carray = true;
					i++;
					continue;
				}
				if (fields.isEmpty() && i + 1 >= args.length) {
					usage();
				}
				String svc = args[i];
				TypedBuffer data = fields.isEmpty() ? new TypedString(args[i + 1]) : fml32Buffer(fields);
				if (carray && fields.isEmpty()) {
					TypedCArray a = new TypedCArray();
					a.carray = args[i + 1].getBytes();
					a.setSendSize(a.carray.length);
					data = a;
				}
				i += fields.isEmpty() ? 2 : 1;
				Reply r = admin ? host.admin(svc, data) : host.call(svc, data, 0L, meta.isEmpty() ? null : meta);
				System.out.println(svc + ": " + r);
				if (0 != r.getTperrno()) {
					failed++;
				}
				meta = new LinkedHashMap<Integer, List<Object>>();
				admin = false;
				carray = false;
				fields = new ArrayList<String>();
			}
		} finally {
			host.shutdown();
		}
		System.exit(0 == failed ? 0 : 1);
	}
}
