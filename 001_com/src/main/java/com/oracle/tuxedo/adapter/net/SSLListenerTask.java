/*
 * Runs the accept loop for one SSL server socket created by SSLAcceptContext.listening(). For each
 * accepted peer, it works out an allowed encryption-strength range from the sessions configured
 * for the local access point and restricts the socket's cipher suites to that range. It then gets
 * a connection context from the accept context and hands both to the OatmialListener; if a session
 * comes back, the context registers with its receiver. The loop ends when shutdown() clears the
 * flag, or on the first non-timeout error, which closes the accept context.
 */
package com.oracle.tuxedo.adapter.net;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.ConfigurationManager;
import com.oracle.tuxedo.adapter.config.DMLocalAccessPoint;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.config.DMSessionProfile;
import com.oracle.tuxedo.adapter.config.EndPoint;
import com.oracle.tuxedo.adapter.config.EndPointGroup;
import com.oracle.tuxedo.adapter.tdom.OatmialListener;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 *  Listener thread defined class for SSL over TCP/IP
 */
public class SSLListenerTask extends Thread {

    /**
     * Volatile because shutdown() writes it from another thread while run() polls it.
     */
    private volatile boolean goon = true;
    private boolean traceEnabled = false;

    private SSLAcceptContext _ctx = null;
    private SSLServerSocket _sock = null;
    private OatmialListener _oat = null;
    private DMLocalAccessPoint _lap = null;

    private static final String _module="SSLListenerTask";

    public SSLListenerTask(SSLAcceptContext ctx, SSLServerSocket s, OatmialListener oat, DMLocalAccessPoint lap) {

        traceEnabled = ntrace.isTraceEnabled(128);

        _ctx = ctx;
        _sock = s;
        _oat = oat;
        _lap = lap;
    }

    // Stop the thread as soon as possible 
    public void shutdown() {
        goon = false;
    }

