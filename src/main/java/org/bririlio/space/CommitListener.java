/*
 * Package-private callbacks around a commit: begin, then each entry, then end.
 */
package org.bririlio.space;

import org.bririlio.table.Entry;

interface CommitListener
{
   public void commitBegins();

   public void entryAdded(Entry<Object> entry);

   public void commitEnds();
}
