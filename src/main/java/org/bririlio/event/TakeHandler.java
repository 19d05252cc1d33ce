package org.bririlio.event;

/** Handler of messages taken from the space
 * @param <M> Message Type
 */
public interface TakeHandler<M> {

    /** Implement this abstract method
     * @param msg message given to this state to process
     */
    void handleTake(M msg);
}
