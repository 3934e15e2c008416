package com.cyvevo.bookland.util;

/**
 * The AsyncTask of the store models and of the first-run set-up: the platform's task, with
 * execute and executeOnExecutor on every API level the app supports.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
