package com.cyvevo.bookland.models;

import com.google.gson.annotations.SerializedName;

/**
 * Size in pixels of a list cover picture, as the server scaled it.
 */
public class PictureSize {

	@SerializedName("width")
	private int width;
	@SerializedName("height")
	private int height;

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	@Override
	public String toString() {
		return "PictureSize [width=" + width + ", height=" + height + "]";
	}
}
