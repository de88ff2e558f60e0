/*
 * Manages the listening side of a local access point. listening tries each endpoint of the given
 * groups until one opens, then records the active group and endpoint and sets the state to
 * CTX_LISTENING. The shared _state is guarded by the inherited r/w locks: accept reads it, and
 * close and shutdown move it to disconnected or shutdown. accepted checks an incoming channel's
 * peer against the configured remote sessions and, if it matches, hands a new connection context
 * to a channel task to finish the handshake.
 */
package com.oracle.tuxedo.adapter.net;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.config.DMLocalAccessPoint;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.config.EndPoint;
import com.oracle.tuxedo.adapter.config.EndPointGroup;
import com.oracle.tuxedo.adapter.tdom.OatmialListener;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

public class SocketAcceptContext extends ConnectionAcceptContext {

	//
	//	Logging stuff
	//
    private final static String _module = "SocketAcceptContext";

    private boolean traceEnabled = false;

    public SocketAcceptContext(DMLocalAccessPoint lap, OatmialListener oat)
    {
        super(lap, oat);
        // The trace flag is read once here, so a later change to trace level 128 does not affect
        // an existing context.
        traceEnabled = ntrace.isTraceEnabled(128);
    }

    public void shutdown()
    {
        String _method = "shutdown";
        if (traceEnabled) {
        	TuxedoLogger.logTrace(_module, _method, "> (lap = " + _lap.getAccessPointName() + ") " + _myName);
        }

        // The state is set under the write lock first, so a later listening call sees CTX_SHUTDOWN
        // and returns false without opening anything.
        w.lock();
        _state = CTX_SHUTDOWN;
        w.unlock();

        // _key is set only by a successful listening call, so a context that never listened has
        // nothing for NetworkCM to close.
        if (_key != null) {
            NetworkCM.closeListeningEndPoint(this);
        }

    	if (traceEnabled) {
    		TuxedoLogger.logTrace(_module, _method, "< return(10)");
    	}
        return;
    }

    //
    // Tries to listening on the EPGs for this lap in order.
    //
    public boolean listening(EndPointGroup[] epgs)
    {
    	String _method = "listening";
    	if (traceEnabled) {
    		TuxedoLogger.logTrace(_module, _method, "> (epgs = " + epgs + ")");
    	}

        boolean rc = false;

    	// The read lock covers only the state check and is released before any socket work, so the
    	// NetworkCM calls below run without holding it.
    	r.lock();
        if (_state == CTX_SHUTDOWN) {
        	r.unlock();
        	if (traceEnabled) {
        		TuxedoLogger.logTrace(_module, _method, "< return(10) " + rc);
        	}
        	return rc;
        } 
        r.unlock();

        if (epgs == null || epgs.length == 0) {
           	if (traceEnabled) {
        		TuxedoLogger.logTrace(_module, _method, "< return(20) " + rc);
        	}
            return rc;
        }

        EndPoint ep = null;

        if (traceEnabled) {
        	TuxedoLogger.logDebug(_module, _method, "epgs.length = " + epgs.length);
        }

        // Groups are tried in order and endpoints within a group in order; the inner break plus
        // the !rc test stop both loops at the first success. Example: group 0 holds A and B, group
        // 1 holds C, A and B fail, C opens. TJA_0054 is logged for A when moving to B, and for B
        // when moving to C, because ep carries over between groups. C then becomes group 1's
        // active endpoint, and group 1 becomes the LAP's active group.
        for (int i=0; i < epgs.length && !rc; i++) {

            if (traceEnabled) {
            	TuxedoLogger.logDebug(_module, _method, "i = " + i);
            }

            ArrayList epa = epgs[i].getAllEndPoints();

            for (int j=0; j < epa.size(); j++) {

                if (traceEnabled) {
                	TuxedoLogger.logDebug(_module, _method, "j = " + j);
                }

                //
                // Reports the previous endpoint, which could not be opened for listening
                //
                if (ep != null) {
                    TuxedoLogger.logInfo(_module, _method, "TJA_0054",
                    	new Object[] { _lap.getAccessPointId(), ep.getHostName(), ep.getPortNumber() });
                } // else we are processing the first endpoint

                ep = (EndPoint)epa.get(j);
                InetSocketAddress addr = ep.getInetSocketAddress();

                if (traceEnabled) {
                	TuxedoLogger.logDebug(_module, _method, "addr = " + addr);
                }

                SelectionKey key;
                // A null key means this address could not be opened for listening, so the next
                // endpoint is tried.
                if ((key = NetworkCM.openListeningEndPoint(this, addr)) == null) {
                    continue;
                }
                _key = key;
                _chan = key.channel();
                rc = true;
                _lap.setActiveEndPointGroup(epgs[i]);
                epgs[i].setActiveEndPoint(ep);
                w.lock();
                _state = CTX_LISTENING;
                w.unlock();
                break;
            }
        } // end for

        // Reached when no endpoint in any group opened. The last endpoint tried is never reported
        // by TJA_0054, only covered by this warning.
        if (!rc) {
        	TuxedoLogger.logWarning(_module, _method, "TJA_0049", new Object[] { _lap.getAccessPointId() });
        }

    	if (traceEnabled) {
    		TuxedoLogger.logTrace(_module, _method, "< return(30) " + rc);
    	}
        return rc;
    }

