/*
 * Draws one screen image as a textured quad with OpenGL ES 2.0. create builds the program through
 * the base class and stores the attribute and matrix locations. drawScrImage or drawTexture then
 * point both attributes into the image's single interleaved x, y, u, v buffer and draw four
 * vertices. create must succeed on the current GL context before any draw, because the handles are
 * only filled there. Nothing here uploads uMVPMatrix; only its location is stored, in the
 * inherited muMVPMatrixHandle.
 */
package com.cyvevo.bookviewer.shaders;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLES20;

import com.cyvevo.bookviewer.BookSurfaceGL;
import com.cyvevo.bookviewer.lib.ScrImage;

@TargetApi(8)
public class BookShader extends Shader
{
	static public final int FLOAT_SIZE_BYTES = 4;
	/**
	 * Each vertex is x, y, u, v as four 4-byte floats, so consecutive vertices start 16 bytes
	 * apart; both attributes share this stride.
	 */
	static public final int VERTICES_STRIDE       = (2 + 2) * FLOAT_SIZE_BYTES;
	// offset in floats of the UV pair inside each vertex
	static public final int VERTICES_UV_OFFSET    = 2;

	/**
	 * Attribute locations filled by create; GL returns -1 for a name that is not an active
	 * attribute.
	 */
	public  int maPositionHandle;
	public  int mTextureCoordinateHandle;

	private final String vertexShaderCode =
			      "uniform   mat4 uMVPMatrix;      \n"
			    + "attribute vec2 vPosition;       \n"
			    + "attribute vec2 aTexCoordinate;  \n"
			    + "varying   vec2 vTexCoordinate;  \n"
			    + "void main(){                    \n"
			    + " vTexCoordinate = aTexCoordinate;      \n"
			    + " gl_Position = uMVPMatrix * vec4(vPosition.xy,0,1); \n"
			    + "}  \n" ;

	/**
	 * uTexture is never assigned here, so it keeps the GL default of 0 and samples texture unit 0.
	 */
	private final String fragmentShaderCode =
			      "precision mediump float;      \n"
		        + "varying vec2 vTexCoordinate;  \n"
		        + "uniform sampler2D uTexture;   \n"
		        + "void main(){                  \n"
		        + " gl_FragColor = texture2D(uTexture, vTexCoordinate); \n"
		        + "}                             \n" ;

	public BookShader(){ }

	@Override
	protected String getVertexShader(){return vertexShaderCode;}
	@Override
	protected String getFragmentShader(){return fragmentShaderCode;}

	@Override
	public boolean create(Context context)
	{
		if( ! super.create(context))
			return false;

		maPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
		checkError();
		mTextureCoordinateHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoordinate");
		checkError();
		muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		checkError();
		return true;
	}

	public void drawScrImage(ScrImage si)
	{
		// Only surfaces holding TextureData are drawn; null images and any other surface type are
		// skipped silently.
		if( si != null && si.getSurfaceData() instanceof BookSurfaceGL.TextureData)
		{
			BookSurfaceGL.TextureData ts = (BookSurfaceGL.TextureData)si.getSurfaceData();
			drawTexture(ts);
		}
	}

	public void drawTexture(BookSurfaceGL.TextureData ts)
	{
		// Skips the draw when the stored name is not a live texture, e.g. one that was deleted or
		// never generated.
		if( ts == null || ! GLES20.glIsTexture(ts.texture) )
			return ;

		// The buffer position sets where GL starts reading: 0 for x, y, and 2 floats (8 bytes)
		// further for u, v, with the same 16-byte stride.
		ts.scrImgVertUV.position(0);
		GLES20.glVertexAttribPointer(maPositionHandle,  2, GLES20.GL_FLOAT, false, VERTICES_STRIDE, ts.scrImgVertUV);
		checkError();
		GLES20.glEnableVertexAttribArray(maPositionHandle);
		checkError();

		ts.scrImgVertUV.position(VERTICES_UV_OFFSET);
		GLES20.glVertexAttribPointer(mTextureCoordinateHandle, 2, GLES20.GL_FLOAT, false, VERTICES_STRIDE, ts.scrImgVertUV);
		checkError();
		GLES20.glEnableVertexAttribArray(mTextureCoordinateHandle);
		checkError();

		// Binds to whichever texture unit is currently active, since no glActiveTexture call is
		// made here.
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ts.texture);
		checkError();

		// A fan of vertices 0..3 gives triangles (0,1,2) and (0,2,3), so the buffer needs at least
		// 16 floats in quad order.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);
		checkError();
	}
}
