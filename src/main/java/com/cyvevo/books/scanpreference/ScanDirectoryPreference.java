/*
 * Holds two sets of canonical directories, a white list to scan and a black list to skip. Any
 * directory is classified by walking from it up through its parents until a listed directory or a
 * mount point is reached. Adding a directory first drops every listed entry at or below it from
 * both sets, then records it only when its inherited type would otherwise differ. The sets are
 * loaded from and saved to SharedPreferences as strings, and are written to a Parcel as two path
 * arrays, white first.
 */
package com.cyvevo.books.scanpreference;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.cyvevo.settings.AppSettings;
import com.cyvevo.settings.AppSettingsUtil;

import java.io.File;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

public class ScanDirectoryPreference implements IScanDirectoryPreference, Parcelable {

	private static final String PREF_WHITE_LIST = "pref.scan.white.list";
	private static final String PREF_BLACK_LIST = "pref.scan.black.list";
	
	/**
	 * Entries are kept sorted by path. getInternalType compares them with canonical files, so
	 * stored entries need to be canonical to be found.
	 */
	private Set<File> mWhiteList = new TreeSet<File>();
	private Set<File> mBlackList = new TreeSet<File>();

	private ScanDirectoryPreference() {

	}
	
	/**
	 * Reads the two arrays in the order writeToParcel writes them: white, then black.
	 */
	private ScanDirectoryPreference(Parcel source) {
		
		for (String dir : source.createStringArray()) {
			mWhiteList.add(new File(dir));
		}
		
		for (String dir : source.createStringArray()) {
			mBlackList.add(new File(dir));
		}
	}

