package com.oracle.tuxedo.adapter.config;

/**
 * Plain holder for one session profile's settings. Setters store values as given. Nothing here
 * checks ranges, compares minEncryptBits with maxEncryptBits, or parses the string fields.
 */
public class DMSessionProfileBean
{
  private String profileName = null;

  private String security = null;

  private String connectionPolicy = null;

  private String aclPolicy = null;

  private String credentialPolicy = null;

  /**
   * Every numeric field starts at -1 rather than 0, so an explicitly set 0 can be told apart from
   * the initial state.
   */
  private long blockTime = -1;

  /**
   * A boolean has no unset marker; false is both the default and a possible configured value.
   */
  private boolean interoperate = false;

  private long retryInterval = -1;

  private long maxRetries = -1;

  /**
   * cmpLimit is an int while the other numeric settings are long. Keep the setter and getter types
   * matching the field if it changes.
   */
  private int cmpLimit = -1;

  /**
   * Encryption bit sizes are kept as strings, so callers must convert them. Both stay null until
   * their setter is called.
   */
  private String minEncryptBits = null;

  private String maxEncryptBits = null;

  private long keepAlive = -1;

  private long keepAliveWait = -1;



  public DMSessionProfileBean()
  {
  }

 /**
  * set the profileName.
  * @param the value of the profileName.
  */
  public void setProfileName(String name)
  {
    profileName = name;
  }

 /**
  * get the profileName.
  * @return the profileName.
  */
  public String getProfileName()
  {
    return profileName;
  }

 /**
  * set the security.
  * @param the value of the security.
  */
  public void setSecurity(String sec)
  {
    security = sec;
  }

 /**
  * get the security.
  * @return the security.
  */
  public String getSecurity()
  {
    return security;
  }

 /**
  * set the connectionPolicy.
  * @param the value of the connectionPolicy.
  */
  public void setConnectionPolicy(String cp)
  {
    connectionPolicy = cp;
  }

 /**
  * get the connectionPolicy.
  * @return the connectionPolicy.
  */
  public String getConnectionPolicy()
  {
    return connectionPolicy;
  }

 /**
  * set the aclPolicy.
  * @param the value of the aclPolicy.
  */
  public void setAclPolicy(String ap)
  {
    aclPolicy = ap;
  }

 /**
  * get the aclPolicy.
  * @return the aclPolicy.
  */
  public String getAclPolicy()
  {
    return aclPolicy;
  }

 /**
  * set the credentialPolicy.
  * @param the value of the credentialPolicy.
  */
  public void setCredentialPolicy(String cred)
  {
    credentialPolicy = cred;
  }

 /**
  * get the credentialPolicy.
  * @return the credentialPolicy.
  */
  public String getCredentialPolicy()
  {
    return credentialPolicy;
  }

 /**
  * set the blockTime.
  * @param the value of the blockTime.
  */
  public void setBlockTime(long bt)
  {
    blockTime = bt;
  }

 /**
  * get the blockTime.
  * @return the blockTime.
  */
  public long getBlockTime()
  {
    return blockTime;
  }

 /**
  * set the interoperate.
  * @param the value of the interoperate.
  */
  public void setInteroperate(boolean interop)
  {
    interoperate = interop;
  }

 /**
  * get the interoperate.
  * @return the interoperate.
  */
  public boolean getInteroperate()
  {
    return interoperate;
  }

 /**
  * set the retryInterval.
  * @param the value of the retryInterval.
  */
  public void setRetryInterval(long ri)
  {
    retryInterval = ri;
  }

 /**
  * get the retryInterval.
  * @return the retryInterval.
  */
  public long getRetryInterval()
  {
    return retryInterval;
  }

 /**
  * set the maxRetries.
  * @param the value of the maxRetries.
  */
  public void setMaxRetries(long mr)
  {
    maxRetries = mr;
  }

 /**
  * get the maxRetries.
  * @return the maxRetries.
  */
  public long getMaxRetries()
  {
    return maxRetries;
  }

 /**
  * set the cmpLimit.
  * @param the value of the cmpLimit.
  */
  public void setCmpLimit(int cl)
  {
    cmpLimit = cl;
  }

 /**
  * get the cmpLimit.
  * @return the cmpLimit.
  */
  public int getCmpLimit()
  {
    return cmpLimit;
  }

 /**
  * set the minEncryptBits.
  * @param the value of the minEncryptBits.
  */
  public void setMinEncryptBits(String minEB)
  {
    minEncryptBits = minEB;
  }

 /**
  * get the minEncryptBits.
  * @return the minEncryptBits.
  */
  public String getMinEncryptBits()
  {
    return minEncryptBits;
  }

 /**
  * set the maxEncryptBits.
  * @param the value of the maxEncryptBits.
  */
  public void setMaxEncryptBits(String maxEB)
  {
    maxEncryptBits = maxEB;
  }

 /**
  * get the maxEncryptBits.
  * @return the maxEncryptBits.
  */
  public String getMaxEncryptBits()
  {
    return maxEncryptBits;
  }

 /**
  * set the keepAlive.
  * @param the value of the keepAlive.
  */
  public void setKeepAlive(long ka)
  {
    keepAlive = ka;
  }

 /**
  * get the keepAlive.
  * @return the keepAlive.
  */
  public long getKeepAlive()
  {
    return keepAlive;
  }

 /**
  * set the keepAliveWait.
  * @param the value of the keepAliveWait.
  */
  public void setKeepAliveWait(long kaw)
  {
    keepAliveWait = kaw;
  }

 /**
  * get the keepAliveWait.
  * @return the keepAliveWait.
  */
  public long getKeepAliveWait()
  {
    return keepAliveWait;
  }
}
