/*
 * Mutable holder for a single object of type OB, null until set.
 */
package org.bririlio.table.query.sql;

public class ObjectContainer<OB>
{
	OB object;

	public OB getObject() {
		return object;
	}

	public void setObject(OB object) {
		this.object = object;
	}
}
