/*
 * Horizontal alignment choices for laying out content.
 */
package net.lanlelin.ui.theme.model;

public enum HorzAlign
{
	Left,
	Center,
	Right,
	Fill;
}
