/*
 * Binds an SSL server socket for a local access point on the first configured end point that
 * accepts a bind, and runs an SSLListenerTask daemon thread on it. listening() picks the end
 * point, starts the listener and moves the context to the listening state. The listener passes
 * each accepted socket to accepted(Socket), which maps the peer to a remote session and wraps it
 * in an SSLConnectionContext. shutdown() and close() share the state field and the listener
 * reference under the inherited read/write locks. Each of them takes the listener reference out
 * under the write lock, so only one of them signals a given listener.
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
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * SSLAcceptContext class - defines SSL specific extension to
 *   ConnectionAcceptContext 
 */
public final class SSLAcceptContext extends ConnectionAcceptContext {

    private boolean traceEnabled = false;

    private SSLListenerTask _my_listener= null;
    private SSLServerSocket _my_serverSocket = null;
    private String _activeHostName = null;

    private static final String _module = "SSLAcceptContext";

    public SSLAcceptContext(DMLocalAccessPoint lap, OatmialListener oat) {
        super(lap, oat);

        // The trace flag is read once here, so turning tracing on later does not affect this
        // instance.
        traceEnabled = ntrace.isTraceEnabled(128);

        _lap = lap;
        _oatmial = oat;
    }

    public void shutdown() {
        final String _method = "shutdown";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> () " + _myName);
        }
        w.lock();
        _state = CTX_SHUTDOWN;
        // Taking and clearing the reference under the write lock means a concurrent close() sees
        // null and does not signal the same listener again.
        SSLListenerTask listener = _my_listener;
        _my_listener = null;
        w.unlock();
        // The listener checks its stop flag only between accept attempts, so a thread still alive
        // is also interrupted; this method does not wait for it to end.
        if (listener != null) {
            listener.shutdown();
            Thread.State ldomListenerState = listener.getState(); 
            if (ldomListenerState != Thread.State.TERMINATED) {  
                listener.interrupt();
            }
        }
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10)");
        }
        return;
    }

    /**
     * Returns true once a server socket is bound and a listener is started. Returns false after
     * shutdown, when no end point groups are given, or when every end point fails; that last case
     * also logs warning TJA_0049.
     */
    public boolean listening(EndPointGroup[] epgs) {
        final String _method = "listening";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> () " + _myName);
        }

        // The strength guesses must be determined before they are read below; the same min and max
        // bounds are passed to each server socket this call tries to create.
        _lap.determineSSLEncryptionStrength();
        boolean rc = false; 

        int minV = _lap.getGuessedSSLMinEncryptionStrength();
        int maxV = _lap.getGuessedSSLMaxEncryptionStrength();

        SSLServerSocketFactory ssf = SSLSocketUtils.getServerSocketFactory(_lap);

        // Refuses to bind once shutdown() has set the shutdown state.
        r.lock();
        if (_state == CTX_SHUTDOWN) {
            r.unlock();
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return(10) false");
            }
            return false;
        } else {
            r.unlock();
        }

        if (epgs == null || epgs.length == 0) {
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return(20) false");
            }
            return false;
        }

        EndPoint   ep = null;
        if (traceEnabled) {
            TuxedoLogger.logDebug(_module, _method, "epgs.length = " + epgs.length);
        }
        // Groups are tried in order and, within each group, end points in order. The first
        // successful bind ends both loops: the inner break, then the rc check on the next outer
        // pass.
        for (int i=0; i < epgs.length; i++) {
            if (!rc) {
                if (traceEnabled) {
                    TuxedoLogger.logDebug(_module, _method, "i = " + i);
                }
                ArrayList epa  = epgs[i].getAllEndPoints();
                for(int j=0; j < epa.size(); j++) {
                    if (traceEnabled) {
                        TuxedoLogger.logDebug(_module, _method, "j = " + j);
                    }
                    // Before each attempt except the very first, logs TJA_0054 for the previous
                    // end point, which produced no listener, since a success would have broken
                    // out. For example, with end points A and B in group 0, the attempt on B first
                    // logs A.
                    if ((i!=0 || j!=0) && ep != null) {
                        Object[] objs = {
                            _lap.getAccessPointId(),
                            ep.getHostName(),
                            ep.getPortNumber()
                        };
                        TuxedoLogger.logInfo(_module, _method, "TJA_0054", objs);
                    }

                    ep = (EndPoint)epa.get(j);
                    InetSocketAddress addr = ep.getInetSocketAddress();
                    if ( traceEnabled) {
                        TuxedoLogger.logDebug(_module, _method, "addr = " + addr);
                    }

                    int port = addr.getPort();
                    InetAddress inet_addr = addr.getAddress();        
                    // An unresolved address is skipped without a bind attempt.
                    if (inet_addr != null) {
                        try {
                            // Backlog 50 and the access point's mutual-authentication flag go with
                            // the strength range. A null return or any exception moves on to the
                            // next end point.
                            _my_serverSocket = SSLSocketUtils.createServerSocket(ssf, 
                                                                minV, maxV,
                                                                inet_addr, port,
                                                           50,
                                                                _lap.getMutualAuthenticationRequired());
                            if (_my_serverSocket != null) {
                                // The daemon thread does not keep the JVM alive. It receives this
                                // context so it can call accepted(), getListeningHostName() and
                                // close().
                                _my_listener = new SSLListenerTask(this, _my_serverSocket, _oatmial, _lap);  
                                _my_listener.setName("SSLListener");
                                _my_listener.setDaemon(true);
                                _my_listener.start();

                                rc = true;
                             
                                // Records the live group, end point and host name. The listener
                                // compares that host name with the peer's name to spot
                                // same-machine peers.
                                _lap.setActiveEndPointGroup(epgs[i]);
                                epgs[i].setActiveEndPoint(ep);
                                _activeHostName = ep.getHostName();

                                w.lock();
                                // The state becomes listening last, after the socket and the
                                // thread exist.
                                _state = CTX_LISTENING;
                                w.unlock();
                                break;
                            }
                        } catch (Exception e) {
                            // Binding may fail; try the next end point
                        }
                    }
                }
            } else {
                break;
            }
       }
                                                                                                                        
       if (!rc) { // give it a warning
           Object[] objs = {
               _lap.getAccessPointId()
           };
           TuxedoLogger.logWarning(_module, _method, "TJA_0049", objs);
       }
       if (traceEnabled) {
           TuxedoLogger.logTrace(_module, _method, "< return(10) " + rc);
       }
       return rc;
    }

    /**
     * Marks the context closed (state 2, unless shutdown() has set the final 4), stops the
     * listener loop and informs the access point.
     * The listener thread itself calls this after an accept error. It does not join that thread.
     */
    public void close(int type) {
	final String _method = "close";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (type " + type + ") " + _myName);
        }

        w.lock();
        if (_state != CTX_SHUTDOWN) {
            _state = CTX_DISCONNECTED;
        }
        // Same take-and-clear as in shutdown(). When the listener thread calls close() after
        // shutdown(), it finds null here and only informs the access point.
        SSLListenerTask listener = _my_listener;
        _my_listener = null;
        w.unlock();

        if (listener != null) {
        listener.shutdown();
        }

        // The access point is informed on every call, even when no listener was running.
        _lap.informListenerClosed();

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(10)");
        }

        return;
   }
   
    /**
     * Only reports whether the context is in the listening state; it does not take a connection
     * itself.
     */
    public boolean accept() {
        final String _method = "accept";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> () " + _myName);
        }

        r.lock();
        if (_state != CTX_LISTENING) {
            r.unlock();
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return(10) false");
            }
            return false;
        } else {
            r.unlock();
        }

        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "< return(20) true");
        }

        return true;
    }

    public NetworkContext accepted(SocketChannel sc) {
        final String _method = "accepted";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> () " + _myName);
            TuxedoLogger.logDebug(_module, _method, "Not Implemented");
            TuxedoLogger.logTrace(_module, _method, "< return(10) ");
        }
        return null;
    }

    public ConnectionContext accepted(Socket s) {
        final String _method = "accepted";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> (s " + s +") " + _myName);
        }

       // InetAddress.getHostName may do a reverse lookup. The resulting name and the literal
       // address are both offered to the session lookup.
       InetAddress ia = s.getInetAddress();
       String addrs = ia.getHostAddress();
       String host = ia.getHostName();

        SSLConnectionContext ctx = null;
        DMSession            sess = null;
        // The session is used only for this existence check. With no match, null is returned and
        // the listener still passes that null on to startAccept.
        if ((sess = 
             _lap.getRemoteSessionByHostName(host, addrs)) == null) {
            if (traceEnabled) {
                TuxedoLogger.logTrace(_module, _method, "< return(20) null");
            }
            return null;
        } else {
            // Each matched peer gets a new SSLConnectionContext holding the socket and the peer
            // host name.
            ctx = new SSLConnectionContext(null);
            ctx.setRemoteHost(host);
            ctx.setSocket(s);
            if (traceEnabled) {
                TuxedoLogger.logDebug(_module, _method, "hostname = " + host + ", addrs = " + addrs);
                TuxedoLogger.logTrace(_module, _method, "< return(10) " + ctx);
            }
            return ctx;
        }
    }

    /**
     * Host name of the end point chosen by listening(); null until a bind succeeds.
     */
    public String getListeningHostName() {
        return _activeHostName;
    }

    public String toString() {
        // The name is built on first use and cached, so a later change to the access point name is
        // not reflected.
        if (_myName == null) {
            StringBuilder sb = new StringBuilder("SSLAcceptContext: LAP=");
            sb.append(_lap.getAccessPointName());
            sb.append(": ctx_id=");
            sb.append(_ctxid);

            _myName = sb.toString();
        }

        return _myName;
    }
}
