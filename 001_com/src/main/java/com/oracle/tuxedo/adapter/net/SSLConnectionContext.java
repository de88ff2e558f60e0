/*
 * Carries one session's traffic over an SSL socket. open walks the remote endpoint groups until
 * one endpoint connects and completes its handshake. write sends each outgoing buffer while
 * holding a writer monitor, and read assembles incoming messages and hands each one to the read
 * session. Incoming bytes pass through a five-state parser whose position lives in fields, so a
 * 32-byte header or a payload split over several socket reads resumes on the next read call. The
 * inherited _state, checked while r or w is held, gates write and read; close and shutdown change
 * it first, then wait for an active writer before closing the socket and stopping the daemon
 * receiver thread that registerWithReceiver starts.
 */
package com.oracle.tuxedo.adapter.net;

import com.bea.core.jatmi.common.Utilities;
import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.config.DMLocalAccessPoint;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.config.DMSessionProfile;
import com.oracle.tuxedo.adapter.config.EndPoint;
import com.oracle.tuxedo.adapter.config.EndPointGroup;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TdomTcb;
import weblogic.wtc.jatmi.TpeIn;
import weblogic.wtc.jatmi.TpeOut;
import weblogic.wtc.jatmi.tcm;
import weblogic.wtc.jatmi.tfmh;

/**
 * Relies on state inherited from ConnectionContext, such as _state, _sess, _protocol, _lle,
 * _elevel and the r and w objects, which are taken with lock and unlock around every _state
 * access.
 */
final public class SSLConnectionContext extends ConnectionContext {



  /**
   * Read states are kept in _rd_state between read calls, so a message split across socket reads
   * resumes where it stopped. CLEAN starts a message, HEADER_PENDING waits for the rest of the
   * 32-byte header and VALIDATE_HEADER extracts the length. DATA_PENDING collects the payload, and
   * DATA_AVAILABLE hands the assembled message on.
   */
  private static final int RD_STATE_CLEAN = 0;
  private static final int RD_STATE_HEADER_PENDING = 1;
  private static final int RD_STATE_VALIDATE_HEADER = 2;
  private static final int RD_STATE_DATA_PENDING = 3;
  private static final int RD_STATE_DATA_AVAILABLE = 4;
  /*
   * Members
   */
  private Socket _socket = null;
  /**
   * Framed stream pair built over TpeOut and TpeIn for each new socket; exposed through getters
   * and set to null by close.
   */
  private DataOutputStream dom_ostream = null;
  private DataInputStream dom_istream = null;
  private TpeOut eout = null;
  private TpeIn rein = null;

  /**
   * Raw socket streams; read uses _in directly and write uses _out directly, so neither goes
   * through the framed wrappers.
   */
  private OutputStream _out = null;
  private InputStream _in = null;

  private byte[] tba0 = null;
  private byte[] tba1 = null;
  /**
   * _rd_offset counts bytes of the current message received so far, header included, and
   * _rd_msglen is the total length taken from the header, so a message is complete once the first
   * reaches the second.
   */
  private int _rd_offset = 0;
  private int _rd_msglen = 0;
  private int _rd_payload_len = 0;
  /**
   * _buf_offset is the next fill position in data_buf, and _remaining is the number of bytes still
   * requested for the part being read, header or payload.
   */
  private int _buf_offset = 0;
  private int _remaining = 0;
  private int _rd_state = RD_STATE_CLEAN; 
  /**
   * _write_lock is held for the whole of each write; shutdown and close enter it with an empty
   * block to wait for a write in progress.
   */
  private Object _write_lock = new Object();
  private Object _reader_lock = new Object();
  /**
   * _write_in_use is set and cleared by write while w is held, so shutdown can tell whether it
   * must wait on _write_lock.
   */
  private boolean _write_in_use = false;
  private boolean _read_in_use = false;
  /**
   * Cached once in the constructor, so every method tests this field instead of asking ntrace each
   * time.
   */
  private boolean traceEnabled = false;
  /**
   * hdr_buf holds exactly one 32-byte header; data_buf holds the payload and is reused, growing
   * only when a longer message arrives.
   */
  private byte[] hdr_buf = null;
  private byte[] data_buf = null;

