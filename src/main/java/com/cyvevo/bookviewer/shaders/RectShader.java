/*
 * Fills axis-aligned rectangles with one color taken from a uniform, so every vertex shares it.
 * Each rectangle, given as x1,y1,x2,y2, becomes two triangles (six vertices) in a reusable native
 * buffer that create() sizes for 64 rectangles. drawRects splits longer inputs into batches of
 * that size and issues one draw per batch. drawRect fills and draws a single rectangle the same
 * way.
 */
package com.cyvevo.bookviewer.shaders;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLES20;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

@TargetApi(Build.VERSION_CODES.FROYO)
public class RectShader extends Shader {
    private static final int FLOAT_SIZE_BYTES = 4;
    private static int MAX_RECT_COUNT = 64;
    private FloatBuffer scrRectVert;
    
    public int maPositionHandle;
    public int muColorHandle;    
    
    private final String vertexShaderCode =
       "uniform   mat4 uMVPMatrix;             \n"+
       "attribute vec4 vPosition;              \n"+
       "void main(){                           \n" +
       " gl_Position = uMVPMatrix * vPosition; \n" +
       "} \n";
    
    
    private final String fragmentShaderCode =
       "precision mediump float;               \n"+
       "uniform vec4 uColor;                   \n"+
       "void main(){                           \n" +
       " gl_FragColor = uColor;                \n" +
       "} \n";

    @Override
    protected String getVertexShader() {
        return vertexShaderCode;
    }

    @Override
    protected String getFragmentShader() {
        return fragmentShaderCode;
    }
    
    
    @Override
    public boolean create(Context context) {
        if (!super.create(context)) {
            return false;
        }
        maPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");     checkError();
        muColorHandle = GLES20.glGetUniformLocation(mProgram, "uColor");          checkError();
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");  checkError();
        
        ByteBuffer vbb;
        // 64 rectangles * 6 vertices * 2 floats * 4 bytes = 3072 bytes, which is 768 floats.
        vbb = ByteBuffer.allocateDirect(MAX_RECT_COUNT*4*6*2); // 2 for x and y, 4 for bytes/float, 6 for vertices/rectangle
        vbb.order(ByteOrder.nativeOrder());
        scrRectVert = vbb.asFloatBuffer();
        
        return true;
    }

    
	/**
	 * rects holds four floats per rectangle and must have at least 4*rcount entries; an rcount of
	 * 0 draws nothing. The color uniform is set once for all batches. Example: 100 rectangles draw
	 * as one batch of 64 (384 vertices) and one batch of 36 (216 vertices).
	 */
	public void drawRects(final float[] rects, final int rcount, int color) {

		float R = ((color >> 16) & 0xff) / 255f;
		float G = ((color >> 8) & 0xff) / 255f;
		float B = ((color >> 0) & 0xff) / 255f;
		float A = ((color >> 24) & 0xff) / 255f;

		FloatBuffer fb = scrRectVert;

		GLES20.glUniform4f(muColorHandle, R, G, B, A);
		checkError();

		float x1, x2, y1, y2;

		for (int i = 0; i < rcount;) {

			// Each batch refills the buffer from position 0, which is possible because the
			// previous batch was drawn at the end of the last pass.
			fb.clear();

			int rectCounter = 0;
			while (i < rcount && rectCounter < MAX_RECT_COUNT) {
				// The triangles are (x1,y2),(x1,y1),(x2,y1) and (x1,y2),(x2,y1),(x2,y2), sharing
				// the diagonal between (x1,y2) and (x2,y1). Their winding flips if x1>x2 or y1>y2.
				x1 = rects[i * 4 + 0];
				y1 = rects[i * 4 + 1];
				x2 = rects[i * 4 + 2];
				y2 = rects[i * 4 + 3];

				// rect = x1,y1,x2,y2

				fb.put(x1);
				fb.put(y2);
				fb.put(x1);
				fb.put(y1);
				fb.put(x2);
				fb.put(y1);
				fb.put(x1);
				fb.put(y2);
				fb.put(x2);
				fb.put(y1);
				fb.put(x2);
				fb.put(y2);

				rectCounter++;
				i++;
			}
			fb.flip();

			GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, 2 * FLOAT_SIZE_BYTES, fb);
			checkError();

			GLES20.glEnableVertexAttribArray(maPositionHandle);
			checkError();

			// The vertex count is floats divided by two, which is six per rectangle in this batch.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, fb.limit() / 2);
			checkError();
		}
	}
    
    /**
     * Uses the same vertex layout as one drawRects entry, but with no batching.
     */
    public void drawRect(float x1, float y1, float x2, float y2, int color)
    {
    	float R = ((color >> 16) & 0xff)/255f;
    	float G = ((color >> 8 ) & 0xff)/255f;
    	float B = ((color >> 0 ) & 0xff)/255f;
    	float A = ((color >> 24) & 0xff)/255f;
    	
    	FloatBuffer fb = scrRectVert;
    	
    	GLES20.glUniform4f(muColorHandle, R, G, B, A);                              	  checkError();
        
        fb.clear();
        fb.put(x1); fb.put(y2);
        fb.put(x1); fb.put(y1);
        fb.put(x2); fb.put(y1);
        fb.put(x1); fb.put(y2);
        fb.put(x2); fb.put(y1);
        fb.put(x2); fb.put(y2);
        fb.flip();
        
        GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, 2*FLOAT_SIZE_BYTES, fb);
        checkError();

        GLES20.glEnableVertexAttribArray(maPositionHandle);
        checkError();
        
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, fb.limit() / 2);  										   checkError();
    }
}
