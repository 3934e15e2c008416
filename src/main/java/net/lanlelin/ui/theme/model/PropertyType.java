/*
 * Value kinds a property reports through IPropertyInfo.getType.
 */
package net.lanlelin.ui.theme.model;

public enum PropertyType
{
	Void,
	Bool,
	Enum,
	Int,
	Real,
	CssLen,
	Str
}
