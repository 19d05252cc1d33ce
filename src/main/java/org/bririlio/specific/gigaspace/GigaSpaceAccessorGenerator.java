/*
 * Creates a GigaSpaceAccessor per class; that constructor's IllegalArgumentException reaches the
 * caller unchanged.
 */
package org.bririlio.specific.gigaspace;

import org.bririlio.space.AccessorGenerator;
import org.bririlio.table.column.Accessor;

public class GigaSpaceAccessorGenerator implements AccessorGenerator {
	@Override
	public <T> Accessor<T> newAccessor(Class<T> clazz) {
		return new GigaSpaceAccessor<T>(clazz);
	}
}
