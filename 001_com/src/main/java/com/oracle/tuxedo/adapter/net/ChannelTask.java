/*
 * A pooled worker thread sleeps until it is handed a job, runs either an accept step or a read
 * step on one connection, then hands itself back to NetworkCM. Callers load the connection and
 * task through startAcceptChannelTask or startReadChannelTask, which notify the waiting run loop,
 * and shutdown makes the loop exit. A successful accept registers the channel for reads, and a
 * read that returns a non-negative size re-enables reads on its key.
 */
package com.oracle.tuxedo.adapter.net;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.tdom.OatmialListener;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

public class ChannelTask extends Thread
{
	private ConnectionContext _ctx;
	private OatmialListener _oatmial;
	private SocketChannel _sc;
	private int _task = 0;
	public static final int TK_SHUTDOWN = 0;
	public static final int TK_ACCEPT = 1;
	public static final int TK_READ = 2;

	@Override
	public synchronized void run()
	{
		boolean goon = true;

		while (goon) {
			try {
				synchronized(this) {
					wait();
				}
			} catch (InterruptedException e) {
				ntrace.doTrace("InterruptedException: " + e.getMessage());
				return;
			}

			switch (_task) {
			case TK_SHUTDOWN:
				goon = false;
				break;
			case TK_ACCEPT:
				Socket sock = _sc.socket();
				ConnectionContext cc = null;

				cc = _oatmial.startAccept(_ctx, sock);
				// A null context from the listener means the accept was refused, so the endpoint
				// is closed and registration is skipped.
				if (cc == null) {
					NetworkCM.closeEndPoint(_ctx);
					break;
				}
				else {
					try {
						NetworkCM.registerChannel(_sc, _ctx,
								SelectionKey.OP_READ);
					} catch (Exception e) {
						// on registration failure the connection is closed
						_ctx.close(NetworkCM.CLOSE_FORCED);
					}
				}
				break;

			case TK_READ:
				try {
					int desire_size = _ctx.read();
					// A negative size is treated as the peer ending the stream, so the connection
					// is closed normally rather than re-armed.
					if (desire_size >= 0) {
						NetworkCM.enableRead(_ctx.getKey());
					} else {
						_ctx.close(NetworkCM.CLOSE_NORMAL);
					}
				} catch (IOException ioe) {
					ntrace.doTrace("IOException: " + ioe.getMessage());
				}
				break;
			default:
				break;
			}
			// The thread goes back to the pool after every job except shutdown, and in the
			// shutdown case the loop then ends.
			if (_task != TK_SHUTDOWN)
				NetworkCM.returnChannelTask(this);
		}
	}

	public synchronized void startAcceptChannelTask(OatmialListener handler,
			ConnectionContext ctx)
	{
		_oatmial = handler;
		_ctx = ctx;
		_sc = (SocketChannel) (ctx.getChannel());
		_task = TK_ACCEPT;
		notify();
	}

	public synchronized void startReadChannelTask(SocketChannel sc,
			ConnectionContext ctx)
	{
		_sc = sc;
		_ctx = ctx;
		_task = TK_READ;
		notify();
	}
	
	public void shutdown() {
		_task = TK_SHUTDOWN;
		synchronized(this) {
			notify();
		}
	}
}
