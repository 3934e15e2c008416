/*
 * Draws anti-aliased 2D lines. Each segment becomes a triangle strip with a solid core between two
 * fringes whose alpha fades to zero, so the edges are smoothed by color interpolation. create()
 * looks up the attribute and uniform locations in the program built by the base class. It also
 * allocates two reusable native buffers, one for eight XY positions and one for eight RGBA colors.
 * drawLine and drawLines unpack an ARGB int and pass each segment to line(), which picks the core
 * and fringe sizes from the width, picks offset directions from the slope, refills both buffers
 * and issues the draws.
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
public class LineShader extends Shader {
    /**
     * Byte size of a Java float; buffer sizes and attribute strides are expressed in it.
     */
    private static final int FLOAT_SIZE_BYTES = 4;
    /**
     * Positions for one strip, up to eight vertices of two floats each; every line() call clears
     * and refills it, so no per-line state survives between calls.
     */
    private FloatBuffer scrLineVert;
    /**
     * Colors for the same eight vertices, four floats each; vertex i here pairs with vertex i in
     * scrLineVert.
     */
    private FloatBuffer scrColorVert;

    /**
     * Attribute locations filled by create(); GL returns -1 for a name that is not an active
     * attribute.
     */
    public int maPositionHandle;
    public int maColorHandle;    
    
    private final String vertexShaderCode =
       "uniform   mat4 uMVPMatrix;             \n"+
       "attribute vec4 aPosition;              \n"+
       "attribute vec4 aColor;                 \n"+
       "varying   vec4 v_color;                \n"+
       "void main(){                           \n" +
       " gl_Position = uMVPMatrix * aPosition; \n" +
       " v_color     = aColor;\n"+
       "} \n";    
    
    private final String fragmentShaderCode =
       "precision mediump float;               \n"+
       "varying vec4 v_color;                  \n"+
       "void main(){                           \n" +
       " gl_FragColor = v_color;               \n" +
       "} \n";

    @Override
    protected String getVertexShader() {
        return vertexShaderCode;
    }

    @Override
    protected String getFragmentShader() {
        return fragmentShaderCode;
    }
    
    
    /**
     * Must run after the base class has produced mProgram; if that fails it returns false before
     * any handle or buffer is set. Both buffers use native byte order so GL reads the floats
     * correctly from client memory.
     */
    @Override
    public boolean create(Context context) {
        if (!super.create(context)) {
            return false;
        }
        maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        checkError();
        maColorHandle = GLES20.glGetAttribLocation(mProgram, "aColor");
        checkError();
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        checkError();
        
        ByteBuffer vbb;
        vbb = ByteBuffer.allocateDirect(8*2*FLOAT_SIZE_BYTES);// XY * 8
        vbb.order(ByteOrder.nativeOrder());
        scrLineVert = vbb.asFloatBuffer();
        vbb = ByteBuffer.allocateDirect(8*4*FLOAT_SIZE_BYTES);// RGBA * 8
        vbb.order(ByteOrder.nativeOrder());
        scrColorVert = vbb.asFloatBuffer();
        
        return true;
    }
    
    /**
     * Draws a polyline by joining point i-1 to point i for i from 1 to lcount-1, so lcount points
     * give lcount-1 separate segments, and an lcount of 0 or 1 draws nothing. x and y must each
     * hold at least lcount entries.
     */
    public void drawLines(float [] x, float [] y, int lcount, float width, int color) {
        // color is ARGB: for example, 0x80FF0000 gives Cr=1, Cg=0, Cb=0 and Ca=128/255≈0.502.
        float Cr = ((color >> 16) & 0xff) / 255f;
        float Cg = ((color >> 8 ) & 0xff) / 255f;
        float Cb = ((color >> 0 ) & 0xff) / 255f;
        float Ca = ((color >> 24) & 0xff) / 255f;
        for (int i = 1; i < lcount; ++i) {
            line(x[i-1], y[i-1], x[i], y[i], width, Cr, Cg, Cb, Ca);
        }
    }
    
    public void drawLine(float x1, float y1, float x2, float y2, float width, int color) {
        float Cr = ((color >> 16) & 0xff) / 255f;
        float Cg = ((color >> 8 ) & 0xff) / 255f;
        float Cb = ((color >> 0 ) & 0xff) / 255f;
        float Ca = ((color >> 24) & 0xff) / 255f;
        line(x1, y1, x2, y2, width, Cr, Cg, Cb, Ca);        
    }

    /**
     * Derives a core half-thickness t and a fringe width R from w in one-unit bands, using the
     * fractional part f to interpolate inside each band. The offsets (tx,ty) and (Rx,Ry) built
     * from them are applied on both sides of the segment.
     */
    void line(float x1, float y1, float x2, float y2, float w,
            float Cr, float Cg, float Cb, float Ca) {

        float t;
        float R;
        // Fractional part of the width; for example, 2.5 gives f = 0.5.
        float f = w - (int)w;
        
        // Below width 1 the core stays thin and coverage comes from scaling alpha by f, so a width
        // of exactly 0 gives alpha 0. For example, w=2.5 gives t = 0.38+0.58*0.5 = 0.67 and R =
        // 1.08. From width 6 up, t grows linearly, so w=7 gives t = 3.0.
        if (w >= 0 && w < 1)       {t = 0.05f; R = 0.48f +0.32f*f;  Ca *= f;}
        else if (w >= 1 && w < 2)  {t = 0.05f + 0.33f*f; R = 0.768f + 0.312f*f;}
        else if (w >= 2 && w < 3)  {t = 0.38f + 0.58f*f; R = 1.08f;}
        else if (w >= 3 && w < 4)  {t = 0.96f + 0.48f*f; R = 1.08f;}
        else if (w >= 4 && w < 5)  {t = 1.44f + 0.46f*f; R = 1.08f;}
        else if (w >= 5 && w < 6)  {t = 1.9f + 0.6f*f;   R = 1.08f;}
        else                       {t = 2.5f + 0.5f*(w-6); R = 1.08f;}
        
        float tx = 0;
        float ty = 0;
        
        float Rx = 0;
        float Ry = 0;
        
        float cx = 0;
        float cy = 0;

        // Tolerance below which a delta counts as zero, so the segment is treated as exactly
        // vertical or horizontal.
        final float ALW = 0.01f;
        float dx = x2 - x1;
        float dy = y2 - y1;

        // For a vertical segment the offsets lie purely along x. Thin widths widen the core
        // instead: w=0.5 gives tx = 0.05*8 = 0.4, and w=1 gives 0.05*10 = 0.5.
        if (Math.abs(dx) < ALW) {
            tx = t; ty = 0; Rx = R; Ry = 0;
            if (w > 0 && w < 1)
                tx *= 8f;
            else if (w == 1)
                tx *= 10;
        } else if (Math.abs(dy) < ALW) {
            // A horizontal segment is handled the same way, with the offsets along y.
            tx = 0; ty = t; Rx = 0; Ry = R;
            if (w > 0 && w < 1)
                ty *= 8f;
            else if (w == 1)
                ty *= 10;
        } else {
            // Diagonal segments thinner than 3 snap the offset direction to one of four
            // directions, chosen by slope bucket, instead of using the exact perpendicular.
            if (w < 3) {
                // slope thresholds are tan(22.5) = 0.4142 and tan(67.5) = 2.4142
                float m = dy/dx;
                if (m > -0.4142 && m <= 0.4142) {
                    // For a mostly horizontal slope the offset is mostly along y, with a small x
                    // share and a narrower x fringe.
                    tx = t * 0.1f; ty = t;  
                    Rx = R * 0.6f; Ry = R;
                }
                else if (m > 0.4142f && m <= 2.4142f) {
                    // For a rising slope near 45 degrees the offset runs along (-1,1)/√2, which is
                    // perpendicular to (1,1).
                    tx = -0.7071f*t; ty = 0.7071f*t;
                    Rx = -0.7071f*R; Ry = 0.7071f*R;
                }
                else if (m > 2.4142 || m <= -2.4142) {
                    // For a mostly vertical slope the offset is mostly along x.
                    tx = t; ty = t * 0.1f;
                    Rx = R; Ry = R * 0.6f;                    
                }
                else if ((m > -2.4142 && m < -0.4142)) {
                    // For a falling slope the offset runs along (1,1)/√2, which is perpendicular
                    // to (1,-1).
                    tx = 0.7071f*t; ty = 0.7071f*t;
                    Rx = 0.7071f*R; Ry = 0.7071f*R;
                }
            } else {
                // From width 3 the exact unit normal is used: (dx,dy) becomes (y1-y2, x2-x1)/L. L
                // is never zero here because both deltas passed the tolerance checks. (cx,cy)
                // points 0.6 units from p1 away from p2 and shapes the end caps. Example
                // (0,0)-(10,0) with w=4: normal (0,1), ty=1.44, Ry=1.08, cx=-0.6, cy=0.
                dx = y1 - y2;
                dy = x2 - x1;
                float L = (float) Math.sqrt(dx*dx+dy*dy);
                dx /= L; dy /= L;
                cx = -0.6f*dy; cy = 0.6f*dx;
                tx = dx*t; ty = dy*t;
                Rx = dx*R; Ry = dy*R;
            }
        }
        
        // Vertices go in pairs across the segment: outer edge, inner edge, inner edge on the other
        // side, then outer edge on the other side. The strip therefore forms three quads: fringe,
        // core, fringe.
        scrLineVert.clear();        	
        scrLineVert.put(x1 - tx - Rx);
        scrLineVert.put(y1 - ty - Ry);
        scrLineVert.put(x2 - tx - Rx);
        scrLineVert.put(y2 - ty - Ry);
        scrLineVert.put(x1 - tx     );
        scrLineVert.put(y1 - ty     );
        scrLineVert.put(x2 - tx     );
        scrLineVert.put(y2 - ty     );
        scrLineVert.put(x1 + tx     );
        scrLineVert.put(y1 + ty     );
        scrLineVert.put(x2 + tx     );
        scrLineVert.put(y2 + ty     );
        scrLineVert.put(x1 + tx + Rx);
        scrLineVert.put(y1 + ty + Ry);
        scrLineVert.put(x2 + tx + Rx);
        scrLineVert.put(y2 + ty + Ry);
        
        
        scrLineVert.flip();
    	 			
        GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, 2*FLOAT_SIZE_BYTES, scrLineVert);
        checkError();

        GLES20.glEnableVertexAttribArray(maPositionHandle);
        checkError();
        
        // Alpha is 0 on both outer pairs and Ca on the four inner vertices, so interpolation fades
        // each fringe to transparent.
        scrColorVert.clear();
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(0);
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(0);
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(Ca);
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(Ca);
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(Ca);
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(Ca);
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(0);
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(0);
        scrColorVert.flip();

        // The stride of four floats matches the RGBA packing of scrColorVert.
        GLES20.glVertexAttribPointer(maColorHandle, 4, GLES20.GL_FLOAT, false, (2+2)*FLOAT_SIZE_BYTES, scrColorVert);
        checkError();

        GLES20.glEnableVertexAttribArray(maColorHandle);
        checkError();
        
        // Near-axis lines of width up to 1 draw only the first six vertices, which leaves out the
        // outer fringe on the positive side. The width-3 branch overwrote dx and dy with the
        // normal, but it never reaches this test with w<=1.
        if ((Math.abs(dx) < ALW || Math.abs(dy) < ALW) && w <= 1.f)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 6);
        else
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 8);
        
        // Only widths of 3 and more get end caps.
        if ( w < 3) return;
        
        // Builds two four-vertex cap strips, one per endpoint. In each, the first pair sits 0.6
        // units past the endpoint with alpha 0, and the second pair spans the full line width at
        // the endpoint with alpha Ca. In the example above the start cap runs from (-0.6,±1.08) to
        // (0,±2.52).
        scrLineVert.clear();            
        scrLineVert.put(x1  - Rx + cx);
        scrLineVert.put(y1  - Ry + cy);
        scrLineVert.put(x1  + Rx + cx);
        scrLineVert.put(y1  + Ry + cy);
        scrLineVert.put(x1  - tx - Rx     );
        scrLineVert.put(y1  - ty - Ry     );
        scrLineVert.put(x1  + tx + Rx     );
        scrLineVert.put(y1  + ty + Ry     );
        
        scrLineVert.put(x2  - Rx - cx);
        scrLineVert.put(y2  - Ry - cy);
        scrLineVert.put(x2  + Rx - cx);
        scrLineVert.put(y2  + Ry - cy);            
        scrLineVert.put(x2  - tx - Rx     );
        scrLineVert.put(y2  - ty - Ry     );
        scrLineVert.put(x2  + tx + Rx     );
        scrLineVert.put(y2  + ty + Ry     );
        
        scrLineVert.flip();
        
        GLES20.glVertexAttribPointer(maPositionHandle, 2, GLES20.GL_FLOAT, false, 2*FLOAT_SIZE_BYTES, scrLineVert);
        checkError();

        GLES20.glEnableVertexAttribArray(maPositionHandle);
        checkError();

        scrColorVert.clear();
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(0);
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(0);
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(Ca);
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(Ca);
        
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(0);
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(0);
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(Ca);
        scrColorVert.put(Cr); scrColorVert.put(Cg); scrColorVert.put(Cb); scrColorVert.put(Ca);
        scrColorVert.flip();
        
        GLES20.glVertexAttribPointer(maColorHandle, 4, GLES20.GL_FLOAT, false, (2+2)*FLOAT_SIZE_BYTES, scrColorVert);
        checkError();

        GLES20.glEnableVertexAttribArray(maColorHandle);
        checkError();

        
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4); // draw start 
        
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 4, 4); // draw end
    }    
}
