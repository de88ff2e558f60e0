/*
 * Accepts an incoming domain connection on the responder side. do_accept reads the peer's init
 * header and checks its protocol level, then matches the sending domain against the configured
 * DMSession entries. It detects a connection made back to this process by its own initiator and
 * replies with the negotiated encryption flags. It then may run a Diffie-Hellman link-level
 * encryption exchange and a token-based authentication loop, picking message framing by protocol
 * level, before attaching an rdsession to read traffic and marking the session active. tpinit is
 * the synchronized public entry that refuses reuse, terminated or connector-side objects before
 * calling do_accept.
 */
package com.oracle.tuxedo.adapter.tdom;

import com.bea.core.jatmi.common.ntrace;
import com.bea.core.jatmi.internal.TCLicenseManager;
import com.oracle.tuxedo.adapter.config.DMLocalAccessPoint;
import com.oracle.tuxedo.adapter.config.DMRemoteAccessPoint;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.config.DMSessionProfile;
import com.oracle.tuxedo.adapter.config.EndPointGroup;
import com.oracle.tuxedo.adapter.config.PasswordPair;
import com.oracle.tuxedo.adapter.net.ConnectionContext;
import com.oracle.tuxedo.adapter.tja.TJAService;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Timer;

import weblogic.wtc.gwt.atntdom80;
import weblogic.wtc.jatmi.EngineSecError;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TdomTcb;
import weblogic.wtc.jatmi.TuxXidRply;
import weblogic.wtc.jatmi.TypedCArray;
import weblogic.wtc.jatmi.UserTcb;
import weblogic.wtc.jatmi.atn;
import weblogic.wtc.jatmi.atncredtdom;
import weblogic.wtc.jatmi.atnctxtdom;
import weblogic.wtc.jatmi.atntdom65;
import weblogic.wtc.jatmi.tcm;
import weblogic.wtc.jatmi.tfmh;
import weblogic.wtc.jatmi.tplle;

/**
 * Each constructor forwards its arguments to the matching dsession constructor and adds the
 * beta-feature flag read from TJAService when the object is built.
 */
public final class ResponderSession extends dsession
{

	public ResponderSession(Timer tsd, java.net.InetAddress ip, int port, int myUid, TuxXidRply anXidRply)
	{
		super(tsd, ip, port,myUid, anXidRply, TJAService.canUseBetaFeatures());
	}

	public ResponderSession(Timer tsd, java.net.InetAddress ip, int port,
		weblogic.wtc.jatmi.atn gssimpl, int myUid, TuxXidRply anXidRply)
	{
		super(tsd, ip, port, gssimpl,myUid, anXidRply, TJAService.canUseBetaFeatures());
	}

	public ResponderSession(Timer tsd,
		EndPointGroup[] epgs, atn gssimpl, InvokeSvc invoke, int myUid, TuxXidRply anXidRply)
	{
		super(tsd, epgs, gssimpl, invoke,myUid, anXidRply, TJAService.canUseBetaFeatures());
	}

	public ResponderSession(Timer tsd,
		java.net.InetAddress ip, int port, atn gssimpl, InvokeSvc invoke, int myUid, TuxXidRply anXidRply)
	{
		super(tsd, ip, port, gssimpl ,invoke,myUid, anXidRply, TJAService.canUseBetaFeatures());
	}

	/**
	 * Unlike the other constructors this one takes an already accepted socket, so an IOException
	 * from the superclass propagates to the caller.
	 */
	public ResponderSession(Timer tsd,
		java.net.Socket tdom_socket, atn gssimpl, InvokeSvc invoke, int myUid, TuxXidRply anXidRply)
	throws java.io.IOException
	{
		super(tsd, tdom_socket, gssimpl, invoke , myUid, anXidRply, TJAService.canUseBetaFeatures());
	}

	/**
	 * do the work: perform authentication procedures
	 * get all capabilities, etc.
	 */

	private DMSession do_accept(DMSession sa[])
	throws TPException
	{
		// do_accept returns the DMSession whose remote access point id matches the peer's sending
		// domain, or throws TPException at the first failed step; every failure path writes a
		// distinct numbered trace exit before throwing.
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);
	if (doTraceLevel2) ntrace.doTrace("[/ResponderSession/do_accept/");

