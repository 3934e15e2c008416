package com.cyvevo.bookviewer.engine;

import com.cyvevo.bookviewer.lib.NativeHandleWrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands for the handle natives of libpbbookviewer_jni: is an engine object alive, give it back. */
@Implements(NativeHandleWrapper.class)
public class ShadowNativeHandleWrapper {
	@Implementation protected static boolean isAlive0(int obj_ptr) {
		Engine e = Engine.get();
		return e != null && e.isAlive(obj_ptr);
	}

	@Implementation protected static void release0(int obj_ptr) {
		Engine e = Engine.get();
		if (e != null)
			e.release(obj_ptr);
	}
}
