/*
 * Stand-in for the monitoring context API's execution context (oracle.dms.context.ExecutionContext),
 * as called by 002_tdc: activate makes a context of the given components current on the calling
 * thread, and deactivate ends it on that thread. The cache log stand-in reads the ECID of the
 * thread's context.
 */
package oracle.dms.context;

public class ExecutionContext
{
  private static final ThreadLocal<ExecutionContext> s_current = new ThreadLocal<ExecutionContext>();

  private final ExecutionContextComponents m_components;
  private final Thread                     m_thread;

  private ExecutionContext(ExecutionContextComponents components)
  {
    m_components = components;
    m_thread     = Thread.currentThread();
  }

  public static ExecutionContext activate(ExecutionContextComponents components)
  {
    ExecutionContext ctx = new ExecutionContext(components);
    s_current.set(ctx);
    return ctx;
  }

  /** ECID of the context active on the calling thread, or null; read by the cache log stand-in. */
  public static String getCurrentECID()
  {
    ExecutionContext ctx = s_current.get();
    return ctx == null ? null : ctx.m_components.getECID();
  }

  public void deactivate()
  {
    if(Thread.currentThread() == m_thread && s_current.get() == this)
    {
      s_current.remove();
    }
  }
}
