/*
 * Gathers the replication attributes of one configuration node into plain string settings. Two
 * attributes, replicateAfter and backupAfter, may repeat and collect into lists; every other
 * attribute holds a single value. The result of setConfig tells the caller whether the settings
 * are enough to keep.
 */
package com.valletra.configuration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.tree.ConfigurationNode;

public class ConfigReplication {
	
	private String role;
	private List<String> replicateAfter;
	private List<String> backupAfter;
	private String commitReserveDuration;
	private String masterUrl;
	private String pollInterval;
	private String compression;
	private String httpConnTimeout;
	private String httpReadTimeout;
	private String httpBasicAuthUser;
	private String httpBasicAuthPassword;
	
	public ConfigReplication(){
	}
	
	/**
	 * Attribute names are matched without regard to case, and unknown attributes are ignored. A
	 * repeated single-valued attribute keeps its last value, while replicateAfter and backupAfter
	 * append every occurrence in document order.
	 */
	public boolean setConfig(ConfigurationNode config){
		// Clearing first ensures that values from an earlier call cannot mix with this node's
		// attributes.
		reset();
		List<ConfigurationNode> attributes = config.getAttributes();
		for (ConfigurationNode attr : attributes)
			if ("role".equalsIgnoreCase(attr.getName()))
				role = attr.getValue().toString();
			else if ("replicateAfter".equalsIgnoreCase(attr.getName()))
				if(replicateAfter == null){
					// The list is created lazily, so it stays null rather than empty when the
					// attribute never appears; the success check below relies on that.
					replicateAfter = new ArrayList<String>();
					replicateAfter.add(attr.getValue().toString());
				}else{
					replicateAfter.add(attr.getValue().toString());
				}
			else if ("backupAfter".equalsIgnoreCase(attr.getName()))
				if(backupAfter == null){
					backupAfter = new ArrayList<String>();
					backupAfter.add(attr.getValue().toString());
				}else{
					backupAfter.add(attr.getValue().toString());
				}
			else if("commitReserveDuration".equalsIgnoreCase(attr.getName()))
				commitReserveDuration = attr.getValue().toString();
			else if("masterUrl".equalsIgnoreCase(attr.getName()))
				masterUrl = attr.getValue().toString();
			else if("pollInterval".equalsIgnoreCase(attr.getName()))
				pollInterval = attr.getValue().toString();
			else if("compression".equalsIgnoreCase(attr.getName()))
				compression = attr.getValue().toString();
			else if("httpConnTimeout".equalsIgnoreCase(attr.getName()))
				httpConnTimeout = attr.getValue().toString();
			else if("httpReadTimeout".equalsIgnoreCase(attr.getName()))
				httpReadTimeout = attr.getValue().toString();
			else if("httpBasicAuthUser".equalsIgnoreCase(attr.getName()))
				httpBasicAuthUser = attr.getValue().toString();
			else if("httpBasicAuthPassword".equalsIgnoreCase(attr.getName()))
				httpBasicAuthPassword = attr.getValue().toString();
		// Valid only with a role plus either a replicateAfter entry or a master URL; backupAfter
		// and the HTTP settings alone never make it valid. On false the parsed fields remain set
		// on this object.
		return (role != null && (replicateAfter != null || masterUrl != null));
	}
		
	public String getRole() {
		return role;
	}
	public void setRole(String role) {
		this.role = role;
	}
	public List<String> getReplicateAfter() {
		return replicateAfter;
	}
	public void setReplicateAfter(List<String> replicateAfter) {
		this.replicateAfter = replicateAfter;
	}
	public List<String> getBackupAfter() {
		return backupAfter;
	}
	public void setBackupAfter(List<String> backupAfter) {
		this.backupAfter = backupAfter;
	}
	public String getCommitReserveDuration() {
		return commitReserveDuration;
	}
	public void setCommitReserveDuration(String commitReserveDuration) {
		this.commitReserveDuration = commitReserveDuration;
	}
	public String getMasterUrl() {
		return masterUrl;
	}
	public void setMasterUrl(String masterUrl) {
		this.masterUrl = masterUrl;
	}
	public String getPollInterval() {
		return pollInterval;
	}
	public void setPollInterval(String pollInterval) {
		this.pollInterval = pollInterval;
	}
	public String getCompression() {
		return compression;
	}
	public void setCompression(String compression) {
		this.compression = compression;
	}
	public String getHttpConnTimeout() {
		return httpConnTimeout;
	}
	public void setHttpConnTimeout(String httpConnTimeout) {
		this.httpConnTimeout = httpConnTimeout;
	}
	public String getHttpReadTimeout() {
		return httpReadTimeout;
	}
	public void setHttpReadTimeout(String httpReadTimeout) {
		this.httpReadTimeout = httpReadTimeout;
	}	
	public String getHttpBasicAuthUser() {
		return httpBasicAuthUser;
	}
	public void setHttpBasicAuthUser(String httpBasicAuthUser) {
		this.httpBasicAuthUser = httpBasicAuthUser;
	}
	public String getHttpBasicAuthPassword() {
		return httpBasicAuthPassword;
	}
	public void setHttpBasicAuthPassword(String httpBasicAuthPassword) {
		this.httpBasicAuthPassword = httpBasicAuthPassword;
	}

	/**
	 * Sets every setting back to null, the state a fresh instance starts in.
	 */
	public void reset() {
		role = null;
		replicateAfter = null;
		backupAfter = null;
		commitReserveDuration = null;
		masterUrl = null;
		pollInterval = null;
		compression = null;
		httpConnTimeout = null;
		httpReadTimeout = null;
		httpBasicAuthUser = null;
		httpBasicAuthPassword = null;
	}
}
