/*
 * Stand-in for the monitoring context API's context components
 * (oracle.dms.context.ExecutionContextComponents), as used by 002_tdc: keeps the execution
 * context id (ECID) it was built with.
 */
package oracle.dms.context;

public class ExecutionContextComponents
{
  private final String m_ecid;

  ExecutionContextComponents(String ecid)
  {
    m_ecid = ecid;
  }

  String getECID()
  {
    return m_ecid;
  }
}
