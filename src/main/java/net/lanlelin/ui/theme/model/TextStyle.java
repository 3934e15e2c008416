/*
 * Text style values, used by the style field of TextviewInfo.
 */
package net.lanlelin.ui.theme.model;

public enum TextStyle {
    Normal,
    Bold,
    Italic,
    BoldItalic
}
