/*
 * Implements the JCA CCI Interaction for Tuxedo. Each execute call checks the InteractionSpec and
 * records, then uses the spec's mode to make a synchronous call, start an asynchronous call, or
 * fetch the reply of an earlier asynchronous call through the connection's TDomainContext. An
 * asynchronous call stores its CallDescriptor in a map keyed by the spec, and a later mode-2
 * execute with the same spec takes it back out, so the two calls must come in that order.
 * ServiceManager.pushResource runs before each mode 0 or 1 call and popResource runs in the
 * private helpers. The public tp* methods forward straight to the context.
 */
package com.oracle.tuxedo.adapter.cci;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.ServiceManager;
import com.oracle.tuxedo.adapter.TDomainContext;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.adapter.TuxedoReplyException;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.util.HashMap;

import javax.resource.ResourceException;
import javax.resource.cci.ResourceWarning;

import weblogic.wtc.jatmi.CallDescriptor;
import weblogic.wtc.jatmi.DequeueReply;
import weblogic.wtc.jatmi.EnqueueRequest;
import weblogic.wtc.jatmi.Reply;
import weblogic.wtc.jatmi.TPException;
import weblogic.wtc.jatmi.TPReplyException;
import weblogic.wtc.jatmi.TpacallAsyncReply;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;
import weblogic.wtc.jatmi.TypedFML;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedMBString;
import weblogic.wtc.jatmi.TypedString;
import weblogic.wtc.jatmi.TypedView;
import weblogic.wtc.jatmi.TypedView32;
import weblogic.wtc.jatmi.TypedXCType;
import weblogic.wtc.jatmi.TypedXCommon;
import weblogic.wtc.jatmi.TypedXML;
import weblogic.wtc.jatmi.TypedXOctet;

public class TuxedoInteraction implements javax.resource.cci.Interaction {
    /**
     * Supplies the TDomainContext on every execute and wrapper call, and is what getConnection
     * returns.
     */
    TuxedoJCAConnection tuxCon = null;
    /**
     * Set to false by close. The execute methods, getWarnings and clearWarnings then reject every
     * call with a ResourceException, but the public tp* wrappers do not check it.
     */
    boolean valid = true;
    /**
     * Factory-level default, read once in the constructor. It is used only when the spec reports
     * -1: true becomes eType 2 and false becomes eType 0.
     */
    private boolean throwFailureException;

	private String _factory = null;

	/**
	 * Passed as the module argument to every trace and log call in this class.
	 */
	private static final String _moduleName = "TuxedoInteraction";
	/**
	 * mapping between Interaction spec and calldecriptor: In case, the application 
	 * does not provide a correct pairs of execute method call, we should put a mapping 
	 * between them to avoid resource leak.
	 */
	HashMap<javax.resource.cci.InteractionSpec, CallDescriptor> ixspec_2_cd_map = null;
	
    /**
     * The factory's throw-failure setting is copied from the supervisor singleton here, so a later
     * change to that setting does not reach an interaction that already exists. Each interaction
     * gets its own empty spec-to-descriptor map, so asynchronous calls started on one interaction
     * cannot be collected through another.
     */
    public TuxedoInteraction(TuxedoJCAConnection tc, String factory) {
    	String _methodName="TuxedoInteraction";
    	// Trace level 55000 is checked once per method, and entry, exit and error-exit trace lines
    	// are written only when it is enabled.
    	boolean traceEnabled = ntrace.isTraceEnabled(55000);
    	if(traceEnabled) {
    		TuxedoLogger.logTrace(_moduleName, _methodName, "> ("+tc+", "+factory+")");
    	}
        tuxCon = tc;
        throwFailureException = TuxedoAdapterSupervisor.getInstance().getThrowFailureException(factory);
        ixspec_2_cd_map = new HashMap<>();
        this._factory = factory;
    	if(traceEnabled) {
    		TuxedoLogger.logTrace(_moduleName, _methodName, "< return(10)");
    	}
    }
    
