/*
 * Creates field-based accessors and passes its index size on as the number of leading fields that
 * get an index type.
 */
package org.bririlio.specific;

import org.bririlio.space.AccessorGenerator;
import org.bririlio.table.column.Accessor;

public class FieldBasedAccessorGenerator implements AccessorGenerator {

  private int indexSize;

  public FieldBasedAccessorGenerator() {
    // With no limit given, every field of the class is indexed.
    indexSize = Integer.MAX_VALUE;
  }

  public FieldBasedAccessorGenerator(int indexSize) {
    this.indexSize = indexSize;
  }

  @Override
  public <T> Accessor<T> newAccessor(Class<T> clazz) {
    return new FieldBasedAccessor<T>(clazz, indexSize);
  }

}
