/*
 * Stand-in for the cache server API's unchecked request-rejection exception
 * (com.tangosol.net.RequestPolicyException), which 002_tdc catches around cache calls.
 */
package com.tangosol.net;

public class RequestPolicyException extends RuntimeException
{
  public RequestPolicyException()
  {
    super();
  }

  public RequestPolicyException(String message)
  {
    super(message);
  }
}
