package com.cyvevo.bookviewer.engine;

import com.cyvevo.bookviewer.lib.ScrPos;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands for the ScrPos natives of libpbbookviewer_jni: the virtual page a screen position shows. */
@Implements(ScrPos.class)
public class ShadowScrPos {
	@Implementation protected float resolveScreenPage0(int smgr_ptr, int real_sect_id, int secno, int scrno) {
		Object o = Engine.object(smgr_ptr);
		return o instanceof Engine.Smgr ? ((Engine.Smgr) o).pageOfScreen(scrno) : Float.NaN;
	}

	@Implementation protected float resolveScrollPage0(int smgr_ptr, int real_sect_id, int secno, int yoffs) {
		Object o = Engine.object(smgr_ptr);
		if (!(o instanceof Engine.Smgr))
			return Float.NaN;
		Engine.Smgr sm = (Engine.Smgr) o;
		return sm.pageOfScreen(sm.screenOfY(yoffs));
	}
}
