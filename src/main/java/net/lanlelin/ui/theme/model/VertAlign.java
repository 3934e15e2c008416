/*
 * Vertical alignment values, used by the valign field of TextviewInfo.
 */
package net.lanlelin.ui.theme.model;

public enum VertAlign {
    Top,
    Center,
    Bottom,
    Fill
}
