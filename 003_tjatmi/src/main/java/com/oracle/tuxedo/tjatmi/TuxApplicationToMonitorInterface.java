package com.oracle.tuxedo.tjatmi;

import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedFML;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedXML;

/**  
 * <p>TuxApplicationToMonitorInterface
 *    All of the applicationToMonitorInterface interface functions need to implement
 *    in the classes that implements the TuxedoEntryPointInterface.                 
 * </p>  
 *
 */

public interface TuxApplicationToMonitorInterface {
    /**  
      * <p>tpcall
      * </p>  
      *
      * @param svcname    Treated as a 0 terminated string.
      *                   Maximum length is XATMI_SERVICE_NAME_LENGTH.
      * @param idata      Service info to be sent.
      * @param flags      Synchronous receive to be set.
      * @throws           TuxATMITPException
      * @throws           TuxATMITPReplyException
      */ 
      public TuxATMIReply tpcall(String svcname, 
	                                    TypedBuffer idata, 
										long flags) throws TuxATMITPException,
										                   TuxATMITPReplyException;

     /**  
      * <p>tpacall
      * </p>  
      *
      * @param svcName    Treated as a 0 terminated string.
      *                   Maximum length is XATMI_SERVICE_NAME_LENGTH.
      * @param idata      Service info to be sent.
      * @param flags      Asynchronous receive to be set.
      *             
      * @throws           TuxATMITPException
      */ 
      public int tpacall(String svcName,TypedBuffer idata, long flags) throws TuxATMITPException;


     /**  
      * <p>tpgetrply
      * </p>  
      *
      * @param cd         Connection descriptor.
      * @param flags      Get reply-related flags.
      *             
      * @throws           TuxATMITPException
      */ 
      public TuxATMIReply tpgetrply(int cd, long flags) throws TuxATMITPException;


     /**  
      * <p>tpcancel
      * </p>  
      *
      * @param cd         Connection descriptor.
      * @throws           TuxATMITPException
      */ 
      public int tpcancel(int cd) throws TuxATMITPException;


     /**  
      * <p>tpreturn
      * </p>  
      *
      * @param rval      Return code.
      * @param rcode     Return code.
      * @param data      TypedBufer.
      * @param flags     Return flags.     
      * @throws          TuxATMITPException
      */ 
      public void tpreturn (int rval,long rcode,TypedBuffer data,long flags) 
                                                                         throws TuxATMITPException;

      
   
      /**  
       * <p>tpforward
       * </p>  
       *
       * @param svcname   Treated as a 0 terminated string.
       *                  Maximum length is XATMI_SERVICE_NAME_LENGTH.
       * @param data      Data being sent.
       * @param flags     Forwarding service flags.
       *             
       * @throws          TuxATMITPException
       */ 
       public void tpforward (String svcname,TypedBuffer data,long flags) throws TuxATMITPException;


      /**  
       * <p>tpadvertise
       * </p>  
       *
       * @param svcname      The service to be advertised.
       * @param funcname     The JAVA class name that refers to the service
       * @param ctlopt       Advertise flags
       * @throws             TuxATMITPException
       */ 
       public int tpadvertise
                (String svcname,String funcname,String ctlopt,long flags) throws TuxATMITPException;


      /**  
       * <p>tpunadvertise
       * </p>  
       *
       * @param svcname      The service to be unadvertised.
       * @throws             TuxATMITPException 
       */ 
       public int tpunadvertise(String svcname,long flags) throws TuxATMITPException;

 
      /**  
       * <p>tpsubscribe
       * </p>  
       *
       * @param eventexpr     Subscribe the event match expression.
       * @param filter        Subscribe the event filter expression.
       * @param ctl           Similar to TPEVCTL.
       * @param flags         Subscribe flags.
       *             
       * @throws              TuxATMITPException
       */ 
       public long tpsubscribe(String eventexpr,String filter,TPEVCTL ctl,long flags)
				                     throws TuxATMITPException;


     /**  
       * <p>tpunsubscribe
       * </p>  
       *
       * @param subscription  Subscription identifier.
       * @param flags         Unsubscribe flags.
       *             
       * @throws              TuxATMITPException
       */ 
       public int tpunsubscribe(long subscription,long flags) throws TuxATMITPException;


     /**  
       * <p>tppost
       * </p>  
       *
       * @param eventname   Post the event name.
       * @param data        Data being sent.
       * @param flags       Post flags.
       *             
       * @throws            TuxATMITPException
       */ 
       public int tppost(String eventname,TypedBuffer data,long flags) throws TuxATMITPException;


     /**  
       * <p>tpnotify
       * </p>  
       *
       * @param client       Client identifier.
       * @param data         Data being sent.
       * @param flags        Notify flags.
       * @throws             TuxATMITPException
       */ 
       public int tpnotify(CLIENTID client,TypedBuffer data,long flags) 
				                                           throws TuxATMITPException;


      /**  
       * <p>tpbroadcast
       * </p>  
       *
       * @param lmid        Machine LMID.
       * @param usrname     User name.
       * @param cltnm       Client name.
       * @param data        Data being sent.
       * @param flags       Broadcast message flags.
       *             
       * @throws            TuxATMITPException
       */ 
       public int tpbroadcast(String lmid,String usrname,String cltnm,TypedBuffer data,long flags)
				                                                            throws TuxATMITPException;