		DMSession found_rdom = null;
		DMSession session = null;
		dsession exist_session = null;
		byte[] send_buf=null;
		byte[] recv_buf=null;
		int opcode = 0;
		// Starts at 1 so the token loop runs at least once; gssAcceptSecContext later sets it, 0
		// ending the loop and -1 meaning rejection.
		int more_work = 1;
		atncredtdom mygsscred = null;
		atnctxtdom mygssctx = null;

		TypedCArray myuserdata = null;
		tcm user = null;

		// Set when an older session to the same address must be replaced but security is on, so
		// the old one stays in place until authentication succeeds.
		boolean postpone_drop = false;

		String rapId = null;
		TJAService.getInstance();
		boolean loopback = false;

		DataOutputStream dom_ostream = get_output_stream();
		DataInputStream  dom_istream = get_input_stream();

		// The first frame is read with the 6.5 framing because the peer's protocol is not known
		// yet; any nonzero result from the read is treated as failure.
		tfmh initmsg = new tfmh(1);
		String ldn;
			try
			{
				/* get the initialization header */
				if (initmsg.read_dom_65_tfmh(dom_istream, 10) != 0)
				{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/10/");
					throw new TPException(TPException.TPEINVAL, "Could not read message from remote domain");
				}

				/* the checks should be done on the versions of the protocol */
				TdomTcb inittdom = (TdomTcb)(initmsg.tdom.body);
				// The opening message must be OP_INIT; anything else ends the accept.
				if (inittdom.get_opcode() != OP_INIT)
				{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/20/");
					throw new TPException(TPException.TPEINVAL, "Invalid opcode");
				}

				// The inbound protocol is recorded now, but the outbound one only after the init
				// reply has been written.
				int protocol = inittdom.get_dom_protocol();
				setInProtocol(protocol);
				setSessionFeatures(inittdom.getFeaturesSupported());
				// o_release is the low five bits of protocol; for example protocol 12 gives 12 and
				// is refused, while 15 gives 15 and passes, as would any release of 13 or above
				// other than 14.
				int o_release = (protocol & 0x1f);
				if (((o_release < 13) || (o_release == 14)) && 
					((protocol & 0x7fffffe0 & 0x10) == 0))
				{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/30/");
					throw new TPException(TPException.TPEINVAL, "ERROR: Protocol level " + protocol + " is not supported!");
				}

				String sending_domain = inittdom.get_sending_domain();

if (doTraceLevel2) ntrace.doTrace("sending_domain = " + sending_domain);

				/* Find the session configured for the sending domain */
				int lcv;
				// Linear search on the remote access point id; the first match wins, and with no
				// match found_rdom stays null.
				for (lcv = 0; lcv < sa.length; lcv++) {
					rapId = sa[lcv].getRemoteAccessPoint().getAccessPointId();
					if (rapId.equals(sending_domain)) {
						found_rdom = sa[lcv];
						break;
					}
				}

				if (found_rdom == null)
				{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/40/");
					throw new TPException(TPException.TPEPROTO, "Unknown remote domain " + sending_domain);
				}

				// an active loopback session must not be disrupted
				if (found_rdom.isSessionActive() && found_rdom.isLoopback()) {
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/45/");
					throw new TPException(TPException.TPEPROTO, "Can not disrupt an existing loopback session(" + sending_domain + ").");
				}

if (doTraceLevel2) ntrace.doTrace("Receive ACALL1, remote domain = " + sending_domain);

				// The matched session is bound to this object before the loopback test and the
				// context updates below.
				setSession(found_rdom);

				// Detect a connection made by our own initiator to ourselves (loopback)
				ConnectionContext myCtx = getConnectionContext();
				ConnectionContext tmpCtx;
				// Loopback is only considered when the matched session is not active and holds an
				// initiator context; it is detected when that initiator's local port and host
				// equal this connection's remote port and host, e.g. an initiator bound to local
				// port 40000 on host A matches an accepted socket whose remote end is A:40000.
				if ((tmpCtx = found_rdom.getConnectionContext()) != null
				  && !found_rdom.isSessionActive()
				  && tmpCtx.isInitiatorContext())
				{
					int p1 = tmpCtx.getLocalPortNumber();
					int p2 = myCtx.getRemotePortNumber();
					String h1 = tmpCtx.getLocalHost();
					String h2 = myCtx.getRemoteHost();
if (doTraceLevel2) {
					ntrace.doTrace("local port = " + p1 + ", remote port = " + p2);
					ntrace.doTrace("local host = " + h1 + ", remote host = " + h2);
}
					if (p1 == p2 && h1.equals(h2))
					{
						loopback = true;
					 	setLoopback();

if (doTraceLevel2) ntrace.doTrace("loopback detected");
					}
				}

				// On loopback the initiator's context is kept and this connection is added as the
				// accept context; otherwise this connection replaces the session's context and the
				// state steps CONNECTING then CONNECTED, with any failure only traced.
				if (loopback) {
					found_rdom.setAcceptContext(myCtx);
				}
				else {
					found_rdom.setConnectionContext(myCtx);
					try {
						found_rdom.updateSessionState(DMSession.CONNECTING);
						found_rdom.updateSessionState(DMSession.CONNECTED);
					}catch(TPException tpe) {
						// Session may be down; ignore
if (doTraceLevel2) ntrace.doTrace("TPException: " + tpe.getMessage());
					}
				}

				// The invoker is tied to the matched session so inbound requests run against its
				// configuration.
				TuxedoInvoke invoker = new TuxedoInvoke(found_rdom);
				set_invoker(invoker);

				if (!loopback) {
					// An existing transport session for this remote domain is accepted only from
					// the same address; a different address is refused. Without security the old
					// one is dropped at once, otherwise the swap waits until after authentication.
					exist_session = (dsession)found_rdom.getTsession(false);
					if (exist_session != null) {
						if (!exist_session.getIAddress().equals(this.getIAddress()))
						{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/50/");
							throw new TPException(TPException.TPEPROTO, "Got a connection from a remote domain that I am already connected to: " + sending_domain);
						}
						// Without security the old session is dropped now, otherwise after authentication
						if (get_sess_sec() == 0)
						{
							exist_session._dom_drop();
						}
						else
						{
							postpone_drop = true;
						}
					}

					if (!postpone_drop)
					{
					found_rdom.setTsession(this);
					}
				}
				else {
					found_rdom.setAcceptTsession(this);
				}

				DMLocalAccessPoint ldom = found_rdom.getLocalAccessPoint(); // local access point
				DMRemoteAccessPoint rdom = found_rdom.getRemoteAccessPoint(); // remote access point
				DMSessionProfile pro = found_rdom.getSessionProfile(); // profile parameters (direction, security, etc)
				// A peer at protocol 13 or lower is only accepted when the profile allows
				// interoperation.
				if ((protocol <= 13) && (!pro.getInteroperate()))
				{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/60/");
					throw new TPException(TPException.TPESYSTEM, "Use Interoperate option to interoperate with sites older than Tuxedo 7.1");
				}

				ldn = ldom.getAccessPointId(); // Local domain name for the local access point
				rdom.getAccessPointName(); // remote domain's name
				ldom.getAccessPointName(); // local domain's name

				int eflags;
				// when using the SSL transport, no need
				// for LLE Diffie-Hellman handshake
				if (ldom.useSSL()) {
					eflags = 1;
				}
				else {
					eflags = TCLicenseManager.acceptEncryptionLevel(protocol,
						pro.getMinEncryptBits(),
						pro.getMaxEncryptBits(),
						inittdom.get_lle_flags());
				}

if (doTraceLevel2) ntrace.doTrace("eflags = " + eflags +
						   ", protocol = " + protocol +
						   ", min = " + pro.getMinEncryptBits() +
						   ", max = " + pro.getMaxEncryptBits() +
						   ", lle = " + inittdom.get_lle_flags());

				if (eflags <= 0)
				{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/70/");
					throw new TPException(TPException.TPEINVAL, "Link level encryption negotiation failure" + inittdom.get_lle_flags());
				}

				// set keepalive parameters.
				setKeepAlive(pro.getKeepAlive());
				setKeepAliveWait(pro.getKeepAliveWait());

				/* let the other domain know we like it */

				tfmh rplymsg = new tfmh(1);
				// The reply echoes the request id of the init message and carries the session
				// security type and the chosen encryption flags.
				TdomTcb rplytdom = new TdomTcb(OP_INIT_RPLY, inittdom.get_reqid(), 0 /* accept rply*/, null);
				rplymsg.tdom = new tcm(tcm.TDOM, rplytdom);

				set_local_domain_name(ldn);
				rplytdom.set_security_type(get_sess_sec());
				rplytdom.set_lle_flags(eflags);
				// Written with the 6.5 framing and Integer.MAX_VALUE where later writes pass
				// getCompressionThreshold().
				if (rplymsg.write_dom_65_tfmh(dom_ostream, ldn, 10, Integer.MAX_VALUE) != 0)
				{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/80/");
					throw new TPException(TPException.TPEPROTO, "Could not get authorization parameters from remote domain");
				}

				// From here on outbound messages use the peer's protocol.
				setOutProtocol(protocol);

if (doTraceLevel2) ntrace.doTrace("...send ACALL1_RPLY to remote");

				// Encryption exchange: read the peer's first key packet, answer it, then finish.
				// Peers at 13 or lower keep the 6.5 framing; newer peers use read_tfmh, and
				// rplytdom is replaced by the received header.
				if (eflags != 1)
				{
if (doTraceLevel2) ntrace.doTrace("/ResponderSession/do_accept/do LLE protocol");
					/* do our link level encryption */
					if (protocol <= 13)
					{
if (doTraceLevel2) ntrace.doTrace("/ResponderSession/do_accept/use R65 release protocol");
						if (rplymsg.read_dom_65_tfmh(dom_istream, 13) != 0)
						{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/90/");
							throw new TPException(TPException.TPEPROTO, "Could not get authorization parameters from remote domain");
						}
					}
					else
					{
if (doTraceLevel2) ntrace.doTrace("/ResponderSession/do_accept/use R80 release protocol");
						if (rplymsg.read_tfmh(dom_istream) != 0)
						{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/100/");
							throw new TPException(TPException.TPEPROTO, "Could not get authorization parameters from remote domain");
						}
						rplytdom = (TdomTcb) rplymsg.tdom.body;
					}
					// The received header must carry OP_LLE.
					if (rplytdom.get_opcode() != OP_LLE)
					{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/110/");
						throw new TPException(TPException.TPEINVAL, "Invalid opcode");
					}

if (doTraceLevel2) ntrace.doTrace("/ResponderSession/do_accept/...recv LLE");

					myLLE = new tplle();

					tcm rcv_user = rplymsg.user;
					UserTcb rcv_tcb = (UserTcb) rcv_user.body;
					TypedCArray tmp_ca = (TypedCArray)rcv_tcb.user_data;
					recv_buf = tmp_ca.carray;
					int recv_size = recv_buf.length;

if (doTraceLevel2) ntrace.doTrace("recv size = " + recv_size);

					// Sizing loop: a negative return -n from crypKeyeTwo asks for n bytes, so a
					// first call returning -4096 leads to a second call with a 4096-byte buffer; a
					// positive return is the byte count to send and 0 is a failure.
					int send_size = 2048;
					lcv = -1;
					// a negative result gives the buffer size needed
					while (lcv < 0)
					{
if (doTraceLevel2) ntrace.doTrace("/ResponderSession/do_accept/lle buffer " + send_size);

						send_buf = new byte[send_size];
						lcv = myLLE.crypKeyeTwo(eflags, recv_buf, send_buf, 0);
						if (lcv < 0)
							send_size = -lcv;
					}
					//  throw an exception if we get a zero return!
					if (lcv == 0)
					{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/120/");
						throw new TPException(TPException.TPESYSTEM, "Unable to generate second diffie-hellman packet");
					}
					else
					{
						// The header records the buffer size, while the user data send size is the
						// byte count returned by crypKeyeTwo.
						rplytdom.setLLELength(send_size);
						rplytdom.setSendSecPDU(send_buf, send_size);

						myuserdata = new TypedCArray();
						user = new tcm(tcm.USER, new UserTcb(myuserdata));
						myuserdata.carray = send_buf;
						rplymsg.user = user;
						myuserdata.setSendSize(lcv);
						rplytdom.set_opcode(OP_LLE_RPLY);

						//return an error if write fails!
						if (protocol <= 13)
						{
						if (rplymsg.write_dom_65_tfmh(dom_ostream, ldn, 13, getCompressionThreshold()) != 0)
							{
								if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/130/");
								throw new TPException(TPException.TPESYSTEM, "Unable to generate second diffie-hellman packet");
							}
						}
						else
						{
							if (rplymsg.write_tfmh(dom_ostream, getCompressionThreshold()) != 0)
							{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/140/");
							throw new TPException(TPException.TPESYSTEM, "Unable to generate second diffie-hellman packet");
							}
						}

if (doTraceLevel2) ntrace.doTrace("/ResponderSession/do_accept/...send LLE_RPLY");

						// The finish result is mapped to an encryption level; result 3 sets level
						// 1 and discards myLLE, so the context then receives a null LLE object.
						// Any unlisted result is an error.
						switch (myLLE.crypFinishTwo())
						{
							case 3: setELevel(1); myLLE = null; break;
							case 4: setELevel(2); break;
							case 5: setELevel(32); break;
							case 6: setELevel(4); break;
							default:
								myLLE = null;
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/150");
									throw new TPException(TPException.TPESYSTEM, "ERROR: Unexpected link level encryption failure");
						}

						// Level and LLE object are copied to the connection context only after the
						// handshake has completed.
						setLLE();
						_ctx.setElevel(getELevel());
						_ctx.setLLE(myLLE);
					}
				}

				/* authenticate the remote domain */
				if (security_type != 0)
				{
					DomainPassword dmpw = null;
					if (security_type == 2)
					{
						dmpw = _session.getDomainPassword(1);
						if (dmpw == null)
						{
							Object[] objs = new Object[1];
							objs[0] = _session.getSessionName();
							TuxedoLogger.logFatal("ResponderSession", "do_accept", "TJA_0065", objs);
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/160/");
							throw new TPException(TPException.TPESYSTEM, "Security is DM_PW for session " + _session.getSessionName() + ", but password pair is not configured.");
						}
						setDomainPassword(dmpw);
					}
					else if (get_sess_sec() == 1)
					{
						String apasswd = _session.getApplicationPassword();
						if (apasswd == null)
						{
							Object[] objs = new Object[1];
							objs[0] = _session.getSessionName();
							TuxedoLogger.logFatal("ResponderSession", "do_accept", "TJA_0067", objs);
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/180/");
							throw new TPException(TPException.TPEPERM, "Could not get the application passwords");
						}
						setApplicationPassword(apasswd);
					}

					// choose the security mechanism matching the peer's protocol and features
					boolean use101 = true;
					atntdom101 gss101 = null;
					atn mygss;
					if (dom_protocol <= 13)
					{
						mygss = new atntdom65(desired_name);
						mygss.setTargetName(getRemoteDomainId());
						use101 = false;
					}
					else if ((getSessionFeatures() & 0x80) != 0)
					{
						gss101 = new atntdom101(desired_name);
						mygss = gss101;
					}
					else if (gssatn == null)
					{
						mygss = new atntdom80(desired_name);
						use101 = false;
					}
					else
					{
						mygss = gssatn;
						use101 = false;
					}

					mygss.setSecurityType(security_type);
					mygss.setSrcName(sending_domain);
					mygss.setDesiredName(desired_name);
					// Security type 1 uses the application password; atntdom101 gets password
					// pairs one and two; other mechanisms take the local and remote passwords of
					// pair one only.
					if (security_type == 1)
					{
						mygss.setApplicationPasswd(lpwd);
					}
					else if (use101)
					{
						gss101.setPasswordPair(dmpw.getPairOne(), 1);
						gss101.setPasswordPair(dmpw.getPairTwo(), 2);
					}
					else
					{
						PasswordPair pair = dmpw.getPairOne();
						mygss.setLocalPasswd(pair.getLocalPassword());
						mygss.setRemotePasswd(pair.getRemotePassword());
					}

					// At protocol 15 or above a user buffer is prepared to carry tokens, and when
					// encryption is active its fingerprint is bound into the authentication data.
					if (dom_protocol >= 15)
					{
						myuserdata = new TypedCArray();
						user = new tcm(tcm.USER, new UserTcb(myuserdata));
						if (myLLE != null)
						{
							mygss.setApplicationData(myLLE.getFingerprint());
						}
					}

					try
					{
						// Credentials are acquired with desired_name as both arguments; engine
						// errors become TPEPERM carrying the engine error number.
						mygsscred = (atncredtdom) mygss.gssAcquireCred(desired_name, desired_name);
					}
					catch (EngineSecError ese)
					{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/190/");
						throw new TPException(TPException.TPEPERM, "Unable to acquire credentials <" + ese.errno + ">");
					}

					try
					{
						mygssctx = (atnctxtdom) mygss.gssGetContext(mygsscred, dom_target_name);
						more_work = 1;
					}
					catch (EngineSecError ese)
					{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/200");
						throw new TPException(TPException.TPEPERM, "Unable to get security context <" + ese.errno + ">");
					}

					// exchange security tokens until the context is established
					while (more_work > 0)
					{
						int recv_size = mygss.getEstimatedPDURecvSize(mygssctx);
						int send_size = mygss.getEstimatedPDUSendSize(mygssctx);
						if (send_size > 0)
						{
							if (send_buf == null || send_buf.length < send_size)
							{
								send_buf = new byte[send_size];
							}
							// For peers at 13 or lower the opcode depends on the context state;
							// other states leave the previous opcode in place.
							if (dom_protocol <= 13)
							{
								switch (mygssctx.context_state)
								{
									case 1: opcode = 17; break;
									case 3: opcode = 19; break;
									default: break;
								}
							}
						}

						if (recv_size > 0)
						{
							if (dom_protocol <= 13)
							{
								// For old peers the receive buffer is registered on the header
								// before the read; newer peers deliver the token in the message
								// user data, whose length replaces the estimate.
								if (recv_buf == null || recv_buf.length < recv_size)
								{
									recv_buf = new byte[recv_size];
if (doTraceLevel2) ntrace.doTrace("/ResponderSession/do_accept/recv size " + recv_size);
								}
								rplytdom.setRecvSecPDU(recv_buf, recv_size);
								if (rplymsg.read_dom_65_tfmh(dom_istream, 10) != 0)
								{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/210");
									throw new TPException(TPException.TPEINVAL, "Could not receive security exchange from remote domain");
								}
							}
							else
							{
								if (rplymsg.read_tfmh(dom_istream) != 0)
								{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/220");
									throw new TPException(TPException.TPEINVAL, "Could not receive security exchange from remote domain");
								}
								tcm rcv_user = rplymsg.user;
								UserTcb rcv_tcb = (UserTcb) rcv_user.body;
								TypedCArray tmp_ca = (TypedCArray)rcv_tcb.user_data;
								recv_buf = tmp_ca.carray;
								recv_size = recv_buf.length;
if (doTraceLevel2) ntrace.doTrace("recv size = " + recv_size);
							}
						}

						try
						{
							more_work = mygss.gssAcceptSecContext(mygssctx, recv_buf, recv_size, send_buf);
						}
						catch (EngineSecError ese)
						{
							// Error -3005 leads to exactly one retry with a send buffer of the
							// size the error reports; any other error, or a failing retry, becomes
							// TPEPERM.
							if (ese.errno != -3005)
							{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/240/");
								throw new TPException(TPException.TPEPERM, "Security violation <" + ese.errno + ")");
							}
							// send buffer too small, retry with the size asked for
							send_buf = new byte[ese.needspace];
							try
							{
								more_work = mygss.gssAcceptSecContext(mygssctx, recv_buf, recv_size, send_buf);
							}
							catch (EngineSecError eses)
							{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/230/");
								throw new TPException(TPException.TPEPERM, "Security violation <" + eses.errno + ")");
							}
						}

						if (more_work == -1)
						{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/250/");
							throw new TPException(TPException.TPEPERM, "Security violation");
						}

						if (send_size > 0)
						{
							// The actual token size, not the estimate, is what gets sent.
							int actual_send_size = mygss.getActualPDUSendSize();
							rplytdom.setSendSecPDU(send_buf, actual_send_size);
							if (dom_protocol <= 13)
							{
								rplytdom.set_opcode(opcode);
								if (rplymsg.write_dom_65_tfmh(dom_ostream, ldn, 10, getCompressionThreshold()) != 0)
								{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/260");
									throw new TPException(TPException.TPEINVAL, "Could not send mesage to remote domain");
								}
								// Old peers need only the header write, so continue skips the
								// user-data send path.
								continue;
							}
							myuserdata.carray = send_buf;
							rplymsg.user = user;
							myuserdata.setSendSize(actual_send_size);
							// Newer peers receive the token as user data under OP_SEC_TOKEN.
							rplytdom.set_opcode(OP_SEC_TOKEN);
							if (rplymsg.write_tfmh(dom_ostream, getCompressionThreshold()) != 0)
							{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/270");
								throw new TPException(TPException.TPEINVAL, "Could not send mesage to remote domain");
							}
						}
					}
				}
				else
				{
					// With no security configured the authentication type is set to 0 and no
					// tokens are exchanged.
					set_authtype(0);
				}

				// Only now, after successful authentication, does this object replace the old
				// session, which is then dropped.
				if (postpone_drop)
				{
					found_rdom.setTsession(this);
					exist_session._dom_drop();
				}
			}catch (IOException ie) {
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/280/");
				throw new TPException(TPException.TPESYSTEM, "Unable to get authentication level");
			}

