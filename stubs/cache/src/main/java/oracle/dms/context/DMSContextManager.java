/*
 * Stand-in for the monitoring context API's static accessor (oracle.dms.context.DMSContextManager),
 * as called by 002_tdc: hands out the one factory of execution context components.
 */
package oracle.dms.context;

public class DMSContextManager
{
  private static final ContextComponentsFactory s_factory = new ContextComponentsFactory();

  public static ContextComponentsFactory getContextComponentsFactory()
  {
    return s_factory;
  }
}
