package net.lanlelin.ui.theme.model;

/**
 * The side of an anchor view a dialog drops to.
 */
public enum DropDirection
{
	DROP_CENTER,
	DROP_TO_DOWN,
	DROP_TO_UP,
	DROP_TO_LEFT,
	DROP_TO_RIGHT
}
