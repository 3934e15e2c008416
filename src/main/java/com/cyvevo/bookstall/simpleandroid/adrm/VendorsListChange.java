package com.cyvevo.bookstall.simpleandroid.adrm;

import java.util.List;

/**
 * Told when the list of Adobe ID vendors has been downloaded (null when it failed).
 */
public interface VendorsListChange {
	void vendorsListChanged(List<VendorParser.VendorStruct> vendors);
}
