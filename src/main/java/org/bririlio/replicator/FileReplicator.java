/*
 * Keeps a file backup of a space as a stream of serialized records and reloads it on start.
 * startReplication() writes a full dump of the space to a fresh recovery file and renames it to
 * the live file, after which write() appends each transaction batch, with HEADER records for newly
 * seen classes placed ahead of it. recoverData() reads the live file back, lets RecordMap merge
 * the records and writes the resulting ADD entries into a space in one transaction. recoverData()
 * has to run before startReplication(), since the rename replaces the live file. Classes whose
 * names fully match the configured skip pattern are left out both when writing and when
 * recovering.
 */
package org.bririlio.replicator;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import org.bririlio.exception.InitializationException;
import org.bririlio.replicator.record.AddRecord;
import org.bririlio.replicator.record.DataModelRecord;
import org.bririlio.replicator.record.HeaderRecord;
import org.bririlio.replicator.record.Record;
import org.bririlio.replicator.record.RecordMap;
import org.bririlio.space.BackedSpace;
import org.bririlio.space.SimpleSpace;
import org.bririlio.space.SpaceConfig;
import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.util.AccessorCache;
import org.bririlio.util.MicroLogger;
import org.bririlio.util.PojoUtil;

/*
 * Compaction is done in recoverData() and startReplication()
 */
public class FileReplicator {
	final SpaceConfig config;
	/**
	 * Scratch file the dump is written to before it replaces liveData; both names derive from the
	 * backup file name, e.g. "space.bak" gives "space.bak.recover" and "space.bak.live".
	 */
	final File recoverData;
	final File liveData;
	/**
	 * Null before startReplication() and after stopReplication(); write() does nothing while it is
	 * null.
	 */
	ObjectOutputStream output;
	/**
	 * Classes for which a HEADER record has already been queued, so each class gets its header
	 * once.
	 */
	HashMap<String, Accessor<Object>> accessors = new HashMap<String, Accessor<Object>>();
	static final transient MicroLogger log = new MicroLogger(FileReplicator.class);
	final AccessorCache accessorCache;
	/**
	 * Cache of skip-pattern results per class name.
	 */
	HashMap<String, Boolean> skipFromBackup = new HashMap<String, Boolean>();
	/**
	 * Records waiting to be written as one batch at the next END or HEADER.
	 */
	LinkedList<Record> pendingRecords = new LinkedList<Record>();

	public FileReplicator(SpaceConfig config) {
		this.config = PojoUtil.copy(config);
		this.accessorCache = new AccessorCache(config);
		recoverData = new File(config.getBackupFileName() + ".recover");
		liveData = new File(config.getBackupFileName() + ".live");
	}

	public void noRecover() {
		log.info("FileReplicator no recover.");
	}

