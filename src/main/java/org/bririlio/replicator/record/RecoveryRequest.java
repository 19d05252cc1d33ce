/*
 * Serializable type with no fields; an instance carries nothing beyond its class.
 */
package org.bririlio.replicator.record;

import java.io.Serializable;

public class RecoveryRequest implements Serializable {
    static final private long serialVersionUID = 4995844344457947730L;
}