			// A negative result from setUpTuxedoAAA fails the accept even though the handshake
			// itself succeeded.
			if (setUpTuxedoAAA() < 0)
			{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/do_accept/290/");
				throw new TPException(TPException.TPESYSTEM, "Unable to setup authentication and auditing for Tuxedo");
			}

			// don't do this till we have established the minimum encryption level!
			rdsession myRecvSession = new rdsession(dom_ostream, this, get_invoker(), dom_protocol, ldn, get_TimeService(), getUnknownRplyObj(), TJAService.canUseBetaFeatures());
			myRecvSession.set_BlockTime(get_BlockTime());
			myRecvSession.setSessionReference(this);

			// The context is marked established and given its reader before the connected flag is
			// set.
			_ctx.setState(ConnectionContext.CTX_ESTABLISHED);
			_ctx.setReadSession(myRecvSession);

			set_is_connected(true);
			set_rcv_place(myRecvSession);
			dmqDecision();

			Object[] objs = new Object[1];
			objs[0] = getRemoteDomainId();
			TuxedoLogger.logInfo("ResponderSession", "do_accept", "TJA_0068", objs);

			/*************************************************
			* we are here if all is negotiated and gravy.
			*/

			if (!loopback) {
				try {
					found_rdom.updateSessionState(DMSession.ACTIVE);
				}catch(TPException tpe) {
					// Session may be down; ignore
if (doTraceLevel2) ntrace.doTrace("TPException: " + tpe.getMessage());
				}
			}

if (doTraceLevel2) ntrace.doTrace("]/ResponderSession/do_accept/300/success/" + found_rdom);

