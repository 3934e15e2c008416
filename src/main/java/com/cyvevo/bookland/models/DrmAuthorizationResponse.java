package com.cyvevo.bookland.models;

/**
 * The DRM keys the server issues for a user, handed as opaque strings to the DRM key store.
 */
public class DrmAuthorizationResponse {

	private String privateKey;
	private String publicKey;
	private String xorKey;
	private String userId;

	public String getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(String privateKey) {
		this.privateKey = privateKey;
	}

	public String getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getXorKey() {
		return xorKey;
	}

	public void setXorKey(String xorKey) {
		this.xorKey = xorKey;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
