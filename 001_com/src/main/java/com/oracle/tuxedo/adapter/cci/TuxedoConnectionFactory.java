/*
 * Hands out Tuxedo JCA connections to callers. The no-argument getConnection() asks for a TDomain
 * connection through a container ConnectionManager, either the one passed in or one fetched from
 * the adapter supervisor, and then attaches a TDomainContext tied to the current global resource
 * or local transaction, if any. With no container manager it falls back to the adapter's own
 * TuxedoConnectionManager singleton. getConnection(spec) follows the same path from a
 * TuxedoConnectionSpec but never asks the supervisor. Static fields shared by all instances number
 * each factory, cache whether performance tracing is on and record whether the JNDI bind has been
 * done.
 */
package com.oracle.tuxedo.adapter.cci;

import com.bea.core.jatmi.common.ntrace;
import com.oracle.tuxedo.adapter.TDomainContext;
import com.oracle.tuxedo.adapter.TuxedoAdapterSupervisor;
import com.oracle.tuxedo.adapter.spi.TuxedoConnectionManager;
import com.oracle.tuxedo.adapter.spi.TuxedoConnectionRequestInfo;
import com.oracle.tuxedo.adapter.spi.TuxedoLocalTransaction;
import com.oracle.tuxedo.adapter.spi.TuxedoManagedConnection;
import com.oracle.tuxedo.adapter.tdom.TuxedoJCAResource;
import com.oracle.tuxedo.adapter.tja.TJAService;
import com.oracle.tuxedo.utils.TuxedoLogger;

import java.io.Serializable;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.resource.NotSupportedException;
import javax.resource.ResourceException;
import javax.resource.cci.Connection;
import javax.resource.cci.ConnectionFactory;
import javax.resource.cci.ConnectionSpec;
import javax.resource.cci.RecordFactory;
import javax.resource.cci.ResourceAdapterMetaData;
import javax.resource.spi.ConnectionManager;
import javax.resource.spi.ManagedConnectionFactory;

import weblogic.wtc.jatmi.TPException;

public class TuxedoConnectionFactory implements ConnectionFactory, Serializable
{
   static final long serialVersionUID = 5151650495682308192L;

	private TuxedoManagedConnection	myMC = null;
	/**
	 * Passed to every allocateConnection call; it can be null after the no-argument constructor
	 * until getConnection() copies it from the supervisor.
	 */
	private ManagedConnectionFactory	myMCF = null;
	/**
	 * Set by setReference, or created on first use by getReference.
	 */
	private Reference					ref = null;
	
	
   /**
    * Container connection manager; when null, getConnection() looks one up from the supervisor and
    * the spec variant goes straight to the fallback manager.
    */
   private ConnectionManager  cm=null;

    /**
     * Left true by every constructor except the no-argument one.
     */
    private boolean managed=true;
    /**
     * Shared by all instances; once a bind succeeds, later setReference calls on any instance skip
     * binding.
     */
    private static boolean jndiBind = false;

    /**
     * This instance's number, drawn from the shared counter at construction.
     */
    private long ser = 0;
    private String factory = null;

    private static final String _module_name = "TuxedoConnectionFactory";
    
    /**
     * Counts constructed factories; the factory that finds it at 0 is also the only one that
     * samples the performance trace mask.
     */
    private static long serial = 0;
    /**
     * Result of the trace check with mask 16384, taken once when the first factory is built, so
     * later changes to the mask are not picked up.
     */
    private static boolean debugPerf = false;
    
