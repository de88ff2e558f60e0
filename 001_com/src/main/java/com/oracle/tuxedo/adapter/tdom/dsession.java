package com.oracle.tuxedo.adapter.tdom;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.intf.TCAppKey;
import com.oracle.tuxedo.adapter.TimerEventManager;
import com.oracle.tuxedo.adapter.config.ConfigUtils;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.config.DMSessionProfile;
import com.oracle.tuxedo.adapter.config.EndPointGroup;
import com.oracle.tuxedo.adapter.config.PasswordPair;
import com.oracle.tuxedo.adapter.net.ConnectionContext;
import com.oracle.tuxedo.adapter.net.NetworkCM;
import com.oracle.tuxedo.adapter.net.SSLConnectionContext;
import com.oracle.tuxedo.adapter.tja.TJASecurityService;
import com.oracle.tuxedo.adapter.tja.TJAService;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.transaction.xa.Xid;

import weblogic.wtc.gwt.TuxedoConnection;
import weblogic.wtc.gwt.atntdom80;
import weblogic.wtc.jatmi.BetaFeatures;
import weblogic.wtc.jatmi.CallDescriptor;
import weblogic.wtc.jatmi.Conversation;
import weblogic.wtc.jatmi.DequeueReply;
import weblogic.wtc.jatmi.EngineSecError;
import weblogic.wtc.jatmi.EnqueueRequest;
import weblogic.wtc.jatmi.OnTerm;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.ReplyQueue;
import weblogic.wtc.jatmi.SessionAcallDescriptor;
import weblogic.wtc.jatmi.TDumpByte;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPINIT;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TdomTcb;
import weblogic.wtc.jatmi.TpeIn;
import weblogic.wtc.jatmi.TpeOut;
import weblogic.wtc.jatmi.TuxRply;
import weblogic.wtc.jatmi.TuxXidRply;
import weblogic.wtc.jatmi.TuxedoAsyncReply;
import weblogic.wtc.jatmi.TuxedoReply;
import weblogic.wtc.jatmi.Txid;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;
import weblogic.wtc.jatmi.UserTcb;
import weblogic.wtc.jatmi.atn;
import weblogic.wtc.jatmi.atncredtdom;
import weblogic.wtc.jatmi.atnctxtdom;
import weblogic.wtc.jatmi.atntdom65;
import weblogic.wtc.jatmi.gwatmi;
import weblogic.wtc.jatmi.tcm;
import weblogic.wtc.jatmi.tfmh;
import weblogic.wtc.jatmi.tplle;

/**
 * One domain session: a connection to a remote domain after the handshake. tpinit runs the
 * connecting side of the handshake (ResponderSession does the accepting side); afterwards the
 * ATMI calls go out as domain messages through the connection context and their replies come
 * back through the session's rdsession.
 * <p>
 * Messages of an established session (the opcode of the domain control block):
 * 1 service request (service name, flags, request id, request buffer), 2 reply (tpurcode, reply
 * buffer), 3 failed reply (diagnostic = tperrno; with TPESVCFAIL/TPESVCERR also tpurcode and
 * buffer), 30 keep-alive request and 31 its answer. The request id ties a reply to its call.
 * Handshake: 14 init, 15 accept reply, 20/21 link-level encryption, 16/18 (connecting side) and
 * 17/19 (accepting side) security tokens up to protocol 13, 22 security tokens from protocol 15.
 */
public class dsession implements gwatmi
{
	/** The protocol this session speaks when it connects (release 16, 80 framing). */
	static final int TDOM_PROTOCOL = 16;

	static final int OP_REQUEST = 1;
	static final int OP_REPLY = 2;
	static final int OP_FAIL = 3;
	static final int OP_INIT = 14;
	static final int OP_INIT_RPLY = 15;
	static final int OP_SEC_TOKEN1 = 16;
	static final int OP_SEC_TOKEN3 = 18;
	static final int OP_LLE = 20;
	static final int OP_LLE_RPLY = 21;
	static final int OP_SEC_TOKEN = 22;
	static final int OP_KEEPALIVE = 30;
	static final int OP_KEEPALIVE_RPLY = 31;

	private static final int TPNOREPLY = 0x04;
	private static final int TPNOTIME = 0x20;
	private static final int TPABSOLUTE = 0x40;
	private static final int MAX_CACHED_TFMH = 16;

	private static final String _module_name = "dsession";

	/* fields the accepting side (ResponderSession) reads */
	protected tplle myLLE = null;
	protected ConnectionContext _ctx = null;
	protected int security_type = 0;
	protected DMSession _session = null;
	protected String desired_name = null;
	protected int dom_protocol = TDOM_PROTOCOL;
	protected String dom_target_name = null;
	protected atn gssatn = null;
	protected String lpwd = null;

	private Timer _timer;
	private EndPointGroup[] _epgs = null;
	private InetAddress _ip = null;
	private int _port = -1;
	private InvokeSvc _invoker = null;
	private int _uid;
	private TuxXidRply _unknownXidRply;
	private BetaFeatures _beta;

	private Socket _socket = null;
	private DataOutputStream _ostream = null;
	private DataInputStream _istream = null;
	private rdsession _rcv = null;
	private OnTerm _termHandler = null;

	private volatile boolean is_connected = false;
	private volatile boolean is_term = false;
	private boolean is_connector = false;
	private boolean _loopback = false;
	private final Object _termLock = new Object();

	private String local_domain_name = null;
	private String _remoteDomainId = null;
	private boolean _interoperate = false;
	private int _aclPolicy = 0;
	private int _credentialPolicy = 0;
	private int _appKeyType = 0;
	private String _customAppKeyClass = null;
	private String _customAppKeyClassParam = null;
	private String _tpUserFile = null;
	private boolean _allowAnonymous = false;
	private int _dfltAppKey = -1;
	private DomainPassword _dmpw = null;
	private TCAppKey _appKeyGenerator = null;
	private int _authtype = 0;
	private int _eflags = 1;
	private int _elevel = 1;
	private boolean _lleOn = false;
	private int _features = 0;
	private int _outProtocol = TDOM_PROTOCOL;
	private long _blockTime = 60000;
	private int _sndprio = 50;

