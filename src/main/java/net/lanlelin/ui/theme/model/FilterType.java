/*
 * Filter kinds, each with a stable numeric code.
 */
package net.lanlelin.ui.theme.model;

public enum FilterType
{
	NoOp             (0),
	InvertColor      (1),
	MultiplayColor   (2);

	public final int number;

	private FilterType(int number) { this.number = number; }

	public int getNumber() { return number; }

	/**
	 * Maps a code back to its kind. Any code other than 0, 1 or 2 gives null rather than an
	 * exception.
	 */
	public static FilterType valueOf(int number)
	{
		FilterType type = null;
		switch (number)
		{
			case 0: type = NoOp;             break;
			case 1: type = InvertColor;      break;
			case 2: type = MultiplayColor;   break;
		}

		return type;
	}
}