	@Override
	public void addWhiteDirectory(File directory) {
		// Acts only on a directory that is currently BLACK or DARK. After entries at or below it
		// are cleared, its type is recomputed, and the directory is added only if it has no listed
		// ancestor or still inherits a black one. For example, with white {/mnt/sdcard} and black
		// {/mnt/sdcard/a}, adding /mnt/sdcard/a just removes the black entry, because /mnt/sdcard
		// then makes it WHITE.
		try {
			ScanDirectoryType type = getType(directory);
			if (ScanDirectoryType.DARK.equals(type) || ScanDirectoryType.BLACK.equals(type)) {
				File canonicalDir = directory.getCanonicalFile();
				removeSubdirectories(canonicalDir, mWhiteList);
				removeSubdirectories(canonicalDir, mBlackList);
				type = getInternalType(directory);
				if (type == null || ScanDirectoryType.DARK.equals(type)
						|| ScanDirectoryType.BLACK.equals(type)) {
					mWhiteList.add(canonicalDir);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void addBlackDirectory(File directory) {
		// Mirrors addWhiteDirectory: it acts only on WHITE or LIGHT directories and adds the black
		// entry when the recomputed type is null or still inherited from a white ancestor.
		try {
			ScanDirectoryType type = getType(directory);
			if (ScanDirectoryType.LIGHT.equals(type) || ScanDirectoryType.WHITE.equals(type)) {
				File canonicalDir = directory.getCanonicalFile();
				removeSubdirectories(canonicalDir, mWhiteList);
				removeSubdirectories(canonicalDir, mBlackList);
				type = getInternalType(directory);
				if (type == null || ScanDirectoryType.LIGHT.equals(type) || ScanDirectoryType.WHITE.equals(type)) {
					mBlackList.add(canonicalDir);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void removeWhiteDirectory(File directory) {
		// Drops the entry for this directory and every white entry below it; black entries are
		// left as they are.
		try {
			File canonicalDir = directory.getCanonicalFile();
			removeSubdirectories(canonicalDir, mWhiteList);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void removeBlackDirectory(File directory) {
		try {
			File canonicalDir = directory.getCanonicalFile();
			removeSubdirectories(canonicalDir, mBlackList);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the set to an array and rebuilds it, keeping only entries that are neither equal to
	 * dir nor under it. This avoids removing from the TreeSet while iterating over it.
	 */
	private void removeSubdirectories(File canonicalDir, Set<File> list) {
		String dir = canonicalDir.getAbsolutePath();
		File[] dirs = list.toArray(new File[0]);
		list.clear();
		for (int i = 0; i < dirs.length; i++) {
			if (!isUnder(dirs[i].getAbsolutePath(), dir)) {
				list.add(dirs[i]);
			}
		}
	}

	/**
	 * Whole path segments only: /mnt/sdcard2 is not under /mnt/sdcard.
	 */
	private static boolean isUnder(String path, String dir) {
		// A dir that already ends in a separator, such as "/", is used as the prefix unchanged, so
		// every absolute path counts as under the root.
		return path.equals(dir) || path.startsWith(dir.endsWith("/") ? dir : dir + "/");
	}

	@Override
	public ScanDirectoryType getType(File directory) {
		ScanDirectoryType type = getInternalType(directory);
		return type==null? 
				(containsWhiteSubdirectory(directory) ? ScanDirectoryType.DARK 
						: ScanDirectoryType.BLACK) : type;
	}

	/**
	 * Checks the canonical directory and then each parent in turn, so the nearest listed ancestor
	 * decides. The walk ends with null at a mount point or at the filesystem root. An IOException
	 * while canonicalising is rethrown as IllegalStateException.
	 */
	private ScanDirectoryType getInternalType(File directory) {
		File dir = null;
		try {
			dir = directory.getCanonicalFile();
		} catch (IOException e) {
			throw new IllegalStateException("IOEXCEPTION - ERRORORORROR");
		}

		while (true) {
			if (mWhiteList.contains(dir)) {
				return containsBlackSubdirectory(dir) ? ScanDirectoryType.LIGHT : ScanDirectoryType.WHITE;
			} else if (mBlackList.contains(dir)) {
				return containsWhiteSubdirectory(dir) ? ScanDirectoryType.DARK : ScanDirectoryType.BLACK;
			} else {
				dir = getParent(dir);
				if (dir == null)
					break;
			}
		}

		return null;
	}
	
	@Override
	public Set<File> getWhiteList() {
		// Returns the live set, so changes made by the caller alter this preference and what the
		// next writeTo stores.
		return mWhiteList;
	}
	
	@Override
	public Set<File> getBlackList() {
		return mBlackList;
	}

	@Override
	public boolean containsWhiteSubdirectory(File directory) {
		String path = directory.getAbsolutePath();
		for (File dir : mWhiteList) {
			if (isUnder(dir.getAbsolutePath(), path) && !dir.equals(directory)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean containsBlackSubdirectory(File directory) {
		String path = directory.getAbsolutePath();
		for (File dir : mBlackList) {
			if (isUnder(dir.getAbsolutePath(), path) && !dir.equals(directory)) {
				return true;
			}
		}
		return false;
	}
	
	public static File getParent(File directory) {
		// Returning null at a mount point stops getInternalType there, so a list entry above a
		// mount point never applies to directories inside it.
		return  (directory == null || isMountPoint(directory) ? null : directory.getParentFile());
	}
	
	public static boolean isMountPoint(File directory) {
		// Custom mount points replace the system ones whenever at least one is configured.
		Set<File> mounts = AppSettings.Scanner.getCustomMountPoints(); 
		if (mounts.isEmpty())
			mounts = AppSettings.Scanner.getSystemMountPoints();
		return isMountPoint(directory, mounts);
	}
	
	private static boolean isMountPoint(File directory, Set<File> mountPoints) {
		File canonicalDir;
		try {
			canonicalDir = directory.getCanonicalFile();
		} catch (IOException e) {
			// Falls back to the path as given, so a directory that cannot be canonicalised is
			// matched by its raw path.
			canonicalDir = directory;
		}
		return mountPoints.contains(canonicalDir);
	}

	public static ScanDirectoryPreference readFrom(SharedPreferences pref) {
		// A key missing from the preferences is replaced by its default: the white list starts as
		// the mount points from AppSettings, and the black list starts empty.
		ScanDirectoryPreference preference = new ScanDirectoryPreference();
		
		String whiteData = pref.getString(PREF_WHITE_LIST, null);
		if (whiteData == null) {
			whiteData = AppSettingsUtil.fromSetToString(createDefaultWhiteList());
		}
		AppSettingsUtil.fromStringToSet(whiteData, preference.mWhiteList);
		
		String blackData = pref.getString(PREF_BLACK_LIST, null);
		if (blackData == null) {
			blackData = AppSettingsUtil.fromSetToString(createDefaultBlackList());
		}
		AppSettingsUtil.fromStringToSet(blackData, preference.mBlackList);
		
		return preference;
	}

	public static void writeTo(SharedPreferences pref, ScanDirectoryPreference preference) {
		// commit performs the write synchronously before returning.
		pref.edit()
		.putString(PREF_WHITE_LIST, AppSettingsUtil.fromSetToString(preference.mWhiteList))
		.putString(PREF_BLACK_LIST, AppSettingsUtil.fromSetToString(preference.mBlackList))
		.commit();
	}

	private static Set<File> createDefaultWhiteList() {
		return AppSettings.Scanner.getMountPoints();
	}

	private static Set<File> createDefaultBlackList() {
		return new TreeSet<File>();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order must match the parcel constructor, which reads white, then black.
		dest.writeStringArray(toPathArray(mWhiteList));
		dest.writeStringArray(toPathArray(mBlackList));
	}

	/** Paths of the given directories, in the form read back by the parcel constructor */
	private static String[] toPathArray(Set<File> dirs) {
		String[] paths = new String[dirs.size()];
		int i = 0;
		for (File dir : dirs) {
			paths[i++] = dir.getPath();
		}
		return paths;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mBlackList == null) ? 0 : mBlackList.hashCode());
		result = prime * result + ((mWhiteList == null) ? 0 : mWhiteList.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ScanDirectoryPreference other = (ScanDirectoryPreference) obj;
		if (mBlackList == null) {
			if (other.mBlackList != null)
				return false;
		} else if (!mBlackList.equals(other.mBlackList))
			return false;
		if (mWhiteList == null) {
			if (other.mWhiteList != null)
				return false;
		} else if (!mWhiteList.equals(other.mWhiteList))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "ScanDirectoryPreference [whiteList=" + mWhiteList + ", blackList=" + mBlackList + "]";
	}
	
	/**
	 * Creator required by Parcelable; it delegates to the private parcel constructor.
	 */
	public static final Parcelable.Creator<ScanDirectoryPreference> CREATOR =
        new Parcelable.Creator<ScanDirectoryPreference>() {
        	@Override
        	public ScanDirectoryPreference createFromParcel(Parcel source) {
        		return new ScanDirectoryPreference(source);
        	}

        	@Override
        	public ScanDirectoryPreference[] newArray(int size) {
        		return new ScanDirectoryPreference[size];
        	}
        };

	public enum ScanDirectoryType {
		/** Этот каталог или его родитель находится в белом списке, и ни один его подкаталог не находится в черном списке */
		WHITE,
		/** Этот каталог или его родитель находится в черном списке (или ни в одном списке), и ни один его подкаталог не находится в белом списке */
		BLACK,
		/** Этот каталог или его родитель находится в белом списке, но некоторые его подкаталоги находятся в черном списке */
		LIGHT,
		/** Этот каталог или его родитель находится в черном списке (или ни в одном списке), но некоторые его подкаталоги находятся в белом списке */
		DARK;
	}
}