	/* keep-alive, in seconds of TimerEventManager ticks */
	private long _keepAlive = -1;
	private long _keepAliveWait = -1;
	private long _lastActivity = 0;
	private long _kaSentTick = -1;
	private final Object _kaLock = new Object();

	/* outstanding calls by request id */
	private final HashMap<Integer, CallEntry> _calls = new HashMap<Integer, CallEntry>();
	private int _nextReqid = 1;
	private final ArrayDeque<tfmh> _tfmhCache = new ArrayDeque<tfmh>();

	/**
	 * The session's descriptor of one call it sent: its request id on this session.
	 */
	static final class SessionCallDescriptor implements SessionAcallDescriptor
	{
		private final int reqid;

		SessionCallDescriptor(int reqid)
		{
			this.reqid = reqid;
		}

		int getReqid()
		{
			return reqid;
		}

		public boolean equals(Object o)
		{
			return (o instanceof SessionCallDescriptor) && ((SessionCallDescriptor) o).reqid == reqid;
		}

		public int hashCode()
		{
			return reqid;
		}

		public String toString()
		{
			return "SessionCallDescriptor(" + reqid + ")";
		}
	}

	/**
	 * One call waiting for its reply: where the reply goes (the waiting tpcall, a reply queue or a
	 * callback) and the timer that answers it with TPETIME.
	 */
	private static final class CallEntry
	{
		final SessionCallDescriptor cd;
		final ReplyQueue rq;
		final TuxedoAsyncReply async;
		final boolean sync;
		TimerTask timeout = null;
		tfmh reply = null;

		CallEntry(SessionCallDescriptor cd, ReplyQueue rq, TuxedoAsyncReply async, boolean sync)
		{
			this.cd = cd;
			this.rq = rq;
			this.async = async;
			this.sync = sync;
		}
	}

	public dsession(Timer tsd, InetAddress ip, int port, int uid, TuxXidRply xidRply, BetaFeatures beta)
	{
		this(tsd, ip, port, null, null, uid, xidRply, beta);
	}

	public dsession(Timer tsd, InetAddress ip, int port, atn gssimpl, int uid, TuxXidRply xidRply,
		BetaFeatures beta)
	{
		this(tsd, ip, port, gssimpl, null, uid, xidRply, beta);
	}

	public dsession(Timer tsd, EndPointGroup[] epgs, atn gssimpl, InvokeSvc invoke, int uid,
		TuxXidRply xidRply, BetaFeatures beta)
	{
		_timer = tsd;
		_epgs = epgs;
		gssatn = gssimpl;
		_invoker = invoke;
		_uid = uid;
		_unknownXidRply = xidRply;
		_beta = beta;
	}

	public dsession(Timer tsd, InetAddress ip, int port, atn gssimpl, InvokeSvc invoke, int uid,
		TuxXidRply xidRply, BetaFeatures beta)
	{
		this(tsd, (EndPointGroup[]) null, gssimpl, invoke, uid, xidRply, beta);
		_ip = ip;
		_port = port;
	}

	/** The accepting side: the handshake runs over the streams of the accepted socket. */
	public dsession(Timer tsd, Socket tdom_socket, atn gssimpl, InvokeSvc invoke, int uid,
		TuxXidRply xidRply, BetaFeatures beta) throws IOException
	{
		this(tsd, (EndPointGroup[]) null, gssimpl, invoke, uid, xidRply, beta);
		_socket = tdom_socket;
		_ip = tdom_socket.getInetAddress();
		_port = tdom_socket.getPort();
		_ostream = new DataOutputStream(new TpeOut(tdom_socket.getOutputStream()));
		_istream = new DataInputStream(new TpeIn(tdom_socket.getInputStream()));
	}

	/*
	 * ----------------------------------------------------------------------
	 * connecting side of the handshake
	 * ----------------------------------------------------------------------
	 */

	/**
	 * Connects to the remote domain and runs the handshake as the connecting side: init message,
	 * link-level encryption, authentication, then the receiving session.
	 */
	public synchronized void tpinit(TPINIT tpinfo) throws TPException
	{
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
if (doTraceLevel2) ntrace.doTrace("[/dsession/tpinit/" + (tpinfo == null ? null : tpinfo.usrname));

		if (get_is_connected())
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/tpinit/10/");
			throw new TPException(TPException.TPEPROTO, "Can not init object more than once");
		}
		if (getIsTerminated())
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/tpinit/20/");
			throw new TPException(TPException.TPEPROTO, "Domain session has been terminated");
		}
		if (_ctx == null || _session == null)
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/tpinit/30/");
			throw new TPException(TPException.TPEPROTO, "Domain session has no session or connection context");
		}

		is_connector = true;
		if (tpinfo != null && tpinfo.usrname != null)
		{
			desired_name = tpinfo.usrname;
		}

		do_connect();

