/*
 * Stores a line as a*x + b*y = r with (a, b) a unit normal. from2Dots derives the normalized form
 * from two points.
 */
package com.cyvevo.bookviewer.shaders;

/*
line equation
a*x + b*y = r  <==> (a*a + b*b) == 1
*/
public final class LineABC
{
	public double r;
	public double a = 1.0d;
	public double b;

	public double angle;     //!- optimization
	public Vertex corner;    //!- optimization

	public int dbg_index;

	public void set(double a, double b, double r)
	{
		this.a = a;
		this.b = b;
		this.r = r;
	}

	public void from2Dots(double px0, double py0, double px1, double py1)
	{
		double A = py0 - py1;
		double B = px1 - px0;
		double R = px1 * py0 - px0 * py1;
		// Divides by the normal's length and fixes the sign so A (or B when A is 0) is positive.
		// For example, points (0,0) and (1,0) give a = 0, b = 1, r = 0.
		double Rk = (A != 0 ? Math.signum(A) : Math.signum(B)) / Math.sqrt(A*A + B*B);
		a = A * Rk;
		b = B * Rk;
		r = R * Rk;
	}
}
