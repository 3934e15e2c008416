package com.cyvevo.test;

import android.app.Application;

/**
 * Hook for the on-device test package (action com.fentaria.reader.test.intent.action.MAIN):
 * GlobalUtils.initGlobals creates it in each process once the globals are ready. The program
 * itself asks nothing more of it.
 */
public class TestsHelper {

    public TestsHelper(Application app) {
    }
}