if (doTraceLevel2) ntrace.doTrace("]/dsession/tpinit/40/");
	}

	private void do_connect() throws TPException
	{
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
if (doTraceLevel2) ntrace.doTrace("[/dsession/do_connect/" + desired_name + " -> " + dom_target_name);

		EndPointGroup[] epgs = _epgs;
		if (epgs == null && _ip != null)
		{
			String host = _ip.getHostAddress();
			if (_ip instanceof Inet6Address)
			{
				host = "[" + host + "]";
			}
			epgs = new EndPointGroup[] { new EndPointGroup(new String[] { "//" + host + ":" + _port }) };
		}

		if (!_ctx.open(epgs))
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_connect/10/");
			throw new TPException(TPException.TPENOENT, "Could not connect to remote domain " + dom_target_name);
		}
		_socket = _ctx.getSocket();
		try
		{
			_ip = _socket.getInetAddress();
			_port = _socket.getPort();
			// the handshake waits for the remote domain no longer than the block time
			_socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, Math.max(0, _blockTime)));
		}
		catch (IOException ioe)
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_connect/15/" + ioe);
			throw new TPException(TPException.TPESYSTEM, "Unable to connect to remote domain: " + ioe.getMessage());
		}
		DataOutputStream dom_ostream = _ctx.getDataOutputStream();
		DataInputStream dom_istream = _ctx.getDataInputStream();
		_ostream = dom_ostream;
		_istream = dom_istream;

		String ldn = desired_name;
		int protocol = TDOM_PROTOCOL;
		setSessionFeatures(_session.getLocalAccessPoint().getFeatures());
		setInProtocol(protocol);

		try
		{
			/* the init message: who we are, what we speak and what we offer */
			tfmh msg = new tfmh(1);
			TdomTcb tdom = new TdomTcb(OP_INIT, 0, 0, null);
			msg.tdom = new tcm((short) 7, tdom);
			tdom.set_dom_protocol(protocol);
			tdom.setFeaturesSupported(getSessionFeatures());
			tdom.set_security_type(security_type);
			tdom.set_lle_flags(_eflags);
			if (msg.write_dom_65_tfmh(dom_ostream, ldn, 10, Integer.MAX_VALUE) != 0)
			{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_connect/20/");
				throw new TPException(TPException.TPESYSTEM, "Could not send init message to remote domain");
			}

if (doTraceLevel2) ntrace.doTrace("...send ACALL1 to remote");

			if (msg.read_dom_65_tfmh(dom_istream, 10) != 0)
			{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_connect/30/");
				throw new TPException(TPException.TPESYSTEM, "Could not read init reply from remote domain");
			}
			tdom = (TdomTcb) msg.tdom.body;
			if (tdom.get_opcode() != OP_INIT_RPLY)
			{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_connect/40/");
				throw new TPException(TPException.TPEPROTO, "Invalid opcode " + tdom.get_opcode());
			}
			if (tdom.get_security_type() != security_type)
			{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_connect/50/");
				throw new TPException(TPException.TPEPERM, "Security type " + security_type
					+ " does not match the remote domain's " + tdom.get_security_type());
			}
			int eflags = tdom.get_lle_flags();
			setOutProtocol(protocol);

if (doTraceLevel2) ntrace.doTrace("...recv ACALL1_RPLY, eflags = " + eflags);

			if (eflags != 1)
			{
				do_lle(msg, tdom, eflags, ldn, dom_ostream, dom_istream);
			}

			if (security_type != 0)
			{
				do_authenticate(ldn, dom_ostream, dom_istream);
			}
			else
			{
				set_authtype(0);
			}
		}
		catch (IOException ioe)
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_connect/60/" + ioe);
			throw new TPException(TPException.TPESYSTEM, "Unable to connect to remote domain: " + ioe.getMessage());
		}

		try
		{
			_socket.setSoTimeout(0);
		}
		catch (IOException ignore)
		{
		}

		if (setUpTuxedoAAA() < 0)
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_connect/70/");
			throw new TPException(TPException.TPESYSTEM, "Unable to setup authentication and auditing for Tuxedo");
		}

		rdsession myRecvSession = new rdsession(dom_ostream, this, get_invoker(), dom_protocol, ldn,
			get_TimeService(), getUnknownRplyObj(), TJAService.canUseBetaFeatures());
		myRecvSession.set_BlockTime(get_BlockTime());
		myRecvSession.setSessionReference(this);

		_ctx.setState(3);
		_ctx.setReadSession(myRecvSession);
		set_rcv_place(myRecvSession);
		set_is_connected(true);
		dmqDecision();

		/* from now on the messages come through the network manager */
		try
		{
			if (_ctx instanceof SSLConnectionContext)
			{
				((SSLConnectionContext) _ctx).registerWithReceiver();
			}
			else if (NetworkCM.registerChannel(_ctx.getChannel(), _ctx, SelectionKey.OP_READ) == null)
			{
				throw new IOException("channel not registered");
			}
		}
		catch (Exception e)
		{
			set_is_connected(false);
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_connect/80/" + e);
			throw new TPException(TPException.TPESYSTEM, "Unable to receive from remote domain: " + e.getMessage());
		}

		try
		{
			_session.updateSessionState(5);
		}
		catch (TPException tpe)
		{
if (doTraceLevel2) ntrace.doTrace("TPException: " + tpe.getMessage());
		}

		TuxedoLogger.logInformation(_module_name, "do_connect", "Connected to remote domain " + getRemoteDomainId());

