package com.cyvevo.bookviewer.shaders;

/**
 * A segment between two points, e.g. a page border.
 */
public final class LineSegment {
	public Point3D v1, v2;
}
