/*
 * Read-only view of one keyed property as reported by its IPropertyProvider.
 */
package net.lanlelin.ui.theme.model;

public interface IPropertyInfo
{
	IPropertyProvider getProvider();

	String            getKey();

	PropertyType      getType();

	String            getValue();

	String            getDescription();
}
