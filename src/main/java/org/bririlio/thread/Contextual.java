package org.bririlio.thread;

/**
 * An object whose calls are run in a context identified by a ContextId,
 * which can be changed by the caller.
 */
public interface Contextual {
	/**
	 * Later calls run in the context of the given id.
	 */
	public void changeContext(ContextId contextId);
	public ContextId getContextId();

}
