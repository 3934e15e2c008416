/*
 * Keeps DRM users in a properties file named at initPbDrm0, which ignores sn and returns a fixed
 * 1. Every later call ignores drmPtr and rereads or rewrites the whole file.
 */
package com.cyvevo.pbdrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Stands for the native DRM key store of PbDrmManager (libpb_reader): keeps each user's keys and
 * enabled flag in a properties file in the profile directory given at init. Decrypting books is
 * not part of it.
 */
@Implements(PbDrmManager.class)
public class ShadowPbDrmManager {

	private static final String STORE_FILE = "pbdrm_users.properties";

	private File store;

	@Implementation
	protected int initPbDrm0(String directory, String sn) {
		store = new File(directory, STORE_FILE);
		return 1;
	}

	@Implementation
	protected boolean existUser0(int drmPtr, String user) {
		return load().containsKey(user + ".enabled");
	}

	@Implementation
	protected boolean saveUser0(int drmPtr, String user, String userPrivKey, String mainPubKey, String xorKey, boolean enabled) {
		Properties p = load();
		p.setProperty(user + ".priv", userPrivKey);
		p.setProperty(user + ".pub", mainPubKey);
		p.setProperty(user + ".xor", xorKey);
		p.setProperty(user + ".enabled", String.valueOf(enabled));
		return save(p);
	}

	@Implementation
	protected boolean isEnableUser0(int drmPtr, String user) {
		return Boolean.parseBoolean(load().getProperty(user + ".enabled"));
	}

	@Implementation
	protected boolean setEnabledUser0(int drmPtr, String user, boolean enable) {
		Properties p = load();
		if (!p.containsKey(user + ".enabled")) {
			return false;
		}
		p.setProperty(user + ".enabled", String.valueOf(enable));
		return save(p);
	}

	private Properties load() {
		Properties p = new Properties();
		if (store != null && store.exists()) {
			try (FileInputStream in = new FileInputStream(store)) {
				p.load(in);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return p;
	}

	private boolean save(Properties p) {
		try (FileOutputStream out = new FileOutputStream(store)) {
			p.store(out, null);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
