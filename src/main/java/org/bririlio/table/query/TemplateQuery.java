package org.bririlio.table.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.bririlio.annotation.IndexType;
import org.bririlio.exception.IllegalOperationException;
import org.bririlio.space.SimpleSpace;
import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.column.ColumnReferences;
import org.bririlio.table.column.GetSetPair;
import org.bririlio.table.column.Getter;
import org.bririlio.table.column.IndexedMap;
import org.bririlio.table.column.IndexedSet;
import org.bririlio.util.PojoUtil;
import org.bririlio.util.UniqueId;

/**
 * A byExample query with null values for free fields and non-null values for 'known' fields to
 * build a matching index.
 *
 * @param <T>
 *            the type parameter
 */
public class TemplateQuery<T> implements TableQuery<T> {
	private final String id;
	private final T template;
	private final boolean indexedOnly;
	private final int maxEntries;
	private final UniqueId spaceId;

	/**
	 * One constrained indexed column: the template value and how many keys that value currently
	 * matches, used to order intersections.
	 */
	class IndexingOrder<T> {
		Integer size;
		ColumnReferences<T> columnReferences;
		Object property;
	}

	/**
	 * Instantiates a new template query.
	 *
	 * @param template
	 *            the template
	 */
	public TemplateQuery(T template) {
		// Integer.MAX_VALUE leaves sortAndLimit effectively unlimited.
		this(template, Integer.MAX_VALUE, false);
	}

	public TemplateQuery(T template, UniqueId spaceId) {
		this(template, Integer.MAX_VALUE, false, spaceId);
	}

	/**
	 * Instantiates a new template query.
	 *
	 * @param template
	 *            the template
	 * @param maxEntries
	 *            the max entries
	 */
	public TemplateQuery(T template, int maxEntries) {
		this(template, maxEntries, false, null);
	}

	/**
	 * Instantiates a new template query.
	 *
	 * @param template
	 *            the template
	 * @param maxEntries
	 *            the max entries
	 * @param indexedOnly
	 *            the indexed only
	 */
	public TemplateQuery(T template, int maxEntries, boolean indexedOnly) {
		this(template, maxEntries, indexedOnly, null);
	}

	/**
	 * Instantiates a new template query.
	 *
	 * @param template
	 *            the template
	 * @param maxEntries
	 *            the max entries
	 * @param indexedOnly
	 *            the indexed only
	 */
	public TemplateQuery(T template, int maxEntries, boolean indexedOnly, UniqueId spaceId) {
		// make a defensive copy
		this.template = PojoUtil.copy(template);
		this.maxEntries = maxEntries;
		this.indexedOnly = indexedOnly;
		this.spaceId = spaceId;
		if (spaceId == null) {
			// A non-null space id goes into the id, so the same template queried in two spaces
			// yields two ids.
			this.id = "TemplateQuery: " + PojoUtil.formatShort(template);
		}
		else {
			this.id = "TemplateQuery: " + spaceId.toString() + " " + PojoUtil.formatShort(template);
		}
	}

	/**
	 * Gets the template.
	 *
	 * @return the template
	 */
	public T getTemplate() {
		return template;
	}

	/**
	 * Checks if is indexed only.
	 *
	 * @return true, if is indexed only
	 */
	public boolean isIndexedOnly() {
		return indexedOnly;
	}