if (doTraceLevel2) ntrace.doTrace("]/dsession/do_connect/90/success");
	}

	/** Link-level encryption, connecting side: first packet out (20), answer in (21). */
	private void do_lle(tfmh msg, TdomTcb tdom, int eflags, String ldn, DataOutputStream out,
		DataInputStream in) throws TPException, IOException
	{
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
if (doTraceLevel2) ntrace.doTrace("[/dsession/do_lle/" + eflags);

		myLLE = new tplle();
		int send_size = 2048;
		byte[] send_buf = null;
		int lcv = -1;
		while (lcv < 0)
		{
			send_buf = new byte[send_size];
			lcv = myLLE.crypKeyeOne(eflags, send_buf);
			if (lcv < 0)
				send_size = -lcv;
		}
		if (lcv == 0)
		{
			myLLE = null;
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_lle/10/");
			throw new TPException(TPException.TPESYSTEM, "Unable to generate first diffie-hellman packet");
		}

		TypedCArray ca = new TypedCArray();
		ca.carray = send_buf;
		ca.setSendSize(lcv);
		msg.user = new tcm((short) 0, new UserTcb(ca));
		tdom.set_opcode(OP_LLE);
		tdom.setLLELength(lcv);
		if (write_handshake(msg, ldn, 13, out) != 0)
		{
			myLLE = null;
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_lle/20/");
			throw new TPException(TPException.TPESYSTEM, "Unable to send first diffie-hellman packet");
		}

		if (read_handshake(msg, 13, in) != 0 || ((TdomTcb) msg.tdom.body).get_opcode() != OP_LLE_RPLY
			|| msg.user == null || !(((UserTcb) msg.user.body).user_data instanceof TypedCArray))
		{
			myLLE = null;
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_lle/30/");
			throw new TPException(TPException.TPEPROTO, "Invalid link level encryption answer");
		}
		byte[] recv_buf = ((TypedCArray) ((UserTcb) msg.user.body).user_data).carray;
		msg.user = null;

		switch (myLLE.crypFinishOne(recv_buf))
		{
			case 3: setELevel(1); myLLE = null; break;
			case 4: setELevel(2); break;
			case 5: setELevel(32); break;
			case 6: setELevel(4); break;
			default:
				myLLE = null;
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_lle/40/");
				throw new TPException(TPException.TPESYSTEM, "ERROR: Unexpected link level encryption failure");
		}

		setLLE();
		_ctx.setElevel(getELevel());
		_ctx.setLLE(myLLE);

if (doTraceLevel2) ntrace.doTrace("]/dsession/do_lle/50/" + getELevel());
	}

	/**
	 * Authentication, connecting side: the mechanism the accepting side picks for this peer
	 * (atntdom65 up to protocol 13, atntdom101 when feature 0x80 was announced, else the given
	 * one or atntdom80), then tokens until the context is established.
	 */
	private void do_authenticate(String ldn, DataOutputStream out, DataInputStream in)
		throws TPException, IOException
	{
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
if (doTraceLevel2) ntrace.doTrace("[/dsession/do_authenticate/" + security_type);

		if (security_type == 2 && _dmpw == null)
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_authenticate/10/");
			throw new TPException(TPException.TPESYSTEM, "Security is DM_PW but no password pair is set");
		}
		if (security_type == 1 && lpwd == null)
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_authenticate/20/");
			throw new TPException(TPException.TPEPERM, "Could not get the application password");
		}

		boolean use101 = false;
		atntdom101 gss101 = null;
		atn mygss;
		if (dom_protocol <= 13)
		{
			mygss = new atntdom65(desired_name);
		}
		else if ((getSessionFeatures() & 0x80) != 0)
		{
			gss101 = new atntdom101(desired_name);
			mygss = gss101;
			use101 = true;
		}
		else if (gssatn == null)
		{
			mygss = new atntdom80(desired_name);
		}
		else
		{
			mygss = gssatn;
		}

		mygss.setSecurityType(security_type);
		mygss.setSrcName(desired_name);
		mygss.setDesiredName(desired_name);
		mygss.setTargetName(dom_target_name);
		if (security_type == 1)
		{
			mygss.setApplicationPasswd(lpwd);
		}
		else if (use101)
		{
			gss101.setPasswordPair(_dmpw.getPairOne(), 1);
			gss101.setPasswordPair(_dmpw.getPairTwo(), 2);
		}
		else
		{
			PasswordPair pair = _dmpw.getPairOne();
			mygss.setLocalPasswd(pair.getLocalPassword());
			mygss.setRemotePasswd(pair.getRemotePassword());
		}
		if (dom_protocol >= 15 && myLLE != null)
		{
			mygss.setApplicationData(myLLE.getFingerprint());
		}

		atnctxtdom mygssctx;
		try
		{
			atncredtdom mygsscred = (atncredtdom) mygss.gssAcquireCred(desired_name, desired_name);
			mygssctx = (atnctxtdom) mygss.gssGetContext(mygsscred, dom_target_name);
		}
		catch (EngineSecError ese)
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_authenticate/30/" + ese.errno);
			throw new TPException(TPException.TPEPERM, "Unable to acquire security context <" + ese.errno + ">");
		}

		tfmh msg = new tfmh(1);
		TdomTcb tdom = new TdomTcb(OP_SEC_TOKEN, 0, 0, null);
		msg.tdom = new tcm((short) 7, tdom);
		byte[] recv_buf = null;
		int recv_size = 0;
		byte[] send_buf = null;
		int more_work = 1;

		while (more_work > 0)
		{
			int state = mygssctx.context_state;
			int send_size = mygss.getEstimatedPDUSendSize(mygssctx);
			if (send_buf == null || send_buf.length < send_size)
			{
				send_buf = new byte[Math.max(send_size, 1)];
			}
			try
			{
				more_work = mygss.gssInitSecContext(mygssctx, recv_buf, recv_size, send_buf);
			}
			catch (EngineSecError ese)
			{
				if (ese.errno != -3005)
				{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_authenticate/40/" + ese.errno);
					throw new TPException(TPException.TPEPERM, "Security violation <" + ese.errno + ">");
				}
				send_buf = new byte[ese.needspace];
				try
				{
					more_work = mygss.gssInitSecContext(mygssctx, recv_buf, recv_size, send_buf);
				}
				catch (EngineSecError eses)
				{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_authenticate/50/" + eses.errno);
					throw new TPException(TPException.TPEPERM, "Security violation <" + eses.errno + ">");
				}
			}
			if (more_work < 0)
			{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_authenticate/60/");
				throw new TPException(TPException.TPEPERM, "Security violation");
			}
			if (more_work == 0)
			{
				break;
			}

			/* send our token */
			int actual_send_size = mygss.getActualPDUSendSize();
			if (dom_protocol <= 13)
			{
				tdom.setSendSecPDU(send_buf, actual_send_size);
				tdom.set_opcode(state <= 0 ? OP_SEC_TOKEN1 : OP_SEC_TOKEN3);
				msg.user = null;
			}
			else
			{
				tdom.setSendSecPDU(null, 0);
				tdom.set_opcode(OP_SEC_TOKEN);
				TypedCArray ca = new TypedCArray();
				ca.carray = send_buf;
				ca.setSendSize(actual_send_size);
				msg.user = new tcm((short) 0, new UserTcb(ca));
			}
			if (write_handshake(msg, ldn, 10, out) != 0)
			{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_authenticate/70/");
				throw new TPException(TPException.TPESYSTEM, "Could not send security token to remote domain");
			}

			/* and take the answer */
			if (read_handshake(msg, 10, in) != 0)
			{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_authenticate/80/");
				throw new TPException(TPException.TPESYSTEM, "Could not receive security exchange from remote domain");
			}
			tdom = (TdomTcb) msg.tdom.body;
			if (dom_protocol <= 13)
			{
				recv_buf = tdom.getRecvSecPDU();
			}
			else if (msg.user != null && ((UserTcb) msg.user.body).user_data instanceof TypedCArray)
			{
				recv_buf = ((TypedCArray) ((UserTcb) msg.user.body).user_data).carray;
			}
			else
			{
				recv_buf = null;
			}
			if (recv_buf == null)
			{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_authenticate/90/");
				throw new TPException(TPException.TPEPERM, "Security violation: no token from remote domain");
			}
			recv_size = recv_buf.length;
		}

		set_authtype(security_type);