    /**
     * Only marks the interaction invalid. Descriptors still in the spec map are left there, and
     * the ServiceManager state is not touched.
     */
    public void close() throws ResourceException {
    	String _methodName="close";
    	boolean traceEnabled = ntrace.isTraceEnabled(55000);
    	if(traceEnabled) {
    		TuxedoLogger.logTrace(_moduleName, _methodName, "> ()"+ " tc = " + tuxCon);
    	}
        // The connection's shared domain context stays open; TuxedoJCAConnection.close() ends it.
        valid = false;
    	if(traceEnabled) {
    		TuxedoLogger.logTrace(_moduleName, _methodName, "< return(10)");
    	}
    }

    /**
     * No validity check, so the connection is still returned after close.
     */
    public javax.resource.cci.Connection getConnection() {
    	String _methodName="getConnection";
    	boolean traceEnabled = ntrace.isTraceEnabled(55000);
    	if(traceEnabled) {
    		TuxedoLogger.logTrace(_moduleName, _methodName, "> ()" + " tuxCon = " + tuxCon);
    		TuxedoLogger.logTrace(_moduleName, _methodName, "< return(10) connection = " + tuxCon);
    	}
        return tuxCon;
    }
    
    /**
     * Writes the results into the caller's recordout and returns true whenever no exception is
     * thrown. Mode 0 needs only recordin, mode 1 needs both records, and mode 2 needs only
     * recordout. Failure replies reach the caller as a TuxedoReplyException from the helpers when
     * eType is non-zero.
     */
    public boolean execute(
                           javax.resource.cci.InteractionSpec ispec,
				   		   javax.resource.cci.Record recordin,
				   		   javax.resource.cci.Record recordout)
        throws javax.resource.ResourceException, TuxedoReplyException {
    	String _methodName="execute";
    	boolean traceEnabled = ntrace.isTraceEnabled(55000);
    	if(traceEnabled) {
    		TuxedoLogger.logTrace(_moduleName, _methodName, "> ()" + " #1");
    	}
        if(!valid)
        {	
	    	if(traceEnabled) {
	    		TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(10) ResourceException");
	    	}
            throw new ResourceException("Tuxedo interaction already closed.");
        }
        
        if(ispec == null || !(ispec instanceof TuxedoInteractionSpec))
        {
        	
	    	if(traceEnabled) {
	    		TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(20) ResourceException");
	    	}
            throw new ResourceException("Invalid Tuxedo Interaction Specification.");
        }

        String svcname = ((TuxedoInteractionSpec)ispec).getServiceName();
        int mode = ((TuxedoInteractionSpec)ispec).getMode();
        int flags = ((TuxedoInteractionSpec)ispec).getFlags();
        int eType = ((TuxedoInteractionSpec)ispec).getThrowFailureException();
        TypedBuffer inBuf = null;

        /* -1 means not set on the spec: fall back to the factory setting */
      	if (eType == -1) {
	      	// Worked example: the spec returns -1 and the factory flag is true, so eType becomes
	      	// 2. With the flag false it becomes 0. Any other spec value passes through unchanged.
	      	// The helpers only test whether it is zero.
	      	if(throwFailureException) {
	      		eType = 2;
	      	}
	  		else
	  		{
	  			eType = 0;
	  		}
      	}
      	
        // The service name is required for every mode, including mode 2, even though mode 2 finds
        // its reply by spec rather than by name.
        if(svcname == null)
        {
        	
	    	if(traceEnabled) {
	    		TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(30) ResourceException");
	    	}
            throw new ResourceException("No Tuxedo resource specified.");
        }
        
        /* mode 0: tpacall, 1: tpcall, 2: tpgetrply */
        if(mode != 2 &&
           (recordin == null || !(recordin instanceof TuxedoRecord)))
        {
        	
	    	if(traceEnabled) {
	    		TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(40) ResourceException");
	    	}
            throw new ResourceException("Invalid Tuxedo interaction input data record.");
        }
 
        // inBuf stays null for mode 2, which sends no data.
        if(mode != 2)
	        inBuf = ((TuxedoRecord)recordin).getTypedBuffer();

        // Mode 0 has no reply to write, so only modes 1 and 2 require a TuxedoRecord for output.
        if(mode != 0 &&
                 (recordout == null || !(recordout instanceof TuxedoRecord)))
        {
        	
	    	if(traceEnabled) {
	    		TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(50) ResourceException");
	    	}
            throw new ResourceException("Invalid Tuxedo interaction output data record.");
        }

        TDomainContext ctx = tuxCon.getTDomainContext();
        if(ctx == null)
        {
        	
		   	if(traceEnabled) {
		    	TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(60) ResourceException");
		   	}
            throw new ResourceException("Failed to get TDomain Context!");
        }

        CallDescriptor cd = null;
        Reply rply = null;
        
        TpacallAsyncReply callback = null;
 
        // This switch has no default branch. A mode other than 0, 1 or 2 passes the checks above
        // and returns true without calling Tuxedo.
        switch(mode)
        {
           case 0:
              // On success doTPACall leaves this resource pushed. doTPGetRply pops it later, when
              // the mode-2 execute fetches the reply.
              ServiceManager.pushResource(svcname, 
                     ((TuxedoInteractionSpec)ispec).getExecutionTime());
         	  callback = ((TuxedoInteractionSpec)ispec).getCallback();
              cd = doTPACall(ctx, svcname, inBuf, flags, callback);
              // A second mode-0 call with the same spec before its reply is fetched replaces the
              // earlier descriptor in the map. The earlier descriptor can then no longer be
              // reached through execute.
              ixspec_2_cd_map.put(ispec, cd);
              break;
            
           case 1:
              // doTPCall pops this resource again, and it writes the reply buffer and status
              // fields into recordout itself.
              ServiceManager.pushResource(svcname, 
                          ((TuxedoInteractionSpec)ispec).getExecutionTime());
              rply = doTPCall(ctx, svcname, inBuf, (TuxedoRecord)recordout, flags, eType);
              break;
      
           case 2:
              // The lookup uses the spec object under its equals and hashCode. A spec that never
              // went through mode 0 on this interaction gets a fatal log entry and a
              // ResourceException.
              if ((cd = ixspec_2_cd_map.get(ispec)) == null) {
     		   	  TuxedoLogger.logFatal(_moduleName, _methodName, "TJA_0214", null);
            	  throw new ResourceException("No outstanding reply.");
              }

              /* cd has been used and we remove the mapping */
              ixspec_2_cd_map.remove(ispec); 
              // The mapping is already gone at this point, so if this call throws, the same spec
              // cannot be used to retry the reply fetch.
              rply = doTPGetRply(ctx, cd, (TuxedoRecord)recordout, flags, eType);
              break;
        }
        
    	if(traceEnabled) {
    		TuxedoLogger.logTrace(_moduleName, _methodName, "< return(70) true");
    	}
        return true;
    }

