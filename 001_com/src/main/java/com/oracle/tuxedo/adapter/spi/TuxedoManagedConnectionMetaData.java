package com.oracle.tuxedo.adapter.spi;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * Metadata of a managed connection, as cci.TuxedoConnectionMetaData gives it for a connection
 * handle. A managed connection knows no user, so the user name is the fallback, the same text
 * as getEISProductName.
 */
public class TuxedoManagedConnectionMetaData implements ManagedConnectionMetaData {

  public TuxedoManagedConnectionMetaData() {
  }

  public String getEISProductName() throws ResourceException
  {
    return "Tuxedo";
  }

  public String getEISProductVersion() throws ResourceException
  {
    return "Unknown Tuxedo version";
  }

  /**
   * 0: the adapter sets no limit on the number of connections.
   */
  public int getMaxConnections() throws ResourceException
  {
    return 0;
  }

  public String getUserName() throws ResourceException
  {
    return "Tuxedo";
  }
}