if (doTraceLevel2) ntrace.doTrace("]/dsession/do_authenticate/100/");
	}

	/** Handshake messages after the init exchange: "65" framing up to protocol 13, else "80". */
	private int write_handshake(tfmh msg, String ldn, int level, DataOutputStream out) throws IOException
	{
		if (dom_protocol <= 13)
			return msg.write_dom_65_tfmh(out, ldn, level, getCompressionThreshold());
		return msg.write_tfmh(out, getCompressionThreshold());
	}

	private int read_handshake(tfmh msg, int level, DataInputStream in) throws IOException
	{
		if (dom_protocol <= 13)
			return msg.read_dom_65_tfmh(in, level);
		return msg.read_tfmh(in);
	}

	/*
	 * ----------------------------------------------------------------------
	 * outbound ATMI (gwatmi)
	 * ----------------------------------------------------------------------
	 */

	public Reply tpcall(String svc, TypedBuffer data, int flags, Xid xid, int timeout,
		TuxedoConnection conn) throws TPException, TPReplyException
	{
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
if (doTraceLevel2) ntrace.doTrace("[/dsession/tpcall/" + svc + "/" + flags);

		if ((flags & TPNOREPLY) != 0)
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/tpcall/10/");
			throw new TPException(TPException.TPEINVAL, "TPNOREPLY is not allowed on tpcall");
		}
		checkTransaction(xid);

		CallEntry ce = send_request(svc, data, flags, null, null, true, 0);
		long wait = ((flags & TPNOTIME) != 0) ? 0 : callTimeout(timeout);
		tfmh rply;
		synchronized (ce)
		{
			long end = System.currentTimeMillis() + wait;
			while (ce.reply == null)
			{
				long left = end - System.currentTimeMillis();
				if (wait != 0 && left <= 0)
					break;
				try
				{
					ce.wait(wait == 0 ? 0 : left);
				}
				catch (InterruptedException ie)
				{
					Thread.currentThread().interrupt();
					break;
				}
			}
			rply = ce.reply;
		}
		if (rply == null)
		{
			removeCall(ce.cd.getReqid());
if (doTraceLevel2) ntrace.doTrace("*]/dsession/tpcall/20/TPETIME");
			throw new TPException(TPException.TPETIME, "Timed out waiting for the reply of " + svc);
		}

		Reply ret = getReply(rply, ce.cd);
		restoreTfmhToCache(rply);
if (doTraceLevel2) ntrace.doTrace("]/dsession/tpcall/30/" + ret);
		return ret;
	}

	public CallDescriptor tprplycall(TuxRply rply, String svc, TypedBuffer data, int flags, Xid xid,
		int timeout, TuxedoAsyncReply async, TuxedoConnection conn) throws TPException
	{
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
if (doTraceLevel2) ntrace.doTrace("[/dsession/tprplycall/" + svc + "/" + flags);

		checkTransaction(xid);
		long wait = ((flags & TPNOTIME) != 0) ? 0 : callTimeout(timeout);
		CallEntry ce = send_request(svc, data, flags, rply, async, false, wait);

if (doTraceLevel2) ntrace.doTrace("]/dsession/tprplycall/10/" + ce.cd);
		return ce.cd;
	}

	public Conversation tpconnect(String svc, TypedBuffer data, int flags, Xid xid, int timeout,
		TuxedoConnection conn) throws TPException
	{
		// TODO issue 10: 001_com transactions, queues and conversations
		throw new TPException(TPException.TPESYSTEM, "Conversations are not supported yet");
	}

	public byte[] tpenqueue(String qspace, String qname, EnqueueRequest ctl, TypedBuffer data,
		int flags, Xid xid, int timeout, TuxedoConnection conn) throws TPException
	{
		// TODO issue 10: 001_com transactions, queues and conversations
		throw new TPException(TPException.TPESYSTEM, "Queues are not supported yet");
	}

	public DequeueReply tpdequeue(String qspace, String qname, byte[] msgid, byte[] corrid,
		boolean doWait, boolean doPeek, int flags, Xid xid, int timeout, TuxedoConnection conn)
		throws TPException
	{
		// TODO issue 10: 001_com transactions, queues and conversations
		throw new TPException(TPException.TPESYSTEM, "Queues are not supported yet");
	}

	public Txid tpprepare(TuxXidRply rply, Xid xid, int timeout) throws TPException
	{
		// TODO issue 10: 001_com transactions, queues and conversations
		throw new TPException(TPException.TPESYSTEM, "Transactions are not supported yet");
	}

	public Txid tpcommit(TuxXidRply rply, Xid xid, int timeout, boolean commit) throws TPException
	{
		// TODO issue 10: 001_com transactions, queues and conversations
		throw new TPException(TPException.TPESYSTEM, "Transactions are not supported yet");
	}

	/**
	 * Cancels an outstanding call: its reply, when it comes, is thrown away.
	 */
	public void tpcancel(CallDescriptor cd, int flags) throws TPException
	{
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
if (doTraceLevel2) ntrace.doTrace("[/dsession/tpcancel/" + cd);

		if (flags != 0 || !(cd instanceof SessionCallDescriptor))
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/tpcancel/10/");
			throw new TPException(TPException.TPEINVAL);
		}
		if (removeCall(((SessionCallDescriptor) cd).getReqid()) == null)
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/tpcancel/20/");
			throw new TPException(TPException.TPEBADDESC, "No outstanding call for " + cd);
		}
