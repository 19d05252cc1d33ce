/*
 * Replicates a space's transactions across a cluster transport and brings a starting backup up to
 * date from the primary. Local transaction records arrive through write(), are replayed on a
 * private SimpleSpace copy and queued, and on END the batch is sent over the channel if this node
 * is PRIMARY or a remote space. Incoming messages land in receive(from, message): a backup applies
 * BEGIN, ADD, REMOVE and END records to its space, while a primary answers a RecoveryRequest by
 * queuing the sender and asking the space for a data model dump, which write() then sends to each
 * queued node. changeState() drives the failover state, and a node moving from INITIALIZING to
 * BACKUP stays INITIALIZING until the recovery dump has been loaded.
 */
package org.bririlio.replicator;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.bririlio.exception.InitializationException;
import org.bririlio.failover.FailoverState;
import org.bririlio.failover.FailoverStateListener;
import org.bririlio.replicator.record.AddRecord;
import org.bririlio.replicator.record.DataModelRecord;
import org.bririlio.replicator.record.Record;
import org.bririlio.replicator.record.RecoveryRequest;
import org.bririlio.replicator.record.RemoveRecord;
import org.bririlio.space.BackedSpace;
import org.bririlio.space.SimpleSpace;
import org.bririlio.space.SpaceConfig;
import org.bririlio.table.Entry;
import org.bririlio.table.column.Accessor;
import org.bririlio.thread.ContextId;
import org.bririlio.transport.ClusterMessageReceiver;
import org.bririlio.transport.ClusterTransport;
import org.bririlio.transport.NodeAddress;
import org.bririlio.util.AccessorCache;
import org.bririlio.util.MicroLogger;
import org.bririlio.util.UniqueId;

public class ClusterReplicator implements ClusterMessageReceiver {
	final SpaceConfig config;
	final ClusterTransport channel;
	final HashMap<String, Boolean> skipFromBackup = new HashMap<String, Boolean>();
	/**
	 * Records of the current local transaction, from BEGIN to END; writePendingRecords() clears
	 * them whether or not they were sent.
	 */
	final LinkedList<Record> pendingRecords = new LinkedList<Record>();
	final FailoverStateListener failoverStateListener;
	/**
	 * Nodes that asked for recovery and still wait for the data model; receive(from, message)
	 * fills it on a primary and the DATAMODEL case of write() drains it.
	 */
	final List<NodeAddress> pendingRecoverList = new LinkedList<NodeAddress>();
	final AccessorCache accessorCache;
	/**
	 * Current failover state as returned by getState(); only setState() changes it.
	 */
	FailoverState oldState = FailoverState.INITIALIZING;
	/**
	 * True from startRecovering() until a data model has been loaded; while it is set, setState()
	 * throws and changeState() leaves the node INITIALIZING.
	 */
	boolean isRecovering = false;
	BackedSpace space;
	/**
	 * Fed from local records in write(), from replicated ones in receive(Record), and from the
	 * recovery load.
	 */
	private SimpleSpace dataModelCopy;
	/**
	 * True while this thread applies records from the cluster: the commits that applying makes are
	 * not sent back, or a remote space would echo them to the others without end.
	 */
	private final ThreadLocal<Boolean> applying = ThreadLocal.withInitial(() -> false);
	static final MicroLogger log = new MicroLogger(ClusterReplicator.class);

	public ClusterReplicator(SpaceConfig config, BackedSpace space, FailoverStateListener failoverStateListener) throws Exception {

		this.config = config;
		this.space = space;
		// Local data model copy, so that the dump is there where we apply REMOVE locally
		dataModelCopy= new SimpleSpace(config);
		
		this.accessorCache = new AccessorCache(config);
		this.failoverStateListener = failoverStateListener;
		this.channel = config.getClusterTransportGenerator().newClusterTransport(config.getClusterName());
		// The receiver is registered before start() so the first delivered message already reaches
		// receive(from, message).
		this.channel.setReceiver(this);
		this.channel.start();
	}

	public FailoverState getState() {
		return oldState;
	}