    //
    // Closing the listening endpoint
    //
    public void close(int type)
    {
        String _method = "close";
    	if (traceEnabled) {
    		TuxedoLogger.logTrace(_module, _method, "> (type = " + type + ") " + _myName);
    	}

        w.lock();
        // A context already shut down keeps CTX_SHUTDOWN; otherwise it becomes disconnected, which
        // makes accept return false.
        if (_state != CTX_SHUTDOWN) {
            _state = CTX_DISCONNECTED;
        }
        w.unlock();

        // Clearing _key means a later shutdown will not call closeListeningEndPoint for this
        // context.
        _key = null;

        //
        // Needs to inform LAP about the listener being dead
        //
        _lap.informListenerClosed();

    	if (traceEnabled) {
    		TuxedoLogger.logTrace(_module, _method, "< return(10)");
    	}
        return;
    }

    //
    // return TRUE while this endpoint is listening
    // otherwise FALSE
    //
    public boolean accept() {
        String _method = "accept";
    	if (traceEnabled) {
    		TuxedoLogger.logTrace(_module, _method, "> () " + _myName);
    	}

        /*
    	    1	listening
    	    2	closing
    	    4	shutdown
         */
    	r.lock();
        // Only CTX_LISTENING yields true; a disconnected or shut-down context returns false.
        if (_state != CTX_LISTENING) {
           	r.unlock();
        	if (traceEnabled) {
        		TuxedoLogger.logTrace(_module, _method, "< return(10) false");
        	}
            return false;
        }
    	r.unlock();

    	if (traceEnabled) {
    		TuxedoLogger.logTrace(_module, _method, "< return(20) false");
    	}
        return true;
    }

    //
    // Build a new connection when one is accepted in the OATMIAL callback.
    //
    public NetworkContext accepted(SocketChannel sc)
    {
        String _method = "accepted";
    	if (traceEnabled) {
    		TuxedoLogger.logTrace(_module, _method, "> (sc = " + sc + ")");
    	}

        //
        // Tries to enable TCPNODELAY if somehow possible
        //
        Socket s = sc.socket();
        // TCP_NODELAY turns off Nagle buffering so small messages go out at once; if the option is
        // refused, the connection proceeds without it.
        try {
            s.setTcpNoDelay(true);
        } catch (SocketException se) {
            //
            // Cannot set TCPNODELAY, no op
            //
        }

        InetAddress ia       = s.getInetAddress();
        String      addrs    = ia.getHostAddress();
        String      host     = ia.getHostName();

        //
        // Determines whether the new connection is acceptable - in this case we just care the
        // peer has a session defined in the config file
        //
        ConnectionContext ctx = null;
        DMSession sess = null;
        // Access control: the peer's host name or address must match a remote session configured
        // for this LAP. Otherwise null is returned and no context is built for the channel.
        if ((sess = _lap.getRemoteSessionByHostName(host, addrs)) == null) {
            //
            // Access Control Check fails, no op
            //
        	if (traceEnabled) {
        		TuxedoLogger.logTrace(_module, _method, "< return(20) null");
        	}
            return null;
        }

        //
        // Build a context for this connection until the HANDSHAKE finishes
        //
        ctx = new SocketConnectionContext(null);
        ctx.setChannel(sc);
        ctx.setRemoteHost(host);

        //
        // Start a CHANNELTASK for finishing the HANDSHAKE
        //
        ChannelTask ct = NetworkCM.getChannelTask();
        // With no channel task available, null is returned, just as for a rejected peer.
        if (ct != null) {
            ct.startAcceptChannelTask(_oatmial, ctx);
        } else {
            ctx = null;
        }

    	if (traceEnabled) {
    		TuxedoLogger.logDebug(_module, _method, "hostname = " + host + ", addr = " + addrs);
    		TuxedoLogger.logTrace(_module, _method, "< return(10) " + ctx);
    	}
        return ctx;
    }

    /**
     * This overload does no work and returns null in all cases; connections are built only through
     * the SocketChannel variant.
     */
    public ConnectionContext accepted(Socket s)
    {
    	String _method = "accepted";
    	if (traceEnabled) {
    		TuxedoLogger.logTrace(_module, _method, "> (s = " + s + ")");
    		TuxedoLogger.logDebug(_module, _method, "Not Implemented");
    		TuxedoLogger.logTrace(_module, _method, "< return(10) null");
    	}

        return null;
    }

    public String toString()
    {
        // The name is built on first use and cached in _myName, which is the same field the trace
        // lines in shutdown, close and accept print.
        if (_myName == null) {
            StringBuilder sb = new StringBuilder("SocketAcceptContext: LAP=");
            sb.append(_lap.getAccessPointName());
            sb.append(": ctx_id=");
            sb.append(_ctxid);
            _myName = sb.toString();
        }
        return _myName;
    }
}
