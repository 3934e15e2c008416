package com.cyvevo.adobeDrm;

/**
 * State of an Adobe DRM fulfilment, as the library reports it by number (its ordinal).
 */
public enum StateProgress {
	IN_PROGRESS,
	FINISHED,
	ABORTED;

	public static StateProgress fromInteger(int state) {
		StateProgress[] values = values();
		return state >= 0 && state < values.length ? values[state] : ABORTED;
	}
}
