package com.cyvevo.bookviewer.shaders;

/**
 * A point of the curled page mesh with its texture coordinates (mTexB for the back side), its
 * normal, its shadow direction and the mask of page borders it lies on.
 */
public class Vertex extends Point3D {
	public float mTexX, mTexY, mTexB;
	public int border_mask;
	public final Point3D norm = new Point3D();
	public final Point3D shad = new Point3D();

	public Vertex set(Vertex v) {
		super.set(v);
		mTexX = v.mTexX;
		mTexY = v.mTexY;
		mTexB = v.mTexB;
		border_mask = v.border_mask;
		norm.set(v.norm);
		shad.set(v.shad);
		return this;
	}
}