    /**
     * Returns a new record built from the reply buffer's type. It returns null for mode 0, for an
     * unknown mode, and when the reply has no buffer. Unlike the three-argument form, it catches
     * failure replies, builds what it can, and rethrows only when eType is non-zero.
     */
    public javax.resource.cci.Record execute(
                           javax.resource.cci.InteractionSpec ispec,
        			   javax.resource.cci.Record recordin)
        throws javax.resource.ResourceException, TuxedoReplyException {
    	String _methodName="execute";
    	boolean traceEnabled = ntrace.isTraceEnabled(55000);
    	if(traceEnabled) {
    		TuxedoLogger.logTrace(_moduleName, _methodName, "> ()" + " #2");
    	}
        if(!valid)
        {	
        	
	    	if(traceEnabled) {
	    		TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(10) ResourceException");
	    	}
            throw new ResourceException("Tuxedo interaction already closed.");
        }
        
        if(ispec == null || !(ispec instanceof TuxedoInteractionSpec))
        {
        	
	    	if(traceEnabled) {
	    		TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(20) ResourceException");
	    	}
            throw new ResourceException("Invalid Tuxedo Interaction Specification.");        	
        }
	
        String svcname = ((TuxedoInteractionSpec)ispec).getServiceName();
        int mode = ((TuxedoInteractionSpec)ispec).getMode();
        int flags = ((TuxedoInteractionSpec)ispec).getFlags();
        int eType = ((TuxedoInteractionSpec)ispec).getThrowFailureException();
        TypedBuffer inBuf = null;
		
        if (eType == -1) {
	      	if(throwFailureException) {
	      		eType = 2;
	      	}
	  		else
	  		{
	  			eType = 0;
	  		}
      	}    
        
        if(svcname == null)
        {
        	
	    	if(traceEnabled) {
	    		TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(30) ResourceException");
	    	}
            throw new ResourceException("No Tuxedo resource specified.");
        }
        
        // Unlike the other form, this one has no output-record check, because the output record is
        // created from the reply below.
        if(mode != 2 &&
           (recordin == null || !(recordin instanceof TuxedoRecord)))
        {
        	
	    	if(traceEnabled) {
	    		TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(40) ResourceException");
	    	}
            throw new ResourceException("Invalid Tuxedo interaction input data record.");
        }

        if(mode != 2)
        	inBuf = ((TuxedoRecord)recordin).getTypedBuffer();

        TDomainContext ctx = tuxCon.getTDomainContext();
        if(ctx == null)
        {
        	
	    	if(traceEnabled) {
	    		TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(50) ResourceException");
	    	}
            throw new ResourceException("Failed to get TDomain Context!");
        }

        CallDescriptor cd = null;
        Reply rply = null;
        
        TpacallAsyncReply callback = null;
        
        TuxedoRecord recordout = null;
        TuxedoReplyException tre = null;

        switch(mode)
        {
           // As in the other execute, the pushed resource is popped by doTPGetRply when the reply
           // is later fetched.
           case 0:
              ServiceManager.pushResource(svcname, 
                 ((TuxedoInteractionSpec)ispec).getExecutionTime());
          	  callback = ((TuxedoInteractionSpec)ispec).getCallback();
              cd = doTPACall(ctx, svcname, inBuf, flags, callback);
              ixspec_2_cd_map.put(ispec, cd);
              break;

           case 1:
              ServiceManager.pushResource(svcname, 
                  ((TuxedoInteractionSpec)ispec).getExecutionTime());
              try {
                // A null output record makes doTPCall skip all record updates. If it throws, rply
                // stays null, so no record is built below and the saved exception is rethrown at
                // the end.
                rply = doTPCall(ctx, svcname, inBuf, null, flags, eType);
              } catch (TuxedoReplyException e) {	
              	 tre = e;
              }
              break;
      
           case 2:
               // Unlike the three-argument form, the mapping here is removed in the finally block,
               // after the reply call, so it goes on every outcome of doTPGetRply.
               if ((cd = ixspec_2_cd_map.get(ispec)) == null) {
      		    TuxedoLogger.logFatal(_moduleName, _methodName, "TJA_0215", null);
              	throw new ResourceException("No outstanding reply.");
               }
               try {
              	 rply = doTPGetRply(ctx, cd, null, flags, eType);
               }
               catch (TuxedoReplyException e) {
               	  tre = e;
               } finally {
              	  /* cd has been used */
             	  ixspec_2_cd_map.remove(ispec); 
               }
               break;
       // An unrecognised mode leaves rply and tre null, so the method returns null.
       default:
       		break;
        }

        // The buffer's type string picks the record class, and the cast relies on getType matching
        // the buffer's actual class. For example, "FML32" wraps the buffer as a TypedFML32 in a
        // TuxedoFML32Record.
        if(rply != null && rply.getReplyBuffer() != null)
        {
           TypedBuffer outBuf = rply.getReplyBuffer();
           int tpurcode = rply.gettpurcode();
           String type = outBuf.getType();
           if(type.equals("STRING"))
           {
              recordout = new TuxedoStringRecord((TypedString)outBuf);
           }
           else if(type.equals("CARRAY"))
           {
              recordout = new TuxedoCArrayRecord((TypedCArray)outBuf);
           }
           else if(type.equals("FML"))
           {
              recordout = new TuxedoFMLRecord((TypedFML)outBuf);
           }
           else if(type.equals("FML32"))
           {
              recordout = new TuxedoFML32Record((TypedFML32)outBuf);
           }
           else if(type.equals("VIEW"))
           {
              recordout = new TuxedoViewRecord((TypedView)outBuf);
           }
           else if(type.equals("VIEW32"))
           {
              recordout = new TuxedoView32Record((TypedView32)outBuf);
           }
           else if(type.equals("X_C_TYPE"))
           {
              recordout = new TuxedoXCTypeRecord((TypedXCType)outBuf);
           }
           else if(type.equals("X_COMMON"))
           {
              recordout = new TuxedoXCommonRecord((TypedXCommon)outBuf);
           }
           else if(type.equals("XML"))
           {
              recordout = new TuxedoXMLRecord((TypedXML)outBuf);
           }
           else if(type.equals("MBSTRING"))
           {
              recordout = new TuxedoMBStringRecord((TypedMBString)outBuf);
           }
           else if(type.equals("X_OCTET"))
           {
              recordout = new TuxedoXOctetRecord((TypedXOctet)outBuf);
           }
           // The user return code from the reply is copied onto the new record so callers can read
           // it without the Reply object.
           recordout.setTpurcode(tpurcode);
        }

        // tre is only ever set when eType is non-zero, because the helpers build it only in that
        // case. With eType 0, a failure reply is returned as an ordinary record.
        if (eType != 0 && tre != null) {
  	    	if(traceEnabled) {
  	    		TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(60) TuxedoReplyException" + tre);
  	    	}
	       throw tre;
        }
        

    	if(traceEnabled) {
    		TuxedoLogger.logTrace(_moduleName, _methodName, "< return(70) " + recordout);
    	}
        return recordout;
    }

