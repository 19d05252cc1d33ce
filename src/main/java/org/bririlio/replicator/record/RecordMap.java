/*
 * Replays incoming transaction records into a local, non-serialized SimpleSpace, and can dump that
 * space back out as records. Incoming records are buffered per context until END arrives; then the
 * space is rolled back and the buffer is applied in order: BEGIN rolls back, ADD writes, REMOVE
 * takes by key, END commits. Headers are applied at once and kept by class name. Each ADD maps its
 * stored values onto the current accessor by field name, not by position.
 */
package org.bririlio.replicator.record;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.bririlio.space.AccessorGenerator;
import org.bririlio.space.SimpleSpace;
import org.bririlio.space.SpaceConfig;
import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.table.query.MatchAllQuery;
import org.bririlio.thread.ContextId;
import org.bririlio.util.AccessorCache;
import org.bririlio.util.MicroLogger;

/**
 * Helper class containing all operations to maintain the transaction record
 */

public class RecordMap {

    private static final MicroLogger log = new MicroLogger(RecordMap.class);

    final SimpleSpace simpleSpace;
    final AccessorCache accessorCache;
    /**
     * Latest header received per class name; an ADD whose class has no entry here is logged and
     * dropped.
     */
    final HashMap<String, HeaderRecord> headers = new HashMap<String, HeaderRecord>();
    final AccessorGenerator generator;

    public RecordMap(AccessorGenerator generator) {
        this.generator = generator;
        this.accessorCache = new AccessorCache(generator);
        SpaceConfig spaceConfig = new SpaceConfig();
        spaceConfig.setAccessorGenerator(generator);
        spaceConfig.setSerialized(false);
        simpleSpace = new SimpleSpace(spaceConfig);
    }

    public Accessor<?> getAccessor(String clazz) {
        return accessorCache.get(clazz);
    }

    public Map<String, Accessor<?>> getAccessors() {
        return accessorCache.list();
    }

    /**
     * Dumps the local backend and sets it into a set of records
     */
    public List<Record> getMergedRecords() {
        // One fresh context groups the whole dump as a single transaction.
        ContextId contextId = new ContextId();
        List<Record> ret = new LinkedList<Record>();
        List<Class<?>> classes = simpleSpace.getTableClasses();
        for (Class<?> clazz : classes) {
            // Empty classes get no header, and their ADD pass below is skipped too.
            if (simpleSpace.size(clazz) == 0) continue;
            Accessor<?> newAccessor = accessorCache.get(clazz.getName());
            HeaderRecord header = new HeaderRecord(newAccessor);
            ret.add(new Record(header));
        }
        // With no non-empty class the result is an empty list, without BEGIN or END.
        if (ret.size() == 0) return ret;
        ret.add(new Record(contextId, Record.Type.BEGIN));
        for (Class<?> clazz : classes) {
            if (simpleSpace.size(clazz) == 0) continue;
            @SuppressWarnings("unchecked")
            Accessor<Object> newAccessor = (Accessor<Object>) accessorCache.get(clazz.getName());
            MatchAllQuery<Object> query = new MatchAllQuery<Object>((Class<Object>) clazz);
            List<Object> recs = simpleSpace.readMultiple(query);
            for (Object o : recs) {
                // Records built here carry update counter zero.
                AddRecord addRecord = new AddRecord(newAccessor, o);
                ret.add(new Record(contextId, addRecord));
            }
        }
        ret.add(new Record(contextId, Record.Type.END));
        return ret;
    }


    /**
     * Buffered records per context; a context's list is removed only when its END is processed, so
     * a transaction that never ends stays here.
     */
    Map<ContextId, LinkedList<Record>> pendingRecords = new HashMap<ContextId, LinkedList<Record>>();

    public void add(Record record) {
        // The lookup and creation run before the HEADER check, so a header, whose context is null,
        // also leaves an empty list under the null key.
        LinkedList<Record> records = pendingRecords.get(record.getContextId());
        if (records == null) {
            records = new LinkedList<Record>();
            pendingRecords.put(record.getContextId(), records);
        }
        if (record.getType() == Record.Type.HEADER) {
            addOneThread(record);
            return;
        }
        records.add(record);
        if (record.getType() == Record.Type.END) {
            // Rolling back first discards any uncommitted writes in the space before the buffered
            // transaction replays.
            simpleSpace.rollback();
            for (Record rec : records) {
                addOneThread(rec);
            }
            pendingRecords.remove(record.getContextId());
        }
    }

    /**
     * Applies one record straight to the space with no buffering, so writes become visible only
     * once an END record reaches commit.
     */
    public void addOneThread(Record record) {
        switch (record.getType()) {
            case HEADER:
                // A header whose class the cache cannot resolve is logged and not stored, so later
                // ADDs for that class are dropped.
                if (accessorCache.get(record.getHeaderRecord().getClassName()) == null) {
                    log.error("HEADER class not found $*", null, record.getHeaderRecord().getClassName());
                    break;
                }
                headers.put(record.getHeaderRecord().getClassName(), record.getHeaderRecord());
                break;
            case BEGIN:
                simpleSpace.rollback();
                break;
            case ADD:
                AddRecord add = record.getAddRecord();
                Accessor<?> newAccessor = accessorCache.get(add.getClassName());
                if (newAccessor == null) {
                    log.error("ADD class not found $*", null, add.getClassName());
                    break;
                }
                // For example, a header listing [name, age] and a current accessor whose pairs put
                // age at 0 and name at 1 turn stored [Bob, 30] into [30, Bob]; a name the accessor
                // no longer has is dropped, and a field that is new to the accessor stays null.
                HeaderRecord oldHeader = headers.get(add.getClassName());
                if (oldHeader == null) {
                    log.error("ADD header not found for $*", null, add.getClassName());
                    break;
                }
                AddRecord newAdd = oldHeader.convert(add, newAccessor); // builds a new set of field values to popule the object
                Entry<?> entry = newAdd.convert(newAccessor); //build the old entry with the new fields set
                simpleSpace.write(entry.getSpaceEntry());
                break;
            case REMOVE:
                Accessor<?> acc = accessorCache.get(record.getRemoveRecord().getClassName());
                if (acc != null) {
                    // Removes the object by primary key; if none is found, the miss is only
                    // logged, and a class the cache cannot resolve is skipped silently.
                    Object o = simpleSpace.takeById(acc.getTargetClass(), record.getRemoveRecord().getKey());
                    if (o == null) {
                        log.error("Object not found: $* key=$*", null, acc.getTargetClass(), record.getRemoveRecord().getKey());
                    }
                }
                break;
            case END:
                simpleSpace.commit();
                break;
            default:
                break;
        }
    }
}
