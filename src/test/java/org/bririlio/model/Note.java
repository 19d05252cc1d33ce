/*
 * Message record for the queue and TakeManager tests. id is the primary key, and user is both
 * indexed and the @ThreadId, so one user's notes are handled in order. The two nested subclasses
 * add only SpaceRecord flags. Local notes go only to message queues, and Updatable notes merge
 * queued updates of one key.
 */
package org.bririlio.model;

import org.bririlio.annotation.Indexed;
import org.bririlio.annotation.SpaceRecord;
import org.bririlio.annotation.ThreadId;

/** A message: key id, thread id user, text. */
public class Note {
    private Integer id;
    private String user;
    private String text;

    public Note() {
    }

    public Note(Integer id, String user, String text) {
        this.id = id;
        this.user = user;
        this.text = text;
    }

    @Indexed(primaryKey = true)
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * TakeManager checks this getter's type against its own thread id type: a String-keyed manager
     * accepts Note and an Integer-keyed one rejects it.
     */
    @ThreadId
    @Indexed
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Lives only in message queues. */
    @SpaceRecord(local = true)
    public static class Local extends Note {
        /**
         * A Local with null id and text serves as a template that matches on user alone.
         */
        public Local() {
        }

        public Local(Integer id, String user, String text) {
            super(id, user, text);
        }
    }

    /** Later updates of one key replace earlier ones that are still queued. */
    @SpaceRecord(updatable = true)
    public static class Updatable extends Note {
        /**
         * Updatable notes are handled but not taken, and a later write of the same id replaces the
         * queued one.
         */
        public Updatable() {
        }

        public Updatable(Integer id, String user, String text) {
            super(id, user, text);
        }
    }
}
