/*
 * Source of keyed properties that can be described, read as text, set from any object or looked up
 * as IPropertyInfo.
 */
package net.lanlelin.ui.theme.model;

public interface IPropertyProvider
{
	String        describeAppsProperty(String key);

	String        getAppsPropertyValue(String key);

	boolean       setAppsPropertyValue(String key, Object val);

	IPropertyInfo getAppsPropertyInfo(String key);
}
