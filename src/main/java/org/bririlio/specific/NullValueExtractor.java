/*
 * Supplies the null-value string for a getter method, or null when the getter has none.
 */
package org.bririlio.specific;

import java.lang.reflect.Method;

public interface NullValueExtractor {

    public String getNullValue(Method getMethod);
}
