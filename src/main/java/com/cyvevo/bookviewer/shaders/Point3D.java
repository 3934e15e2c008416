/*
 * Mutable 3D point of doubles. set, translate and the rotations change it in place and return
 * this, so calls can be chained; the mirror methods return nothing.
 */
package com.cyvevo.bookviewer.shaders;

public class Point3D {

	public double x, y, z;
	
	public Point3D(){}
	public Point3D set(double x, double y, double z) { this.x = x; this.y = y; this.z = z; return this; }
	public Point3D set(Point3D pnt) { x = pnt.x; y = pnt.y; z = pnt.z; return this; }
	public Point3D translate(double dx, double dy) { x += dx; y += dy;  return this; }
	
	/**
	 * Rotates about the Z axis by theta radians, counterclockwise seen from +Z, so (1,0,0) rotated
	 * by π/2 becomes about (0,1,0). The cos/sin overloads let callers reuse precomputed values
	 * across many points.
	 */
	public Point3D rotateZ(double theta) {
		double cosTheta = Math.cos(theta);
		double sinTheta = Math.sin(theta);
		return rotateZ(cosTheta, sinTheta);	
	}
	public Point3D rotateZ(double cosTheta, double sinTheta) { 
		double nx = x * cosTheta + y * -sinTheta;
		double ny = x * sinTheta + y * cosTheta;
		x = nx; y = ny; return this; 
	}
	
	public Point3D rotateY(double theta) {
		double  cosTheta = Math.cos(theta);
		double  sinTheta = Math.sin(theta);
		return rotateY(cosTheta, sinTheta);
	}
	public Point3D rotateY(double  cosTheta, double sinTheta){
		double nx = x * cosTheta + z * sinTheta;
		double nz = x * -sinTheta + z * cosTheta;
		x = nx; z = nz;
		return this;
	}
	
	public Point3D rotateX(double theta) {
		double  cosTheta = Math.cos(theta);
		double  sinTheta = Math.sin(theta);
		return rotateX(cosTheta, sinTheta);
	}
	public Point3D rotateX(double  cosTheta, double sinTheta){
		double ny = y * cosTheta + z * -sinTheta;
		double nz = y * sinTheta + z * cosTheta;
		y = ny; z = nz;
		return this;
	}
	
	public void mirrorY() { y = -y; }
	public void mirrorX() { x = -x; }
	
	/**
	 * Scales the point to unit length and returns its length before scaling. A squared length of
	 * exactly 1 returns 1 without any change. A zero vector becomes (1,0,0) and returns 0, which
	 * avoids dividing by zero.
	 */
	public double normalize() {
		double len, oolen;
		len = x*x + y*y + z*z;
		if (len == 1) return 1.0;
		if (len == 0) { x = 1.0; y = 0.0; z = 0.0; return 0.0; }
		len = Math.sqrt(len);
		oolen = 1.0/len;
		x *= oolen;
		y *= oolen;
		z *= oolen;
		return len; 
	}
}
