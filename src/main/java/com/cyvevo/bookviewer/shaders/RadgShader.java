/*
 * Draws a radial color gradient over a triangle fan supplied by the caller. The vertex shader
 * divides each vertex's distance from a center uniform by the radius and mixes a center color with
 * an outer color. The gradient is therefore computed per vertex and interpolated linearly across
 * each triangle. create() resolves the handles in the program built by the base class and
 * allocates a native buffer for six XY vertices. drawRadialGrad uploads center, radius and both
 * colors as uniforms, then copies the fan into that buffer and draws it.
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
public class RadgShader extends Shader {
    private static final int FLOAT_SIZE_BYTES = 4;
    
    private FloatBuffer scrFanVert;
    public int maPositionHandle;
    public int muCenterHandle;
    public int muRadiusHandle;
    public int muCenterColorHandle;    
    public int muOuterColorHandle;
    
    /**
     * aPosition receives two components, so GL fills z=0 and w=1, and the distance to uCenter
     * (x0,y0,0,1) is a 2D distance. The ratio is clamped to 1.5, so mix can extrapolate past the
     * outer color before the final clamp to [0,1]. With center alpha 1 and outer alpha 0, a vertex
     * at 1.5 radii gets 1 + 1.5*(0-1) = -0.5, which clamps to 0.
     */
    private final String vertexShaderCode =
       "precision highp float;                 \n"+
       "uniform   mat4  uMVPMatrix;            \n"+
       "uniform   vec4  uCenter;               \n"+
       "uniform   float uRadius;               \n"+
       "uniform   vec4  uCenterColor;          \n"+
       "uniform   vec4  uOuterColor;           \n"+
       "attribute vec4  aPosition;             \n"+
       "varying   vec4  v_color;               \n"+
       "void main(){                           \n" +
       " gl_Position = uMVPMatrix * aPosition; \n" +
       " float dist = clamp(distance(aPosition, uCenter) / uRadius, 0.0, 1.5);\n"+
       " v_color = clamp(mix(uCenterColor, uOuterColor, dist), 0.0, 1.0);\n"+
       "} \n";
               

    private final String fragmentShaderCode =
       "precision highp float;                 \n"+
       "varying vec4 v_color;                  \n"+
       "void main(){                           \n" +
       " gl_FragColor = v_color; \n" +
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
        
        maPositionHandle  = GLES20.glGetAttribLocation(mProgram, "aPosition" );       checkError();
        muCenterHandle    = GLES20.glGetUniformLocation(mProgram, "uCenter");         checkError();
        muRadiusHandle    = GLES20.glGetUniformLocation(mProgram, "uRadius");         checkError();
        muCenterColorHandle = GLES20.glGetUniformLocation(mProgram, "uCenterColor");  checkError();
        muOuterColorHandle  = GLES20.glGetUniformLocation(mProgram, "uOuterColor");   checkError();
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");      checkError();
        
        ByteBuffer vbb;
        // Room for six vertices, or 12 floats; a fan array longer than that makes put throw
        // BufferOverflowException.
        vbb = ByteBuffer.allocateDirect(6*2*FLOAT_SIZE_BYTES);
        vbb.order(ByteOrder.nativeOrder());
        scrFanVert = vbb.asFloatBuffer();
        
        return true;
    }
    
    /**
     * fan holds x,y pairs in triangle-fan order, so its first vertex is the hub. A radius of 0.01
     * or less draws nothing, which also keeps the shader's division away from zero.
     */
    public void drawRadialGrad(float x0, float y0, float radius, int cCenter, int cOuter, float[] fan)
    {
    	if(radius<=0.01F) return;
    	
    	GLES20.glUniform4f(muCenterHandle, x0, y0, 0, 1);											checkError();
        GLES20.glUniform1f(muRadiusHandle, radius);													checkError();
        
        float Cr = ((cCenter >> 16) & 0xff) / 255f;
        float Cg = ((cCenter >> 8 ) & 0xff) / 255f;
        float Cb = ((cCenter >> 0 ) & 0xff) / 255f;
        float Ca = ((cCenter >> 24) & 0xff) / 255f;
        
        GLES20.glUniform4f(muCenterColorHandle, Cr, Cg, Cb, Ca);									checkError();
        
        Cr = ((cOuter >> 16) & 0xff) / 255f;
        Cg = ((cOuter >> 8 ) & 0xff) / 255f;
        Cb = ((cOuter >> 0 ) & 0xff) / 255f;
        Ca = ((cOuter >> 24) & 0xff) / 255f;
        
        GLES20.glUniform4f(muOuterColorHandle, Cr, Cg, Cb, Ca);										checkError();
        
        scrFanVert.clear();
        scrFanVert.put(fan);
        scrFanVert.flip();
        
        GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, 2*FLOAT_SIZE_BYTES, scrFanVert);
        checkError();

        GLES20.glEnableVertexAttribArray(maPositionHandle);
        checkError();
        
        // The vertex count is the float count divided by two; for example, a 12-float fan draws 6
        // vertices, which make four triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, scrFanVert.limit()/2);						checkError();
    }
}
