/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers: where a session puts the reply of a call sent with a reply
 * queue (TuxRply), also to time a transactional call out with a made-up reply.
 */
package weblogic.wtc.jatmi;

public interface ReplyQueue
{
	/** Queues the reply of call cd sent on session atmi and wakes its waiters. */
	void add_reply(gwatmi atmi, CallDescriptor cd, tfmh reply);

	/** The session ended: waiters for its replies get null instead of waiting on. */
	void drop_session(gwatmi atmi);
}