   /**
    * Creates an unmanaged connection factory.
    */
   public TuxedoConnectionFactory()
   {
       boolean cmask = ntrace.isTraceEnabled(2);
       final String _method_name = "TuxedoConnectionFactory";
       
       if (cmask)
       {
           TuxedoLogger.logTrace(_module_name, _method_name, "> () #1");
       }
       
       // Marks this as an unmanaged factory; no method shown reads the flag.
       managed = false;
       
       // The first factory takes serial 0, raises the counter to 1 and caches debugPerf; later
       // ones only take the next value, so the third factory built gets ser 2.
       if (serial == 0){
    	   ser = serial++;

    	   // cached the ntrace mask test result
    	   debugPerf = ntrace.isTraceEnabled(16384);
       } else
       {
    	   ser = serial++;
       }
       
       if (cmask)
       {
               TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + this);
       }       
   }

   /**
    * Stores only the managed connection factory; cm stays null, so getConnection() decides which
    * manager to use at call time.
    */
   public TuxedoConnectionFactory(ManagedConnectionFactory mcf)
   {
		boolean cmask = ntrace.isTraceEnabled(2);
	    final String _method_name = "TuxedoConnectionFactory";
	    
	    if (cmask)
	    {
	        TuxedoLogger.logTrace(_module_name, _method_name, "> (" + mcf + ") #2");
	    }

        // Same numbering and one-time perf caching as the no-argument constructor.
        if (serial == 0){
     	   ser = serial++;

     	   // cached the ntrace mask test result
     	   debugPerf = ntrace.isTraceEnabled(16384);
        } else
        {
     	   ser = serial++;
        }
	    
	   	myMCF = mcf;
	   	
       if (cmask)
       {
               TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + this);
       }      	  
   }
   
   /**
    * Also keeps the managed connection, which the methods shown here never read.
    */
   public TuxedoConnectionFactory(ManagedConnectionFactory mcf, TuxedoManagedConnection mc)
   {
		boolean cmask = ntrace.isTraceEnabled(2);
	    final String _method_name = "TuxedoConnectionFactory";
	    
	    if (cmask)
	    {
	        TuxedoLogger.logTrace(_module_name, _method_name, "> (" + mcf + ", " + mc + ") #3");
	    }
	    
	   	myMC = mc;
	   	myMCF = mcf;

        // Same numbering and one-time perf caching as the no-argument constructor.
        if (serial == 0){
     	   ser = serial++;

     	   // cached the ntrace mask test result
     	   debugPerf = ntrace.isTraceEnabled(16384);
        } else
        {
     	   ser = serial++;
        }
	   	
       if (cmask)
       {
               TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + this);
       }      	  
   }

   /**
    * With a container manager supplied, getConnection() allocates through it directly, without the
    * supervisor lookup.
    */
   public TuxedoConnectionFactory(ManagedConnectionFactory tuxMCF, ConnectionManager tuxCM)
   {
       boolean cmask = ntrace.isTraceEnabled(2);
       final String _method_name = "TuxedoConnectionFactory";
   
       if (cmask)
       {
           TuxedoLogger.logTrace(_module_name, _method_name, "> (" + tuxMCF + ", " + tuxCM + ") #4");
       }
       
       myMCF = tuxMCF;
       cm=tuxCM;
       
       // Same numbering and one-time perf caching as the no-argument constructor.
       if (serial == 0){
    	   ser = serial++;

    	   // cached the ntrace mask test result
    	   debugPerf = ntrace.isTraceEnabled(16384);
       } else
       {
    	   ser = serial++;
       }

       if (cmask)
       {
               TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + this);
       }      
   }
   
    /**
     * Get a Connection object for the Resource adapter.
     */
   public Connection getConnection() throws ResourceException
   {
      boolean cmask = ntrace.isTraceEnabled(2);
      final String _method_name = "getConnection#1";
      
      if (cmask)
      {
              TuxedoLogger.logTrace(_module_name, _method_name, "> ()");
      }
      
      // for log perf duration info.
      long stime = 0L;
      // The start time is taken only when perf tracing is on; otherwise it stays 0 and is never
      // used.
      if (debugPerf)
    	  stime = System.currentTimeMillis();

      TuxedoConnectionRequestInfo cri=new TuxedoConnectionRequestInfo();
      // This variant has no spec, so the request always asks for a TDomain connection and carries
      // no user name.
      cri.setConnectionType(TuxedoConnectionSpec.CONNECTION_TYPE_TDOMAIN);

    // Fallback lookup: a manager found in the supervisor is kept in cm, so later calls skip this
    // step; the MCF is filled in only when a manager was found and none was set.
    if (cm == null)
    {
        if (cmask) TuxedoLogger.logDebug(_module_name, _method_name, "cm == null, try to fix it up");
        TuxedoAdapterSupervisor supervisor = TuxedoAdapterSupervisor.getInstance();
        cm = supervisor.getASConnectionManager();
        if (cm != null && myMCF == null)
           {
            if (cmask) TuxedoLogger.logDebug(_module_name, _method_name, "fixup MCF");
            myMCF = supervisor.getManagedConnectionFactory();
           }
        if (cmask) TuxedoLogger.logDebug(_module_name, _method_name, "cm == " + cm + ", myMCF = " + myMCF);
    }
    
    if(cm != null)
      {
       // allocate a connection from app server connection pool
         if (cmask) TuxedoLogger.logDebug(_module_name, _method_name, "use AS Connection Manager");
         // Passing 0 as the end time makes logPerfInfo print the "started" form.
         if (debugPerf)
			 logPerfInfo(_module_name, _method_name, "GET_CONNECTION", "NEW", stime, 0L);
			 
         // The cast requires the manager to return a TuxedoJCAConnection; any other type throws
         // ClassCastException.
         TuxedoJCAConnection con=(TuxedoJCAConnection)cm.allocateConnection(myMCF, cri);      	  

         if (debugPerf && con != null){
        	 long etime = System.currentTimeMillis();
			con.logGetConnectionEnd(_module_name, _method_name, stime, etime);
         }
         
      // A null connection is logged under message id TJA_0095 and reported to the caller as a
      // ResourceException.
      if(con == null)
      {
	     TuxedoLogger.logInfo(_module_name, _method_name, "TJA_0095", null);
         if (cmask)
         {
                 TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) ResourceException: Failed to get a connection");
         }         
         throw new ResourceException("Failed to get a Connection");
      }
      
      // A current JCA resource (global transaction) wins; failing that, an active local
      // transaction is used; otherwise the context has no transaction. The connection is bound to
      // the same object its context was built with.
      TuxedoJCAResource res = TuxedoJCAResource.getJCAResource();
      TDomainContext ctx = null;
      try
      {
      	if(res == null)
      	{
      		TuxedoLocalTransaction lt=TuxedoLocalTransaction.getJCALocalTran();
      		if(lt == null)
      		{
      	   		ctx = new TDomainContext(this.getFactoryName());
      		}
      		else
      		{
      			ctx = new TDomainContext(lt, this.getFactoryName());
      			con.setLocalTransaction(lt);
      		}
      	}
      	else
      	{
      		ctx = new TDomainContext(res, this.getFactoryName());
      		con.setGlobalTransaction(res);
      	}
      }
      catch(TPException tpe)
      {
          if (cmask)
          {
                  TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) ResourceException:" + tpe);
          }         
      	// A TPException from building the context is wrapped, so callers only see
      	// ResourceException.
      	throw new ResourceException("Failed to create TDomain Context.", tpe);
      }
   	
   	  // The context is attached only after the transaction step has succeeded, so a failed step
   	  // leaves no context on the connection.
   	  con.setTDomainContext(ctx);
      
      if (cmask)
      {
              TuxedoLogger.logTrace(_module_name, _method_name, "< return(30) " + con);
      }      
   	  return con;
     }
   else  // no application server connection manager available
     {
      if (cmask)
      {
             TuxedoLogger.logDebug(_module_name, _method_name, "use default Connection Manager");
      }      	
   	  // we have to come up with a connection manager here
   	  TuxedoConnectionManager tmp = TuxedoConnectionManager.getInstance();
   	  // No transaction lookup happens on this path; the connection builds its own context through
   	  // updateTDomainContext.
   	  TuxedoJCAConnection con=(TuxedoJCAConnection)tmp.allocateConnection(myMCF, cri);
   	  
   	  con.updateTDomainContext();
   	  
      if (cmask)
      {
              TuxedoLogger.logTrace(_module_name, _method_name, "< return(40) " + con);
      }      	  
   	  return con;
     }
   }

    /**
     * Get a Connection object for the Resource adapter.
     */
    public Connection getConnection(ConnectionSpec spec)
    throws ResourceException
    {
      boolean cmask = ntrace.isTraceEnabled(2);
      final String _method_name = "getConnection#2";
      if (cmask)
      {
              TuxedoLogger.logTrace(_module_name, _method_name, "> (" + spec + ")");
      }      

    TuxedoConnectionRequestInfo cri=null;

    // test if the spec type is valid
    if(spec instanceof TuxedoConnectionSpec)
    {
          cri = new TuxedoConnectionRequestInfo();

      // get TuxedoConnectionSpec out spec and transform it into
      // TuxedoConnectionRequestInfo
          cri.setConnectionType(((TuxedoConnectionSpec)spec).getConnectionType());
          // Only the type and user name are copied; client name, group name and data from the spec
          // are not passed on. The type is always TDomain because the spec's setter ignores its
          // argument.
          cri.setUserName(((TuxedoConnectionSpec)spec).getUserName());

      // Unlike getConnection(), a null cm is not looked up from the supervisor here.
      if(cm != null)
      {
         // allocate a connection from app server connection pool

            TuxedoJCAConnection con=(TuxedoJCAConnection)cm.allocateConnection(myMCF, cri);

         if(con == null)
         {
   	     // Logged under message id TJA_0097.
   	     TuxedoLogger.logInfo(_module_name, _method_name, "TJA_0097", null);

                 if (cmask)
                 {
                         TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) ResourceException: Failed to get a connection");
                 }         
            throw new ResourceException("Failed to get a Connection");
         }
         
         // Same transaction order as getConnection(): global resource, then local transaction,
         // then none.
         TuxedoJCAResource res = TuxedoJCAResource.getJCAResource();
         TDomainContext ctx = null;
         try
         {
        if(res == null)
        {
      		TuxedoLocalTransaction lt=TuxedoLocalTransaction.getJCALocalTran();
      		if(lt == null)
      		{
      		   ctx = new TDomainContext(this.getFactoryName());
      		}
      		else
      		{
      			ctx = new TDomainContext(lt, this.getFactoryName());
      			con.setLocalTransaction(lt);
      		}
      	}
      	else
      	{
      		ctx = new TDomainContext(res, this.getFactoryName());
      		con.setGlobalTransaction(res);
      	    }
      }
      catch(TPException tpe)
      {
                 if (cmask)
                 {
                     TuxedoLogger.logTrace(_module_name, _method_name, "<* return(20) ResourceException:" + tpe);
                 }         
     	   throw new ResourceException("Failed to create TDomain Context.", tpe);
      }
   	  
   	   con.setTDomainContext(ctx);
         if (cmask)
         {
                 TuxedoLogger.logTrace(_module_name, _method_name, "< return(30) " + con);
         }      	     
   	     return con;
      }
      else  // no application server connection manager available
      {
   	  // we have to come up with a connection manager here
   	  TuxedoConnectionManager tmp = TuxedoConnectionManager.getInstance();
              // On this fallback path the connection is returned without the updateTDomainContext
              // call made in getConnection(), and no perf timing is logged.
              if (cmask)
              {
                   Connection con=(Connection)tmp.allocateConnection(myMCF, cri);
                   TuxedoLogger.logTrace(_module_name, _method_name, "< return(40) " + con);
                   return con;
              }
              else
              {
                  return (Connection)tmp.allocateConnection(myMCF, cri);
              }
      }
   }
   else  // not a TuxedoConnectionSpec
   {
      if (cmask)
      {
              TuxedoLogger.logTrace(_module_name, _method_name, "<* return(50) ResourceException");
      }      	  	
      throw new ResourceException("Invalid/unsupported connection spec object!");
   }
  }

   /**
    * Record factories are not supported.
    * @return RecordFactory
    * @throws ResourceException
    */
   public RecordFactory getRecordFactory() throws ResourceException
   {
      boolean cmask = ntrace.isTraceEnabled(2);
      final String _method_name = "getRecordFactory";
      if (cmask)
      {
              TuxedoLogger.logTrace(_module_name, _method_name, "> ()");
              TuxedoLogger.logTrace(_module_name, _method_name, "<* return(10) NotSupportedException");
      }      

	  // Thrown on every call; the trace lines above are written only when tracing is on.
	  throw new NotSupportedException("Record factory not suppored.");

   }

   /**
    * Get the metaData information of this resource adapter.
    * @return ResourceAdapterMetaData
    * @throws ResourceException
    */    
   public ResourceAdapterMetaData getMetaData() throws ResourceException
   {
       boolean cmask = ntrace.isTraceEnabled(2);
       final String _method_name = "getMetaData";
       if (cmask)
       {
           TuxedoLogger.logTrace(_module_name, _method_name, "> ()");
           TuxedoRAMetaDataImpl meta = new TuxedoRAMetaDataImpl();
           TuxedoLogger.logTrace(_module_name, _method_name, "< return(10)" + meta);
           return meta;
       }      
       else
       {
           // A new metadata object is built on each call.
           return new TuxedoRAMetaDataImpl();
       }
   }
   
    /**
     * set the reference object of this connection factory
     * @param reference
     */    
   public void setReference(Reference reference)
   {
       boolean cmask = ntrace.isTraceEnabled(2);
       final String _method_name = "setReference";
       if (cmask)
       {
           TuxedoLogger.logTrace(_module_name, _method_name, "> (" + reference + ")");
       }
       // The reference is stored before the bind attempt, so getReference returns it even if
       // binding fails.
       ref = reference;
       if (jndiBind == false)
       {
           try
           {
        	   // If binding throws TPException, the error is dropped and jndiBind stays false, so
        	   // the next setReference call tries again.
        	   TJAService.bindTuxedoConnectionFactoryToName(ref, this, "tuxedo.services.TuxedoConnectionFactory");
               jndiBind = true;
           } 
           catch (TPException tpe)
           {
           }
       }
       if (cmask)
       {
           TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) ");
       }
	}

    /**
     * Get the reference object of this connection factory
     * @return reference
     */    
   public Reference getReference() throws NamingException
   {
       boolean cmask = ntrace.isTraceEnabled(2);
       final String _method_name = "getReference";
       if (cmask)
       {
           TuxedoLogger.logTrace(_module_name, _method_name, "> ()");
       }
       if (ref == null) 
       {
           // Created on first use and kept, so repeated calls return the same Reference, which
           // names this class.
           ref = new javax.naming.Reference("com.oracle.tuxedo.adapter.cci.TuxedoConnectionFactory");
       }
       if (cmask)
       {
           TuxedoLogger.logTrace(_module_name, _method_name, "< return(10) " + ref);
       }
       return ref;
	}
   
