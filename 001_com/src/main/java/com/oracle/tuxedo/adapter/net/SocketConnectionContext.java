package com.oracle.tuxedo.adapter.net;

import com.bea.core.jatmi.common.Utilities;
import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.config.DMSession;
import com.oracle.tuxedo.adapter.config.EndPoint;
import com.oracle.tuxedo.adapter.config.EndPointGroup;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TdomTcb;
import weblogic.wtc.jatmi.TpeIn;
import weblogic.wtc.jatmi.TpeOut;
import weblogic.wtc.jatmi.tcm;
import weblogic.wtc.jatmi.tfmh;

/**
 * Socket implementation of ConnectionContext.
 * 
 */
public final class SocketConnectionContext extends ConnectionContext {

    private static final int    RD_STATE_CLEAN = 0;
    private static final int    RD_STATE_HEADER_PENDING = 1;
    private static final int    RD_STATE_VALIDATE_HEADER = 2;
    private static final int    RD_STATE_DATA_PENDING = 3;
    private static final int    RD_STATE_DATA_AVAILABLE = 4;


    /*
     * Size thresholds above which informKANetActivities() is called
     * before a potentially lengthy encrypt/decrypt or network operation.
     */
    private static final int    ENCRYPT_SIZE_THRESHOLD = 100000;
    private static final int    SEND_SIZE_THRESHOLD = 100000;
    private static final int    RECV_SIZE_THRESHOLD = 100000;

    private Socket         dom_socket = null;
    private DataInputStream    dom_istream = null;
    private DataOutputStream   dom_ostream = null;
    private TpeIn		rein = null;
    private TpeOut		eout = null;
    private byte[]		tba0 = null;
    private byte[]		tba1 = null;

    private ByteBuffer[]   _rd_buffers = null;
    private ByteBuffer[]   _hdr_buffers = null;
    private long           _rd_offset = (long) 0;
    private int            _rd_msglen = 0;
    private int            _rd_payload_len = 0;
    private int            _rd_state = RD_STATE_CLEAN;

    private Object	       _write_lock = new Object();
    private Object	       _reader_lock = new Object();

    private boolean	       _write_in_use = false;
    private boolean	       _read_in_use = false;

    private boolean traceEnabled = false;


    private static final String _module = "SocketConnectionContext";

