/*
 * Fills an axis-aligned rectangle with a gradient built from four corner colors, which GL
 * interpolates across the surface. create builds the program, stores the attribute and matrix
 * locations, and allocates two reusable direct float buffers: 4 vertices of 2 floats for positions
 * and 4 vertices of 4 floats for colors. drawLinearGrad refills both buffers on every call and
 * draws a 4-vertex triangle strip. create must succeed first, because the buffers are only
 * allocated there.
 */
package com.cyvevo.bookviewer.shaders;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

@TargetApi(8)
public class GradShader extends Shader
{
	private static final int FLOAT_SIZE_BYTES = 4;

	public  int maPositionHandle;
	public  int maColorHandle;

    /**
     * Both buffers are direct and in native byte order, as glVertexAttribPointer reads them
     * straight from client memory.
     */
    private FloatBuffer scrColorVert;
    private FloatBuffer scrRectVert;


	private final String vertexShaderCode =
			     "uniform   mat4 uMVPMatrix;             \n"
			    + "attribute vec4 aPosition;              \n"
			    + "attribute vec4 aColor;                 \n"
			    + "varying   vec4 v_color;                \n"
			    + "void main(){                           \n"
			    + " gl_Position = uMVPMatrix * aPosition; \n"
			    + " v_color     = aColor;\n"
			    + "} \n" ;

	private final String fragmentShaderCode =
			      "precision mediump float;               \n"
			    + "varying vec4 v_color;                  \n"
		        + "void main(){                           \n"
		        + " gl_FragColor = v_color;               \n"
		        + "} \n" ;

	public GradShader(){ }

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
		maColorHandle = GLES20.glGetAttribLocation(mProgram, "aColor");
		checkError();
		muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
		checkError();

        // 4 vertices × 2 floats × 4 bytes = 32 bytes.
        ByteBuffer vbb = ByteBuffer.allocateDirect(4 * 2 * FLOAT_SIZE_BYTES);
        vbb.order(ByteOrder.nativeOrder());
        scrRectVert = vbb.asFloatBuffer();

        // 4 vertices × 4 color floats × 4 bytes = 64 bytes.
        vbb = ByteBuffer.allocateDirect(4 * 4 * FLOAT_SIZE_BYTES);
        vbb.order(ByteOrder.nativeOrder());
        scrColorVert = vbb.asFloatBuffer();
        return true;
	}

/*
		corner colors in gl world coordinates
		clt         crt


		clb         crb
*/
	public void drawLinearGrad(float l, float t, float r, float b, int clt, int crt, int clb, int crb)
	{
	    // The order is left-top, right-top, left-bottom, right-bottom. The strip forms triangles
	    // (lt, rt, lb) and (rt, lb, rb), which cover the rectangle, and the colors are put in the
	    // same order.
	    scrRectVert.clear();
	    scrRectVert.put(l);
	    scrRectVert.put(t);
	    scrRectVert.put(r);
	    scrRectVert.put(t);
	    scrRectVert.put(l);
	    scrRectVert.put(b);
	    scrRectVert.put(r);
	    scrRectVert.put(b);
	    // flip sets limit to 8 and position to 0, so GL reads from the first float.
	    scrRectVert.flip();
	    GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, 2*FLOAT_SIZE_BYTES, scrRectVert);
		checkError();
	    GLES20.glEnableVertexAttribArray(maPositionHandle);
		checkError();

	    scrColorVert.clear();
		put_color(scrColorVert, clt);
		put_color(scrColorVert, crt);
		put_color(scrColorVert, clb);
		put_color(scrColorVert, crb);
	    scrColorVert.flip();
	    GLES20.glVertexAttribPointer(maColorHandle,    4, GLES20.GL_FLOAT, false, 4*FLOAT_SIZE_BYTES, scrColorVert);
		checkError();
	    GLES20.glEnableVertexAttribArray(maColorHandle);
		checkError();

	    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		checkError();
	}
	
	/**
	 * Unpacks an ARGB int into RGBA floats in 0..1. For example, 0x80FF0000 gives r = 1, g = 0, b
	 * = 0 and a = 128/255 ≈ 0.502. The & 0xff discards sign extension from >> 24.
	 */
	private void put_color(FloatBuffer fb, int color)
	{
		float Cr = ((color >> 16)&0xff)/255.0f;
		float Cg = ((color >>  8)&0xff)/255.0f;
		float Cb = ((color >>  0)&0xff)/255.0f;
		float Ca = ((color >> 24)&0xff)/255.0f;
		fb.put(Cr);
		fb.put(Cg);
		fb.put(Cb);
		fb.put(Ca);
	}
}
