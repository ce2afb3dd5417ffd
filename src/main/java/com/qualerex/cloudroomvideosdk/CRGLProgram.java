/*
 * Holds the shared OpenGL ES 2.0 plumbing for a textured quad: compiling and linking shaders,
 * uploading texture planes, placing the quad's vertices and freeing everything again. The
 * constructor fills two native-order direct buffers, one with four vertex positions and one with
 * matching texture coordinates. setCoordinates rewrites the positions in place. Subclasses supply
 * initialisation, drawing and clearing through the abstract hooks. release deletes textures,
 * shaders and the program held in mProgram, then drops both buffers.
 */
package com.qualerex.cloudroomvideosdk;

import android.annotation.SuppressLint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.qualerex.cloudroomvideosdk.model.SDK_LOG_LEVEL_DEF;
import com.qualerex.cloudroomvideosdk.model.VIDEO_FORMAT;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL渲染基类
 */
@SuppressLint("DefaultLocale")
abstract class CRGLProgram
{
    private static final String TAG = "CRGLProgram";

    private static final float[] DEFAULT_VERTEX_VERTICES =
        {
            -1.0f,  -1.0f, 
            1.0f,   -1.0f,
            -1.0f,  1.0f,
            1.0f,   1.0f, 
        };
        
    /**
     * Texture V runs opposite to vertex Y: the bottom-left vertex (-1,-1) samples (0,1), so the
     * first uploaded row, at t=0, lands at the top of the quad (y=1).
     */
    private static final float[] DEFAULT_TEXTURE_VERTICES =
        {   
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
        };
    
    /**
     * Marks a handle or size as unset.
     */
    protected static final int NULL_VALUE = -1;
    protected int mVideoWidth 	= NULL_VALUE;
    protected int mVideoHeight 	= NULL_VALUE;
    protected int mPositionHandle = NULL_VALUE;
    protected int mProgram = NULL_VALUE;
    protected int mCoordHandle = NULL_VALUE;
    protected int mVertexShader = NULL_VALUE;
    protected int mPixelShader = NULL_VALUE;
    protected byte[]           mShowBytes     = null;
    /**
     * Texture names owned here and deleted by clearTextures.
     */
    protected int[]            mTextureIds    = null;

    protected ByteBuffer       mCoordBuffer   = null;
    protected ByteBuffer       mVerticeBuffer = null;
    
    CRGLProgram()
    {
	    mVerticeBuffer = createDirectBuffer(DEFAULT_VERTEX_VERTICES);
	    mCoordBuffer = createDirectBuffer(DEFAULT_TEXTURE_VERTICES);
    }
    
