/*
 * Typeface values, used by the typeface field of TextviewInfo.
 */
package net.lanlelin.ui.theme.model;

public enum TextTypeface {
    Serif,
    Sans,
    Mono
}
