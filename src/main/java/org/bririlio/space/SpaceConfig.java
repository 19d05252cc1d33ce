package org.bririlio.space;

import java.util.regex.Pattern;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.bririlio.specific.BririLioAccessorGenerator;
import org.bririlio.transport.specific.JGroupsTransportGenerator;

/**
 * Holds Configuration Information for a BririLio
 */
public class SpaceConfig {
	/**
	 * Defaults: generated accessors, JGroups transport, no serialization.
	 */
	private AccessorGenerator accessorGenerator = new BririLioAccessorGenerator();
	private ClusterTransportGenerator transportGenerator = new JGroupsTransportGenerator();
	private boolean serialized = false;
	private boolean fileBackup;
	private boolean clusterBackup;
	private boolean fileRecover;
	/**
	 * Relative path, so it resolves against the process working directory.
	 */
	private String backupFileName = "./bririlio";
	private Pattern skipFileBackup;
	private String clusterName;
	private boolean syncCluster;
	private long clusterRecoveryTimeout;
	private boolean remoteSpace;
	
	
	
	public  SpaceConfig(){
	    this.fileRecover = false;
	    // The default pattern matches only class names ending in NoSuchClass1 or NoSuchClass2.
	    this.skipFileBackup = Pattern.compile(".*NoSuchClass1|.*NoSuchClass2");
	    this.clusterBackup = false;
	    this.clusterName="Bririlio";
	    this.syncCluster = true;
	    // Long.MAX_VALUE leaves cluster recovery without a practical time limit.
	    this.clusterRecoveryTimeout=Long.MAX_VALUE;
	    // False by default, so readByIdOf and takeByIdOf look up by primary key only.
	    this.remoteSpace=false;
	    
	}

	/**
	 * Returns the same field as getAccessorGenerator; both names are in use.
	 */
	public AccessorGenerator getAccessGenerator(){
		return accessorGenerator;
	}
	
	
	/**
	 * @return the accessorGenerator
	 */
	public AccessorGenerator getAccessorGenerator() {
		return this.accessorGenerator;
	}

	/**
	 * @param accessorGenerator the accessorGenerator to set
	 */
	public void setAccessorGenerator(AccessorGenerator accessorGenerator) {
		this.accessorGenerator = accessorGenerator;
	}

	/**
	 * @return the transportGenerator
	 */
	public ClusterTransportGenerator getClusterTransportGenerator() {
		return this.transportGenerator;
	}

	/**
	 * @param transportGenerator the transportGenerator to set
	 */
	public void setClusterTransportGenerator(ClusterTransportGenerator transportGenerator) {
		this.transportGenerator = transportGenerator;
	}

	/**
	 * @return the serialized
	 */
	public boolean isSerialized() {
		return this.serialized;
	}

	/**
	 * @param serialized the serialized to set
	 */
	public void setSerialized(boolean serialized) {
		this.serialized = serialized;
	}

	/**
	 * @return the fileBackup
	 */
	public boolean isFileBackup() {
		return this.fileBackup;
	}

	/**
	 * @param fileBackup the fileBackup to set
	 */
	public void setFileBackup(boolean fileBackup) {
		this.fileBackup = fileBackup;
	}

	/**
	 * @return the clusterBackup
	 */
	public boolean isClusterBackup() {
		return this.clusterBackup;
	}

	/**
	 * @param clusterBackup the clusterBackup to set
	 */
	public void setClusterBackup(boolean clusterBackup) {
		this.clusterBackup = clusterBackup;
	}

	/**
	 * @return the backupFileName
	 */
	public String getBackupFileName() {
		return this.backupFileName;
	}

	/**
	 * @param backupFileName the backupFileName to set
	 */
	public void setBackupFileName(String backupFileName) {
		this.backupFileName = backupFileName;
	}

	/**
	 * @return the fileRecover
	 */
	public boolean isFileRecover() {
		return this.fileRecover;
	}

	/**
	 * @param fileRecover the fileRecover to set
	 */
	public void setFileRecover(boolean fileRecover) {
		this.fileRecover = fileRecover;
	}

	/**
	 * @return the skipFileBackup
	 */
	public Pattern getSkipFileBackup() {
		return this.skipFileBackup;
	}

	/**
	 * @param skipFileBackup the skipFileBackup to set
	 */
	public void setSkipFileBackup(Pattern skipFileBackup) {
		this.skipFileBackup = skipFileBackup;
	}

	/**
	 * @return the clusterName
	 */
	public String getClusterName() {
		return this.clusterName;
	}

	/**
	 * @param clusterName the clusterName to set
	 */
	public void setClusterName(String clusterName) {
		this.clusterName = clusterName;
	}

	/**
	 * @return the syncCluster
	 */
	public boolean isSyncCluster() {
		return this.syncCluster;
	}

	/**
	 * @param syncCluster the syncCluster to set
	 */
	public void setSyncCluster(boolean syncCluster) {
		this.syncCluster = syncCluster;
	}

	/**
	 * @return the clusterRecoveryTimeout
	 */
	public long getClusterRecoveryTimeout() {
		return this.clusterRecoveryTimeout;
	}

	/**
	 * @param clusterRecoveryTimeout the clusterRecoveryTimeout to set
	 */
	public void setClusterRecoveryTimeout(long clusterRecoveryTimeout) {
		this.clusterRecoveryTimeout = clusterRecoveryTimeout;
	}

	/**
	 * @return the remoteSpace
	 */
	public boolean isRemoteSpace() {
		return this.remoteSpace;
	}

	/**
	 * @param remoteSpace the remoteSpace to set
	 */
	public void setRemoteSpace(boolean remoteSpace) {
		this.remoteSpace = remoteSpace;
	}

	@Override
	public String toString() {
		// Reflection-based, so every field appears, including generators and the skip pattern.
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
