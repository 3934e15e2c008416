/*
 * Adapts the commons-logging Log interface to the app's own com.cyvevo.books.Log, so every message
 * goes out under the tag "expr". Trace and debug report themselves off and drop their messages.
 * Info, warn and error forward to the matching level. Fatal forwards to wtf.
 */
package net.lanlelin.ui.theme.android;

import org.apache.commons.logging.Log;

public class AndroidParserLogger implements Log {
	/**
	 * Tag used for every forwarded message.
	 */
	private static final String TAG = "expr";
	@Override
	public boolean isTraceEnabled() {
		return false;
	}

	@Override
	public void trace(Object message) {
	}

	@Override
	public void trace(Object message, Throwable t) {
	}

	@Override
	public boolean isDebugEnabled() {
		return false;
	}

	@Override
	public void debug(Object message) {
	}

	@Override
	public void debug(Object message, Throwable t) {
	}

	@Override
	public boolean isInfoEnabled() {
		return true;
	}

	@Override
	public void info(Object message) {
		// The message is turned into text with toString before forwarding, so a null message
		// throws NullPointerException rather than logging.
		com.cyvevo.books.Log.i(TAG, message.toString());
	}

	@Override
	public void info(Object message, Throwable t) {
		// The app logger takes the throwable before the message text, unlike the commons-logging
		// order.
		com.cyvevo.books.Log.i(TAG, t, message.toString());
	}

	@Override
	public boolean isWarnEnabled() {
		return true;
	}

	@Override
	public void warn(Object message) {
		com.cyvevo.books.Log.w(TAG, message.toString());
	}

	@Override
	public void warn(Object message, Throwable t) {
		com.cyvevo.books.Log.w(TAG, t, message.toString());
	}

	@Override
	public boolean isErrorEnabled() {
		return true;
	}

	@Override
	public void error(Object message) {
		com.cyvevo.books.Log.e(TAG, message.toString());
	}

	@Override
	public void error(Object message, Throwable t) {
		com.cyvevo.books.Log.e(TAG, t, message.toString());
	}

	@Override
	public boolean isFatalEnabled() {
		return true;
	}

	@Override
	public void fatal(Object message) {
		// Fatal has no level of its own in the target logger, so it maps to wtf.
		com.cyvevo.books.Log.wtf(TAG, message.toString());
	}

	@Override
	public void fatal(Object message, Throwable t) {
		com.cyvevo.books.Log.wtf(TAG, t, message.toString());
	}
}
