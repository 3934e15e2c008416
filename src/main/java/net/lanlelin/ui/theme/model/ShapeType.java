/*
 * Numbered shape kinds; valueOf(int) maps a stored number back to its constant and returns null
 * for any number outside 0 to 4, such as 5.
 */
package net.lanlelin.ui.theme.model;

public enum ShapeType {
    Rect(0),
    Oval(1),
    GradHorz(2),
    GradVert(3),
    GradOval(4);

    ShapeType(int _n) {
        number = _n;
    }

    public static ShapeType valueOf(int _n) {
        ShapeType x = null;
        switch( _n ) {
            case 0: x = Rect; break;
            case 1: x = Oval; break;
            case 2: x = GradHorz; break;
            case 3: x = GradVert; break;
            case 4: x = GradOval; break;
        }
        return x;
    }

    public int getNumber() { return number; }
    public final int number;
}
