/*
 * Catalog operations by row id: reading and storing a login and password, and adding, editing and
 * deleting catalog entries.
 */
package com.cyvevo.opds.manager;

import java.util.Set;

public interface ICatalogOperationManager {
	String getLogin(long catalogId);

	String getPassword(long catalogId);

	void updateLoginPassword(long catalogId, String login, String password);

	long insertOpdsDirectory(String url, String title);

	boolean updateOpdsDirectoryUrlTitle(long id, String url, String title);

	boolean deleteOpdsDirectories(Set<Long> ids);
}