	/**
	 * Returns false only when the live file cannot be read. Reading stops at end of file; other
	 * read errors are logged and the records read so far are still merged and loaded.
	 */
	public boolean recoverData(SimpleSpace space) {
		if (!liveData.canRead()) {
			log.info("FileReplicator no recover - cant read $*", liveData);
			return false;
		}
		log.info("FileReplicator recover $*", liveData);
		ObjectInputStream in = null;

		RecordMap map = new RecordMap(config.getAccessorGenerator());

		try {
			in = new ObjectInputStream(new FileInputStream(liveData));
			while (true) {
				Record replica = (Record) in.readObject();
				map.add(replica);
			}
		} catch (EOFException eof) {
		} catch (FileNotFoundException fileNotFound) {
			log.warn("Recovery file not found", fileNotFound);
		} catch (ClassNotFoundException classNotFound) {
			log.warn("Recovery class not found", classNotFound);
		} catch (IOException ioex) {
			log.warn("Recovery io error not found", ioex);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ex) {
			}
		}
		space.rollback();
		// Only ADD records from the merged list are written, so the logged count also includes
		// records that were not loaded.
		List<Record> records = map.getMergedRecords();
		log.trace("Got $* records from $*", records.size(), liveData);
		for (Record record : records) {
			if (record.getType() == Record.Type.ADD) {
				AddRecord addRecord = record.getAddRecord();
				if (isOkToSkip(addRecord.getClassName())) {
					continue;
				}
				Entry<?> entry = addRecord.convert(accessorCache.get(addRecord.getClassName()));
				space.write(entry.getSpaceEntry());
			}
		}
		log.info("Committing $* entries recovered from $*", records.size(), liveData);
		space.commit();
		return true;
	}

	/**
	 * Uses a full-string match of the skip pattern and caches it, so the regex runs once per class
	 * name.
	 */
	private boolean isOkToSkip(String className) {
		Boolean ret = skipFromBackup.get(className);
		if (ret != null) {
			return ret;
		}

		Matcher matcher = config.getSkipFileBackup().matcher(className);
		Boolean b = matcher.matches();
		skipFromBackup.put(className, b);
		return b;
	}

	/**
	 * Set only while startReplication() runs, so write() expands just the one DATAMODEL dump it
	 * asked for.
	 */
	boolean dataModelDumpExpected = false;

	public void startReplication(BackedSpace space) {
		dataModelDumpExpected = true;
		// openOut truncates the recovery file, so a dump left from an earlier run is overwritten.
		openOut(recoverData);
		space.sendDataModelRecord(); // To file via write(Record record) called
																	// from BackedSpace forwarded to this make sure
																	// dataModelDumpExpected okToSkip is called

		sync();

		File recoverDataCopy = recoverData.getAbsoluteFile();
		// When the rename works, the open stream keeps writing to the same file, now named as the
		// live file, so later batches append to it.
		if (!recoverDataCopy.renameTo(liveData)) {
			// This is used for windows where we can not rollName properly.
			log.warn("WINDOWS user: don't kill the process now", null);

			try {
				// Fallback when the open file cannot be renamed: close it, retry the rename,
				// recreate an empty recovery file, then reopen the live file for appending.
				output.close();

				System.out.println(recoverDataCopy.renameTo(liveData));
				openOut(recoverData); // This just creates the file
				output.close();
			} catch (IOException ex) {
				log.error("Can not rename file $* -> $*", ex, recoverData.toPath(), liveData.toPath());
				throw new InitializationException("Can not move recovery file.");
			}
			openOutAppend(liveData); // in case the above rename does work.

			log.warn("WINDOWS user you can kill the process now", null);
		}
		dataModelDumpExpected = false;
	}

	/**
	 * Opens for appending instead of truncating, so records already in the live file are kept.
	 */
	private void openOutAppend(File file) {
		try {
			if (output != null) {
				log.error("Output should have been null", null);
			}
			// in case we the remove did not work.
			output = new AppendingObjectOutputStream(new FileOutputStream(file, true));
		} catch (FileNotFoundException fnf) {
			throw new InitializationException("File live data error", fnf);
		} catch (IOException io) {
			throw new InitializationException("File live data io error", io);
		}
	}

	/**
	 * Opens the file truncated; any existing content is lost.
	 */
	private void openOut(File file) {
		try {
			if (output != null) {
				log.error("Output should have been null", null);
			}
			output = new ObjectOutputStream(new FileOutputStream(file, false));
		} catch (FileNotFoundException fnf) {
			throw new InitializationException("File live data error", fnf);
		} catch (IOException io) {
			throw new InitializationException("File live data io error", io);
		}
	}

	/**
	 * Closing makes later write() calls no-ops; if closing fails the stream is kept.
	 */
	public void stopReplication() {
		if (output == null) {
			return;
		}
		try {
			output.close();
			output = null;
		} catch (IOException io) {
			log.warn("Issue here", io);
		}
	}

	/**
	 * BEGIN is only queued; END and HEADER are queued and the batch is written; ADD and REMOVE of
	 * skipped classes are dropped, others are queued after a header if their class is new.
	 */
	@SuppressWarnings({ "incomplete-switch", "rawtypes", "unchecked" })
	public void write(Record record) {
		if (output == null) {
			return;
		}
		String className = null;
		switch (record.getType()) {
		case END:
			pendingRecords.add(record);
			writePendingRecords();
			return;
		case HEADER:
			pendingRecords.add(record);
			writePendingRecords();
			return;
		case ADD:
			className = record.getAddRecord().getClassName();
			if (isOkToSkip(className)) {
				return;
			}
			break;
		case REMOVE:
			className = record.getRemoveRecord().getClassName();
			if (isOkToSkip(className)) {
				return;
			}
			break;

		case BEGIN: // The begin end will be skip if we only write add / removes
			pendingRecords.add(record);
			return;

		case DATAMODEL:
			// Expand the data model into BEGIN, ADD and END records so that the
			// existing replication code path writes them together with headers.
			if (dataModelDumpExpected) {
				int count = 0;
				log.info("Start new DataModel");

				DataModelRecord drec = record.getDataModelRecord();

				// Each expanded record passes through write() again, so skipping and headers apply
				// to the dump as to live transactions; clearing the flag afterwards turns any
				// later DATAMODEL record into a no-op.
				Record begin = new Record(record.getContextId(), Record.Type.BEGIN);
				write(begin);

				for (AddRecord add : drec.getRecords()) {
					Record rec = new Record(record.getContextId(), add);
					write(rec);
					count++;
				}
				Record end = new Record(record.getContextId(), Record.Type.END);
				write(end);
				log.info("Wrote DataModelRecord size=$*", count);
				dataModelDumpExpected = false;
			}
			return;

		}

		// A class that cannot be loaded is logged and its record is not queued.
		if (null != className && accessors.get(className) == null) {
			Class clazz = null;
			try {
				clazz = Class.forName(className);
			} catch (ClassNotFoundException e) {
				log.error("Class not found: $*", e, className);
				return;
			}
			Accessor<Object> accessor = config.getAccessGenerator().newAccessor(clazz);
			accessors.put(className, accessor);

			// Create a header and add it to the actual data
			HeaderRecord header = new HeaderRecord(accessor);
			pendingRecords.add(new Record(header));
		}
		pendingRecords.add(record);

	}

	private void writePendingRecords() {
		// Exactly two queued records, e.g. BEGIN and END whose ADD and REMOVE records were all
		// skipped, are dropped without writing.
		if (pendingRecords.size() == 2) {
			pendingRecords.clear();
			return;
		}
		if (output == null) {
			return;
		}
		try {
			// Headers go out first, so a reader meets each header before the records that need it:
			// BEGIN, HEADER(A), ADD(a), END is written as HEADER(A), BEGIN, ADD(a), END.
			for (Record record : pendingRecords) {
				if (record.getType() != Record.Type.HEADER) {
					continue;
				}
				output.writeObject(record);
			}
			for (Record record : pendingRecords) {
				if (record.getType() == Record.Type.HEADER) {
					continue;
				}
				output.writeObject(record);
			}
			pendingRecords.clear();
		} catch (IOException ex) {
			// The queue is not cleared here, so its records stay queued and go out with the next
			// batch.
			log.warn("Issue Here", ex);
		}
	}

	/**
	 * Flushes buffered records to the file; a no-op with no open stream.
	 */
	public void sync() {
		log.trace("sync");
		if (output == null) {
			return;
		}
		try {
			output.flush();
		} catch (IOException ioe) {
			log.warn("Issue Here", ioe);
		}
	}

}