    /**
     * 创建OpenGL程序
     */
    protected int createProgram(String pVertexSource, String pFragmentSource)
    {
        // The shader handles are kept in fields so release can delete them later.
        mVertexShader = loadShader(GLES20.GL_VERTEX_SHADER, pVertexSource);
        mPixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER, pFragmentSource);
        int program = GLES20.glCreateProgram();
        if (program != 0)
        {
            GLES20.glAttachShader(program, mVertexShader);
            checkGlError("glAttachShader");
            GLES20.glAttachShader(program, mPixelShader);
            checkGlError("glAttachShader");
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // On link failure the info log is written, the program deleted and 0 returned, the
            // same value glCreateProgram gives on failure; the result is not stored in mProgram
            // here.
            if (linkStatus[0] != GLES20.GL_TRUE)
            {
                Log.e(TAG, "Could not link program: ", null);
                Log.e(TAG, GLES20.glGetProgramInfoLog(program), null); 
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }
    
    private static ByteBuffer createDirectBuffer(float[] vertices) 
    {
        // Four bytes per float, so 8 coordinates take 32 bytes; GL reads client memory in native
        // byte order.
        ByteBuffer buffer = ByteBuffer.allocateDirect(vertices.length * 4);
        buffer.order(ByteOrder.nativeOrder());
        buffer.asFloatBuffer().put(vertices);
        buffer.position(0);
        return buffer;
    }

    /**
     * 加载着色器
     */
    protected static int loadShader(int shaderType, String source) 
    {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) 
        {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // On compile failure the info log is written and the shader deleted, so callers get 0,
            // as they also do when creation fails.
            if (compiled[0] == 0) 
            {
                Log.e(TAG, "Could not compile shader " + shaderType + ":", null);
                Log.e(TAG, GLES20.glGetShaderInfoLog(shader), null);
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    //更新帧数据
    protected abstract void updateFrame(final byte[] dataBytes, final int w, final int h);

    protected void updateTexture(int textureUnit, int textureId, Buffer buffer, int offset, int format, int width, int height)
    {
        if(buffer == null)
        {
            return ;
        }
        try
        {
            // The offset picks where this plane starts in the buffer, so one buffer can feed
            // several textures.
            buffer.position(offset);
            GLES20.glActiveTexture(textureUnit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            checkGlError("glBindTexture");
            // format is used as both the internal format and the pixel format, so each call uploads
            // one plane with the format the caller picks.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, buffer);
            checkGlError("glTexImage2D");
            // Linear filtering and edge clamping are set on each upload, for the texture bound
            // above.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * 更新顶点坐标（x, y）
     * (x1, y1) (x2, y1)
     * (x1, y2) (x2, y2)
     */
    protected void setCoordinates(float x1, float y1, float x2, float y2)
    {
            // The float view shares storage with mVerticeBuffer and absolute puts leave positions
            // alone; for example (-0.5, -1, 0.5, 1) narrows the quad to the middle half of the
            // width.
            FloatBuffer vertices = mVerticeBuffer.asFloatBuffer();
            vertices.put(0, x1);
            vertices.put(1, y1);
            vertices.put(2, x2);
            vertices.put(3, y1);
            vertices.put(4, x1);
            vertices.put(5, y2);
            vertices.put(6, x2);
            vertices.put(7, y2);
            mVerticeBuffer.position(0);
    }

    protected void clearTextures()
    {
        if (mTextureIds != null)
        {
            // All names are deleted in one call, and nulling the array makes a second call do
            // nothing.
            GLES20.glDeleteTextures(mTextureIds.length, mTextureIds, 0);
        }
        mTextureIds = null;
    }

    protected static void checkGlError(String op) 
    {
        int error;
        // glGetError returns one stored flag per call, so the loop drains them all; errors are
        // only logged, never thrown.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) 
        {
            QualerexVideoSDK.getInstance().writeLog(SDK_LOG_LEVEL_DEF.SDKLEVEL_WARN, 
                    "checkGlError option:" + op + ": glError " + error + " ErrorString:" + GLUtils.getEGLErrorString(error));
        }
    }

    /**
     * 释放OpenGL程序
     */
    protected void release()
    {
        clearTextures();
	    // Each handle goes back to NULL_VALUE once deleted, so a second release skips these GL
	    // calls; the program test uses > 0 because 0 is the failure value.
	    if (mVertexShader >= 0)
	    {
	        GLES20.glDeleteShader(mVertexShader);
	        mVertexShader = NULL_VALUE;
	    }
	    
	    if (mPixelShader >= 0)
	    {
	        GLES20.glDeleteShader(mPixelShader);  
	        mPixelShader = NULL_VALUE;
	    }
	    
	    if (mProgram > 0)
	    {
	        GLES20.glDeleteProgram(mProgram); 
	        mProgram = NULL_VALUE;
	    }
	    
	    if (mCoordBuffer != null)
	    {
	    	mCoordBuffer.clear();
	    	mCoordBuffer = null;
	    }
		
	    if (mVerticeBuffer != null)	
	    {
	    	mVerticeBuffer.clear();
	    	mVerticeBuffer = null;
	    }
        mShowBytes = null;
    }
    
    //初始化程序
    protected abstract void initProgram();
    
    //卸载程序
    protected abstract void uninitProgram();
    
    //绘制图像
    protected abstract void drawFrame();
    
    //清空图像数据
    protected abstract void clearBuffer();
    
    protected abstract VIDEO_FORMAT getFormat();
}
