/*
 * Draws the shadows of a curled page by darkening pixels already in the framebuffer. create builds
 * the program and stores the position, alpha and matrix locations. drawScrImage reads one shared
 * vertex buffer and one alpha buffer from the image's CurlData, sets blending to multiply the
 * destination by each vertex's alpha, and draws the drop range, the self range, or both as
 * triangle strips. It then disables blending.
 */
package com.cyvevo.bookviewer.shaders;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLES20;

import com.cyvevo.bookviewer.BookSurfaceGL;
import com.cyvevo.bookviewer.lib.ScrImage;

@TargetApi(8)
public class DarkShader extends Shader
{
	public  int maPositionHandle;
	public  int maShadowHandle;

	/**
	 * The transformed w is replaced by 1, so no perspective divide from the matrix reaches the
	 * output. Color is black, and only aShadow matters through blending.
	 */
	private final String vertexShaderCode =
			      "precision highp float;          \n"
			    + "uniform   mat4  uMVPMatrix;     \n"
			    + "attribute vec3  aPosition;      \n"
			    + "attribute float aShadow;        \n"
			    + "varying   vec4  vShadow;        \n"
			    + "void main(){                    \n"
			    + " vec4 p = uMVPMatrix * vec4(aPosition.xyz,1);             \n"
			    + " gl_Position = vec4(p.x,p.y,p.z,1);                       \n"
			    + " vShadow = vec4(0, 0, 0, aShadow);                        \n"
			    + "} \n" ;

	private final String fragmentShaderCode =
			      "precision highp float;                 \n"
		        + "varying vec4  vShadow;                 \n"
		        + "void main(){                           \n"
		        + " gl_FragColor = vShadow;               \n"
		        + "} \n" ;

	public DarkShader(){ }

	@Override
	protected String getVertexShader(){return vertexShaderCode;}
	@Override
	protected String getFragmentShader(){return fragmentShaderCode;}

	@Override
	public boolean create(Context context)
	{
		if( ! super.create(context))
			return false;

		maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
		checkError();
		maShadowHandle = GLES20.glGetAttribLocation(mProgram, "aShadow");
		checkError();
		muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		checkError();
		return true;
	}

	public void drawScrImage(ScrImage si, boolean drop, boolean self)
	{
		if(si == null)
			return ;

		// A non-CurlData surface throws ClassCastException here.
		BookSurfaceGL.CurlData ts = (BookSurfaceGL.CurlData)si.getSurfaceData();

		if(ts == null)
			return ;

		checkError();
		ts.mBufShadowVertices.position(0);
		GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 0, ts.mBufShadowVertices);
		checkError();
		GLES20.glEnableVertexAttribArray(maPositionHandle);
		checkError();

		ts.mBufShadowAlpha.position(0);
		GLES20.glVertexAttribPointer(maShadowHandle, 1, GLES20.GL_FLOAT, false, 0, ts.mBufShadowAlpha);
		checkError();
		GLES20.glEnableVertexAttribArray(maShadowHandle);
		checkError();

		// With GL_ZERO and GL_SRC_ALPHA the result is destination × aShadow, so alpha 1 leaves a
		// pixel unchanged and 0.4 darkens it to 40%. This blend function stays set after the
		// method returns.
		GLES20.glBlendFunc(GLES20.GL_ZERO, GLES20.GL_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_BLEND);
		
		// Drop vertices occupy the start of the buffer and self vertices follow them. For example,
		// drop 10 and self 8 draw vertices 0..9 and 10..17, so the buffers need 18 entries.
		if(drop)
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, ts.mCountShadowDrop);
		checkError();
		if(self )
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, ts.mCountShadowDrop, ts.mCountShadowSelf);
		checkError();

		GLES20.glDisable(GLES20.GL_BLEND);
	}

}
