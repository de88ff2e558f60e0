package com.oracle.tuxedo.adapter.spi;

import com.oracle.tuxedo.adapter.cci.TuxedoConnectionMetaData;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnectionMetaData;

/**
 * Metadata of a managed connection, as cci.TuxedoConnectionMetaData gives it for a connection
 * handle. A managed connection knows no user, so the user name is the handle metadata's fallback.
 */
public class TuxedoManagedConnectionMetaData implements ManagedConnectionMetaData {

  private final TuxedoConnectionMetaData handleMetaData = new TuxedoConnectionMetaData(null);

  public TuxedoManagedConnectionMetaData() {
  }

  public String getEISProductName() throws ResourceException
  {
    return handleMetaData.getEISProductName();
  }

  public String getEISProductVersion() throws ResourceException
  {
    return handleMetaData.getEISProductVersion();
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
    return handleMetaData.getUserName();
  }
}
