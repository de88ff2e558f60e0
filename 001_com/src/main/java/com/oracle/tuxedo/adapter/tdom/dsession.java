package com.oracle.tuxedo.adapter.tdom;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.intf.TCAppKey;
import com.bea.core.jatmi.intf.TCAuthenticatedUser;
import com.bea.core.jatmi.internal.TuxedoXid;
import com.oracle.tuxedo.adapter.TimerEventManager;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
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
import com.oracle.tuxedo.adapter.tja.TJATransactionService;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.security.Principal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.resource.spi.XATerminator;
import javax.security.auth.login.LoginException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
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
import weblogic.wtc.jatmi.UserRec;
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
 * 1 service request (service name, flags, request id, request buffer; with CredentialPolicy GLOBAL
 * the name of the calling user, see appKeyOf for the serving side), 2 reply (tpurcode, reply
 * buffer), 3 failed reply (diagnostic = tperrno; with TPESVCFAIL/TPESVCERR also tpurcode and
 * buffer), 30 keep-alive request and 31 its answer. The request id ties a reply to its call.
 * A request of a transaction carries its global transaction id (the tranid of the control block).
 * Queues: 4 enqueue (service = queue space, queue name, correlation id, the message) answered by 2
 * with the message id, 5 dequeue (queue space, queue name, message id and correlation id wanted
 * or none, info 1 = wait for a message, 2 = peek) answered by 2 with the message, its message id
 * and correlation id; a queue failure is 3 with TPEDIAGNOSTIC and the queue diagnostic in errdetail.
 * Transactions, by tranid: 7 prepare, 9 commit (one-phase when the branch was not prepared), 11
 * roll back, answered by 8 ready, 10 done (committed, or rolled back as asked; info 8 heuristic mix,
 * 0x10 heuristic hazard), 12 rolled back instead (diagnostic TPETIME when the branch timed out) or
 * 24 read-only.
 * Conversations, by the request id of the connect: 25 connect (service, TPSENDONLY or TPRECVONLY,
 * data), 26 send (data; TPRECVONLY in the flags passes control), 27 disconnect, 28 end of the
 * conversational service (diagnostic 0, TPESVCFAIL, TPESVCERR or the tperrno of a refused connect;
 * tpurcode, data).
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
	static final int OP_ENQUEUE = 4;
	static final int OP_DEQUEUE = 5;
	static final int OP_PREPARE = 7;
	static final int OP_READY = 8;
	static final int OP_COMMIT = 9;
	static final int OP_DONE = 10;
	static final int OP_ROLLBACK = 11;
	static final int OP_ROLLEDBACK = 12;
	static final int OP_RDONLY = 24;
	static final int OP_CONNECT = 25;
	static final int OP_CONV_SEND = 26;
	static final int OP_CONV_DISCON = 27;
	static final int OP_CONV_END = 28;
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
	private static final int TPNOBLOCK = 0x01;
	private static final int TPSENDONLY = 0x800;
	private static final int TPRECVONLY = 0x1000;
	private static final int TPEV_DISCONIMM = 0x01;
	private static final int TPEV_SVCERR = 0x02;
	private static final int TPEV_SVCFAIL = 0x04;
	private static final int TPEV_SVCSUCC = 0x08;
	private static final int TPEV_SENDONLY = 0x20;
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

	/* transaction verbs sent, waiting for their answers, by transaction */
	private final HashMap<Txid, XaWait> _xaWaits = new HashMap<Txid, XaWait>();
	/* open conversations by the request id of their connect */
	private final HashMap<Integer, SessionConversation> _convs = new HashMap<Integer, SessionConversation>();
	/* the branches of remote transactions prepared here, over all sessions */
	private static final HashSet<Xid> _preparedInbound = new HashSet<Xid>();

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
		Xid xid = null;
		TxCallEntry tx = null;

		CallEntry(SessionCallDescriptor cd, ReplyQueue rq, TuxedoAsyncReply async, boolean sync)
		{
			this.cd = cd;
			this.rq = rq;
			this.async = async;
			this.sync = sync;
		}
	}

	/** A transaction verb sent: the reply object its answer goes to and its timer. */
	private static final class XaWait
	{
		final TuxXidRply rply;
		TimerTask timeout = null;

		XaWait(TuxXidRply rply)
		{
			this.rply = rply;
		}
	}

	/**
	 * One conversation opened by tpconnect on this session: the messages of the other side queue
	 * here until tprecv takes them; the side that has control sends.
	 */
	final class SessionConversation implements Conversation
	{
		final int cd;
		private final LinkedBlockingQueue<tfmh> in = new LinkedBlockingQueue<tfmh>();
		private volatile boolean control;
		private volatile boolean ended = false;

		SessionConversation(int cd, boolean control)
		{
			this.cd = cd;
			this.control = control;
		}

		public void tpsend(TypedBuffer data, int flags) throws TPException, TPReplyException
		{
			if (ended)
				throw new TPException(TPException.TPEBADDESC, "Conversation has ended");
			for (Iterator<tfmh> it = in.iterator(); it.hasNext();)
			{
				tfmh m = it.next();
				if (((TdomTcb) m.tdom.body).get_opcode() != OP_CONV_SEND)
				{
					// the other side has ended the conversation
					end();
					throw event(m);
				}
			}
			if (!control)
				throw new TPException(TPException.TPEPROTO, "The other side has control of the conversation");
			send(new TdomTcb(OP_CONV_SEND, cd, flags & TPRECVONLY, null), data);
			if ((flags & TPRECVONLY) != 0)
				control = false;
		}

		public Reply tprecv(int flags) throws TPException, TPReplyException
		{
			if (ended)
				throw new TPException(TPException.TPEBADDESC, "Conversation has ended");
			if (control)
				throw new TPException(TPException.TPEPROTO, "This side has control of the conversation");
			tfmh m;
			try
			{
				if ((flags & TPNOBLOCK) != 0)
					m = in.poll();
				else if ((flags & TPNOTIME) != 0 || _blockTime <= 0)
					m = in.take();
				else
					m = in.poll(_blockTime, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException ie)
			{
				Thread.currentThread().interrupt();
				throw new TPException(TPException.TPGOTSIG);
			}
			if (m == null)
				throw new TPException(((flags & TPNOBLOCK) != 0) ? TPException.TPEBLOCK : TPException.TPETIME);
			TdomTcb tdom = (TdomTcb) m.tdom.body;
			if (tdom.get_opcode() != OP_CONV_SEND)
			{
				end();
				throw event(m);
			}
			TuxedoReply r = new TuxedoReply((m.user == null) ? null : ((UserTcb) m.user.body).user_data, 0, null);
			if ((tdom.get_flags() & TPRECVONLY) == 0)
				return r;
			control = true;
			throw new TPReplyException(TPException.TPEEVENT, 0, 0, 0, r, TPEV_SENDONLY);
		}

		public void tpdiscon() throws TPException
		{
			if (ended)
				throw new TPException(TPException.TPEBADDESC, "Conversation has ended");
			end();
			send(new TdomTcb(OP_CONV_DISCON, cd, 0, null), null);
		}

		/**
		 * The end of the conversation by the other side: an event (disconnect, end of the service)
		 * or, for a refused connect or a lost session, the failure.
		 */
		private TPException event(tfmh m)
		{
			TdomTcb tdom = (TdomTcb) m.tdom.body;
			int diag = tdom.get_diagnostic();
			TuxedoReply r = new TuxedoReply((m.user == null) ? null : ((UserTcb) m.user.body).user_data,
				tdom.getTpurcode(), null);
			int revent = 0;
			if (tdom.get_opcode() == OP_CONV_DISCON)
				revent = TPEV_DISCONIMM;
			else if (tdom.get_opcode() == OP_CONV_END)
				revent = (diag == 0) ? TPEV_SVCSUCC : (diag == TPException.TPESVCFAIL) ? TPEV_SVCFAIL
					: (diag == TPException.TPESVCERR) ? TPEV_SVCERR : 0;
			if (revent == 0)
				return new TPException(diag == 0 ? TPException.TPESYSTEM : diag, "Conversation failed");
			return new TPReplyException(TPException.TPEEVENT, 0, tdom.getTpurcode(), 0, r, revent);
		}

		void send(TdomTcb tdom, TypedBuffer data) throws TPException
		{
			tfmh msg = new tfmh(1);
			msg.tdom = new tcm(tcm.TDOM, tdom);
			if (data != null)
				msg.user = new tcm(tcm.USER, new UserTcb(data));
			send_tfmh(msg);
		}

		void arrived(tfmh msg)
		{
			in.add(msg);
		}

		void end()
		{
			ended = true;
			synchronized (_convs)
			{
				_convs.remove(Integer.valueOf(cd));
			}
		}

		public String toString()
		{
			return "SessionConversation(" + cd + ")";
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

		try
		{
			do_connect();
		}
		catch (TPException tpe)
		{
			// a failed handshake closes its socket, so the accepting side's read ends
			if (_socket != null)
			{
				try
				{
					_socket.close();
				}
				catch (IOException ignore)
				{
				}
			}
			throw tpe;
		}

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
		// 8: a branch is committed in one phase when asked (see answerTransactionRequest)
		setSessionFeatures(_session.getLocalAccessPoint().getFeatures() | 8);
		setInProtocol(protocol);

		try
		{
			/* the init message: who we are, what we speak and what we offer */
			tfmh msg = new tfmh(1);
			TdomTcb tdom = new TdomTcb(OP_INIT, 0, 0, null);
			msg.tdom = new tcm(tcm.TDOM, tdom);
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

			if (security_type != ConfigUtils.SEC_NONE)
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
			throw new TPException(TPException.TPESYSTEM, "Unable to setup authentication and auditing");
		}

		rdsession myRecvSession = new rdsession(dom_ostream, this, get_invoker(), dom_protocol, ldn,
			get_TimeService(), getUnknownRplyObj(), TJAService.canUseBetaFeatures());
		myRecvSession.set_BlockTime(get_BlockTime());
		myRecvSession.setSessionReference(this);

		_ctx.setState(ConnectionContext.CTX_ESTABLISHED);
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
			_session.updateSessionState(DMSession.ACTIVE);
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
		msg.user = new tcm(tcm.USER, new UserTcb(ca));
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

		if (security_type == ConfigUtils.SEC_DM_PW && _dmpw == null)
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/do_authenticate/10/");
			throw new TPException(TPException.TPESYSTEM, "Security is DM_PW but no password pair is set");
		}
		if (security_type == ConfigUtils.SEC_APP_PW && lpwd == null)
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
		if (security_type == ConfigUtils.SEC_APP_PW)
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
		msg.tdom = new tcm(tcm.TDOM, tdom);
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
				msg.user = new tcm(tcm.USER, new UserTcb(ca));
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
		CallEntry ce = send_request(new TdomTcb(OP_REQUEST, 0, flags, svc), data, xid, null, null, true, 0);
		tfmh rply = await(ce, ((flags & TPNOTIME) != 0) ? 0 : callTimeout(timeout), svc);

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

		long wait = ((flags & TPNOTIME) != 0) ? 0 : callTimeout(timeout);
		CallEntry ce = send_request(new TdomTcb(OP_REQUEST, 0, flags, svc), data, xid, rply, async, false, wait);

if (doTraceLevel2) ntrace.doTrace("]/dsession/tprplycall/10/" + ce.cd);
		return ce.cd;
	}

	/**
	 * Opens a conversation with a conversational service of the remote domain; with TPSENDONLY
	 * this side has control first, with TPRECVONLY the service has.
	 */
	public Conversation tpconnect(String svc, TypedBuffer data, int flags, Xid xid, int timeout,
		TuxedoConnection conn) throws TPException
	{
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
if (doTraceLevel2) ntrace.doTrace("[/dsession/tpconnect/" + svc + "/" + flags);

		if (svc == null || svc.length() == 0)
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/tpconnect/10/");
			throw new TPException(TPException.TPEINVAL, "No service name");
		}
		if (!get_is_connected())
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/tpconnect/20/");
			throw new TPException(TPException.TPESYSTEM, "Domain session is not connected");
		}
		int reqid = nextReqid();
		SessionConversation conv = new SessionConversation(reqid, (flags & TPSENDONLY) != 0);
		synchronized (_convs)
		{
			_convs.put(Integer.valueOf(reqid), conv);
		}
		TdomTcb tdom = new TdomTcb(OP_CONNECT, reqid, flags, svc);
		if (xid != null)
			tdom.set_tranid(xid.getGlobalTransactionId());
		try
		{
			conv.send(tdom, data);
		}
		catch (TPException tpe)
		{
			conv.end();
if (doTraceLevel2) ntrace.doTrace("*]/dsession/tpconnect/30/" + tpe.getMessage());
			throw tpe;
		}
