/*
 * Creates accessors that ignore annotations. It first tries getter and setter pairs, and if the
 * class has none it falls back to its public fields.
 */
package org.bririlio.specific;

import org.bririlio.space.AccessorGenerator;
import org.bririlio.table.column.Accessor;

public class UnannotatedAccessorGenerator implements AccessorGenerator {

    @Override
    public <T> Accessor<T> newAccessor(Class<T> tableClass) {
	Accessor<T> accessor = new BririLioAccessor<T>(tableClass, true);
	// A count of 0 means the field-based fallback gives no column an index type.
	if (accessor.getGetSetPairs().size() == 0)
	    accessor = new FieldBasedAccessor<T>(tableClass, 0);
	return accessor;
    }

}
