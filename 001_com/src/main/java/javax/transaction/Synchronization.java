/*
 * Interface taken by Transaction.registerSynchronization, declaring no-argument before- and
 * after-completion hooks.
 */
package javax.transaction;

public interface Synchronization {

	void beforeCompletion();
	void afterCompletion();

}