  /**
   * At most one receiver thread exists per context; registerWithReceiver creates it and
   * unregisterWithReceiver stops it.
   */
  private SimpleSSLReceiverTask my_receiver = null;
  private static final String _module = "SSLConnectionContext";
  /**
   * Creates a connection context for the given session.
   * The SSL socket is created later by open or supplied through setSocket.
   */
  public SSLConnectionContext (DMSession session) {
    traceEnabled = ntrace.isTraceEnabled( 128 );
    String _method = "SSLConnectionContext";
    boolean tcb = traceEnabled;

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "> (s "+session+")"); }

    // With a null session, _sess, _rap and _host keep their inherited values.
    if (session != null) {
        _sess = session;
        _rap = session.getRemoteAccessPoint();
        _host = session.getRemoteAccessPointName();
    }

    /* buffer for the 32 byte metaheader */
    hdr_buf = new byte[32];

    // Called for its side effect of caching the display name in _myName, which the trace line
    // below prints.
    toString();
    if (tcb) {
        TuxedoLogger.logDebug(_module, _method, "ctx:" + _myName);
    	TuxedoLogger.logTrace(_module, _method, "< return(10)");
    }
  }

  public void shutdown() {
    String _method = "shutdown";
    boolean tcb = traceEnabled;

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "> () "+_myName); }

    // The state changes while w is held, so write, read, open and close, which check _state while
    // holding r or w, see the shutdown consistently.
    w.lock();
    _state = CTX_SHUTDOWN;  /* no more usable */
    _initiator = false;

    if (_write_in_use) {
      w.unlock();
      // The empty block waits until the thread inside write releases _write_lock, so the socket is
      // not closed under an active write. w is released first because write takes w again before
      // leaving its block; holding it here would leave both threads waiting.
      synchronized(_write_lock) {
        /*
         * wait for the write to the old socket to finish first.
         */
      }
    } else {
      w.unlock();
    }

    // The socket is closed before the receiver is stopped, so a read blocked on it fails with an
    // exception instead of waiting for data that will not come.
    if (_socket != null) {
        try { _socket.close(); } catch (IOException ioe) {}
    }

    /* here, reader may be waiting for receive of new data on the socket */
    unregisterWithReceiver();

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "< return(10)");}

  }


  public boolean open(EndPointGroup[] repgs) {
    String _method = "open";
    boolean tcb = traceEnabled;

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "> () "+_myName); }
    boolean rc = false;
    EndPoint ep = null;

    // With no endpoint groups there is nothing to try; the session state is left unchanged.
    if (repgs == null || repgs.length == 0) {
        if (tcb) { TuxedoLogger.logTrace(_module, _method, "< return(10) false");}
        return false;
    }

    // Cipher strength limits come from the session profile and the socket factory from the local
    // access point; every attempt below uses these same values.
    DMSessionProfile pro = _sess.getSessionProfile();
    DMLocalAccessPoint lap = _sess.getLocalAccessPoint(); 
    SSLSocketFactory sf = lap.getSSLSocketFactory();
    int min = pro.getMinEncryptBits();
    int max = pro.getMaxEncryptBits();
    
    // A context that has been shut down is never reopened.
    r.lock();
    /* context has been shut down */
    if (_state == CTX_SHUTDOWN) {
	r.unlock();
	if (tcb) { TuxedoLogger.logTrace(_module, _method, "< return(20) false");}
	return false;
    }
    r.unlock();

    try {
        _sess.updateSessionState(DMSession.CONNECTING);
    } catch (TPException tpe) {}
    // Set before connecting, so isInitiatorContext reports true during the attempts; it is reset
    // to false if they all fail.
    _initiator = true;

    // Groups are tried in order, and the endpoints within each group in order. The first endpoint
    // whose socket and handshake succeed ends both loops, through the break below and the !rc test
    // here. Example: with two groups of two endpoints each, if the whole first group fails, the
    // second group's first endpoint is the third try.
    for (int i=0; i<repgs.length && !rc; i++) {
      ArrayList epa = repgs[i].getAllEndPoints();
      for (int j=0; j< epa.size(); j++) {
        ep = (EndPoint) epa.get(j);
        InetSocketAddress addr = ep.getInetSocketAddress();
        if (tcb) {
        	TuxedoLogger.logDebug(_module, _method, "ep = " +ep);
        	TuxedoLogger.logDebug(_module, _method, "addr = "+addr);
        }

        // Every attempt after the very first is logged with TJA_0046, naming its host and port; a
        // first-try success logs nothing here.
        if (i != 0 || j != 0) {
        	Object[] objs = new Object[2];
        	objs[0] = ep.getHostName();
        	objs[1] = ep.getPortNumber();
			TuxedoLogger.logInfo("ConnectionContext", "open", "TJA_0046", objs);
        }
        try {
               // A null socket counts as a failed attempt without an exception, and the loop moves
               // on to the next endpoint.
               if ( (_socket = SSLSocketUtils.createSocket(sf, min, max,
		addr.getAddress(), addr.getPort())) != null 
               ) {
        	  if (tcb) { TuxedoLogger.logDebug(_module, _method, "got socket: " + _socket);};
		  ((SSLSocket)_socket).addHandshakeCompletedListener(new MyListener());
        	  if (tcb) { TuxedoLogger.logDebug(_module, _method, "add handshake completion listener"); }
		  ((SSLSocket)_socket).startHandshake();
        	  if (tcb) { TuxedoLogger.logDebug(_module, _method, "start handshake completed"); }
		  rc = true;
 		  _host = ep.getHostName();
        	  if (tcb) { TuxedoLogger.logDebug(_module, _method, "_host = " + _host);}
                  // The chosen group and endpoint are recorded as active on the remote access
                  // point and on the group.
                  _rap.setActiveEndPointGroup(repgs[i]);
                  repgs[i].setActiveEndPoint(ep);
                  // A new connection starts with no read or write in progress; TCP_NODELAY is set
                  // before the stream wrappers are built over the new socket.
                  _write_in_use = false;
                  _read_in_use = false;
                  _socket.setTcpNoDelay(true);
                  _in = _socket.getInputStream();
                  _out = _socket.getOutputStream();
                  eout = new TpeOut(_out);
                  dom_ostream = new DataOutputStream(eout);
                  rein = new TpeIn(_in);
                  dom_istream = new DataInputStream(rein);
                  try {
                    _sess.updateSessionState(DMSession.CONNECTED);
                  } catch (TPException tpe) {
                    if (tcb) { TuxedoLogger.logDebug(_module, _method, "tpe = " + tpe); }
                  }
                  // _myName is cleared so that toString rebuilds it with the host just connected;
                  // otherwise toString would return the cached name.
                  _myName = null;
                  toString();
 		  break;
                } else {
        	  if (tcb) { TuxedoLogger.logDebug(_module, _method, "failed to get socket");}
                }
        } catch (Exception e) {
          /* try the next ep in this epgroup */
          if (tcb) { TuxedoLogger.logException(_module, _method, "TJA_0144", e); }
          rc = false;
          // A socket left over from a failed handshake or setup step is closed and cleared, so the
          // next attempt and the final checks start from null.
          if (_socket != null) {
            try { _socket.close(); } catch (IOException ioe) {}
            _socket = null;
          }
        }
      }
    }
    if (tcb) { TuxedoLogger.logDebug(_module, _method, "out of loops:"+_myName); }
    if (tcb){ TuxedoLogger.logDebug(_module, _method, "rc = "+ rc); }
    if (tcb){ TuxedoLogger.logDebug(_module, _method, "_socket = "+_socket); }

    // When every endpoint has failed, TJA_0047 logs the local and remote access point names, and
    // the session is marked UNAVAILABLE.
    if (!rc) {
      _initiator = false;
      Object[] objs = new Object[2];
      objs[0] = _sess.getLocalAccessPointName();
      objs[1] = _sess.getRemoteAccessPointName();
      TuxedoLogger.logInfo("ConnectionContext", "open", "TJA_0047", objs);
      try {
        if (_sess != null) { _sess.updateSessionState(DMSession.UNAVAILABLE); }
      } catch (TPException tpe) {}
    } else if (_socket != null) {
      _socket.getLocalPort();
      _socket.getLocalAddress().getHostName();
      toString();
    }

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "< return(30) "+rc);}
    return rc;
  }

  public void close (int type) {
    String _method = "close";
    boolean tcb = traceEnabled;

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "> () "+_myName); }

    // Closing a context that is new, already disconnected or shut down does nothing, so repeated
    // close calls from the error paths in write and read have no further effect.
    r.lock();
    if ((_state == CTX_DISCONNECTED) || (_state == CTX_SHUTDOWN) ||
      (_state == CTX_NEW)) {
      r.unlock();
      if (tcb) { TuxedoLogger.logTrace(_module, _method, "< return(10)"); }
      return;
    }
    else {
      r.unlock();
    }

    // The state becomes DISCONNECTED before any waiting, so write and read, which require
    // ESTABLISHED, reject new calls while the close proceeds.
    w.lock();
    _state = CTX_DISCONNECTED;
    _initiator = false;
    w.unlock();

    // Only type 0 waits for work in flight: taking r once and entering both monitors with empty
    // blocks waits until their current holders leave. Any other type closes at once.
    if (type == 0) { /* true close and not a reconnection step */
      /*
       * wait for an ongoing write and read to finish first
       */
      r.lock();
      r.unlock();
      synchronized(_write_lock) { }
      synchronized(_reader_lock) { }
    }
         
    // _socket is closed without a null check, so close expects open or setSocket to have supplied
    // a socket once the state has left CTX_NEW.
    try { _socket.close(); } catch (IOException ioe) {}

    unregisterWithReceiver();
    dom_istream = null;
    dom_ostream = null;
    rein = null;
    eout = null;
    _in = null;
    _out = null;

    _write_in_use = false;
    _read_in_use = false;

    // The read session, when present, is told that the connection ended; after that the session is
    // marked CLOSED.
    if (_read_session != null) _read_session.connectionHasTerminated();

    try {
      if (_sess != null) { _sess.updateSessionState(DMSession.CLOSED); }
    } catch (TPException tpe){}

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "< return(20)");}
  }


  /**
   * Writes the given data onto the socket.  If the context is not connected
   * or the write fails, an IOException is thrown.
   */
  public int write (byte[] msg, int size)
    throws IOException {
    String _method = "write";
    boolean tcb = traceEnabled;

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "> () "+_myName+", write "+size+" bytes"); }
    // A null array or a zero size writes nothing and returns 0, even on a closed context.
    if ((msg == null) || (size == 0)) {
      if (tcb) { TuxedoLogger.logTrace(_module, _method, "< return(10) 0");}
      return 0;
    }
    byte[] tba = msg;
    IOException n_ioe = null;

    // _write_lock serializes writers, so whole buffers never interleave on the socket; the state
    // check and the flag updates inside it hold w.
    synchronized(_write_lock) {

      w.lock();
      if (_state != CTX_ESTABLISHED) {
        w.unlock();
	if (tcb) { TuxedoLogger.logTrace(_module, _method, "<* return(20) IOException: already closed");}
	throw new IOException("Socket for ConnectionContext("+ _myName +") alread closed.");
      };  
      _write_in_use = true;
      w.unlock();

      // With _lle present and _elevel above 0, crypGetSBuf processes the bytes before sending.
      // When _cow is set, the first size bytes are first copied into a fresh array, so that call
      // receives the copy instead of msg.
      if (_lle != null && _elevel > 0)
      { 
        if (_cow) 
        {
          tba = new byte[size];
          System.arraycopy(msg, 0, tba, 0, size);
        } 
        _lle.crypGetSBuf(tba, size);
      }

      // A failed write force-closes the context at once, but the exception is held and thrown only
      // after _write_in_use is cleared and _write_lock released, so shutdown and close are not
      // left waiting.
      try {
        _out.write(tba, 0, size);
      } catch (IOException ioe) {
        if (tcb){ TuxedoLogger.logDebug(_module, _method, "IOException: "+ioe);}
        n_ioe = ioe;
        close(NetworkCM.CLOSE_FORCED);
      }

      w.lock();
      _write_in_use = false;
      w.unlock();

    }
    if (n_ioe != null) {
      if (tcb) { TuxedoLogger.logTrace(_module, _method, "<* return(30) IOException");}
      throw n_ioe;
    }
    if (tcb) { TuxedoLogger.logTrace(_module, _method, "< return(40) "+size);}
    // Returns size as given, because OutputStream.write either sends all the requested bytes or
    // throws.
    return size;
  }



  /**
   * Reads data from the socket while available.  On a read failure the
   * connection is closed and an IOException is thrown.  Otherwise, reads the
   * metaheader and the rest of each tfmh and dispatches it to the read session.
   */

  public int read () throws IOException {
    String _method = "read";
    boolean tcb = traceEnabled;

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "> () "+_myName); }
    int len = 0;
    byte[] ba = null;
    boolean keepGoing = true;
    boolean bufferEmpty = false;

    tfmh tmmsg = null;
    TdomTcb tdom = null;
    DataInputStream dis = null;

    // A context that is not ESTABLISHED is rejected before any parser state is touched.
    r.lock();
    if (_state != CTX_ESTABLISHED) {
      r.unlock();
      if (tcb) { TuxedoLogger.logTrace(_module, _method, "<* return(10) IOException");}
      throw new IOException(
        "Error: Socket SSLConnectionContext("+ _myName +") not connected.");
    }
    r.unlock();
    
    if (tcb) { TuxedoLogger.logDebug(_module, _method, "==== READ HEADER ====");  }

    _read_in_use = true;

    // The outer loop dispatches one complete message per pass and continues until a socket read
    // yields zero bytes. The inner loop advances the state machine until a message is ready or the
    // data runs out. An end of stream, a read exception or a bad header force-closes the context
    // and throws instead.
    while(! bufferEmpty) {
      while (keepGoing && ! bufferEmpty) {
      switch (_rd_state) {
      case RD_STATE_CLEAN:
        if (tcb) { TuxedoLogger.logDebug(_module, _method, " === RD_SATE_CLEAN ===");  }
        // Starting a message resets the counters, then reads up to 32 bytes straight into hdr_buf.
        // Example: a read of 20 bytes leaves _rd_offset 20 and _remaining 12 in HEADER_PENDING,
        // while a read of 32 moves straight to VALIDATE_HEADER.
        _rd_state = RD_STATE_HEADER_PENDING;
        _rd_msglen = 0;
        _rd_payload_len = 0;
        _remaining = 32;
        _buf_offset = 0;
        Arrays.fill(hdr_buf, (byte)0);

        try {
          if ((len = _in.read(hdr_buf)) < 0) {
            close(NetworkCM.CLOSE_FORCED);
            if (tcb) { TuxedoLogger.logTrace(_module, _method, "<* return(20) IOException");}
            throw new IOException(
              "ERROR: Socket read for SSLContext("+ _myName +") returns End of Stream");
          }
        } catch (Exception e) {
          close(NetworkCM.CLOSE_FORCED);
          if (tcb) { TuxedoLogger.logTrace(_module, _method, "<* return(30) IOException");}
          throw new IOException(
            "ERROR: Socket read for SSLContext("+ _myName +") returns Exception: "+e.getMessage());
        }
        if (tcb) { TuxedoLogger.logDebug(_module, _method, "len = " + len); }
        _rd_offset = len;
        _remaining = 32 - _rd_offset;
        if (_rd_offset >= 32) {
          if (tcb) { TuxedoLogger.logDebug(_module, _method, "len == METAHDR_SIZE"); }
          _rd_state = RD_STATE_VALIDATE_HEADER;
        }
        // Zero bytes means there is nothing more to read now; the state stays HEADER_PENDING with
        // offset 0, so the next read call starts the header again at its first byte.
        if (len == 0) {
          keepGoing = false;
          bufferEmpty = true;
          break;
        }
        break;

      case RD_STATE_HEADER_PENDING:
        if (tcb) { TuxedoLogger.logDebug(_module, _method, " === RD_STATE_HEADER_PENDING ==="); }
        try {
          // Only the missing header bytes are requested, at _rd_offset, so hdr_buf never takes
          // more than 32 bytes; continuing the example, a read of 12 brings _rd_offset to 32.
          if ((len = _in.read(hdr_buf,_rd_offset,_remaining)) < 0) {
            close(NetworkCM.CLOSE_FORCED);
            if (tcb) { TuxedoLogger.logTrace(_module, _method, "<* return(40) IOException");}
            throw new IOException(
              "ERROR: Socket read for SSLContext("+ _myName +") returns End of Stream.(HEADER_PENDING)");
          }
        } catch (Exception e) {
          close(NetworkCM.CLOSE_FORCED);
          if (tcb) { TuxedoLogger.logTrace(_module, _method, "<* return(50) IOException");}
          throw new IOException(
            "ERROR: Socket read for SSLContext("+ _myName +") returns Exception(HDR_PENDING): "+e.getMessage());
        }
        if (len == 0) {
          keepGoing = false;
          bufferEmpty = true;
          break;
        }
        _rd_offset += len;
        _remaining -= len;
        if (_rd_offset >= 32) {
          if (tcb) { TuxedoLogger.logDebug(_module, _method, "len >= 32"); }
          _rd_state = RD_STATE_VALIDATE_HEADER;
        }
        break;

      case RD_STATE_VALIDATE_HEADER:
        if (tcb) { TuxedoLogger.logDebug(_module, _method, " === RD_STATE_VALIDATE_HEADER ==="); }

        // The header goes through crypGetRBuf in place before its length field is read; the
        // payload gets the same treatment later, in DATA_AVAILABLE.
        if (_lle != null && _elevel > 0)
        { 
          _lle.crypGetRBuf(hdr_buf, 0, 32);
        }

        /* older protocols carry a magic number and the data length at offset 28 */
        if (_protocol <= 13) {
          // For protocol 13 and below, the first int must equal the fixed constant, and any other
          // value force-closes the context. The length then comes from offset 28, while newer
          // protocols read it from offset 16 with no constant check.
          if ((Utilities.baReadInt(hdr_buf,0) != 1938831426)) {
          close(NetworkCM.CLOSE_FORCED);
          TuxedoLogger.logWarning(_module, _method, "TJA_0048", null);
          if (tcb) { TuxedoLogger.logTrace(_module, _method, "<* return(60) IOException");}
          throw new IOException(
            "Error: Socket for SSLConnectionContext("+ _myName +") receives an "+
              "invalid message.");
          }
          _rd_msglen = Utilities.baReadInt(hdr_buf, 28);
        } else {
          _rd_msglen = Utilities.baReadInt(hdr_buf, 16);
        }
        if (tcb) { TuxedoLogger.logDebug(_module, _method, "_rd_msglen = " + _rd_msglen); }
        // The length includes the 32-byte header, so a value below 32 cannot frame a message and
        // is rejected.
        if (_rd_msglen < 32) {
          close(NetworkCM.CLOSE_FORCED);
          TuxedoLogger.logWarning(_module, _method, "TJA_0048", null);
          if (tcb) { TuxedoLogger.logTrace(_module, _method, "<* return(65) IOException");}
          throw new IOException(
            "Error: Socket for SSLConnectionContext("+ _myName +") receives an "+
              "invalid message length: " + _rd_msglen);
        }
        // The payload is the length minus the header: a _rd_msglen of 100 gives 68 payload bytes.
        len = _rd_msglen - 32;
        _rd_payload_len = len;
        if (tcb) { TuxedoLogger.logDebug(_module, _method, "payload = " + _rd_payload_len); }
        /*
         * expand the array if needed
         */
        if (data_buf == null || data_buf.length < len) {
          // A missing or too-small buffer is replaced by one of exactly the payload size, so
          // data_buf only ever grows.
          data_buf = new byte[_rd_payload_len];
          if (tcb) { TuxedoLogger.logDebug(_module, _method, "new data_buf["+data_buf.length+"]"); }
        }
        else {
          // A large enough existing buffer is kept and only its first payload-length bytes are
          // zeroed; the bytes beyond them are never copied out.
          Arrays.fill(data_buf, 0, _rd_payload_len, (byte)0);
          if (tcb) { TuxedoLogger.logDebug(_module, _method, "existing data_buf["+data_buf.length+"]"); }
        }

        // Header reads never pass 32 bytes, so this holds only when _rd_msglen is exactly 32, an
        // empty payload that goes straight to DATA_AVAILABLE.
        if (_rd_msglen <= _rd_offset) {
          _rd_state = RD_STATE_DATA_AVAILABLE;
          if (tcb) { TuxedoLogger.logDebug(_module, _method, "_rd_msglen <= _rd_offset"); }
          break;
        }

        // Otherwise the payload is collected into data_buf, starting at position 0.
        _rd_state = RD_STATE_DATA_PENDING;
        _remaining = _rd_payload_len;
        _buf_offset = 0;
        break;

      case RD_STATE_DATA_PENDING:
        if (tcb) { TuxedoLogger.logDebug(_module, _method, " === RD_STATE_DATA_PENDING ==="); 
          TuxedoLogger.logDebug(_module, _method, "_buf_offset = " + _buf_offset + ", remaining = " + _remaining); }
        try {
          // Each read asks for at most the missing payload bytes. Example with _rd_msglen 100: a
          // read of 50 gives _rd_offset 82, _buf_offset 50 and _remaining 18; a read of 18 then
          // reaches 100 and completes the message.
          if ((len = _in.read(data_buf,_buf_offset,_remaining)) < 0) {
            close(NetworkCM.CLOSE_FORCED);

            if (tcb) { TuxedoLogger.logTrace(_module, _method, "<* return(70) IOException");}
            throw new IOException(
              "ERROR: Socket read for SSLContext("+ _myName +") returns End of Stream.(DATA_PENDING)");
          }
        } catch (Exception e) {
          close(NetworkCM.CLOSE_FORCED);
          if (tcb) { TuxedoLogger.logDebug(_module, _method, "e: "+e.getMessage()); }
          if (tcb) { TuxedoLogger.logTrace(_module, _method, "<* return(80) IOException");}
          throw new IOException(
            "ERROR: Socket read for SSLContext("+ _myName +") returns Exception(DATA_PENDING): "+e.getMessage());
        }
        if (tcb) { TuxedoLogger.logDebug(_module, _method, "len = " + len); }
        _rd_offset += len;
        _buf_offset += len;
        _remaining -= len;
        if (tcb) { TuxedoLogger.logDebug(_module, _method, "_rd_offset = " + _rd_offset); }
        if (_rd_offset >= _rd_msglen) {
          if (tcb) { TuxedoLogger.logDebug(_module, _method, "_rd_offset >= _rd_msglen"); }
          _rd_state = RD_STATE_DATA_AVAILABLE;
        }
        // Zero bytes ends the call with the partial payload kept in the fields, so the next read
        // call resumes in DATA_PENDING.
        if (len == 0) {
          keepGoing = false;
          bufferEmpty = true;
          break;
        }

        break;

      case RD_STATE_DATA_AVAILABLE:
        if (tcb) { TuxedoLogger.logDebug(_module, _method, "=== RD_STATE_DATA_AVAILABLE ==="); }

        if (_lle != null && _elevel > 0)
        { 
          _lle.crypGetRBuf(data_buf, 0, _rd_payload_len);
        }

  
        // Header and payload are joined into one array of the full message length, so the parser
        // sees the header bytes first, in the order they arrived.
        ba = new byte[_rd_msglen];
        System.arraycopy(hdr_buf, 0, ba, 0, 32);
        System.arraycopy(data_buf, 0, ba, 32, _rd_payload_len);
        dis = new DataInputStream(new ByteArrayInputStream(ba));
        // Stops the inner loop so that the block after it parses and dispatches the message.
        keepGoing = false;

        break;
      
      default:
        break;

      }; // switch
      }; // while keepGoing
      if (_rd_state == RD_STATE_DATA_AVAILABLE) {
        // The tfmh comes from the read session; protocol 13 and below use the read_dom_65_tfmh
        // parser, and newer protocols use read_tfmh.
        tmmsg = _read_session.allocTfmh();

        if ( ntrace.isTraceEnabled( 64 ))
          tmmsg.dumpUData( true );

        int returnCode;
        try {
          if (_protocol <= 13) {
            returnCode = tmmsg.read_dom_65_tfmh(dis, _protocol);
            if (tcb) { TuxedoLogger.logDebug(_module, _method, "R65 returnCode = "+returnCode); }
          }
          else {
            returnCode = tmmsg.read_tfmh(dis);
            if (tcb) { TuxedoLogger.logDebug(_module, _method,  "returnCode = "+returnCode); }
          }
        }
        catch (IOException ioe) {
          // A parse failure closes the context with CLOSE_NORMAL, unlike the socket errors, which
          // use CLOSE_FORCED, and then throws.
          close(NetworkCM.CLOSE_NORMAL);
          if (tcb) { TuxedoLogger.logTrace(_module, _method, "<* return(90) IOException");}
          throw new IOException(
            "Error: SocketChannel read tfmh SSLConnectionContext("+ _myName +") receives Exception: "+ioe.getMessage());
        } // catch
        
        switch (returnCode) {
          case 0:
          {
            break;
          }
          case -2:
          {
            /* message dropped: hand a failure reply to the session instead */
            TuxedoLogger.logWarning(_module, _method, "TJA_0050", null);
            if (tcb) { TuxedoLogger.logDebug(_module, _method, "name( "+_myName+")dropped message!"); }
            // For -2 the message is replaced by a new tfmh whose TdomTcb carries the parsed
            // request id, or 0 when the parsed message has no tdom body, plus diagnostic
            // TPESYSTEM; that replacement is dispatched instead.
            int reqid = 0;
            if (tmmsg.tdom != null
              && (tdom = (TdomTcb)tmmsg.tdom.body) != null) {
              reqid = tdom.get_reqid();
            }
            TdomTcb fail_tmmsg_tdom = new TdomTcb(3, reqid, 0, null);
            fail_tmmsg_tdom.set_diagnostic(TPException.TPESYSTEM);
            tfmh fail_tmmsg = new tfmh(1);
            fail_tmmsg.tdom = new tcm(tcm.TDOM, fail_tmmsg_tdom);
            tmmsg = fail_tmmsg;
            break;
          }
          default:
            // Any other return code closes the context with CLOSE_NORMAL and throws.
            close(NetworkCM.CLOSE_NORMAL);
            if (tcb) { TuxedoLogger.logTrace("ConnectionContext", "read", "<* return(100) IOException"); }
            throw new IOException( "Error: SSLSocket read for SSLConnectionContext("+ _myName +") returns "+len );

        };
        if (tcb) { TuxedoLogger.logDebug(_module, _method, "call _read_session.dispatch()");}
        _read_session.dispatch(tmmsg);
        // After dispatch the parser returns to CLEAN; keepGoing is set again only if no read has
        // yet returned zero bytes.
        _rd_state = RD_STATE_CLEAN;
        if (! bufferEmpty) {
          keepGoing = true;
        }
      }
    }  // while ! bufferEmpty
    if (tcb)  { TuxedoLogger.logTrace("ConnectionContext", "read", "< return(110)"); }
    // A normal exit always returns 0; received messages reach the session only through dispatch.
    return 0;
  }

  public void setRemoteHost(String host) {
    _host = host;
  }
  public String getHost() {
    return _host;
  }
  public String toString() {
    StringBuilder sb;

    // The name is built once and cached in _myName, so later changes to _sess or _host show only
    // after _myName is set back to null, as open does. Example shape: SSLConnectionContext:
    // SESSION=name: ctx_id=id: remote host=host.
    if (_myName == null) {
      sb = new StringBuilder("SSLConnectionContext: SESSION=");
      if (_sess != null) {
        sb.append(_sess.getSessionName());
      }
      else {
        sb.append("unknown");
      }
      sb.append(": ctx_id=");
      sb.append(_ctxid);
      sb.append(": remote host=");
      if (_host != null) {
        sb.append(_host);
      }
      else {
        sb.append("unknown");
      }

      _myName = sb.toString();
    }
    return _myName;
  }
  public int getLocalPortNumber() {
    String _method = "getLocalPortNumber";
    boolean tcb = traceEnabled;

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "> () "+_myName); }
    // -1 stands for no socket yet; getRemotePortNumber uses the same convention.
    int port = -1;   
    if (_socket != null) {
      port = _socket.getLocalPort();
    }
    if (tcb) { TuxedoLogger.logTrace(_module, _method, "< return(10) " + port); }
    return port;
  } 
  public String getLocalHost() {
    String _method = "getLocalHost";
    boolean tcb = traceEnabled;

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "> () "+_myName); }
    // null when there is no socket yet; getRemoteHost behaves the same.
    String lhost = null;
    if (_socket != null) {
      lhost = _socket.getLocalAddress().getHostName();
    }
    if (tcb) { TuxedoLogger.logTrace(_module, _method, "< return(10) " + lhost); }
    return lhost;
  }

  /**
   * Reports the flag that open sets and that close, shutdown and a failed open clear.
   */
  public boolean isInitiatorContext() {
    return _initiator;
  }

  public int getRemotePortNumber() {
    String _method = "getRemotePortNumber";
    boolean tcb = traceEnabled;

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "> () "+_myName); }
    int port = -1;   
    if (_socket != null) {
      port = _socket.getPort();
    }
    if (tcb) { TuxedoLogger.logTrace(_module, _method, "< return(10) " + port); }
    return port;
  } 
  public String getRemoteHost() {
    String _method = "getRemoteHost";
    boolean tcb = traceEnabled;

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "> () "+_myName); }
    String rhost = null;
    if (_socket != null) {
      rhost = _socket.getInetAddress().getHostName();
    }
    if (tcb) { TuxedoLogger.logTrace(_module, _method, "< return(10) " + rhost); }
    return rhost;
  }

  /**
   * These getters return the objects last built by open or setSocket, or null once close has run.
   */
  public DataOutputStream getDataOutputStream() {
    return dom_ostream;
  }
  public DataInputStream getDataInputStream() {
    return dom_istream;
  }
  public Socket getSocket() {
    return _socket;
  }
  public TpeIn getTpeIn() {
    return rein;
  }
  public TpeOut getTpeOut() {
    return eout;
  }
  public InputStream getInputStream() {
    return _in;
  }

  /**
   * Adopts a socket connected elsewhere and builds the same stream chain as open. Any exception is
   * swallowed, leaving whatever streams were assigned before it occurred; _state and _myName are
   * not changed here.
   */
  public void setSocket(Socket sock) {
    _socket = sock;
    try {
      _in = _socket.getInputStream();
      _out = _socket.getOutputStream();
      rein = new TpeIn(_in);
      dom_istream = new DataInputStream(rein);
      eout = new TpeOut(_out);
      dom_ostream = new DataOutputStream(eout);
    } catch (Exception e){}
  }

  public void registerWithReceiver() {
    String _method = "registerWithReceiver";
    boolean tcb = traceEnabled;

    if (tcb) {
      TuxedoLogger.logTrace(_module, _method, "> () "+toString());
    }

    // Only the first call starts a thread, and later calls while one exists do nothing. The thread
    // name uses the session name when there is a session, else the context id and the remote host.
    if (my_receiver == null) {
      String name = null;
      StringBuilder sb = new StringBuilder("SimplSSLReceiver: ");
      if (_sess != null) {
        sb.append(_sess.getSessionName());
      }
      else {
        sb.append(_ctxid);
        sb.append(": remote host ");
        if (_host != null) {
          sb.append(_host);
        }
        else {
          sb.append("unknown");
        }
      }
      name = sb.toString();

      my_receiver = new SimpleSSLReceiverTask(this);
      my_receiver.setName(name);
      // As a daemon, the thread does not keep the JVM running on its own.
      my_receiver.setDaemon(true);
      my_receiver.start();
    }

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "< return(10)"); }
  }

  public void unregisterWithReceiver() {
    String _method = "unregisterWithReceiver";
    boolean tcb = traceEnabled;

    if (tcb) {
      TuxedoLogger.logTrace(_module, _method, "> () "+toString());
    }

    // Shuts the thread down and drops the reference, so a later registerWithReceiver starts a
    // fresh one; a second call in a row does nothing.
    if (my_receiver != null) {
      my_receiver.shutdown();
      my_receiver = null;
    }

    if (tcb) { TuxedoLogger.logTrace(_module, _method, "< return(10)"); }
  }


    /**
     * Handshake listener that open attaches to each new socket; it only traces the negotiated
     * cipher suite when tracing is on.
     */
    private class MyListener
                  implements HandshakeCompletedListener {
        public void handshakeCompleted(HandshakeCompletedEvent event) {
            if (traceEnabled) {
            	TuxedoLogger.logDebug("MyListener", "handshakeCompleted", "Client handshake done. Cipher used: " + event.getCipherSuite());
            }
        }
    }


}
