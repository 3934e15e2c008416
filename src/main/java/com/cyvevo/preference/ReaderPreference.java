package com.cyvevo.preference;

import com.cyvevo.bookviewer.lib.ReaderProperty;

/**
 * A preference editing a reader (engine) property.
 */
public interface ReaderPreference {
	ReaderProperty getReaderProperty();
	/**
	 * Reads the property's value again into the editor.
	 */
	void updateValue();
	void notifyChanged();
}