if (doTraceLevel2) ntrace.doTrace("]/dsession/tpconnect/40/" + reqid);
		return conv;
	}

	/** Puts a message on a queue of the remote domain's queue space; returns its message id. */
	public byte[] tpenqueue(String qspace, String qname, EnqueueRequest ctl, TypedBuffer data,
		int flags, Xid xid, int timeout, TuxedoConnection conn) throws TPException
	{
if (ntrace.isTraceEnabled(2)) ntrace.doTrace("/dsession/tpenqueue/" + qspace + "/" + qname + "/" + flags);
		TdomTcb tdom = new TdomTcb(OP_ENQUEUE, 0, flags & ~TPNOREPLY, qspace);
		tdom.set_qname(qname);
		tdom.set_corrid(ctl == null ? null : ctl.getCorrid());
		tfmh rply = call_queue(tdom, data, xid, timeout);
		byte[] msgid = ((TdomTcb) rply.tdom.body).get_msgid();
		restoreTfmhToCache(rply);
		return msgid;
	}

	/**
	 * Takes a message off a queue of the remote domain's queue space (with doPeek it stays there):
	 * the one with msgid or corrid when given, else the first; doWait waits for one to come.
	 */
	public DequeueReply tpdequeue(String qspace, String qname, byte[] msgid, byte[] corrid,
		boolean doWait, boolean doPeek, int flags, Xid xid, int timeout, TuxedoConnection conn)
		throws TPException
	{
if (ntrace.isTraceEnabled(2)) ntrace.doTrace("/dsession/tpdequeue/" + qspace + "/" + qname + "/" + flags);
		TdomTcb tdom = new TdomTcb(OP_DEQUEUE, 0, flags & ~TPNOREPLY, qspace);
		tdom.set_qname(qname);
		tdom.set_msgid(msgid);
		tdom.set_corrid(corrid);
		tdom.set_info((doWait ? 1 : 0) | (doPeek ? 2 : 0));
		tfmh rply = call_queue(tdom, null, xid, timeout);
		TdomTcb t = (TdomTcb) rply.tdom.body;
		DequeueReply ret = new DequeueReply((rply.user == null) ? null : ((UserTcb) rply.user.body).user_data,
			t.get_msgid(), t.get_corrid());
		restoreTfmhToCache(rply);
		return ret;
	}

	/** Sends a queue request and waits for its answer; a failed one as TPException. */
	private tfmh call_queue(TdomTcb tdom, TypedBuffer data, Xid xid, int timeout) throws TPException
	{
		CallEntry ce = send_request(tdom, data, xid, null, null, true, 0);
		tfmh rply = await(ce, ((tdom.get_flags() & TPNOTIME) != 0) ? 0 : callTimeout(timeout), tdom.get_service());
		TdomTcb t = (TdomTcb) rply.tdom.body;
		if (t.get_opcode() == OP_FAIL)
		{
			int diag = t.get_diagnostic();
			int qdiag = (diag == TPException.TPEDIAGNOSTIC) ? t.get_errdetail() : 0;
			restoreTfmhToCache(rply);
			throw new TPException(diag, 0, 0, 0, qdiag, null);
		}
		return rply;
	}

	public Txid tpprepare(TuxXidRply rply, Xid xid, int timeout) throws TPException
	{
		return send_xa(OP_PREPARE, rply, xid, timeout);
	}

	/** Commits (commit true) or rolls back the transaction's branch in the remote domain. */
	public Txid tpcommit(TuxXidRply rply, Xid xid, int timeout, boolean commit) throws TPException
	{
		return send_xa(commit ? OP_COMMIT : OP_ROLLBACK, rply, xid, timeout);
	}

	/**
	 * Sends a transaction verb for the transaction's global id; its answer goes to rply under the
	 * returned Txid. An answer that has not come within timeout seconds, or that the end of the
	 * session cuts off, is made up as a failed reply (3).
	 */
	private Txid send_xa(int opcode, TuxXidRply rply, Xid xid, int timeout) throws TPException
	{
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
if (doTraceLevel2) ntrace.doTrace("[/dsession/send_xa/" + opcode + "/" + xid);

		if (xid == null || rply == null)
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/send_xa/10/");
			throw new TPException(TPException.TPEINVAL, "No transaction or reply object");
		}
		byte[] gtrid = xid.getGlobalTransactionId();
		final Txid txid = new Txid(gtrid);
		XaWait w = new XaWait(rply);
		synchronized (_xaWaits)
		{
			_xaWaits.put(txid, w);
		}
		TdomTcb tdom = new TdomTcb(opcode, 0, 0, null);
		tdom.set_tranid(gtrid);
		tfmh msg = new tfmh(1);
		msg.tdom = new tcm(tcm.TDOM, tdom);
		try
		{
			send_tfmh(msg);
		}
		catch (TPException tpe)
		{
			synchronized (_xaWaits)
			{
				_xaWaits.remove(txid);
			}
if (doTraceLevel2) ntrace.doTrace("*]/dsession/send_xa/20/" + tpe.getMessage());
			throw tpe;
		}
		if (timeout > 0 && _timer != null)
		{
			w.timeout = new TimerTask() {
				public void run()
				{
					xaAnswered(txid, failureTfmh(0, TPException.TPETIME), false);
				}
			};
			try
			{
				_timer.schedule(w.timeout, timeout * 1000L);
			}
			catch (IllegalStateException ise)
			{
				w.timeout = null;
			}
		}