if (doTraceLevel2) ntrace.doTrace("]/dsession/tpcancel/30/");
	}

	/**
	 * Sets the priority of the next request sent: absolute 1..100 with TPABSOLUTE, else relative
	 * to the default 50 (the result kept within 1..100).
	 */
	public void tpsprio(int prio, int flags) throws TPException
	{
		if ((flags & ~TPABSOLUTE) != 0)
		{
			throw new TPException(TPException.TPEINVAL, "Invalid flags " + flags);
		}
		if ((flags & TPABSOLUTE) != 0)
		{
			if (prio < 1 || prio > 100)
				throw new TPException(TPException.TPEINVAL, "Invalid priority " + prio);
			_sndprio = prio;
		}
		else
		{
			_sndprio = Math.max(1, Math.min(100, 50 + prio));
		}
	}

	public int getSessionFeatures()
	{
		return _features;
	}

	public void setSessionFeatures(int features)
	{
		_features = features;
	}

	public void restoreTfmhToCache(tfmh msg)
	{
		if (msg == null)
			return;
		msg.user = null;
		synchronized (_tfmhCache)
		{
			if (_tfmhCache.size() < MAX_CACHED_TFMH)
				_tfmhCache.push(msg);
		}
	}

	/** A message to read into: a cached one or a new one. */
	tfmh allocTfmh()
	{
		synchronized (_tfmhCache)
		{
			tfmh m = _tfmhCache.poll();
			return m != null ? m : new tfmh(1);
		}
	}

	private void checkTransaction(Xid xid) throws TPException
	{
		if (xid != null)
		{
			// TODO issue 10: 001_com transactions, queues and conversations (transactional calls
			// recorded as TxCallEntry)
			throw new TPException(TPException.TPESYSTEM, "Transactional calls are not supported yet");
		}
	}

	/** Milliseconds to wait for a reply: the transaction timeout (s) when given, else the block time. */
	private long callTimeout(int timeout)
	{
		return timeout > 0 ? timeout * 1000L : (_blockTime > 0 ? _blockTime : 0);
	}

	/**
	 * Sends one request and records the call (unless TPNOREPLY); wait > 0 arms a timer that
	 * answers a call that is still outstanding with TPETIME.
	 */
	private CallEntry send_request(String svc, TypedBuffer data, int flags, ReplyQueue rq,
		TuxedoAsyncReply async, boolean sync, long wait) throws TPException
	{
		if (svc == null || svc.length() == 0)
		{
			throw new TPException(TPException.TPEINVAL, "No service name");
		}
		if (!get_is_connected())
		{
			throw new TPException(TPException.TPESYSTEM, "Domain session is not connected");
		}

		int reqid;
		synchronized (_calls)
		{
			reqid = _nextReqid++;
			if (_nextReqid <= 0)
				_nextReqid = 1;
		}
		final CallEntry ce = new CallEntry(new SessionCallDescriptor(reqid), rq, async, sync);
		boolean noreply = (flags & TPNOREPLY) != 0;
		if (!noreply)
		{
			synchronized (_calls)
			{
				_calls.put(Integer.valueOf(reqid), ce);
			}
		}

		tfmh msg = new tfmh(1);
		msg.tdom = new tcm((short) 7, new TdomTcb(OP_REQUEST, reqid, flags, svc));
		if (data != null)
		{
			msg.user = new tcm((short) 0, new UserTcb(data));
		}
		// the priority applies to this request only
		_sndprio = 50;

		try
		{
			send_tfmh(msg);
		}
		catch (TPException tpe)
		{
			removeCall(reqid);
			throw tpe;
		}

		if (!noreply && wait > 0 && !sync && _timer != null)
		{
			ce.timeout = new TimerTask() {
				public void run()
				{
					if (removeCall(ce.cd.getReqid()) != null)
					{
						deliver(ce, failureTfmh(ce.cd.getReqid(), TPException.TPETIME));
					}
				}
			};
			try
			{
				_timer.schedule(ce.timeout, wait);
			}
			catch (IllegalStateException ise)
			{
				ce.timeout = null;
			}
		}
		return ce;
	}

	/** Encodes a message and writes it through the connection context in one piece. */
	void send_tfmh(tfmh msg) throws TPException
	{
		ConnectionContext ctx = _ctx;
		if (ctx == null || is_term)
		{
			throw new TPException(TPException.TPESYSTEM, "Domain session has been terminated");
		}
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		try
		{
			DataOutputStream out = new DataOutputStream(bo);
			int rc;
			if (dom_protocol <= 13)
				rc = msg.write_dom_65_tfmh(out, desired_name, 13, getCompressionThreshold());
			else
				rc = msg.write_tfmh(out, getCompressionThreshold());
			if (rc != 0)
			{
				throw new TPException(TPException.TPEITYPE, "Message could not be encoded");
			}
			byte[] b = bo.toByteArray();
			ctx.write(b, b.length);
		}
		catch (IOException ioe)
		{
			throw new TPException(TPException.TPESYSTEM, "Could not send to remote domain: " + ioe.getMessage());
		}
	}

	private CallEntry removeCall(int reqid)
	{
		CallEntry ce;
		synchronized (_calls)
		{
			ce = _calls.remove(Integer.valueOf(reqid));
		}
		if (ce != null && ce.timeout != null)
		{
			ce.timeout.cancel();
		}
		return ce;
	}

	/** A failed reply with this diagnostic, made up here (timeout, session ended). */
	static tfmh failureTfmh(int reqid, int tperrno)
	{
		TdomTcb tdom = new TdomTcb(OP_FAIL, reqid, 0, null);
		tdom.set_diagnostic(tperrno);
		tfmh msg = new tfmh(1);
		msg.tdom = new tcm((short) 7, tdom);
		return msg;
	}

	/** Hands a reply message to the call it answers; a reply nobody waits for any more is dropped. */
	void replyArrived(tfmh msg)
	{
		int reqid = ((TdomTcb) msg.tdom.body).get_reqid();
		CallEntry ce = removeCall(reqid);
		if (ce == null)
		{
			if (ntrace.isTraceEnabled(2))
				ntrace.doTrace("/dsession/replyArrived/no call waits for reply " + reqid);
			restoreTfmhToCache(msg);
			return;
		}
		deliver(ce, msg);
	}

	private void deliver(CallEntry ce, tfmh msg)
	{
		if (ce.sync)
		{
			synchronized (ce)
			{
				ce.reply = msg;
				ce.notifyAll();
			}
		}
		else if (ce.async != null)
		{
			// the callback of the call (TuxedoAsyncReplyImpl) turns the message into its answer
			ce.async.replyArrived(msg, ce.cd);
		}
		else if (ce.rq != null)
		{
			ce.rq.add_reply(this, ce.cd, msg);
		}
	}

	/** Times a transactional call out: its queue gets a made-up TPETIME reply. */
	void timeoutCall(ReplyQueue rq, SessionAcallDescriptor cd)
	{
		int reqid = (cd instanceof SessionCallDescriptor) ? ((SessionCallDescriptor) cd).getReqid() : 0;
		CallEntry ce = removeCall(reqid);
		if (ce == null && rq == null)
			return;
		if (ce != null)
			deliver(ce, failureTfmh(reqid, TPException.TPETIME));
		else
			rq.add_reply(this, cd, failureTfmh(reqid, TPException.TPETIME));
	}

	/**
	 * The Reply of a reply message; failures as TPException, service failures (TPESVCFAIL,
	 * TPESVCERR) as TPReplyException with the reply.
	 */
	static Reply getReply(tfmh msg, CallDescriptor cd) throws TPException, TPReplyException
	{
		TdomTcb tdom = (TdomTcb) msg.tdom.body;
		int diag = tdom.get_diagnostic();
		TypedBuffer tb = (msg.user == null) ? null : ((UserTcb) msg.user.body).user_data;
		TuxedoReply ret = new TuxedoReply(tb, tdom.getTpurcode(), cd);
		if (diag == TPException.TPESVCFAIL || diag == TPException.TPESVCERR)
		{
			throw new TPReplyException(diag, 0, tdom.getTpurcode(), tdom.get_errdetail(), ret);
		}
		if (tdom.get_opcode() == OP_FAIL)
		{
			throw new TPException(diag, 0, tdom.getTpurcode(), tdom.get_errdetail(), ret);
		}
		return ret;
	}

	/*
	 * ----------------------------------------------------------------------
	 * termination
	 * ----------------------------------------------------------------------
	 */

	/** Drops the session on request (no termination handler is told). */
	public void _dom_drop()
	{
		terminate(false);
	}

	/** The connection ended under the session (rdsession): the termination handler is told. */
	void connectionLost()
	{
		terminate(true);
	}

	/**
	 * Ends the session once: outstanding calls get a TPESYSTEM reply, reply queues learn that the
	 * session is gone, the connection is closed and, when notify is set, the termination handler
	 * hears receiveTerminated (1).
	 */
	private void terminate(boolean notify)
	{
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
		synchronized (_termLock)
		{
			if (is_term)
				return;
			is_term = true;
		}
if (doTraceLevel2) ntrace.doTrace("[/dsession/terminate/" + notify + "/" + getRemoteDomainId());

		boolean wasConnected = is_connected;
		is_connected = false;

		ArrayList<CallEntry> pending;
		synchronized (_calls)
		{
			pending = new ArrayList<CallEntry>(_calls.values());
			_calls.clear();
		}
		ArrayList<ReplyQueue> queues = new ArrayList<ReplyQueue>();
		for (Iterator<CallEntry> it = pending.iterator(); it.hasNext();)
		{
			CallEntry ce = it.next();
			if (ce.timeout != null)
				ce.timeout.cancel();
			deliver(ce, failureTfmh(ce.cd.getReqid(), TPException.TPESYSTEM));
			if (ce.rq != null && !queues.contains(ce.rq))
				queues.add(ce.rq);
		}
		for (int i = 0; i < queues.size(); i++)
		{
			queues.get(i).drop_session(this);
		}

		ConnectionContext ctx = _ctx;
		// A context accepted but not yet matched to a session is closed by whoever accepted it.
		if (ctx != null && ctx.getSession() != null)
		{
			ctx.close(1);
		}

		if (wasConnected)
		{
			TuxedoLogger.logInformation(_module_name, "terminate", "Session with remote domain " + getRemoteDomainId() + " ended");
		}

		OnTerm handler = _termHandler;
		if (notify && handler != null)
		{
			handler.onTerm(1);
		}
if (doTraceLevel2) ntrace.doTrace("]/dsession/terminate/10/");
	}

	public boolean getIsTerminated()
	{
		return is_term;
	}

	public boolean get_is_connected()
	{
		return is_connected && !is_term;
	}

	/** Connected: from now on the session counts idle time for its keep-alive. */
	public void set_is_connected(boolean connected)
	{
		is_connected = connected;
		if (connected)
			startKeepAlive();
	}

	public boolean get_is_connector()
	{
		return is_connector;
	}

	public void setTerminationHandler(OnTerm handler)
	{
		_termHandler = handler;
	}

	/*
	 * ----------------------------------------------------------------------
	 * keep-alive
	 * ----------------------------------------------------------------------
	 */

	/** Idle seconds after which a keep-alive request is sent (0 or less: none sent). */
	public void setKeepAlive(long ka)
	{
		_keepAlive = ka;
	}

	/** Seconds to wait for the answer to a keep-alive request (0 or less: not checked). */
	public void setKeepAliveWait(long kaw)
	{
		_keepAliveWait = kaw;
	}

	public boolean isKeepAliveAvailable()
	{
		return _keepAlive > 0 && !_loopback && get_is_connected();
	}

	private void startKeepAlive()
	{
		noteActivity();
		if (_keepAlive > 0 && !_loopback && _session != null)
		{
			TimerEventManager.registerKAEventHandler(_session);
		}
	}

	/** Anything received (or a long transfer going on) shows that the peer is alive. */
	void noteActivity()
	{
		synchronized (_kaLock)
		{
			_lastActivity = TimerEventManager.getClockTick();
			_kaSentTick = -1;
		}
		ConnectionContext ctx = _ctx;
		if (ctx != null && _keepAlive > 0)
			ctx.updateKAState(2);
	}

	/**
	 * Called every tick (TimerEventManager): after KeepAlive idle seconds a keep-alive request is
	 * sent; when its answer has not come KeepAliveWait seconds later the connection is dropped and
	 * true is returned (the caller then reports the communication error to the session).
	 */
	public boolean isKATimersExpired(long tick)
	{
		if (!isKeepAliveAvailable())
			return false;
		boolean send = false;
		boolean expired = false;
		synchronized (_kaLock)
		{
			if (_kaSentTick < 0)
			{
				if (tick - _lastActivity >= _keepAlive)
				{
					send = true;
					_kaSentTick = tick;
				}
			}
			else if (_keepAliveWait > 0 && tick - _kaSentTick >= _keepAliveWait)
			{
				expired = true;
			}
			else if (_keepAliveWait <= 0)
			{
				_lastActivity = tick;
				_kaSentTick = -1;
			}
		}
		if (send)
		{
			if (ntrace.isTraceEnabled(2))
				ntrace.doTrace("/dsession/isKATimersExpired/send keep-alive " + tick);
			if (_ctx != null)
				_ctx.updateKAState(3);
			try
			{
				tfmh msg = new tfmh(1);
				msg.tdom = new tcm((short) 7, new TdomTcb(OP_KEEPALIVE, 0, 0, null));
				send_tfmh(msg);
			}
			catch (TPException tpe)
			{
				expired = true;
			}
		}
		if (expired)
		{
			TuxedoLogger.logInformation(_module_name, "isKATimersExpired", "No keep-alive answer from remote domain " + getRemoteDomainId());
			terminate(false);
		}
		return expired;
	}

	/*
	 * ----------------------------------------------------------------------
	 * settings
	 * ----------------------------------------------------------------------
	 */

	/** The session configuration: security type, block time and compression from its profile. */
	public void setSession(DMSession session)
	{
		_session = session;
		if (session != null)
		{
			DMSessionProfile pro = session.getSessionProfile();
			if (pro != null)
			{
				String sec = pro.getSecurity();
				security_type = (sec == null) ? 0 : ConfigUtils.decideSecurity(sec);
				_blockTime = pro.getBlockTime();
			}
		}
	}

	public void setConnectionContext(ConnectionContext ctx)
	{
		_ctx = ctx;
	}

	public ConnectionContext getConnectionContext()
	{
		return _ctx;
	}

	public int get_sess_sec()
	{
		return security_type;
	}

	public void set_dom_target_name(String name)
	{
		dom_target_name = name;
	}

	/** The name this side goes by in the handshake. */
	public void set_local_domain_name(String name)
	{
		local_domain_name = name;
		desired_name = name;
	}

	public void setRemoteDomainId(String id)
	{
		_remoteDomainId = id;
	}

	public String getRemoteDomainId()
	{
		if (_remoteDomainId == null && _session != null)
			return _session.getRemoteAccessPoint().getAccessPointId();
		return _remoteDomainId;
	}

	public void setInteroperate(boolean interoperate)
	{
		_interoperate = interoperate;
	}

	public void setAclPolicy(int policy)
	{
		_aclPolicy = policy;
	}

	public void setCredentialPolicy(int policy)
	{
		_credentialPolicy = policy;
	}

	public void setAppKey(int type)
	{
		_appKeyType = type;
	}

	public void setCustomAppKeyClass(String cls)
	{
		_customAppKeyClass = cls;
	}

	public void setCustomAppKeyClassParam(String param)
	{
		_customAppKeyClassParam = param;
	}

	public void setTpUserFile(String file)
	{
		_tpUserFile = file;
	}

	public void setAllowAnonymous(boolean allow)
	{
		_allowAnonymous = allow;
	}

	public void setDfltAppKey(int appkey)
	{
		_dfltAppKey = appkey;
	}

	int getDfltAppKey()
	{
		return _dfltAppKey;
	}

	public void setDomainPassword(DomainPassword dmpw)
	{
		_dmpw = dmpw;
	}

	public void setApplicationPassword(String passwd)
	{
		lpwd = passwd;
	}

	public String getApplicationPassword()
	{
		return lpwd;
	}

	/** The link-level encryption levels this side offers (TCLicenseManager mask). */
	public void setEncryptionFlags(int eflags)
	{
		_eflags = eflags;
	}

	public void setLoopback()
	{
		_loopback = true;
	}

	public void setInProtocol(int protocol)
	{
		dom_protocol = protocol;
		if (_ctx != null)
			_ctx.setProtocol(protocol);
	}

	public void setOutProtocol(int protocol)
	{
		_outProtocol = protocol;
	}

	public void setELevel(int level)
	{
		_elevel = level;
	}

	public int getELevel()
	{
		return _elevel;
	}

	/** Link-level encryption has been negotiated for this session. */
	public void setLLE()
	{
		_lleOn = true;
	}

	/** User data longer than this is sent compressed (the profile's CompressionLimit). */
	public int getCompressionThreshold()
	{
		if (_session == null || _session.getSessionProfile() == null)
			return Integer.MAX_VALUE;
		return _session.getSessionProfile().getCompressionLimit();
	}

	public DataOutputStream get_output_stream()
	{
		return _ostream;
	}

	public DataInputStream get_input_stream()
	{
		return _istream;
	}

	public void set_invoker(InvokeSvc invoker)
	{
		_invoker = invoker;
	}

	public InvokeSvc get_invoker()
	{
		return _invoker;
	}

	/** The address of the remote domain's end of the connection. */
	public InetAddress getIAddress()
	{
		return _ip;
	}

	public void set_authtype(int type)
	{
		_authtype = type;
	}

	/**
	 * Prepares the application keys of the remote domain's requests: with a custom key class its
	 * generator must load. Returns -1 when it does not.
	 */
	public int setUpTuxedoAAA()
	{
		if (_appKeyType != ConfigUtils.APPKEY_TY_CUSTOM)
			return 0;
		TJASecurityService sec = TJASecurityService.getInstance();
		if (sec != null)
		{
			_appKeyGenerator = sec.getAppKeyGenerator("CUSTOM", _customAppKeyClass,
				_customAppKeyClassParam, _allowAnonymous, _dfltAppKey);
		}
		return (_appKeyGenerator == null) ? -1 : 0;
	}

	public void set_rcv_place(rdsession rcv)
	{
		_rcv = rcv;
	}

	/** Queue operations come with issue 10; nothing to decide for the session until then. */
	public void dmqDecision()
	{
		// TODO issue 10: 001_com transactions, queues and conversations
	}

	public TuxXidRply getUnknownRplyObj()
	{
		return _unknownXidRply;
	}

	public Timer get_TimeService()
	{
		return _timer;
	}

	public long get_BlockTime()
	{
		return _blockTime;
	}

	public static void printDump(String label, byte[] b)
	{
		new TDumpByte().printDump(label, b);
	}

	public String toString()
	{
		return "dsession(" + _uid + ", " + desired_name + " -> " + getRemoteDomainId()
			+ (is_term ? ", terminated" : (is_connected ? ", connected" : "")) + ")";
	}
}
