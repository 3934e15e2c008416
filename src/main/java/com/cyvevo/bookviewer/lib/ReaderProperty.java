/*
 * Describes one named reader setting whose single int packs a value class in the low four bits,
 * together with editor-hint bits, single-bit flags and role bits. The is* predicates and getType
 * only decode that int. getProvider, getValue and getDescription go to the wrapper returned by
 * ReaderContext.getJniWrapper(), so values and descriptions are fetched live by name on every
 * call.
 */
package com.cyvevo.bookviewer.lib;

import com.cyvevo.bookviewer.ReaderContext;

import net.lanlelin.ui.theme.model.IPropertyInfo;
import net.lanlelin.ui.theme.model.IPropertyProvider;
import net.lanlelin.ui.theme.model.PropertyType;

public final class ReaderProperty implements IPropertyInfo
	{
	/**
	 * The value class is held in the low four bits and is isolated with TOP_CLASS_MASK (15); class
	 * 0 means a property with no value.
	 */
	static final int TOP_NONE           = 0 ,
	                 TOP_BOOL           = 1 ,
	                 TOP_ENUM           = 2 ,
	                 TOP_INTEGER        = 3 ,
	                 TOP_REAL           = 4 ,
	                 TOP_LENGTH         = 5 ,
	                 TOP_STRING         = 6 ,
	                 TOP_JSON           = 7 ,
	                 TOP_CLASS_MASK     =15 ;
	/**
	 * Single-bit flags sit above the hint bits. The role is held in the top two bits and the
	 * sub-role in bits 24 and 25; the document role is zero, so it is recognised by the absence of
	 * the other role bits.
	 */
	static final int
	TOP_AUTO_LINK    =131072,
	TOP_EXPL_LINK    = 65536,
	TOP_HIDDEN       = 32768,
	TOP_ADVANCED     = 16384,
	TOP_NO_DELETE    =  8192,
	TOP_PERSISTED        =  4096,
	TOP_AUTO_CREATE     = 2048,
	TOP_AUTO_DET        =  1024,
	TOP_MANDATORY        =   512,
	TOP_EXPL_SET        =   256,
	TOP_BRKN_LINK  = 0x80000,
	TOP_DFLT_LINK  = 0x40000,
	TOP_ROLE_MASK  = 0xC0000000,
	TOP_ROLE_SUB_MASK  = 0x3000000,
	TOP_ROLE_DOC_TAG  = 0x1000000,
	TOP_ROLE_DOC_PREF  = 0x2000000,
	TOP_ROLE_APP  = 0xC0000000,
	TOP_ROLE_PRF  = 0x80000000,
	TOP_ROLE_LIB  = 0x40000000,
	TOP_ROLE_DOC  = 0x00000000;
	/**
	 * Editor hints occupy bits 4 to 7, so they never overlap the value class. For example,
	 * TOP_EDH_COLOR is 0x30 and a colour string would be TOP_STRING | 0x30 = 0x36.
	 */
	static final int
	TOP_EDT_HINT_MASK  = (   0xF << 4 ),
	TOP_EDH_FONT  = ( 0x1 << 4 ),
	TOP_EDH_STYLE  = ( 0x2 << 4 ),
	TOP_EDH_COLOR  = ( 0x3 << 4 ),
	TOP_EDH_ARRAY  = ( 0x4 << 4 ),
	TOP_EDH_LANG  = ( 0x5 << 4 ),
	TOP_EDH_ENCODING    = ( 0x6 << 4 ),
	TOP_EDH_MULTILINE    = ( 0x7 << 4 );

	private final String name      ;
	private final int    flags     ;

	public ReaderProperty(String name, int type) {
		// Interning lets equal names share one String instance; a null name throws here.
		this.name = name.intern();
		this.flags = type;
	}

	public String name(){
		return name;
	}
	public boolean isVoid(){
		return (flags & TOP_CLASS_MASK) == 0       ;
	}
	public boolean isBoolean(){
		return (flags & TOP_CLASS_MASK) == TOP_BOOL      ;
	}
	public boolean isEnum(){
		return (flags & TOP_CLASS_MASK) == TOP_ENUM      ;
	}
	public boolean isInteger(){
		return (flags & TOP_CLASS_MASK) == TOP_INTEGER   ;
	}
	public boolean isReal(){
		return (flags & TOP_CLASS_MASK) == TOP_REAL      ;
	}
	public boolean isCSSLength(){
		return (flags & TOP_CLASS_MASK) == TOP_LENGTH    ;
	}
	public boolean isString(){
		return (flags & TOP_CLASS_MASK) == TOP_STRING    ;
	}
	public boolean isJsonString(){
		return (flags & TOP_CLASS_MASK) == TOP_JSON      ;
	}
	public boolean isEdtDeny(){
		return  false;
	}
	public boolean isExplSet(){
		return (flags & TOP_EXPL_SET) == TOP_EXPL_SET ;
	}
	public boolean isMandatory(){
		return (flags & TOP_MANDATORY) == TOP_MANDATORY;
	}
	public boolean isAutoDet(){
		return (flags & TOP_AUTO_DET) == TOP_AUTO_DET;
	}
	public boolean isAdvanced(){
		return (flags & TOP_ADVANCED) == TOP_ADVANCED;
	}
	public boolean isHidden(){
		return (flags & TOP_HIDDEN) == TOP_HIDDEN;
	}
	public boolean isBookTag(){
		// Both the role and sub-role bits must match, so TOP_ROLE_DOC_TAG | TOP_BOOL gives true,
		// while the same value with TOP_ROLE_APP added gives false.
		return (flags & (TOP_ROLE_MASK | TOP_ROLE_SUB_MASK)) == TOP_ROLE_DOC_TAG;
	}


	@Override
	public String getKey() {
		return name;
	}

	@Override
	public IPropertyProvider getProvider() {
		return ReaderContext.getJniWrapper();
	}

	@Override
	public PropertyType getType() {
		PropertyType rv;
		// Classes 1 to 6 map to their own types, while class 7 (JSON), class 0 and classes 8 to 15
		// all end in the default branch and report Void.
		switch (flags & TOP_CLASS_MASK) {
			case TOP_BOOL:
				rv = PropertyType.Bool;
				break;
			case TOP_ENUM:
				rv = PropertyType.Enum;
				break;
			case TOP_INTEGER:
				rv = PropertyType.Int;
				break;
			case TOP_REAL:
				rv = PropertyType.Real;
				break;
			case TOP_LENGTH:
				rv = PropertyType.CssLen;
				break;
			case TOP_STRING:
				rv = PropertyType.Str;
				break;
			default:
				rv = PropertyType.Void;
				break;
		}
		return rv;
	}

	@Override
	public String getValue() {
		return ReaderContext.getJniWrapper().getPropertyValue(name);
	}

	@Override
	public String getDescription() {
		return ReaderContext.getJniWrapper().describeAppsProperty(name);
	}
}
