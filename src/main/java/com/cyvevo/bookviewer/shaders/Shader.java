/*
 * Compiling and linking are done stage by stage, and each failure logs the driver's info log,
 * deletes what was made so far and returns false. A successful create() leaves the new program
 * current, and release() deletes it and resets the handle so a later create() starts afresh.
 */
package com.cyvevo.bookviewer.shaders;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLES20;

import com.cyvevo.books.Log;
import com.cyvevo.bookviewer.BookSurfaceGL;

/**
 * A GL ES 2 program built from the vertex and fragment sources of a subclass. create() compiles
 * and links it on the GL thread; use() makes it current with the model-view-projection matrix.
 */
@TargetApi(8)
public abstract class Shader
{
	private static final String TAG = "Shader";
	protected int mProgram;
	/**
	 * use() uploads the matrix to this uniform location; it stays 0 unless a subclass assigns it.
	 */
	protected int muMVPMatrixHandle;

	protected abstract String getVertexShader();
	protected abstract String getFragmentShader();

	public boolean create(Context context)
	{
		int vs = loadShader(GLES20.GL_VERTEX_SHADER, getVertexShader());
		int fs = loadShader(GLES20.GL_FRAGMENT_SHADER, getFragmentShader());
		// glDeleteShader silently ignores a handle of 0, so both handles can be deleted even when
		// only one stage failed to compile.
		if (vs == 0 || fs == 0) {
			GLES20.glDeleteShader(vs);
			GLES20.glDeleteShader(fs);
			return false;
		}
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, vs);
		checkError();
		GLES20.glAttachShader(mProgram, fs);
		checkError();
		GLES20.glLinkProgram(mProgram);
		int[] status = new int[1];
		GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, status, 0);
		// A link failure resets mProgram to 0, so use() and release() do not touch the deleted
		// program.
		if (status[0] != GLES20.GL_TRUE) {
			Log.e(TAG, "Program not linked: %s", GLES20.glGetProgramInfoLog(mProgram));
			GLES20.glDeleteProgram(mProgram);
			GLES20.glDeleteShader(vs);
			GLES20.glDeleteShader(fs);
			mProgram = 0;
			return false;
		}
		GLES20.glUseProgram(mProgram);
		return true;
	}

	public void use(float[] mvp_matrix)
	{
		GLES20.glUseProgram(mProgram);
		checkError();
		GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mvp_matrix, 0);
		checkError();
	}

	public void release()
	{
		// Resetting the handle to 0 makes a second release() do nothing.
		if (mProgram != 0) {
			GLES20.glDeleteProgram(mProgram);
			mProgram = 0;
		}
	}

	protected static void checkError()
	{
		BookSurfaceGL.checkError();
	}

	private static int loadShader(int type, String code)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, code);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] != GLES20.GL_TRUE) {
			// The info log is read before the shader is deleted, because it cannot be read from a
			// deleted shader.
			Log.e(TAG, "Shader not compiled: %s", GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}
}
