/*
 * Holds one stored identity: server details, a setting name, ids, login credentials and key
 * material, plus a selected flag. Gson maps each field to the snake_case key in its annotation, so
 * renaming a field keeps the stored format but editing an annotation changes it.
 */
package com.zalvinia.sarah.utils;

import com.zalvinia.sarah.data.ServerInfo;
import com.google.gson.annotations.SerializedName;

public class SarahId {
	@SerializedName("server_info")
	ServerInfo serverInfo;
	
	@SerializedName("setting_name")
	String settingName;
	
	@SerializedName("sarah_id")
	String sarahId;
	
	@SerializedName("client_id")
	String clientId;
	
	@SerializedName("user_name")
	String userName;
	
	@SerializedName("password")
	String password;
	
	@SerializedName("signed_csr")
	String signedCsr;
	
	@SerializedName("private_key")
	String privateKey;
	
	@SerializedName("content_encryption_key")
	String contentEncryptionKey;
	
	/**
	 * Marks the identity in use; SarahIds returns the first entry with this flag set.
	 */
	@SerializedName("selected")
	boolean selected;

	public SarahId(ServerInfo serverInfo, String settingName, String sarahId, String clientId, String userName, String password, String signedCsr, String privateKey, String contentEncryptionKey, boolean selected) {
		this.serverInfo = serverInfo;
		this.settingName = settingName;
		this.sarahId = sarahId;
		this.clientId = clientId;
		this.userName = userName;
		this.password = password;
		this.signedCsr = signedCsr;
		this.privateKey = privateKey;
		this.contentEncryptionKey = contentEncryptionKey;
		this.selected = selected;
	}

	/**
	 * The only mutator; every other field is fixed at construction.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public String getSettingName() {
		return settingName;
	}

	public String getSarahId() {
		return sarahId;
	}

	public String getClientId() {
		return clientId;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getSignedCsr() {
		return signedCsr;
	}

	public String getPrivateKey() {
		return privateKey;
	}

	public String getContentEncryptionKey() {
		return contentEncryptionKey;
	}

	public boolean isSelected() {
		return selected;
	}
}