    /**
     * Class constructor. 
     *
     * @param		s		DMSession object with which this ConnectionContext
     *				is associated.
     */
    public SocketConnectionContext(DMSession s)
    {
	traceEnabled = ntrace.isTraceEnabled(128);
	final String _method = "SocketConnectionContext";

	if (traceEnabled) TuxedoLogger.logTrace(_module, _method, "> (s " + s + ")");

	if (s != null) {
	    _sess = s;
	    _rap = s.getRemoteAccessPoint();
	}

	_rd_buffers = new ByteBuffer[1];
	_rd_buffers[0] = null;

	_hdr_buffers = new ByteBuffer[1];
	_hdr_buffers[0] = ByteBuffer.allocate(32);

	toString();

	if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "< return(10)");
    }

    public void shutdown()
    {
	final String _method = "shutdown";
	if (traceEnabled) TuxedoLogger.logTrace(_module, _method, "> () " + _myName);
	w.lock();
	_state = CTX_SHUTDOWN;
	_initiator = false;
	if(_write_in_use) {
	    w.unlock();
	    synchronized(_write_lock) {}
	} else {
	    w.unlock();
	}
	if(_key != null) NetworkCM.closeEndPoint(this);
	if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "< return(10)");
    }

    /**
     * Establish a network connection using the specified directly reachable
     * DAP(s).
     *
     * @param	repgs	Array of remote endpoint groups.
     *
     * @return	true if the connection attempt was successful; false otherwise.
     */
    public boolean open(EndPointGroup []repgs)
    {
	final String _method = "open";
	if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "> () "+_myName);

	boolean rc = false;
	if(repgs == null || repgs.length == 0) {
	    if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "< return(10) false");
	    return false; 
	}
	r.lock();
	if(_state == CTX_SHUTDOWN) {
	    r.unlock();
	    if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "< return(20) false");
	    return false;
	}
	r.unlock();
	SocketChannel sc = null;
	try {
	    _sess.updateSessionState(DMSession.CONNECTING);
	} catch(TPException tpe) {}
	_initiator = true;
	for(int i=0; !rc && i < repgs.length; i++) {
	    ArrayList epa = repgs[i].getAllEndPoints();
	    EndPoint ep;
	    InetSocketAddress addr;
	    for(int j=0; j<epa.size(); j++) {
		ep = (EndPoint) epa.get(j);
		addr = ep.getInetSocketAddress();
		if(traceEnabled) {
		    TuxedoLogger.logDebug(_module, _method, "ep = " + ep);
		    TuxedoLogger.logDebug(_module, _method, "addr = " + addr);
		}
		if (i != 0 || j != 0) {
		    Object [] objs = new Object[2];
		    objs[0] = ep.getHostName();
		    objs[1] = (Object)ep.getPortNumber();
		    TuxedoLogger.logInfo(_module, _method, "TJA_0046", objs);
		}
		try {
		    if((sc = NetworkCM.openEndPoint(this, addr)) != null) {
			rc = true;
			_host = ep.getHostName();
			_rap.setActiveEndPointGroup(repgs[i]);
			repgs[i].setActiveEndPoint(ep);
			_write_in_use = false;
			_read_in_use = false;
			dom_socket =((SocketChannel)_chan).socket();
			dom_socket.setTcpNoDelay(true);
			eout = new TpeOut(dom_socket.getOutputStream());
			rein = new TpeIn(dom_socket.getInputStream());
			dom_ostream = new DataOutputStream(eout);
			dom_istream = new DataInputStream(rein);
			try {
			    _sess.updateSessionState(DMSession.CONNECTED);
			} catch(TPException tpe) {}
			break;
		    }
		} catch(IOException ioe) { }
	    }
	}
	if(rc == false) {
	    _initiator = false;
	    Object [] objs = new Object[2];
            objs[0] = _sess.getLocalAccessPointName();
            objs[1] = _sess.getRemoteAccessPointName();
            TuxedoLogger.logInfo(_module, _method, "TJA_0047", objs);
	    try {
		if(_sess != null) _sess.updateSessionState(DMSession.UNAVAILABLE);
	    } catch(TPException tpe) {}
	} else {

	    if (sc != null) {
		int lport = sc.socket().getLocalPort();
		String lhostname = sc.socket().getLocalAddress().getHostName();
		String lhost = null;

		try {
		    lhost = InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
		}
	    }
	    _myName = null;
	    toString();
	}
	if (traceEnabled) TuxedoLogger.logTrace(_module, _method, "< return(30) " + rc);
	return rc;
    }

    /**
     * Close a network connection. This method will close the connection
     * but leave the related ConnectionContext in a state such that it can
     * be re-used when the remote party attempts to re-establish the connection.
     *
     * @param	type	0 to also wait for pending reads and writes to finish;
     *			any other value otherwise.
     */
    public void close(int type)
    {
	final String _method = "close";
	if (traceEnabled) TuxedoLogger.logTrace(_module, _method, "> () "+_myName);

	r.lock();
	if (_state != CTX_DISCONNECTED &&
		_state != CTX_SHUTDOWN &&
		_state != CTX_NEW) {
	    r.unlock();
	} else {
	    r.unlock();
	    return;
	}
	w.lock();
	_state = CTX_DISCONNECTED;
	_initiator = false;
	w.unlock();
	if (type == 0) {//need to lock socket from sending.
	    r.lock();//first, we need to block any threads inside _read_session.dispatch()
	    r.unlock();
	    synchronized (_write_lock) {}
	    synchronized (_reader_lock) {}
	}
	if(_key != null) NetworkCM.closeEndPoint(this);
	else if(_chan != null) {
	    SocketChannel sc = (SocketChannel) _chan;
	    Socket s = sc.socket();
	    try {
		if(s != null) s.close();
		sc.close();
	    } catch(IOException ioe) {}
	    _chan = null;
	}

	dom_socket = null;
	dom_istream = null;
	dom_ostream = null;
	eout = null;
	rein = null;
	_write_in_use = false;
	_read_in_use = false;

	if (_read_session != null)
	    _read_session.connectionHasTerminated();

	try {
	    _sess.updateSessionState(DMSession.CLOSED);
	} catch(TPException tpe) {}
	if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "< return(10)");
    }

    /**
     * Write a byte array containing a full or partial message to this
     * network connection. The number of elements defined in msg must be
     * at least size.
     *
     * @param   msg     byte array representing a full or partial message to
     *                  be sent to the remote party.
     *
     * @param   size    Number of bytes to write.
     *
     * @return  The number of bytes that were written.
     *
     * @exception  java.io.IOException if the connection is closed or the write fails.
     */
    public int write(byte [] msg, int size) throws IOException
    {
	final String _method = "write";
	if (traceEnabled) TuxedoLogger.logTrace(_module, _method, "> (" + size + ") "+_myName);

	Selector writeSelector = null;
	SelectionKey key = null;
	SocketChannel sc = (SocketChannel) _chan;
	if(msg == null || size == 0) { 
	    if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "< return(10) 0"); 
	    return 0; 
	}
	int len = 0;
	int attempts = 0;
	byte [] tba = msg;
	ByteBuffer bb = null;
	synchronized(_write_lock) {
	    w.lock();
	    if(_state != CTX_ESTABLISHED) {
		w.unlock();
		if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "<* return(20) IOException");
		throw new IOException("SocketChannel for "+"ConnectionContext("+
			_myName+") alread closed.");
	    }
	    _write_in_use = true;
	    w.unlock();
	    bb = null;
	    if(_lle != null && _elevel > 0) {
		if(_cow) {
		    tba = new byte[size];
		    System.arraycopy(msg, 0, tba, 0, size);
		}
		if (size > SEND_SIZE_THRESHOLD) {
		    informKANetActivities();
		}
		_lle.crypGetSBuf(tba, size);
	    }
	    bb = ByteBuffer.wrap(tba);
	    if(tba.length > size) bb.limit(size);
	    try {
		while(bb.hasRemaining()) {
		    len = sc.write(bb);
		    attempts++;
		    if (traceEnabled) {
			TuxedoLogger.logDebug(_module, _method, "len = " + len);
			TuxedoLogger.logDebug(_module, _method, "attempts = " + attempts);
		    }
		    if (len < 0) {
			close(NetworkCM.CLOSE_FORCED);
			if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "<* return(30) IOException");
			throw new IOException("Error: Write to "+
				"SocketChannel for "+
				"ConnectionContext("+_myName+") for buffer of size "+size+" bytes.");
		    }
		    if (len == 0) {
			/**
			 *  Wait for the channel to become writable using
			 *  a shared write selector.
			 */
			if (writeSelector == null) {
			    writeSelector = NetworkCM.getWriteSelector();
			    if (writeSelector == null) {
				if (traceEnabled)
				    TuxedoLogger.logDebug(_module, _method, "continue using the main selector");
				continue;
			    } else {
				if (!writeSelector.isOpen()) {
				    if (traceEnabled) {
					TuxedoLogger.logDebug(_module, _method, "Selector is not open, try open it");
					TuxedoLogger.logDebug(_module, _method, "Offending selector : " + writeSelector);
				    }
				    try {
					writeSelector = Selector.open();
				    } catch (IOException selectorEx) {
					if (traceEnabled)
					    TuxedoLogger.logDebug(_module, _method, "failed to open selector, IOException: " + selectorEx);
					writeSelector = null;
					continue;
				    }
				}
			    }
			}
			key = sc.register(writeSelector, SelectionKey.OP_WRITE);
			if (writeSelector.select(10000L) == 0) {
			    if (traceEnabled)
				TuxedoLogger.logDebug(_module, _method, "Error: select operation failed for ConnectionContext(" + _myName + "), attempts = " + attempts + ".");
			    if (attempts > 2) {
				//select has timed out repeatedly, close the connection
				close(NetworkCM.CLOSE_FORCED);
				if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "<* return(40) IOException");
				throw new IOException("Error: select operation failed for ConnectionContext(" + _myName + "), client disconnect.");
			    }
			    attempts++;
			} else {
			    attempts = 0;
			}
		    }
		    if(bb.remaining() > SEND_SIZE_THRESHOLD) {
			informKANetActivities();
		    }
		}
	    } catch (IOException ioe) {
		close(NetworkCM.CLOSE_FORCED);
		if (traceEnabled) {
		    TuxedoLogger.logDebug(_module, _method, "IOException: " + ioe);
		    TuxedoLogger.logDebug(_module, _method, "<* return(45) IOException, client close connection");
		}
		throw ioe;
	    } finally {
		if (key != null) key.cancel();
		if (writeSelector != null) {
		    if (writeSelector.isOpen()) {
			writeSelector.selectNow();
			NetworkCM.returnWriteSelector(writeSelector);
		    } else {
			if (traceEnabled)
			    TuxedoLogger.logDebug(_module, _method, "selector "+ writeSelector + " is not opened!!!");
		    }
		}
		w.lock();
		_write_in_use = false;
		w.unlock();
	    }
	}
	if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "< return(50) " + size);
	return size;
    }

    /**
     * Read a complete message from the network connection. This
     * method loops over the java.nio.channels.SocketChannel data
     * and processes complete messages as they become available.
     *
     * @return  Always 0.
     *
     * @exception  java.io.IOException if the connection is not connected or the read fails.
     */
    public int read() throws IOException
    {
	final String _method = "read";
	if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "> () "+_myName);
	int len = 0;
	boolean keepGoing = true;
	boolean bufferEmpty = false;
	boolean start_snp = false;
	SocketChannel sc = (SocketChannel) _chan;
	tfmh tmmsg = null;
	TdomTcb tdom = null;
	DataInputStream dis = null;
	r.lock();
	if(_state != CTX_ESTABLISHED) {
	    r.unlock();
	    if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "<* return(10) IOException");
	    throw new IOException("Error: SocketChannel "+
		    "ConnectionContext("+
		    _myName+") not connected.");
	}
	r.unlock();
	_read_in_use = true;
	if (traceEnabled) TuxedoLogger.logDebug(_module, _method, "_rd_state = " + _rd_state);
	while(!bufferEmpty) {
	    while(keepGoing && !bufferEmpty) {
		switch(_rd_state) {
		    case RD_STATE_CLEAN:
			if (traceEnabled) TuxedoLogger.logDebug(_module, _method, "=== RD_STATE_CLEAN ===");
			/**
			 * A new message is being read.
			 *
			 * Read the message header.
			 */
			_rd_state = RD_STATE_HEADER_PENDING;
			_rd_msglen = 0;
			_rd_payload_len = 0;
			_hdr_buffers[0].clear();
			try {
			    if((len = sc.read(_hdr_buffers[0])) < 0) {
				close(NetworkCM.CLOSE_FORCED);
				if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "<* return(20) IOException");
				throw new IOException("Error: SocketChannel read for "+		
					"ConnectionContext("+_myName+") returns "+len);
			    }  
			}
			catch(Exception e)  {
			    close(NetworkCM.CLOSE_FORCED);
			    if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "<* return(30) IOException");
			    throw new IOException("Error: SocketChannel read for "+
				    "ConnectionContext("+_myName+") "+"receives Exception: "+
				    e.getMessage());
			}

			_rd_offset = len;
			if (traceEnabled) TuxedoLogger.logDebug(_module, _method, "len = " + len);
			if(_rd_offset >= 32) {
			    /* Header read completed; validate it */
			    _rd_state = RD_STATE_VALIDATE_HEADER;
			} else {
			    if(len == 0) {
				keepGoing = false;
				bufferEmpty = true;
				Thread.yield();
				_rd_state = RD_STATE_CLEAN;
			    }
			}
			break;

		    case RD_STATE_HEADER_PENDING:
			if (traceEnabled) TuxedoLogger.logDebug(_module, _method, "=== RD_STATE_HEADER_PENDING ===");
			try {
			    if((len = (int)sc.read(_hdr_buffers)) < 0) {
				close(NetworkCM.CLOSE_FORCED);
				if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "<* return(40) IOException");
				throw new IOException("Error: SocketChannel read for "+
					"ConnectionContext("+_myName+
					") returns "+len);
			    }
			}
			catch(Exception e)  {
			    close(NetworkCM.CLOSE_FORCED);
			    if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "<* return(50) IOException");
			    throw new IOException(
				    "Error: SocketChannel read for "+
				    "ConnectionContext("+_myName+") "+
				    "receive Exception: "+
				    e.getMessage());
			}
			if (traceEnabled) TuxedoLogger.logDebug(_module, _method, "len = " + len);
			if(len == 0) {
			    keepGoing = false;
			    bufferEmpty = true;
			    Thread.yield();
			    break;
			} else {
			    _rd_offset += len;
			    if(_rd_offset >= 32) {
				_rd_state = RD_STATE_VALIDATE_HEADER;
			    }
			}
			break;

		    case RD_STATE_VALIDATE_HEADER:
			if (traceEnabled) TuxedoLogger.logDebug(_module, _method, "=== RD_STATE_VALIDATE_HEADER ===");
			/**
			 * Check the header for legal values. If not
			 * return an error, otherwise, prepare our buffer
			 * and position from the length defined in the
			 * header
			 */
			_hdr_buffers[0].flip();
			tba0 = _hdr_buffers[0].array();
			if(_lle != null && _elevel > 0)
			    _lle.crypGetRBuf(tba0, 0, 32);

			if(_protocol <= 13) {
			    if(Utilities.baReadInt(tba0, 0) != 1938831426) {
				close(NetworkCM.CLOSE_FORCED);
				TuxedoLogger.logWarning(_module, _method, "TJA_0048", null);
				if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "<* return(60) IOException");
				throw new IOException("Error: SocketChannel for "+
					"ConnectionContext("+_myName+") "+
					"receives an invalid "+
					"message.");
			    }
			    _rd_msglen = Utilities.baReadInt(tba0, 28);
			} else {
			    _rd_msglen =  Utilities.baReadInt(tba0, 16);
			}
			if(traceEnabled) TuxedoLogger.logDebug(_module, _method, "_rd_msglen = " + _rd_msglen);
			if(_rd_msglen < 32) {
			    close(NetworkCM.CLOSE_FORCED);
			    TuxedoLogger.logWarning(_module, _method, "TJA_0048", null);
			    if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "<* return(65) IOException");
			    throw new IOException("Error: SocketChannel for "+
				    "ConnectionContext("+_myName+") "+
				    "receives an invalid "+
				    "message length "+_rd_msglen+".");
			}
			len = _rd_msglen - 32;
			_rd_payload_len = len;
			if(len > RECV_SIZE_THRESHOLD) {
			    informKANetActivities();
			}
			if(_rd_buffers[0] == null || _rd_buffers[0].capacity() < _rd_msglen) {
			    _rd_buffers[0] = ByteBuffer.allocate(_rd_msglen);
			} else {
			    _rd_buffers[0].clear();
			    _rd_buffers[0].limit(_rd_msglen);
			}
			_rd_buffers[0].put(tba0, 0, 32);
			if(_rd_msglen <= _rd_offset) {
			    /* A complete TMMSG is waiting to be dispatched */
			    _rd_state = RD_STATE_DATA_AVAILABLE;
			}
			else {
			    /* There is more data to read */
			    _rd_state = RD_STATE_DATA_PENDING;
			}
			break;

		    case RD_STATE_DATA_PENDING:
			if(traceEnabled) TuxedoLogger.logDebug(_module, _method, "=== RD_STATE_DATA_PENDING ===");
			try {
			    if((len = sc.read(_rd_buffers[0])) < 0) {
				close(NetworkCM.CLOSE_FORCED);
				if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "<* return(70) IOException");
				throw new IOException("Error: SocketChannel read for "+
					"ConnectionContext("+_myName+
					") returns "+len);
			    }
			}
			catch(Exception e) { 
			    close(NetworkCM.CLOSE_FORCED);
			    if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "<* return(80) IOException");
			    throw new IOException("Error: SocketChannel read for "+
				    "ConnectionContext("+_myName+") "+
				    "receive Exception: "+e.getMessage());
			}
			_rd_offset += len;
			if(_rd_offset >= _rd_msglen) {
			    /* Message is available to be dispatched */
			    _rd_state = RD_STATE_DATA_AVAILABLE;
			} else if (_rd_msglen - _rd_offset > RECV_SIZE_THRESHOLD) {
			    informKANetActivities();
			}
			if(len == 0) {
			    /* No more data to read now */
			    keepGoing = false;
			    bufferEmpty = true;
			    Thread.yield();
			}
			break;

		    case RD_STATE_DATA_AVAILABLE:
			if (traceEnabled) TuxedoLogger.logDebug(_module, _method, " === RD_STATE_DATA_AVAILABLE ====");
			tba1 = _rd_buffers[0].array();
			if(_lle != null && _elevel > 0) {
			    if (_rd_payload_len > RECV_SIZE_THRESHOLD + 32) {
				informKANetActivities();
			    }
			    _lle.crypGetRBuf(tba1, 32,
				    _rd_payload_len);
			}
			/**
			 * We have a complete message and it needs to 
			 * be processed. Prepare a buffer for the next
			 * message and break out of the state machine
			 * to dispatch the message.
			 */
			/* allocate a new buffer for the next message to avoid overrun */
			_rd_buffers[0] = ByteBuffer.allocate(_rd_msglen);

			ByteArrayInputStream ba = new ByteArrayInputStream(tba1);
			dis = new DataInputStream(ba);
			keepGoing = false;
			break;
		}
	    }
	    if(_rd_state == RD_STATE_DATA_AVAILABLE) {
		tmmsg = _read_session.allocTfmh();
		if(ntrace.isTraceEnabled(64)) tmmsg.dumpUData(true);
		int returnCode = 0;
		try {
		    if(_protocol <= 13) {
			returnCode = tmmsg.read_dom_65_tfmh(dis, _protocol);
			if(traceEnabled) TuxedoLogger.logDebug(_module, _method, "r65 returnCode = " + returnCode);
		    } else {
			returnCode = tmmsg.read_tfmh(dis);
			if(traceEnabled) TuxedoLogger.logDebug(_module, _method, "returnCode = " + returnCode);
		    }
		} catch(IOException ioe) {
		    close(NetworkCM.CLOSE_NORMAL);
		    if(traceEnabled) TuxedoLogger.logTrace(_module, _method, "<* return(90) IOException");
		    throw new IOException(
			    "Error: SocketChannel read tfmh "+
			    "ConnectionContext("+_myName+") "+
			    "receives Exception: "+
			    ioe.getMessage());
		}
		switch(returnCode) {
		    case -2:
			/* Generate a failure response for the caller */
			TuxedoLogger.logWarning(_module, _method, "TJA_0050", null);
			if(traceEnabled) TuxedoLogger.logTrace(_module, _method,
				"name( " + _myName + ")" +
				"dropped message!");
			/* This message was dropped, set tmmsg so */
			/* that the dispatch for tmmsg can generate */
			/* a response to caller.    */
			int reqid;
			if (tmmsg.tdom != null &&
				(tdom = (TdomTcb) tmmsg.tdom.body) != null) {
				reqid = tdom.get_reqid();
			} else {
				reqid = 0;
			}
			tdom = new TdomTcb(3, reqid, 0, null);
			tdom.set_diagnostic(TPException.TPESYSTEM);
			tfmh fail_tmmsg = new tfmh(1);
			fail_tmmsg.tdom = new tcm(tcm.TDOM, tdom);
			tmmsg = fail_tmmsg;
			break;

		    case 0:
			break;

		    default:
			close(NetworkCM.CLOSE_NORMAL);
			if(traceEnabled) TuxedoLogger.logTrace(_module, _method,
				"<* return(100) IOException");
			throw new IOException(
				"Error: SocketChannel read for "+
				"ConnectionContext("+_myName+
				") returns "+len);
		}
		_read_session.dispatch(tmmsg);
		_rd_state = RD_STATE_CLEAN;
		if(!bufferEmpty) keepGoing = true;
	    }
	}
	if (traceEnabled) TuxedoLogger.logTrace(_module, _method, "< return(110)");
	return 0;
    }

    /**
     * Return the ConnectionContext object's debug name.
     * @return a String containing the name of the ConnectionContext object.
     */
    public String toString()
    {
	if(_myName == null) {
	    StringBuilder sb = new StringBuilder("SocketConnectionContext: SESSION=");
	    if(_sess != null)
		sb.append(_sess.getSessionName());
	    else 
		sb.append("unknown");

	    sb.append(": ctx_id=");
	    sb.append(_ctxid);
	    sb.append(": remote host=");
	    if(_host != null)
		sb.append(_host);
	    else
		sb.append("unknown");
	    _myName = sb.toString();
	}
	return _myName;
    }


    /**
     * Gets the port number on this machine to which this connection is
     * connected to.
     *
     * @returns An integer representing the port number on this machine to
     * which this connection is connected to.  A value of -1 means the
     * network connection has not been established yet.
     */
    public int getLocalPortNumber ()
    {
	boolean traceEnabled = ntrace.isTraceEnabled(2);
	if(traceEnabled) TuxedoLogger.logTrace("ConnectionContext", "getLocalPortNumber", "> ()");

	int port = -1;
	if (_chan != null) {
	    SocketChannel sc = (SocketChannel) _chan;
	    port = sc.socket().getLocalPort();
	}

	if(traceEnabled) TuxedoLogger.logTrace("ConnectionContext", "getLocalPortNumber", "< return(10) "+port);
	return port;
    }


    /**
     * Gets the address of this machine to which this connection is
     * connected to.
     *
     * @returns A String representing the address of the machine to which this
     * connection is connected to.  Returns 'null' if the network connection
     * has not been established yet.
     */ 
    public String getLocalHost ()
    {
	boolean traceEnabled = ntrace.isTraceEnabled(2);
	if(traceEnabled) TuxedoLogger.logTrace("ConnectionContext", "getLocalHost", "> ()"+
		" ctx: "+_myName);

	String lhost = null;

	if (_chan != null) {
	    SocketChannel sc = (SocketChannel) _chan;
	    lhost = sc.socket().getLocalAddress().getHostName();
	}

	if(traceEnabled) TuxedoLogger.logTrace("ConnectionContext", "getLocalHost", "< return(10) "+lhost);
	return lhost;
    }

    /**
     * Gets whether or not this CONTEXT was configured to be an "initiator" or an "acceptor".
     *
     * @returns A boolean: true == this side initiated the CONNECTION
     *		   false == the remote side initiated the CONNECTION.
     */
    public boolean isInitiatorContext() {
	return _initiator;
    }

    /**
     * Gets the remote system's port number.
     *
     * @returns An integer representing the remote system's port number.
     * A value of -1 means the network connection has not been 
     * established yet.
     **/
    public int getRemotePortNumber()
    {
	boolean traceEnabled = ntrace.isTraceEnabled(2);
	if(traceEnabled) TuxedoLogger.logTrace("ConnectionContext", "getRemotePortNumber", "> () ctx:"+_myName);

	int port = -1;
	if (_chan != null) {
	    SocketChannel sc = (SocketChannel) _chan;
	    port = sc.socket().getPort();
	}

	if(traceEnabled) TuxedoLogger.logTrace("ConnectionContext", "getRemotePortNumber", "< return(10) "+port);
	return port;
    }

    /**
     * Returns the remote side's address with this gateway.  This could be
     * a dns name or an 'ip address'.
     *
     * @returns A String, representing the address of the peer, which this
     * Connection had been established on.  Returns 'null' if the network
     * connection has not been established yet.
     */
    public String getRemoteHost ()
    {
	boolean traceEnabled = ntrace.isTraceEnabled(2);
	if(traceEnabled) TuxedoLogger.logTrace("ConnectionContext", "getRemoteeHost", "> () ctx:"+_myName);

	String rhost = null;
	if (_chan != null) {
	    SocketChannel sc = (SocketChannel) _chan;
	    InetAddress remoteAddress = sc.socket().getInetAddress();
	    if (remoteAddress != null)
		rhost = remoteAddress.getHostName();
	}

	if(traceEnabled) TuxedoLogger.logTrace("ConnectionContext", "getRemoteHost", "< return(10) "+rhost);
	return rhost;
    }

    /**
     * Return a pointer to the encapsulated DataOutputStream object associated
     * with this DOM connection.
     *
     * @return	The DataOutputStream object associated with this DOM connection.
     */
    public DataOutputStream	getDataOutputStream()
    {
	return dom_ostream;
    }

    /**
     * Return a pointer to the encapsulated DataInputStream object associated
     * with this DOM connection.
     *
     * @return	The DataInputStream object associated with this DOM connection.
     */
    public DataInputStream getDataInputStream()
    {
	return dom_istream;
    }

    public Socket           getSocket()
    {
	return dom_socket;
    }

    public TpeIn getTpeIn() {
	return rein;
    }

    public TpeOut getTpeOut() {
	return eout;
    }

    public String ctxReadStateString(int state) {

        switch (state) {

            case RD_STATE_CLEAN:
                return "RD_STATE_CLEAN";

            case RD_STATE_HEADER_PENDING:
                return "RD_STATE_HEADER_PENDING";

            case RD_STATE_VALIDATE_HEADER:
                return "RD_STATE_VALIDATE_HEADER";

            case RD_STATE_DATA_PENDING:
                return "RD_STATE_DATA_PENDING";

            case RD_STATE_DATA_AVAILABLE:
                return "RD_STATE_DATA_AVAILABLE";

            default :
                return "UNKNOWN";
        }
    }

    public void printCtxInformation() {

        final String _method = "printCtxInformation";

        TuxedoLogger.logDebug(_module, _method,"====START======== ");
        TuxedoLogger.logDebug(_module, _method,"name: " + _myName);
        TuxedoLogger.logDebug(_module, _method,"_write_in_use: " + _write_in_use);
        TuxedoLogger.logDebug(_module, _method,"_read_in_use: " + _read_in_use);
        TuxedoLogger.logDebug(_module, _method,"rd_state: " +   ctxReadStateString(_rd_state));
        TuxedoLogger.logDebug(_module, _method,"_rd_offset: " + _rd_offset);
        TuxedoLogger.logDebug(_module, _method,"_rd_msglen: " + _rd_msglen);
        TuxedoLogger.logDebug(_module, _method,"_rd_payload_len: " + _rd_payload_len);
        TuxedoLogger.logDebug(_module, _method,"_rd_payload_len: " + _rd_payload_len);
        TuxedoLogger.logDebug(_module, _method,"=====END========= "); 
    }

    public static ArrayList<SocketConnectionContext> ctxList = new ArrayList<SocketConnectionContext>(); 

    public static void addToCtxList(SocketConnectionContext ctx) {

        ctxList.add(ctx);
    }

    public static void printCtxState() {

        for(int i = 0; i < ctxList.size(); i++) {

            SocketConnectionContext ctx = ctxList.get(i);
            ctx.printCtxInformation();
        }
    }
}
