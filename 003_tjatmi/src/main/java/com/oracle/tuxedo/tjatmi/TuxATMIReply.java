package com.oracle.tuxedo.tjatmi;

import java.io.Serializable;

import weblogic.wtc.jatmi.TypedBuffer;

// Reply of a service call: the reply typed buffer,
// the user return code and the call descriptor.
public interface TuxATMIReply extends Serializable {

	/**
	 * Extends Serializable so a reply can be carried inside TuxATMITPReplyException.
	 */
	public TypedBuffer getReplyBuffer();
	
	public long gettpurcode();
	public int getCd();
}
