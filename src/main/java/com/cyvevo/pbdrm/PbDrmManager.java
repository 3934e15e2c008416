package com.cyvevo.pbdrm;

import android.provider.Settings;

import com.cyvevo.books.GlobalUtils;

import java.io.File;

public class PbDrmManager {

	private static PbDrmManager sInstance;

	/**
	 * Created on first call; the null check is repeated inside the lock so two threads racing
	 * through the first call still build only one instance.
	 */
	public static PbDrmManager getInstance(){
		if (sInstance == null) {
			synchronized (PbDrmManager.class) {
				if (sInstance == null) {
					sInstance = new PbDrmManager();
				}
			}
		}
		return sInstance;
	}

	/**
	 * Both static values are read once, when the class is first used, so the application must
	 * already be reachable through GlobalUtils by then.
	 */
	private final static String PROFILES_DIRECTORY = GlobalUtils.getProfileDir();
	private final static String SN = Settings.Secure.getString(GlobalUtils.getApplication().getContentResolver(), 
			Settings.Secure.ANDROID_ID);
	private volatile int drm_ptr;

	private PbDrmManager() {
		// The directory is created before native initialisation, which receives its path.
		File f = new File(PROFILES_DIRECTORY);
		if (!f.exists()) {
			f.mkdirs();
		}
		// The handle returned here is passed back to every native call. The synchronized methods
		// keep those calls from running at the same time on one instance.
		drm_ptr = initPbDrm0(PROFILES_DIRECTORY, SN);
	}

	/**
	 * @param user user's id
	 * @return true if the user exists
	 */
	public synchronized boolean exists(String user) {
		return existUser0(drm_ptr, user);
	}


	/**
	 * @param user user's id
	 * @param user_priv_key user's private key
	 * @param main_pub_key main public key
	 * @param xor_key xor key
	 * @param enabled whether the user is enabled
	 * @return result of operation
	 */
	public synchronized boolean save(String user, String user_priv_key, String main_pub_key, String xor_key, boolean enabled) {
		return saveUser0(drm_ptr, user, user_priv_key, main_pub_key, xor_key, enabled);
	}

	/**
	 * @param user user's id
	 * @return true if the user is enabled
	 */
	public synchronized boolean isEnabled(String user) {
		return isEnableUser0(drm_ptr, user);
	}

	/**
	 * @param user user's id
	 * @param enable users work state
	 * @return result of operation
	 */
	public synchronized boolean setEnabled(String user, boolean enable) {
		return setEnabledUser0(drm_ptr, user, enable);
	}

	private native int initPbDrm0(String directory, String sn);

	private native boolean existUser0(int drm_ptr, String user);

	private native boolean setEnabledUser0(int drm_ptr, String user, boolean enable);

	private native boolean isEnableUser0(int drm_ptr, String user);

	private native boolean saveUser0(int drm_ptr, String user, String user_priv_key, String main_pub_key, String xor_key, boolean enabled);
	
}
