package com.oracle.tuxedo.test;

import com.oracle.tuxedo.adapter.tdom.TPServiceInformation;

import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPRequestAsyncReply;
import weblogic.wtc.jatmi.TypedString;

/**
 * Here is the sample code of the server side TDom service.<br/>
 * Your service methods should not be static.<BR/>
 * One service method can only handle one service.<br/>
 * The service name must be the same with the method name.<br/>
 * <B>The second param - reply must be called to finish the call "success" or "fail"</B><BR/>
 */
public class MyTolower {
	/**
	* This is the service TOLOWER sample code for a TypedString<BR/>
	*/
	public void TOLOWER(TPServiceInformation svcinfo, TPRequestAsyncReply areply) throws TPException{
		// The cast assumes the request buffer is a TypedString. Any other buffer type throws
		// ClassCastException before a reply is set.
		TypedString typedstr = (TypedString)svcinfo.getServiceData();
		String string = typedstr.getStringBuffer().toString();
		String lower=string.toLowerCase();	
		
		TypedString return_data = new TypedString(lower);
		
		// The converted string goes into a new TypedString reply buffer. The request buffer is
		// left as it was.
		svcinfo.setReplyBuffer(return_data);
		//if everything is fine, call success
		areply.success(svcinfo);
	}
}