			return found_rdom;
	}

	/**
 	 * Access Point-facing method to set up an incoming Tuxedo connection.
 	 * @throws TPException
 	 */

	public synchronized DMSession tpinit(DMSession[] s)throws TPException
	{
		// retrieve tracing flag outside trace method
		final boolean doTraceLevel2 = ntrace.isTraceEnabled(2);

		DMSession ret = null;
if (doTraceLevel2) ntrace.doTrace("[/ResponderSession/tpinit/");
		// The guards run in this order, each with TPEPROTO: already connected, terminated, or
		// built as a connector; since the method is synchronized, two threads cannot run an accept
		// on the same object at once.
		if (get_is_connected())
		{
if (doTraceLevel2) ntrace.doTrace("*]/ResponderSession/tpinit/10/");
			throw new TPException(TPException.TPEPROTO, "Can not init object more than once");
		}

		if (getIsTerminated())
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/tpinit/20/");
			throw new TPException(TPException.TPEPROTO, "Domain session has been terminated");
		}

		if (get_is_connector())
		{
if (doTraceLevel2) ntrace.doTrace("*]/dsession/tpinit/30/");
			throw new TPException(TPException.TPEPROTO, "We are connecting, not accepting");
		}

		ret = do_accept(s);

if (doTraceLevel2) ntrace.doTrace("]/dsession/tpinit/30/" + ret);
		return ret;
	}
}