    public void run() {
        final String _method = "run";
        if (traceEnabled) {
            TuxedoLogger.logTrace(_module, _method, "> () " + this);
        }

        try { 
            // A one-second accept timeout turns the blocking accept into a poll, so goon is
            // rechecked each second. If setting the timeout fails, accept blocks and shutdown()
            // takes effect only after the next connection arrives.
            _sock.setSoTimeout(1000);
        } catch (SocketException se) {
            if (traceEnabled) {
                TuxedoLogger.logDebug(_module, _method, "SocketException: " + se);
            }
        }


            // The defaults 0 and 256 bits cover the whole range. They apply when no session is
            // configured for this access point, and are set again for each peer.
            int mine = 0;
            int maxe = 256;
        DMSession sess = null;
            while (goon) {
                SSLSocket mySocket = null;
                // Reset for every connection so that a range worked out for one peer does not
                // carry over to the next.
                mine = 0;
                maxe = 256;
                try {
                    mySocket = (SSLSocket) _sock.accept();

           ConfigurationManager conf = ConfigurationManager.getInstance();
           ArrayList<DMSession> sesss = conf.getAllSessionsByLAP(_lap.getAccessPointName(), _lap.getFactoryName());

           // With exactly one session, its profile decides the range no matter who connected. With
           // no sessions, the defaults stay.
           if (sesss.size() == 1) {

                         sess = sesss.get(0);
                     mine = sess.getSessionProfile().getMinEncryptBits();
                     maxe = sess.getSessionProfile().getMaxEncryptBits();

           } else if (sesss.size() > 1) {

                   // With several sessions, the peer is matched by host name against every end
                   // point of each session's remote access point.
                   String 	rhostName = mySocket.getInetAddress().getHostName();
                   String 	lhostName = _ctx.getListeningHostName();
                   int   	tmax = 0;
                   int  	tmin = 256;
                   boolean found = false;
           boolean 	sameHost = false;

           // a peer connecting from localhost, 127.0.0.1 or the listening host
           // is on the same machine and may be configured as 127.0.0.1 or localhost
           if (rhostName.equalsIgnoreCase("localhost") || rhostName.equals("127.0.0.1") || rhostName.equals(lhostName)) {
                sameHost = true;
           }

           // Matching sessions widen the range: the lowest minimum and the highest maximum win.
           // For example, matches with profiles (40,128) and (56,256) give tmin 40 and tmax 256.
           for (int i=0; i < sesss.size(); i++) {

                       sess = sesss.get(i);
                   EndPointGroup epgs[] = sess.getRemoteAccessPoint().getEndPointGroupsConfigured();
                   found = false;

                   for (int j=0; j < epgs.length && !found; j++) {

                        ArrayList epa  = epgs[j].getAllEndPoints();
                        for ( int k = 0; k < epa.size(); k++) {
                                EndPoint ep = (EndPoint)epa.get(k);
                                String hostName = ep.getHostName();

                                // An exact, case-sensitive comparison with the resolved peer name.
                                // The loopback names count as a match only when the peer was
                                // judged to be on the same host.
                                if (hostName.equals(rhostName)) {
                                        found = true;
                                    break;
                                }
                                    if (sameHost && (hostName.equals("127.0.0.1") || hostName.equalsIgnoreCase("localhost"))) {
                                        found = true;
                                        break;
                                }
                        }
                      }

                         if (found) {
                             DMSessionProfile pro = sess.getSessionProfile();
                                 int xmin = pro.getMinEncryptBits();
                                 int xmax = pro.getMaxEncryptBits();

                             if (xmin < tmin) {
                                     tmin = xmin;
                             }

                             if (xmax > tmax) {
                                     tmax = xmax;
                             }

                             found=false;
                         }
                     }

                     // If nothing matched, tmin is still 256 and tmax still 0, so mine and maxe
                     // keep the defaults.
                     if ( tmin < 256 || (tmax > 0) ) {
                             mine = tmin;
                             maxe = tmax;
                     }
           }

           if (traceEnabled) {
                       TuxedoLogger.logDebug(_module, _method, 
                                        "Encryption strange(" + mine + "," + maxe + ")");
           }

                    // SSLSocketUtils narrows the socket's enabled suites to the computed range.
                    // The suites are set before any I/O, so the handshake, which SSLSocket starts
                    // lazily, uses only these.
                    String[] ciphers = 
                         SSLSocketUtils.getCipherSuites(mySocket.getEnabledCipherSuites(), mine, maxe);

                    mySocket.addHandshakeCompletedListener( new MyListener() );

                    mySocket.setEnabledCipherSuites(ciphers);

                    // May return null when no remote session matches the peer; the null is still
                    // passed to startAccept.
                    ConnectionContext ctx = _ctx.accepted(mySocket);

                    sess = _oat.startAccept(ctx, mySocket);
                    // The context is registered for polling only after startAccept has returned a
                    // session.
                    if (sess != null) {
                        ((SSLConnectionContext)ctx).registerWithReceiver();
                    }

                } catch (SocketTimeoutException ste) {
                    // A timeout is the normal idle path and only leads to a recheck of goon.
                    continue;
                } catch (Exception e) {
                    // Any other failure, including one from startAccept or registration, closes
                    // the peer socket and then force-closes the accept context, which ends this
                    // thread.
                    if (traceEnabled) {
                        TuxedoLogger.logDebug(_module, _method, "exception: " + e);
                    }
                    if (mySocket != null) {
                        try {
                            mySocket.close();
                        } catch (IOException ioe) {
                            if (traceEnabled) {
                                TuxedoLogger.logDebug(_module, _method, "IOException: " + ioe);
                            }
                        }
                    }
                    _ctx.close(NetworkCM.CLOSE_FORCED);
                    break;
                }
            }
    }

    private class MyListener implements HandshakeCompletedListener {
        /**
         * Only logs the negotiated cipher suite, and only when tracing is on.
         */
        public void handshakeCompleted( HandshakeCompletedEvent event ) {
            if (traceEnabled) {
                TuxedoLogger.logDebug("MyListener", "handshakeCompleted", 
                                        "Server handshake done. Cipher used: " + event.getCipherSuite());
            }
        }
}
}
