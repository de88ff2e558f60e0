/*
 * Stand-in for the monitoring context API's components factory
 * (oracle.dms.context.ContextComponentsFactory), as called by 002_tdc: builds the components of an
 * execution context from an execution context id (ECID). 002_tdc passes null for the other five
 * arguments, which this stand-in does not use.
 */
package oracle.dms.context;

public class ContextComponentsFactory
{
  public ExecutionContextComponents buildExecutionContextComponents(String ecid, Object arg1, Object arg2,
                                                                    Object arg3, Object arg4, Object arg5)
  {
    return new ExecutionContextComponents(ecid);
  }
}
