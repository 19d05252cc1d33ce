package org.bririlio.event;

/** Listener invoked during the modification of the record */
public interface SpaceRecordListener {

    /**
     * Invoked when a record is written
     * @param <T> type of the message
     * @param message message being processed
     */
    public <T> void write(T message);

    /**
     * Invoked when records are taken by the id of the given one
     * @param <T> type of the message
     * @param message message being processed
     */
    public <T> void takeByIdOf(T message);
}
