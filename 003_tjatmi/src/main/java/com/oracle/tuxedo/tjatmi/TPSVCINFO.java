package com.oracle.tuxedo.tjatmi;

import java.io.Serializable;

import weblogic.wtc.jatmi.TypedBuffer;

/**
 * <p>
 * This class encapsulates the TPSVCINFO structure which defines the information
 * provided to a Java service. A <code>TPSVCINFO</code> instance is
 * passed to a service when it is invoked, which provides details on the
 * incoming request to the service.
 * </p>
 */
public
class TPSVCINFO implements Serializable
{
  /**
   * Values are stored by reference, since neither the constructor nor the setters copy anything.
   * The caller and this object share the same buffer and client id array.
   */
  private String svcName ;
  private TypedBuffer svcData;
  private long 	      svcFlags ;
  private int	      cd ;
  private long        appKey ;
  private long []     cltID ;

  /**
   * Creates a new <code>TPSVCINFO</code> instance.
   */
  public TPSVCINFO()
  {
  	svcName = null ;
   	svcData = null ;
   	svcFlags = 0 ;
   	cd = 0 ;
   	appKey = 0 ;
   	cltID = null ;
  }

  TPSVCINFO(String svcName, TypedBuffer svcData, long svcFlags, int cd,
	 long appKey, long [] cltID)
  {
    this.svcName = svcName ;
    this.svcData = svcData ;
    this.svcFlags = svcFlags ;
    this.cd = cd ;
    this.appKey = appKey ;
    this.cltID = cltID ;
  }

  /**
   * The setters are package-private, so a service can read these values through this class but not
   * change them.
   */
  void
  setServiceName(String svcName)
  {
    this.svcName = svcName ;
  }

  void
  setServiceData(TypedBuffer svcData)
  {
    this.svcData = svcData ;
  }

  void
  setServiceFlags(long svcFlags)
  {
    this.svcFlags = svcFlags ;
  }

  void
  setCallDescriptor(int cd)
  {
    this.cd = cd ;
  }

  void
  setAppKey(long appKey)
  {
    this.appKey = appKey ;
  }

  void
  setClientID(long [] cltID)
  {
    this.cltID = cltID ;
  }

  /**
   * <p>
   * Returns to the invoked Java service the name of the service called
   * for this request.
   * </p>
   *
   * @return The service name as a String.
   */
  public String
  getServiceName()
  {
    return (svcName);
  }

  /**
   * <p>
   * Returns to the invoked Java service the data sent as part of the
   * client's service request.
   * </p>
   *
   * @return the incoming service data as a TypedBuffer object.
   * @see weblogic.wtc.jatmi.TypedBuffer#getType
   */
  public  TypedBuffer
  getServiceData()
  {
    return (svcData);
  }

  /**
   * <p>
   * Returns to the Java service the flags value provided as part of the client's
   * service request.
   * </p>
   *
   * @return the flag mask indicating the request type for this service.
   */
  public long
  getServiceFlags()
  {
    return (svcFlags);
  }

  /**
   * <p>
   * Returns to the Java service the call-descriptor for this service request.
   * </p>
   *
   * @return the call-descriptor for this request.
   */
  public int
  getCallDescriptor()
  {
    return (cd);
  }

  /**
   * <p>
   * Returns to the Java service the App Key identifier for the client.
   * </p>
   *
   * @return the client's App Key value.
   */
  public long
  getAppKey()
  {
    return (appKey);
  }

  /**
   * <p>
   * Returns to the Java service the identifier for the client.
   * </p>
   *
   * @return the encoded identifier for the client as an array of longs.
   */
  public long []
  getClientID()
  {
    // Returns the stored array, not a copy, so changes made to it are seen by this object.
    return (cltID);
  }

  /**
   * <p>
   * Returns to the Java service the identifier for the client
   * wrapped in a <code>CLIENTID</code>, or null if no identifier is set.
   * </p>
   *
   * @return the encoded identifier for the client.
   */
  public CLIENTID
  getCLIENTID()
  {
    // A new wrapper is built on each call, and null is returned when no client id is set.
    if (null != cltID)
    {
      return (new CLIENTID(cltID));
    }
    else
      return (null);
  }

  public String
  toString()
  {
    StringBuffer sb = new StringBuffer() ;
    sb.append("service=" + svcName);
    // Only the buffer type is printed, never its contents.
    sb.append(", data=" + (null != svcData ? svcData.getType() : "null")) ;
    sb.append(", flags=" + Long.toHexString(svcFlags)) ;
    sb.append(", cd=" + cd);
    // Flags and app key print in hex. Client id entries print in decimal, e.g. "{1, 2, 3, 4}".
    sb.append(", appkey=" + Long.toHexString(appKey));

    sb.append(", clientid={");

    if (null != cltID)
    {
      for (int i = 0 ; i < cltID.length ; i++)
      {
          sb.append(cltID[i]);
          if (i < (cltID.length - 1))
            sb.append(", ");
      }
    }
    sb.append("}");

    return sb.toString();
  }
  
}