    /**
     * Warnings are never collected, so an open interaction always returns null here.
     */
    public ResourceWarning getWarnings() throws ResourceException {
    	String _methodName="getWarning";
    	boolean traceEnabled = ntrace.isTraceEnabled(55000);
    	if(traceEnabled) {
    		TuxedoLogger.logTrace(_moduleName, _methodName, "> ()" + " tuxCon = " + tuxCon);
    	}
       	
        if(!valid)
        {
        	
	    	if(traceEnabled) {
	    		TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(10) ResourceException");
	    	}
            throw new ResourceException("Unable to get warning, Tuxedo interaction already closed.");
        }
	   	if(traceEnabled) {
	    	TuxedoLogger.logTrace(_moduleName, _methodName, "< return(10)");
	   	}
        return null;
    }

    /**
     * There is no warning state to clear; only the validity check has an effect.
     */
    public void clearWarnings() throws ResourceException {
    	String _methodName="clearWarning";
    	boolean traceEnabled = ntrace.isTraceEnabled(55000);
    	if(traceEnabled) {
    		TuxedoLogger.logTrace(_moduleName, _methodName, "> ()" + " tuxCon = " + tuxCon);
    	}

        if(!valid)
        {
		 	if(traceEnabled) {
		    	TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(10) ResourceException");
		 	}
            throw new ResourceException("Unable to clear warning, Tuxedo interaction already closed.");
        }
	   	if(traceEnabled) {
	    	TuxedoLogger.logTrace(_moduleName, _methodName, "< return(20)");
	   	}
    }

