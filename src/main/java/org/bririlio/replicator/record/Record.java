/*
 * Wraps one step of a replicated transaction: a type tag, an optional payload and the context that
 * groups the steps of one transaction. Each constructor fixes the tag to match its payload, and
 * each typed getter returns the payload only when the tag matches, otherwise null.
 */
package org.bririlio.replicator.record;

import java.io.Serializable;

import org.bririlio.thread.ContextId;

/**
 * main class reflecting a transaction record
 */

public class Record implements Serializable {

    static final private long serialVersionUID = 20120624100800001L;

    /**
     * specifies the inside type. BEGIN and END dont have an attached data object
     */
    public enum Type {
        HEADER,
        BEGIN,
        ADD,
        REMOVE,
        END,
        DATAMODEL,
    }

    final Type type;
    final RecordData data;
    final ContextId contextId;

    /**
     * Leaves data null, so every typed getter returns null whatever type is passed.
     */
    public Record(ContextId contextId, Type type) {
        this.type = type;
        this.data = null;
        this.contextId = contextId;
    }

    public Record(ContextId contextId, AddRecord data) {
        this.type = Type.ADD;
        this.data = data;
        this.contextId = contextId;
    }

    public Record(ContextId contextId, RemoveRecord data) {
        this.type = Type.REMOVE;
        this.data = data;
        this.contextId = contextId;
    }

    public Record(HeaderRecord data) {
        this.type = Type.HEADER;
        this.data = data;
        // A header is tied to no transaction, so its context is null.
        this.contextId = null;
    }

    public Record(ContextId contextId, DataModelRecord data) {
        this.type = Type.DATAMODEL;
        this.data = data;
        this.contextId = contextId;
    }

    public Type getType() {
        return type;
    }

    public ContextId getContextId() {
        return contextId;
    }

    public HeaderRecord getHeaderRecord() {
        // The tag check guards the cast, so asking for the wrong kind yields null instead of a
        // ClassCastException.
        return type == Type.HEADER ? (HeaderRecord) data : null;
    }

    public AddRecord getAddRecord() {
        return type == Type.ADD ? (AddRecord) data : null;
    }

    public RemoveRecord getRemoveRecord() {
        return type == Type.REMOVE ? (RemoveRecord) data : null;
    }

    public DataModelRecord getDataModelRecord() {
        return type == Type.DATAMODEL ? (DataModelRecord) data : null;
    }
}
