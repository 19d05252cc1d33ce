/*
 * Checks that calls made through a ContextSwitch proxy reach the space under the current
 * ContextId. Each context keeps its own uncommitted writes, commit and rollback.
 */
package org.bririlio.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.bririlio.model.Person;
import org.bririlio.space.BririLio;
import org.bririlio.space.SimpleSpace;
import org.junit.jupiter.api.Test;

/** Calls on a per-context thread. */
class ContextSwitchTest {

    @Test
    void eachContextKeepsItsOwnTransaction() {
        SimpleSpace space = new SimpleSpace();
        ContextSwitch<SimpleSpace, BririLio> contexts = new ContextSwitch<>(space, BririLio.class);
        BririLio proxy = contexts.proxy();
        ContextId first = contexts.getContextId();
        ContextId second = new ContextId("second");

        // ann is written in the first context and stays uncommitted, so the second context cannot
        // see it.
        proxy.write(new Person(1, "ann", 30, "Oslo"));
        assertEquals("ann", proxy.readById(Person.class, 1).getName());
        contexts.changeContext(second);
        assertNull(proxy.readById(Person.class, 1), "the first context has not committed");
        proxy.write(new Person(2, "bob", 40, "Rome"));
        proxy.commit();

        contexts.changeContext(first);
        // The second context's commit is visible back in the first.
        assertEquals("bob", proxy.readById(Person.class, 2).getName());
        proxy.rollback();
        // Rollback drops ann, leaving only bob.
        assertNull(proxy.readById(Person.class, 1));
        assertEquals(1, space.size());
        // The proxy rethrows the target's own IllegalArgumentException rather than a wrapper.
        assertThrows(IllegalArgumentException.class, () -> proxy.getNextMessage(new Person()), "the target's exception itself");
        contexts.shutdown();
    }
}