    /**
     * The helper for synchronous calls. On success the user return code is copied to outdata. A
     * TPReplyException, which still carries a reply, has its error fields copied to outdata, and a
     * TuxedoReplyException is prepared when eType is non-zero. That exception is thrown only after
     * the resource is popped and the reply buffer is stored, so the caller's record holds the
     * failure reply even when the call throws.
     */
    private Reply doTPCall(TDomainContext ctx, String svcname, TypedBuffer indata,
                     TuxedoRecord outdata, int flags, int eType) throws ResourceException, TuxedoReplyException {
       	String _methodName="doTPCall";
       	boolean traceEnabled = ntrace.isTraceEnabled(55000);
       	boolean failureReply = false;
       	TuxedoReplyException tre = null;
    	if(traceEnabled) {
    		TuxedoLogger.logTrace(_moduleName, _methodName, "> ()"  + " tuxCon = " + tuxCon);
    	}

       Reply rply = null;
       try{
          rply = ctx.tpcall(svcname, indata, flags); 	
          if(rply != null && outdata != null)
          {
             outdata.setTpurcode(rply.gettpurcode());
          }
       }
       catch(TPReplyException e) {
           // The failure reply from the exception takes the place of the normal reply, so the code
           // below stores its buffer the same way as a successful one.
           rply = e.getExceptionReply();
		   if(outdata != null) {
	       	  outdata.setTperrno(e.gettperrno());
	       	  outdata.setTpurcode(e.gettpurcode());
	       	  outdata.setUunixerr(e.getUunixerr());
	       	  outdata.setTperrordetail(e.gettperrordetail());
	       	  outdata.setDiagnostic(e.getdiagnostic());
	       }
		   if(eType != 0) {
		   		failureReply = true;
		   		tre = new TuxedoReplyException(e.gettperrno(), e.getUunixerr(),
		                         e.gettpurcode(), e.gettperrordetail(), 
		                         e.getdiagnostic(), e.getrevent(), rply);		
		   }
       }
       catch(TPException tpe) 
       {
          // Any other TPException means no reply. The resource is popped, the error fields are
          // copied, and the failure becomes a ResourceException.
          ServiceManager.popResource();
		  if(outdata != null)
		  {
		     outdata.setTperrno(tpe.gettperrno());
		     outdata.setTpurcode(tpe.gettpurcode());
		     outdata.setUunixerr(tpe.getUunixerr());
		     outdata.setTperrordetail(tpe.gettperrordetail());
		     outdata.setDiagnostic(tpe.getdiagnostic());
		  }
		 	if(traceEnabled) {
		    	TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(10) ResourceException");
		 	}
          throw new ResourceException("TPCALL failed TPException:" + tpe);
       }
       catch(Exception e)
       {
          ServiceManager.popResource();
		 	if(traceEnabled) {
		    	TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(20) ResourceException");
		 	}
          throw new ResourceException("TPCALL failed TPException:" + e);       
       }

       // Reached on success and after a failure reply, so each of this method's exits that follow
       // the Tuxedo call pops the resource exactly once.
       ServiceManager.popResource();

       if(outdata != null)
       {
          // setTypedBuffer may reject a buffer whose type does not fit the record with a
          // TPException. In that case a ResourceException is thrown, and any prepared
          // TuxedoReplyException is dropped.
          try{
          		if (rply != null)
	     			 outdata.setTypedBuffer(rply.getReplyBuffer());
	     		 else
	     		 	 outdata.setTypedBuffer(null);   	
          }catch(TPException tpe) {
		 	if(traceEnabled) {
		    	TuxedoLogger.logTrace(_moduleName, _methodName, "<* return(30) ResourceException");
		 	}
             throw new ResourceException("TPCALL failed buffer type mismatch:" + tpe.getMessage());
          }
       }

       if(failureReply && tre != null) {
	    	if(traceEnabled) {
	    		TuxedoLogger.logTrace(_moduleName, _methodName, "*< return(40) TuxedoReplyException");
	    	}
	       throw tre;
       }
       
   	   if(traceEnabled) {
   		   TuxedoLogger.logTrace(_moduleName, _methodName, "< return(50)");
   	   }
       return rply;
    }