	/**
	 * Gets the matching entries.
	 *
	 * @param entries
	 *            the entries
	 * @param indexedColumns
	 *            the indexed columns
	 * @return the matching entries
	 */
	@Override
	public IndexedMap<Object, Entry<T>> getMatchingEntries(Accessor<T> accessor, IndexedMap<Object, Entry<T>> entries,
			ColumnReferences<T>[] indexedColumns) {
		// Result keys and the result map both use the primary key's index type.
		IndexedSet<Object> retKeys = new IndexedSet<Object>(accessor.getPrimaryKeyGetSetPair().getIndexType());
		IndexedMap<Object, Entry<T>> retMap = new IndexedMap<>(accessor.getPrimaryKeyGetSetPair().getIndexType());
		boolean first = true;
		List<IndexingOrder<?>> allRefs = new ArrayList<IndexingOrder<?>>();
		for (int i = 0; i < indexedColumns.length; i++) {
			ColumnReferences<T> inf = indexedColumns[i];
			if (inf != null) {
				Getter<T> getter = inf.getFieldGetter();
				Object property = getter.get(template);
				// A template field constrains the search only when it is non-null and not the
				// getter's null marker; all other fields are free.
				if (property != null && !getter.isNull(property)) {
					int size = inf.size(property);
					// A constrained indexed value with no keys makes the whole intersection empty,
					// so return at once without touching other columns.
					if (size == 0) {
						// don't go any further
						return retMap;
					}
					IndexingOrder<T> indexingOrder = new IndexingOrder<T>();
					indexingOrder.size = size;
					indexingOrder.columnReferences = inf;
					indexingOrder.property = property;
					allRefs.add(indexingOrder);
				}
			}
		}
		// Fewest matches first, so the seed set is smallest and later intersections only shrink
		// it. Example: sizes 500, 3 and 40 seed with 3 keys, then retain against 40, then 500.
		Collections.sort(allRefs, new Comparator<IndexingOrder<?>>() {
			@Override
			public int compare(IndexingOrder<?> o1, IndexingOrder<?> o2) {
				if (o1.size != null && o2.size != null) {
					return o1.size.compareTo(o2.size);
				}
				if (o1.size == null && o2.size == null) {
					return 0;
				}
				if (o1.size == null) {
					return -1;
				}
				return 1;
			}
		});
		// process indexed columns, sorted by least matches first
		for (IndexingOrder<?> indexingOrder : allRefs) {
			Object property = indexingOrder.property;
			ColumnReferences<?> columnReference = indexingOrder.columnReferences;
			// first means retKeys is not yet seeded. An empty retKeys after seeding means no
			// match, which is different from "no constraint yet".
			if (first) {
				retKeys.addAll(columnReference.getMatchingKeys(property));
				first = false;
			}
			else {
				retKeys.retainAll(columnReference.getMatchingKeys(property));
			}
			if (retKeys.size() == 0) {
				break;
			}
		}
		// process non-indexed columns
		List<GetSetPair<T>> getSet = accessor.getGetSetPairs();
		for (int i = 0; i < getSet.size(); i++) {
			// indexedColumns must line up with getGetSetPairs by position and be at least as long.
			// A null slot marks a non-indexed field.
			ColumnReferences<T> inf = indexedColumns[i];
			if (inf == null) {
				Getter<T> getter = getSet.get(i);
				Object property = getter.get(template);
				if (property != null && !getter.isNull(property)) {
					// An indexed-only query refuses any full scan, so any constrained non-indexed
					// field throws.
					if (indexedOnly) {
						throw new IllegalOperationException("This matcher is for indexed search only.");
					}
					if (first) {
						// With no indexed constraint, this scans every entry. Otherwise only keys
						// that survived the indexes are checked.
						retKeys.addAll(getMatchingKeys(entries.keySet(), entries, property, i));
						first = false;
					}
					else {
						retKeys.retainAll(getMatchingKeys(retKeys, entries, property, i));
					}
					if (retKeys.size() == 0) {
						break;
					}
				}
			}
		}
		// No field was constrained at all, so the template matches every entry.
		if (first) {
			retKeys.addAll(entries.keySet());
		}
		for (Object key : retKeys) {
			// Keys come from the indexes, so this relies on every indexed key being present in
			// entries.
			retMap.put(key, entries.get(key));
		}
		return retMap;
	}

	/**
	 * Sort and limit.
	 *
	 * @param entries
	 *            the entries
	 * @return the list
	 */
	@Override
	public List<Entry<T>> sortAndLimit(Accessor<T> accessor, IndexedMap<Object, Entry<T>> entries) {
		ArrayList<Entry<T>> matches = new ArrayList<Entry<T>>(0);
		// A non-positive maxEntries always yields an empty list.
		if (entries.size() == 0 || maxEntries <= 0) {
			return matches;
		}
		matches.ensureCapacity(entries.size());
		for (Object key : entries.keySet()) {
			matches.add(entries.get(key));
		}
		Collections.sort(matches);
		// Example: 10 matches with maxEntries 3 keep the first 3 in Entry order.
		int size = Math.min(matches.size(), maxEntries);
		ArrayList<Entry<T>> ret = new ArrayList<Entry<T>>(size);
		for (int index = 0; index < size; index++) {
			Entry<T> entry = matches.get(index);
			ret.add(entry);
		}
		return ret;
	}

	private IndexedSet<Object> getMatchingKeys(IndexedSet<Object> from, IndexedMap<Object, Entry<T>> entries,
			Object property, int index) {
		IndexedSet<Object> retKeys = new IndexedSet<Object>(from.getIndexType());
		// The comparison rule follows the template value: Comparable uses compareTo, anything else
		// uses equals. A stored field of an incompatible type then throws ClassCastException.
		IndexType indexType = IndexType.HASHED;
		if (property instanceof Comparable) {
			indexType = IndexType.SORTED;
		}
		for (Object key : from) {
			Entry<T> entry = entries.get(key);
			Object field = entry.getField(index);
			// A null stored field never matches, since only non-null template values reach here.
			if (field == null) {
				continue;
			}
			switch (indexType) {
			case SORTED:
				@SuppressWarnings("unchecked")
				boolean equal = ((Comparable<Object>) field).compareTo(property) == 0;
				if (equal) {
					retKeys.add(key);
				}
				break;
			default:
				if (field.equals(property)) {
					retKeys.add(key);
				}
				break;
			}
		}
		return retKeys;
	}

	/**
	 * Gets the max entries.
	 *
	 * @return the max entries
	 */
	public int getMaxEntries() {
		return maxEntries;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<T> getTableClass() {
		// This is the runtime class of the copied template, so a subclass template reports the
		// subclass.
		return (Class<T>) template.getClass();
	}

	@Override
	public String toString() {
		return id;
	}

	/**
	 * Match.
	 *
	 * @param object
	 *            the object
	 * @return true, if successful
	 */
	@Override
	public boolean match(T object, Accessor<T> accessor) {
		return PojoUtil.match(template, object, accessor);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void prepareQuery(SimpleSpace space) {
	}

	@Override
	public void finishQuery() {
	}

	@Override
	public UniqueId getSpaceId() {
		return spaceId;
	}
}
