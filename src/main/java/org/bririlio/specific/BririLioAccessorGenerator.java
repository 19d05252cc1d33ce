/*
 * Creates method-based accessors that honour annotations, so every class passed in must declare a
 * primary key getter.
 */
package org.bririlio.specific;

import org.bririlio.space.AccessorGenerator;
import org.bririlio.table.column.Accessor;

public class BririLioAccessorGenerator implements AccessorGenerator {

  @Override
  public <T> Accessor<T> newAccessor(Class<T> clazz) {
    return new BririLioAccessor<T>(clazz);
  }

}