	/**
	 * Applies one replicated record, and is reached only from receive(from, message) in state
	 * BACKUP. BEGIN rolls back unfinished work in the space, ADD and REMOVE change both the space
	 * and the local copy, and END commits both.
	 */
	@SuppressWarnings("incomplete-switch")
	private void receive(Record record) {
		if (record.getType() == Record.Type.BEGIN) {
			log.trace("Received BEGIN Record from PRIMARY");
			space.rollback();
		}
		if (record.getType() == Record.Type.ADD) {
			log.trace("Received ADD Record from PRIMARY");
			Entry<?> entry = record.getAddRecord().convert(accessorCache.get(record.getAddRecord().getClassName()));
			space.write(entry.getSpaceEntry());
			dataModelCopy.write(entry.getSpaceEntry());
		}
		if (record.getType() == Record.Type.REMOVE) {
			log.trace("Received REMOVE Record from PRIMARY");
			RemoveRecord removeRecord = record.getRemoveRecord();
			Accessor<?> accessor = accessorCache.get(removeRecord.getClassName());
			// A blank instance from the cached accessor supplies the Class that takeById needs,
			// without Class.forName.
			Object object = accessor.getBlankObject();
			space.takeById(object.getClass(), removeRecord.getKey());
			dataModelCopy.takeById(object.getClass(), removeRecord.getKey());
		}
		if (record.getType() == Record.Type.END) {
			log.trace("Received END Record from PRIMARY");
			space.commit();
			dataModelCopy.commit();
		}
	}

	/**
	 * Listeners see the change twice: failoverStateChangeBefore while getState() still returns the
	 * old value, then failoverStateChangeAfter with the new one. It throws while recovering, which
	 * is why the recovery path clears isRecovering before calling it.
	 */
	private void setState(FailoverState state) {
		if (isRecovering) {
			throw new InitializationException("SET STATE while recovering.");
		}
		log.trace("SET STATE from $* to $* isRemote-$*", oldState, state, config.isRemoteSpace());
		FailoverState before = oldState;
		failoverStateListener.failoverStateChangeBefore(before, state);
		oldState = state; // We must set the state before calling
													// failoverStateChangeAfter. So that
													// the code in there can behave
													// correctly.
		failoverStateListener.failoverStateChangeAfter(before, state);
	}

	/**
	 * The flag is set before the state check, so even outside INITIALIZING changeState() will not
	 * call setState() afterwards. The request goes to the whole channel, and a send failure
	 * surfaces as an InitializationException to the caller of changeState().
	 */
	private void startRecovering() {
		isRecovering = true;
		log.info("Sending recovery request in state $*", getState());
		if (getState() != FailoverState.INITIALIZING) {
			return;
		}
		try {
			channel.send(new RecoveryRequest());
		} catch (Exception e) {
			log.error("Can not send recovery request", e);
			throw new InitializationException(e);
		}
	}

	public void stopReplication() {
		if (channel != null) {
			channel.shutdown();
		}
	}