/**
 * for performance debugging
 */
   private void logPerfInfo(final String module, final String method, final String call, final String id, long stime, long etime) {
		StringBuilder sb = null;
		// An end time of 0 means a start record. Otherwise the duration is split into minutes,
		// seconds and milliseconds: stime 1000 and etime 126500 give du 125500, s 125, ms 500, min
		// 2, then s 5.
		if(etime == 0){
			sb = new StringBuilder("====>"+call+" started at ");
			sb.append(stime);
			sb.append(" for connection "+id);
			TuxedoLogger.logInformation(module, method, sb.toString());
		} else {
			long du = etime - stime;
			long s = du / 1000L;
			long ms = du % 1000L;
			long min = s / 60L;
			s = s % 60L;
			sb = new StringBuilder("<===="+call+" ended at ");
			sb.append(etime);
			sb.append(" for connection "+id + ", duration ");
			sb.append(min);
			sb.append(" minutes ");
			sb.append(s);
			sb.append(" seconds "+ms +" milliseconds");

			TuxedoLogger.logInformation(module, method, sb.toString());
		}
	}

    /**
     * Used as the name for every TDomainContext that getConnection builds; it stays null if never
     * set.
     */
    public void setFactoryName(String fname){
  	  this.factory = fname;
    }

    public String getFactoryName(){
  	  return this.factory;
    }

}