    /**
     * Fetches the reply for a descriptor, with the same reply, failure-reply and error handling as
     * doTPCall. It has no catch-all branch, and it keeps the TPException as the cause of the
     * ResourceException instead of putting it in the message.
     */
    private Reply doTPGetRply(TDomainContext ctx, CallDescriptor cd, 
    		TuxedoRecord outdata, int flags, int eType) throws ResourceException, 
    		TuxedoReplyException {
    	String _method = "doTPGetRply";
        Reply rply = null;
        TuxedoReplyException tre = null;
        boolean failureReply = false;
        try{
           rply = ctx.tpgetrply(cd, flags);            
           if(rply != null && outdata != null)
           {
              outdata.setTpurcode(rply.gettpurcode());
           }
        }
        catch(TPReplyException e) {
           rply = e.getExceptionReply();
		   if(outdata != null) {
		      outdata.setTperrno(e.gettperrno());
		      outdata.setTpurcode(e.gettpurcode());
		      outdata.setUunixerr(e.getUunixerr());
		      outdata.setTperrordetail(e.gettperrordetail());
		      outdata.setDiagnostic(e.getdiagnostic());
		   }
		   if(eType != 0) {
		   		failureReply = true;
		   		tre = new TuxedoReplyException(e.gettperrno(), e.getUunixerr(),
		                         e.gettpurcode(), e.gettperrordetail(), 
		                         e.getdiagnostic(), e.getrevent(), rply);		
		   }
        }
        catch(TPException tpe) {

           ServiceManager.popResource();
		   if(outdata != null)
		   {
		      outdata.setTperrno(tpe.gettperrno());
		      outdata.setTpurcode(tpe.gettpurcode());
		      outdata.setUunixerr(tpe.getUunixerr());
		      outdata.setTperrordetail(tpe.gettperrordetail());
		      outdata.setDiagnostic(tpe.getdiagnostic());
		   }
           throw new ResourceException("TPGETREPLY failed TPException.", tpe);
        }

        // This pop balances the push made before the matching tpacall in execute.
        ServiceManager.popResource();

        if(outdata != null)
        {
           try{
           		if (rply != null)
	     			outdata.setTypedBuffer(rply.getReplyBuffer());
	     		 else
	     		 	 outdata.setTypedBuffer(null);
	     		 	       	
           }catch(TPException tpe) {
              throw new ResourceException("TPGETRPLY failed, buffer type mismatch:" + tpe);
           }
        }

        if(failureReply && tre != null) {
 	       throw tre;
        }
        return rply;
    }

