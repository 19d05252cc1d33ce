/*
 * Declares a single source of the current time as a Date.
 */
package org.bririlio.specific;

import java.util.Date;

public interface CurrentTimeProvider {

    public Date getCurrentTime();

}
