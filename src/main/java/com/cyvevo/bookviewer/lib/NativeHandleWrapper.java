package com.cyvevo.bookviewer.lib;

/**
 * Base of the Java objects that stand for a native object. The native side hands out int handles
 * and may drop an object on its own (isNativeAlive turns false); release() gives the handle back.
 */
public abstract class NativeHandleWrapper {
	private int obj_ptr;
	private boolean released;

	protected NativeHandleWrapper(int obj_ptr) {
		this.obj_ptr = obj_ptr;
	}

	public final int getObjPtr() {
		return obj_ptr;
	}

	public final boolean isNativeAlive() {
		return obj_ptr != 0 && !released && isAlive0(obj_ptr);
	}

	public final boolean isNativeReleased() {
		return released;
	}

	public void release() {
		if (!released) {
			released = true;
			if (obj_ptr != 0)
				release0(obj_ptr);
		}
	}

	private static native boolean isAlive0(int obj_ptr);
	private static native void release0(int obj_ptr);
}
