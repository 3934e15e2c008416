package com.cyvevo.bookviewer.shaders;

/**
 * A point of a shadow strip with the offset of its penumbra edge.
 */
public class ShadowVertex extends Point3D {
	public double mPenumbraX, mPenumbraY;
}