     /**  
       * <p>tpenqueue
       * </p>  
       *
       * @param qspace      Queue space.
       * @param qname       Queue name.
       * @param ctl         Queue control.
       * @param data        Data being sent.
       * @param flags       Enqueue message flags.
       *             
       * @throws            TuxATMITPException
       */ 
       public int tpenqueue(String qspace,String qname,TPQCTL ctl,TypedBuffer data,long flags)
				                                                            throws TuxATMITPException;


     /**  
       * <p>tpdequeue
       * </p>  
       *
       * @param qspace      Queue space.
       * @param qname       Queue name.
       * @param ctl         Queue control.
       * @param flags       Dequeue message flags.
       *             
       * @throws            TuxATMITPException
       */ 
       public TuxATMIReply tpdequeue
                              (String qspace,String qname,TPQCTL ctl,long flags)
					                   throws TuxATMITPException;


     /**  
       * <p>tpsblktime
       * </p>  
       *
       * @param blocktime     Block time value.
       * @param flags         Block time flags.
       *             
       * @throws              TuxATMITPException
       */ 
       public int tpsblktime(int blocktime,long flags) throws TuxATMITPException;


     /**  
       * <p>tpgblktime
       * </p>  
       *
       * @param flags       Get block time flags.
       *             
       * @throws            TuxATMITPException
       */ 
       public int tpgblktime(long flags) throws TuxATMITPException;


     /**  
       * <p>tpsprio
       * </p>  
       *
       * @param prio_value     Priority value.
       * @param flags          Set priority flags.
       *             
       * @throws               TuxATMITPException
       */ 
       public int tpsprio(int prio_value,long flags) 
                                           throws TuxATMITPException;

      
     
      /**  
       * <p>tpgprio
       * </p>  
       *
       * @throws            TuxATMITPException
       */ 
       public int tpgprio() throws TuxATMITPException;


      /**  
       * <p>tpxmltofml
       * </p>  
       *
       * @param xml          TypedXML to be converted.
       * @param schemaname   Schema name.
       * @param mappingname  The name of the mapping.
       * @param flags        Conversion flags.
       *             
       * @throws              TuxATMITPException
       */ 
       public TypedFML tpxmltofml(
                  TypedXML xml,String schemaname,String mappingname,long flags) 
                                                       throws TuxATMITPException;


      /**  
       * <p>tpxmltofml32
       * </p>  
       *
       * @param xml          TypedXML to be converted.
       * @param schemaname   Schema name.
       * @param mappingname  The name of the mapping.
       * @param flags        Conversion flags.
       *             
       * @throws              TuxATMITPException
       */ 
       public TypedFML32 tpxmltofml32(
                  TypedXML xml,String schemaname,String mappingname,long flags)
                                                       throws TuxATMITPException;


      /**  
       * <p>tpfml32toxml
       * </p>  
       *
       * @param fml32          TypedFML32 to be converted.
       * @param schemaname     Schema name.
       * @param mappingname    The name of the mapping.
       * @param flags          Conversion flags.
       *             
       * @throws               TuxATMITPException
       */ 
       public TypedXML tpfml32toxml(
           TypedFML32 fml32,String schemaname,String mappingname,long flags) 
                                                             throws TuxATMITPException;


      /**  
       * <p>tpfmltoxml
       * </p>  
       *
       * @param fml           TypedFML to be converted.
       * @param schemaname    Schema name.
       * @param mappingname   The name of the mapping.
       * @param flags         Conversion flags.
       *             
       * @throws              TuxATMITPException
       */ 
       public TypedXML tpfmltoxml(
            TypedFML fml,String schemaname,String mappingname,long flags) 
                                                             throws TuxATMITPException;

      
       /**  
       * <p>tpbegin
       * </p>  
       *
       * @param timeout    The value is in seconds. 
       * @param flags      Begin-related flags.
       *             
       * @throws           TuxATMITPException
       */ 
       public int tpbegin(long timeout,long flags) throws TuxATMITPException;


       /**  
       * <p>tpcommit
       * </p>  
       *
       * @param flags      Commit-related flags.
       * @throws           TuxATMITPException
       */ 
       public int tpcommit(long flags) throws TuxATMITPException;


       /**  
       * <p>tpabort
       * </p>  
       *
       * @param flags     Abort-related flags.
       * @throws          TuxATMITPException
       */  
       public int tpabort(long flags) throws TuxATMITPException;


       /**  
       * <p>tpsuspend
       * </p>  
       *
       * @param flags      Suspend-related flags.
       * @throws           TuxATMITPException
       */  
       public TPTRANID tpsuspend(long flags) 
           throws TuxATMITPException;


       /**  
       * <p>tpresume
       * </p>  
       *
       * @param trinfo     Transaction information
       * @param flags      Resume-related flags.
       * @throws           TuxATMITPException
       */  
       public int tpresume(
            TPTRANID trinfo,long flags) throws TuxATMITPException;


       /**  
       * <p>tpgetlev
       * </p>  
       *
       * @throws           TuxATMITPException
       */  
       public int tpgetlev() throws TuxATMITPException;


       /**  
       * <p>tpscmt
       * </p>  
       *
       * @param flags      Commit-related flags.
       * @throws           TuxATMITPException
       */  
        public int tpscmt(long flags) throws TuxATMITPException;

}