	/**
	 * Entry point for records of local transactions. Each BEGIN, ADD, REMOVE and END is queued and
	 * replayed on the local copy; END commits the copy and hands the batch to
	 * writePendingRecords().
	 */
	public void write(Record record) {
		switch (record.getType()) {
		case BEGIN:
      pendingRecords.add(record);
			dataModelCopy.rollback();
			break;
		case ADD:
      pendingRecords.add(record);
			Entry<?> entry = record.getAddRecord().convert(accessorCache.get(record.getAddRecord().getClassName()));
			dataModelCopy.write(entry.getSpaceEntry());
			break;
		case REMOVE:
      pendingRecords.add(record);
			RemoveRecord removeRecord = record.getRemoveRecord();
			Class<?> clazz = null;
			try {
				clazz = Class.forName(removeRecord.getClassName());
			} catch (ClassNotFoundException e) {
				log.error("Can not find class $*", e, removeRecord.getClassName());
				// The REMOVE is already queued, so it is still sent with the batch; only the local
				// copy misses it.
				return;
			}
			dataModelCopy.takeById(clazz, removeRecord.getKey());
			break;
		case END:
      pendingRecords.add(record);
			dataModelCopy.commit();
			writePendingRecords();
			break;
		case DATAMODEL:
			// Sends the same dump to every node queued since the last one, e.g. two backups that
			// asked for recovery both receive it and the list ends empty.
			while (pendingRecoverList.size() > 0) {
				NodeAddress backup = pendingRecoverList.remove(0);
				sendDataModel(backup, record.getDataModelRecord());
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Serialises channel sends so a transaction batch and a data model dump never interleave.
	 */
	Object sendLock = new Object();

	private void writePendingRecords() {
		// Records produced while applying cluster records, or on a node that is neither PRIMARY
		// nor a remote space, are dropped unsent.
		if (applying.get() || (getState() != FailoverState.PRIMARY && !config.isRemoteSpace())) {
      pendingRecords.clear();
			return;
		}
		// A batch of exactly two records, such as BEGIN then END with no change between, carries
		// nothing to replicate.
		if (pendingRecords.size() == 2) {
			pendingRecords.clear();
			return;
		}
		synchronized (sendLock) {
			try {
        log.trace("Writing $* pending records.", pendingRecords.size());
				for (Record record : pendingRecords) {
					channel.send(record);
				}
				sync();
        pendingRecords.clear();
			} catch (Exception ex) {
				log.error("writePendingRecords error", ex);
        // The batch is cleared on failure too, so it is never resent with a later transaction.
        pendingRecords.clear();
			}
		}
	}

	public void sync() {

		// channel.sync() runs only when the configuration asks for a synchronous cluster.
		if (!config.isSyncCluster()) {
			log.trace("Flush is not configured. Config.syncCluster");
			return;
		}
		channel.sync();
	}

	private void sendDataModel(NodeAddress address, DataModelRecord record) {
		// The dump gets a fresh context id, not one from a local transaction, and goes to a single
		// node rather than the whole cluster.
		ContextId contextId = new ContextId(UniqueId.getSeedPart());
		Record rec = new Record(contextId, record);
		log.info("Sending data model to $*", address);
		synchronized (sendLock) {
			try {
				channel.send(address, rec);
				sync();
			} catch (Exception e) {
				log.error("Can not send record.", e);
			}
		}
	}

	/**
	 * Called by the transport for each incoming message. Record handling runs with the applying
	 * flag set, so commits it causes are not queued for sending back; the finally block clears the
	 * flag even when applying fails.
	 */
	@Override
	public void receive(NodeAddress from, Serializable message) {
		log.trace("Received message form $* state=$* class=$*", from, getState(), message.getClass().getName());
		if (message instanceof Record) {
			applying.set(true);
			try {
				Record rec = (Record) message;
				if (rec.getType() == Record.Type.DATAMODEL) {
					log.info("Received DATAMODEL in state=$* isRecovering=$*", getState(), isRecovering);
					// A dump is accepted only by a node that asked for one and is still
					// INITIALIZING; the space is emptied and committed first so the dump replaces
					// old content instead of merging with it.
					if (getState() == FailoverState.INITIALIZING && isRecovering) {
						space.rollback();
						space.clear();
						space.commit();
						DataModelRecord dm = rec.getDataModelRecord();
						log.info("Setting new datamodel with size=$*", dm.size());
						for (AddRecord add : dm.getRecords()) {
							Entry<?> entry = add.convert(accessorCache.get(add.getClassName()));
							space.write(entry.getSpaceEntry());
							dataModelCopy.write(entry.getSpaceEntry());
						}
						space.commit();
						dataModelCopy.commit();
						// Must be cleared before setState(), which throws while recovering.
						isRecovering = false;
						setState(FailoverState.BACKUP);
					} else {
						log.warn("Throwing away recovery datamodel state=$* isrecovering=$*", null, getState(), isRecovering);
					}
				} else {
					// Ordinary records are ignored unless this node is a backup.
					if (getState() == FailoverState.BACKUP) {
						receive(rec);
					}
				}
			} finally {
				applying.set(false);
			}
		}
		// The sender is queued before the dump is requested so the DATAMODEL record reaching
		// write() finds it in the list.
		if (message instanceof RecoveryRequest && getState() == FailoverState.PRIMARY) {
			// send the space datamodel to client
			pendingRecoverList.add(from);
			log.info("Dumping model tp $*", from);
			space.sendDataModelRecord();
		}
	}

	/**
	 * A repeated state is ignored. From BACKUP or PRIMARY any new state is applied at once.
	 */
	@Override
	public void changeState(FailoverState state) {
		if (oldState == state) {
			return;
		}
		log.trace("Called changing state from $* to $* isRecovering=$*", oldState, state, isRecovering);
		switch (oldState) {
		case BACKUP:
			setState(state);
			break;
		// INITIALIZING to BACKUP: startRecovering() sets isRecovering, so the setState() below is
		// skipped and the node stays INITIALIZING until receive() loads the dump and sets BACKUP.
		// INITIALIZING to PRIMARY without recovery is applied directly.
		case INITIALIZING:
			if (isRecovering && state == FailoverState.PRIMARY) {
				log.error("Changed to primary while recovering.", null);
				isRecovering = false;
				throw new InitializationException("Activate while recovering.");
			}
			if (state == FailoverState.BACKUP && !isRecovering) {
				startRecovering();
			}
			if (!isRecovering) {
				setState(state);
			}
			break;

		case PRIMARY:
			setState(state);
			break;

		// With any other current state the request is ignored.
		default:
			break;
		}

	}

}