    /**
     * Starts an asynchronous call. It uses the callback overload when the spec provides a
     * callback, and the plain one otherwise.
     */
    private CallDescriptor doTPACall(TDomainContext ctx, String svcname, TypedBuffer indata, 
    				int flags, TpacallAsyncReply callback) throws ResourceException {
       	String _method = "doTPACALL";
        CallDescriptor cd = null;
        
        try{
        	if(callback != null) {
                cd = ctx.tpacall(svcname, indata, flags, callback); 
        	}
        	else{
                cd = ctx.tpacall(svcname, indata, flags); 
        	}

        }
        catch(TPException tpe) {
           // On failure no reply will follow, so the resource pushed by execute is popped here
           // rather than by doTPGetRply.
           ServiceManager.popResource();
           throw new ResourceException("TPACALL failed TPException.", tpe);
        }

        return cd;
    }
    //
    //  Wrappers for TDomainContext functions
    //
    public CallDescriptor tpacall(String svc, 
                                          TypedBuffer data, 
                                          int flags) throws TPException {
       	String _methodName = "tpacall";
        // This wrapper and those below skip the validity check, the spec map and the
        // ServiceManager push and pop. They return null, or do nothing, when the connection has no
        // domain context.
        TDomainContext ctx = tuxCon.getTDomainContext();
        if(ctx != null)
        {
             try{
                return ctx.tpacall(svc, data, flags);
             }catch(TPException tpe) {
                // The catch only rethrows the same exception, so callers see exactly what the
                // context threw.
                throw tpe;
             }
        }
        return null;
    }