if (doTraceLevel2) ntrace.doTrace("]/dsession/send_xa/30/" + txid);
		return txid;
	}

	/** An answer to a transaction verb came from the remote domain. */
	void xaReplyArrived(tfmh msg)
	{
		xaAnswered(new Txid(((TdomTcb) msg.tdom.body).get_tranid()), msg, true);
	}

	/**
	 * Hands the answer to the reply object of the verb; one nobody waits for goes, when it came
	 * from the remote domain, to the unknown-Xid reply object (OatmialUnknownXidHandler).
	 */
	private void xaAnswered(Txid txid, tfmh msg, boolean fromWire)
	{
		XaWait w;
		synchronized (_xaWaits)
		{
			w = _xaWaits.remove(txid);
		}
		if (w != null)
		{
			if (w.timeout != null)
				w.timeout.cancel();
			w.rply.add_reply(this, txid, msg);
		}
		else if (fromWire && getUnknownRplyObj() != null)
		{
			getUnknownRplyObj().add_reply(this, txid, msg);
		}
	}

	/**
	 * The branch of a remote domain's transaction that the requests of this session join here: the
	 * global id with the session's name as branch qualifier, so the same on every connection.
	 */
	Xid inboundXid(byte[] gtrid) throws TPException
	{
		String bqual = (_session != null) ? _session.getSessionName() : desired_name;
		return new TuxedoXid(gtrid, String.valueOf(bqual).getBytes());
	}

	/**
	 * Answers a transaction verb of the remote domain (OatmialUnknownXidHandler calls it on a
	 * task): the branch is prepared, committed (in one phase when it was not prepared) or rolled
	 * back through the XATerminator of the adapter's container. A branch the container does not
	 * know had no work here: read-only or done. Any other message (an answer that
	 * came late) is only released.
	 */
	public void answerTransactionRequest(tfmh msg)
	{
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
		TdomTcb tdom = (TdomTcb) msg.tdom.body;
		int opcode = tdom.get_opcode();
		byte[] gtrid = tdom.get_tranid();
if (doTraceLevel2) ntrace.doTrace("[/dsession/answerTransactionRequest/" + tdom);
		restoreTfmhToCache(msg);
		if ((opcode != OP_PREPARE && opcode != OP_COMMIT && opcode != OP_ROLLBACK) || gtrid == null)
		{
if (doTraceLevel2) ntrace.doTrace("]/dsession/answerTransactionRequest/10/released");
			return;
		}

		XATerminator xat = TuxedoAdapterSupervisor.getInstance().getXATerminator();
		int answer;
		int diag = 0;
		int info = 0;
		Xid xid = null;
		boolean prepared;
		// one verb at a time: a rollback may come while the prepare of its branch still runs
		synchronized (_preparedInbound)
		{
			try
			{
				xid = inboundXid(gtrid);
				prepared = _preparedInbound.contains(xid);
				if (xat == null)
					throw new XAException(XAException.XAER_NOTA);
				if (opcode == OP_PREPARE)
				{
					answer = (xat.prepare(xid) == XAResource.XA_RDONLY) ? OP_RDONLY : OP_READY;
				}
				else if (opcode == OP_COMMIT)
				{
					xat.commit(xid, !prepared);
					answer = OP_DONE;
				}
				else
				{
					xat.rollback(xid);
					answer = OP_DONE;
				}
			}
			catch (TPException tpe)
			{
				answer = (opcode == OP_COMMIT) ? OP_FAIL : ((opcode == OP_PREPARE) ? OP_ROLLEDBACK : OP_DONE);
			}
			catch (XAException xae)
			{
				int ec = xae.errorCode;
				// the container's outcome may come as the cause of an XAException with no code
				if (xae.getCause() instanceof HeuristicMixedException)
					ec = XAException.XA_HEURMIX;
				else if (xae.getCause() instanceof HeuristicRollbackException)
					ec = XAException.XA_HEURRB;
				else if (xae.getCause() instanceof RollbackException)
					ec = XAException.XA_RBROLLBACK;
if (doTraceLevel2) ntrace.doTrace("/dsession/answerTransactionRequest/XAException " + ec);
				if (opcode == OP_ROLLBACK)
				{
					answer = OP_DONE;
					info = (ec == XAException.XA_HEURMIX || ec == XAException.XA_HEURCOM) ? 8
						: ((ec == XAException.XA_HEURHAZ) ? 0x10 : 0);
				}
				else if ((ec >= XAException.XA_RBBASE && ec <= XAException.XA_RBEND) || ec == XAException.XA_HEURRB)
				{
					answer = OP_ROLLEDBACK;
					if (ec == XAException.XA_RBTIMEOUT)
						diag = TPException.TPETIME;
				}
				else if (ec == XAException.XAER_NOTA)
				{
					answer = (opcode == OP_PREPARE) ? OP_RDONLY : OP_DONE;
				}
				else if (opcode == OP_PREPARE)
				{
					answer = OP_ROLLEDBACK;
				}
				else if (ec == XAException.XA_HEURMIX || ec == XAException.XA_HEURHAZ || ec == XAException.XA_HEURCOM)
				{
					answer = OP_DONE;
					info = (ec == XAException.XA_HEURMIX) ? 8 : ((ec == XAException.XA_HEURHAZ) ? 0x10 : 0);
				}
				else
				{
					// the coordinator sends the commit again
					answer = OP_FAIL;
					diag = TPException.TPERMERR;
				}
			}
			if (xid != null)
			{
				if (answer == OP_READY)
					_preparedInbound.add(xid);
				else if (answer != OP_FAIL)
					_preparedInbound.remove(xid);
			}
		}

		TdomTcb r = new TdomTcb(answer, 0, 0, null);
		r.set_tranid(gtrid);
		r.set_diagnostic(diag);
		r.set_info(info);
		tfmh rply = new tfmh(1);
		rply.tdom = new tcm(tcm.TDOM, r);
		try
		{
			send_tfmh(rply);
		}
		catch (TPException tpe)
		{
if (doTraceLevel2) ntrace.doTrace("/dsession/answerTransactionRequest/answer not sent: " + tpe.getMessage());
		}
if (doTraceLevel2) ntrace.doTrace("]/dsession/answerTransactionRequest/20/" + answer);
	}

	/**
	 * Cancels an outstanding call: its reply, when it comes, is thrown away, and its reply queue
	 * gets a made-up TPEBADDESC reply instead, so a tpgetrply of the call does not wait for ever.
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
		CallEntry ce = removeCall(((SessionCallDescriptor) cd).getReqid());
		if (ce != null && ce.rq != null)
			ce.rq.add_reply(this, ce.cd, failureTfmh(ce.cd.getReqid(), TPException.TPEBADDESC));
		if (ce == null)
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

	/** Milliseconds to wait for a reply: the transaction timeout (s) when given, else the block time. */
	private long callTimeout(int timeout)
	{
		return timeout > 0 ? timeout * 1000L : (_blockTime > 0 ? _blockTime : 0);
	}

	/**
	 * Sends one request (the control block tdom, its request id set here) and records the call
	 * (unless TPNOREPLY); a call of a transaction also as TxCallEntry in TJATransactionService.
	 * wait > 0 arms a timer that answers a call that is still outstanding with TPETIME.
	 */
	private CallEntry send_request(TdomTcb tdom, TypedBuffer data, Xid xid, ReplyQueue rq,
		TuxedoAsyncReply async, boolean sync, long wait) throws TPException
	{
		String svc = tdom.get_service();
		if (svc == null || svc.length() == 0)
		{
			throw new TPException(TPException.TPEINVAL, "No service name");
		}
		if (!get_is_connected())
		{
			throw new TPException(TPException.TPESYSTEM, "Domain session is not connected");
		}

		int reqid = nextReqid();
		tdom.set_reqid(reqid);
		final CallEntry ce = new CallEntry(new SessionCallDescriptor(reqid), rq, async, sync);
		boolean noreply = (tdom.get_flags() & TPNOREPLY) != 0;
		if (xid != null)
		{
			tdom.set_tranid(xid.getGlobalTransactionId());
			if (!noreply)
			{
				ce.xid = xid;
				ce.tx = new TxCallEntry(ce.cd, _rcv, rq, this);
				TJATransactionService.addTxCallToWaitReplyList(xid, ce.tx);
			}
		}
		if (!noreply)
		{
			synchronized (_calls)
			{
				_calls.put(Integer.valueOf(reqid), ce);
			}
		}

		tfmh msg = new tfmh(1);
		msg.tdom = new tcm(tcm.TDOM, tdom);
		if (data != null)
		{
			msg.user = new tcm(tcm.USER, new UserTcb(data));
		}
		// the priority applies to this request only
		_sndprio = 50;
		if (_credentialPolicy == ConfigUtils.GLOBAL)
			tdom.set_username(callerName());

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

	/** The name of the user TJASecurityService has for the calling thread; null when none. */
	private static String callerName()
	{
		TJASecurityService sec = TJASecurityService.getInstance();
		TCAuthenticatedUser u = (sec == null) ? null : sec.getUser();
		Object[] p = (u == null) ? null : u.getPrincipals();
		return (p != null && p.length > 0 && p[0] instanceof Principal) ? ((Principal) p[0]).getName() : null;
	}

	private int nextReqid()
	{
		synchronized (_calls)
		{
			int reqid = _nextReqid++;
			if (_nextReqid <= 0)
				_nextReqid = 1;
			return reqid;
		}
	}

	/** Waits for the reply of a synchronous call; wait 0 waits without end. */
	private tfmh await(CallEntry ce, long wait, String svc) throws TPException
	{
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
if (ntrace.isTraceEnabled(2)) ntrace.doTrace("/dsession/await/TPETIME/" + svc);
			throw new TPException(TPException.TPETIME, "Timed out waiting for the reply of " + svc);
		}
		return rply;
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
		if (ce != null && ce.tx != null)
		{
			TJATransactionService.deleteTxCallFromWaitReplyList(ce.xid, ce.tx);
		}
		return ce;
	}

	/** A failed reply with this diagnostic, made up here (timeout, session ended). */
	static tfmh failureTfmh(int reqid, int tperrno)
	{
		TdomTcb tdom = new TdomTcb(OP_FAIL, reqid, 0, null);
		tdom.set_diagnostic(tperrno);
		tfmh msg = new tfmh(1);
		msg.tdom = new tcm(tcm.TDOM, tdom);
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

	/** A message of the other side of a conversation; one of no open conversation is dropped. */
	void convArrived(tfmh msg)
	{
		SessionConversation conv;
		synchronized (_convs)
		{
			conv = _convs.get(Integer.valueOf(((TdomTcb) msg.tdom.body).get_reqid()));
		}
		if (conv != null)
			conv.arrived(msg);
		else
			restoreTfmhToCache(msg);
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
	 * session is gone, the connection is closed and, when notify is set and this is still the
	 * session's connection, the termination handler hears receiveTerminated (1).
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
			if (ce.tx != null)
				TJATransactionService.deleteTxCallFromWaitReplyList(ce.xid, ce.tx);
			deliver(ce, failureTfmh(ce.cd.getReqid(), TPException.TPESYSTEM));
			if (ce.rq != null && !queues.contains(ce.rq))
				queues.add(ce.rq);
		}
		for (int i = 0; i < queues.size(); i++)
		{
			queues.get(i).drop_session(this);
		}
		ArrayList<Txid> txids;
		synchronized (_xaWaits)
		{
			txids = new ArrayList<Txid>(_xaWaits.keySet());
		}
		for (int i = 0; i < txids.size(); i++)
		{
			xaAnswered(txids.get(i), failureTfmh(0, TPException.TPESYSTEM), false);
		}
		ArrayList<SessionConversation> convs;
		synchronized (_convs)
		{
			convs = new ArrayList<SessionConversation>(_convs.values());
		}
		for (int i = 0; i < convs.size(); i++)
		{
			convs.get(i).arrived(failureTfmh(convs.get(i).cd, TPException.TPESYSTEM));
		}

		ConnectionContext ctx = _ctx;
		// A context accepted but not yet matched to a session is closed by whoever accepted it.
		if (ctx != null && ctx.getSession() != null)
		{
			ctx.close(NetworkCM.CLOSE_FORCED);
		}

		if (wasConnected)
		{
			TuxedoLogger.logInformation(_module_name, "terminate", "Session with remote domain " + getRemoteDomainId() + " ended");
		}

		OnTerm handler = _termHandler;
		// a connection the session has already replaced (both sides connected at once) ends quietly
		if (notify && handler != null && (_session == null || _session.getDomainSession() == this))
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
				msg.tdom = new tcm(tcm.TDOM, new TdomTcb(OP_KEEPALIVE, 0, 0, null));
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

	/**
	 * The session configuration: security type, block time and compression from its profile, and
	 * through DMSession.setPolicies the ACL and credential policy and the application-key settings.
	 */
	public void setSession(DMSession session)
	{
		_session = session;
		if (session != null)
		{
			DMSessionProfile pro = session.getSessionProfile();
			if (pro != null)
			{
				String sec = pro.getSecurity();
				security_type = (sec == null) ? ConfigUtils.SEC_NONE : ConfigUtils.decideSecurity(sec);
				_blockTime = pro.getBlockTime();
				session.setPolicies(this);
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

	/**
	 * The application key a request of the remote domain made for user (null: none) runs with:
	 * with ACL policy GLOBAL and a custom key class, the key of the record its generator gives for
	 * the user; else, and when it gives none, the remote access point's default key.
	 */
	int appKeyOf(String user)
	{
		TJASecurityService sec = TJASecurityService.getInstance();
		if (_aclPolicy != ConfigUtils.GLOBAL || user == null || _appKeyGenerator == null || sec == null)
			return _dfltAppKey;
		try
		{
			UserRec rec = _appKeyGenerator.getTuxedoUserRecord(sec.impersonate(user));
			return (rec == null) ? _dfltAppKey : rec.getAppKey();
		}
		catch (LoginException le)
		{
if (ntrace.isTraceEnabled(2)) ntrace.doTrace("/dsession/appKeyOf/" + user + ": " + le);
			return _dfltAppKey;
		}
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

	/**
	 * Nothing to decide: queue operations go out as requests of the session like service calls
	 * (see the class comment).
	 */
	public void dmqDecision()
	{
	}

	/** Where answers to transaction verbs nobody waits for go (the adapter's one when none is given). */
	public TuxXidRply getUnknownRplyObj()
	{
		return (_unknownXidRply != null) ? _unknownXidRply : TJAService.getUnknownTxidRply();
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
