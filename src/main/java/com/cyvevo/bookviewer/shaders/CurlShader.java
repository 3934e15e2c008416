/*
 * Renders a curled page mesh that shows one texture on its front and another on its back, shaded
 * by its normals. create builds the program, stores four attribute and three uniform locations,
 * and ties the front sampler to texture unit 0 and the back sampler to unit 1. drawCurl takes four
 * separate, tightly packed buffers from the image's CurlData, binds the back texture to unit 1 and
 * the front texture to unit 0, then draws the mesh as one triangle strip. create must run first,
 * because the unit numbers set there must match the units used when drawing.
 */
package com.cyvevo.bookviewer.shaders;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLES20;

import com.cyvevo.bookviewer.BookSurfaceGL;
import com.cyvevo.bookviewer.lib.ScrImage;

@TargetApi(8)
public class CurlShader extends Shader
{
	static public final int FLOAT_SIZE_BYTES = 4;
	static public final int VERTICES_STRIDE       = (2 + 2) * FLOAT_SIZE_BYTES;
	static public final int VERTICES_UV_OFFSET    = 2;

	public  int maPositionHandle;
	public  int maNormalHandle;
	public  int mTextureCoordFrontHandle;
	public  int mTextureCoordBackHandle;
	public  int muTextureFrontHandle;
	public  int muTextureBackHandle;

	private final String vertexShaderCode =
			      "uniform   mat4 uMVPMatrix;      \n"
			    + "attribute vec3 aPosition;       \n"
			    + "attribute vec3 aNormal;         \n"
			    + "attribute vec2 aTexCoordFront;  \n"
			    + "attribute vec2 aTexCoordBack;   \n"
			    + "varying   vec3 vNormal;         \n"
			    + "varying   vec2 vTexCoordFront;  \n"
			    + "varying   vec2 vTexCoordBack;   \n"
			    + "void main(){                    \n"
			    + " vNormal        = normalize(aNormal);                     \n"
			    + " vTexCoordFront = aTexCoordFront;                         \n"
			    + " vTexCoordBack  = aTexCoordBack;                          \n"
			    + " gl_Position    = uMVPMatrix * vec4(aPosition.xyz, 1.0);  \n"
			    + "}  \n" ;

	/**
	 * The sign of the normal's z picks the face: z >= 0 samples the front texture, otherwise the
	 * back. Brightness is 0.3 + 0.7*|z|, so a normal facing the viewer (z = 1) gives full color,
	 * an edge-on one (z = 0) gives 30%, and z = -0.5 gives 65% of the back texture.
	 */
	private final String fragmentShaderCode =
			      "precision mediump float;        \n"
				+ "varying   vec3 vNormal;         \n"
				+ "varying   vec2 vTexCoordFront;  \n"
				+ "varying   vec2 vTexCoordBack;   \n"
		        + "uniform sampler2D uTextureFront;\n"
		        + "uniform sampler2D uTextureBack; \n"
		        + "void main(){                    \n"
		        + " float diffuse = dot(vNormal, vec3(0,0,1));           \n"
		        + " vec4  tcolor;                                        \n"
				+ " if (vNormal.z >= 0.)                                 \n"
		        + "   tcolor  = texture2D(uTextureFront, vTexCoordFront);\n"
		        + " else                                                 \n"
		        + "   tcolor  = texture2D(uTextureBack, vTexCoordBack);  \n"
		        + " gl_FragColor  = (0.3 + 0.7*abs(diffuse)) * tcolor;   \n"
		        + "} \n" ;

	public CurlShader(){ }

	@Override
	protected String getVertexShader(){return vertexShaderCode;}
	@Override
	protected String getFragmentShader(){return fragmentShaderCode;}

	@Override
	public boolean create(Context context)
	{
		// The do/while(false) lets any failing step break to the single return; fail stays true
		// unless every step completes.
		boolean fail = true;

		do{
			if( ! super.create(context))
				break;

			maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
			checkError();
			maNormalHandle = GLES20.glGetAttribLocation(mProgram, "aNormal");
			checkError();
			mTextureCoordFrontHandle = GLES20.glGetAttribLocation(mProgram, "aTexCoordFront");
			checkError();
			mTextureCoordBackHandle  = GLES20.glGetAttribLocation(mProgram, "aTexCoordBack");
			checkError();
			muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
			checkError();
			muTextureFrontHandle = GLES20.glGetUniformLocation(mProgram, "uTextureFront");
			checkError();
			muTextureBackHandle  = GLES20.glGetUniformLocation(mProgram, "uTextureBack" );
			checkError();

			// set tex units
			GLES20.glUniform1i(muTextureFrontHandle, 0);  //! Set the Sampler texture unit to our first texture
			// Unit 1 for the back sampler matches the glActiveTexture(GL_TEXTURE1) bind in
			// drawCurl.
			GLES20.glUniform1i(muTextureBackHandle,  1);

			fail = false;

		}while(false);

		return ! fail;
	}

	public void drawScrImage(ScrImage si)
	{
		// The surface data must be CurlData: another type throws ClassCastException, while null
		// reaches drawCurl's null check.
		if(si != null)
			drawCurl((BookSurfaceGL.CurlData)si.getSurfaceData());
	}

	private void drawCurl(BookSurfaceGL.CurlData ts)
	{
		// Only the front texture is checked for validity before drawing.
		if( ts == null || ! GLES20.glIsTexture(ts.texture_front.texture) )
			return ;

		// Each attribute has its own buffer with stride 0 (tightly packed): 3 floats per vertex
		// for positions and normals, and 2 per vertex for each UV set.
		ts.mBufVertices.position(0);
		GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 0, ts.mBufVertices);
		checkError();
		GLES20.glEnableVertexAttribArray(maPositionHandle);
		checkError();

		ts.mBufNormals.position(0);
		GLES20.glVertexAttribPointer(maNormalHandle, 3, GLES20.GL_FLOAT, false, 0, ts.mBufNormals);
		checkError();
		GLES20.glEnableVertexAttribArray(maNormalHandle);
		checkError();

		ts.mBufTexCoordsFront.position(0);
		GLES20.glVertexAttribPointer(mTextureCoordFrontHandle, 2, GLES20.GL_FLOAT, false, 0, ts.mBufTexCoordsFront);
		checkError();
		GLES20.glEnableVertexAttribArray(mTextureCoordFrontHandle);
		checkError();

		ts.mBufTexCoordsBack.position(0);
		GLES20.glVertexAttribPointer(mTextureCoordBackHandle, 2, GLES20.GL_FLOAT, false, 0, ts.mBufTexCoordsBack);
		checkError();
		GLES20.glEnableVertexAttribArray(mTextureCoordBackHandle);
		checkError();

		// The back texture is bound on unit 1 first; unit 0 is then reactivated, so the front
		// texture lands on unit 0 and unit 0 stays active after the draw.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		checkError();
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ts.texture_back.texture);
		checkError();
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0); //* Must activate texture unit 0 before render
		checkError();
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ts.texture_front.texture);
		checkError();

		// The vertex count is the number of position floats divided by 3. For example, a limit of
		// 60 gives 20 vertices, or 18 strip triangles. The normal and UV buffers must hold at
		// least that many vertices.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, ts.mBufVertices.limit()/3);
		checkError();
	}

}