    public CallDescriptor tpacall(String svc,
                                        TypedBuffer data,
                                        int flags,
                                        TpacallAsyncReply callBack) throws TPException {
       	String _methodName = "tpacall";
        TDomainContext ctx = tuxCon.getTDomainContext();
        if(ctx != null)
        {
            try{
                return ctx.tpacall(svc, data, flags, callBack);
            }catch(TPException tpe) {
                throw tpe;
            }
        }
        return null;
    }

    /**
     * A descriptor cancelled through this wrapper stays in the spec map, so a mode-2 execute with
     * its spec would still find it.
     */
    public void tpcancel(
                        	CallDescriptor cd,
                        	int flags
        				) throws TPException {
        TDomainContext ctx = tuxCon.getTDomainContext();
        if(ctx != null)
        {
            ctx.tpcancel(cd, flags);
        }
    }

    public Reply tpgetrply(CallDescriptor cd, int flags) throws TPException, TPReplyException {
        TDomainContext ctx = tuxCon.getTDomainContext();

        if(ctx != null)
        {
            return ctx.tpgetrply(cd, flags);
        }
        
        return null;
    }

    public byte[] tpenqueue(
    					   String qspace,
                           String qname,
                           EnqueueRequest ctl,
                           TypedBuffer data,
                           int flags
                           ) throws TPException {
        TDomainContext ctx = tuxCon.getTDomainContext();

        if(ctx != null)
        {
            return ctx.tpenqueue(qspace, qname, ctl, data, flags);
        }

        return null;

    }

    public DequeueReply tpdequeue(
    						   String qspace,
                               String qname,
                               byte[] msgid,
                               byte[] corrid,
                               boolean doWait,
                               boolean doPeek,
                               int flags
                               ) throws TPException {
        TDomainContext ctx = tuxCon.getTDomainContext();

        if(ctx != null)
        {
            return ctx.tpdequeue(qspace, qname, msgid, corrid, doWait, doPeek, flags);
        }

        return null;
    }

    public DequeueReply tpdequeue(
    						String qspace,
                            String qname,
                            int flags
                            ) throws TPException {
        TDomainContext ctx = tuxCon.getTDomainContext();

        if(ctx != null)
        {
            return ctx.tpdequeue(qspace, qname, flags);
        }

        return null;
    }


    /**
     * Unlike execute mode 1, this passes a TPReplyException straight to the caller without copying
     * it into a record or wrapping it.
     */
    public Reply tpcall(
    					String svc,
                        TypedBuffer data,
                        int flags
                        ) throws TPException, TPReplyException {
        TDomainContext ctx = tuxCon.getTDomainContext();

        if(ctx != null)
        {
            return ctx.tpcall(svc, data, flags);
        }

        return null;
    }

    /**
     * Terminates the connection's domain context. It does nothing when the connection has no
     * domain context.
     */
    public synchronized void tpterm() {

        // synchronized locks only this interaction object, and none of the other methods here are
        // synchronized.
        TDomainContext ctx = tuxCon.getTDomainContext();

        if(ctx != null)
        {
            ctx.tpterm();
        }
    }
}
