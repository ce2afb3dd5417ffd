package com.qualerex.cloudroomvideosdk;

import android.opengl.GLES20;

import com.qualerex.cloudroomvideosdk.model.SDK_LOG_LEVEL_DEF;
import com.qualerex.cloudroomvideosdk.model.VIDEO_FORMAT;

import java.nio.ByteBuffer;

/**
 * ARGB32渲染程序
 */
class CRGLRGBProgram extends CRGLProgram
{
    private static final String TAG = "CRGLRGBProgram";

    private static final String VERTEX_SHADER =
            "attribute vec4 vPosition;\n" +
            "attribute vec2 a_texCoord;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "    gl_Position = vPosition;\n" +
            "    tc = a_texCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D tex_rgb;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(tex_rgb, tc);\n" +
            "}\n";

    private int mRGBHandle = NULL_VALUE;

    // 包装mShowBytes，供glTexImage2D读取
    private ByteBuffer mFrameBuffer = null;

    CRGLRGBProgram()
    {
        super();
    }

    @Override
    protected void initProgram()
    {
        mProgram = createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        if (mProgram <= 0)
        {
            QualerexVideoSDK.getInstance().writeLog(SDK_LOG_LEVEL_DEF.SDKLEVEL_ERR, TAG + " createProgram failed");
            return;
        }

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        checkGlError("glGetAttribLocation vPosition");
        mCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texCoord");
        checkGlError("glGetAttribLocation a_texCoord");
        mRGBHandle = GLES20.glGetUniformLocation(mProgram, "tex_rgb");
        checkGlError("glGetUniformLocation");

        // 一个RGBA纹理
        mTextureIds = new int[1];
        GLES20.glGenTextures(1, mTextureIds, 0);
        checkGlError("glGenTextures");
    }

    @Override
    protected void uninitProgram()
    {
        release();
        mFrameBuffer = null;
    }

    @Override
    protected void updateFrame(final byte[] dataBytes, final int w, final int h)
    {
        if (dataBytes == null || w <= 0 || h <= 0)
        {
            return;
        }
        // 每像素4字节
        int size = w * h * 4;
        if (dataBytes.length < size)
        {
            QualerexVideoSDK.getInstance().writeLog(SDK_LOG_LEVEL_DEF.SDKLEVEL_WARN,
                    TAG + " updateFrame data too short:" + dataBytes.length + " " + w + "x" + h);
            return;
        }

        // 大小不变时复用数组
        if (mShowBytes == null || mShowBytes.length != size)
        {
            mShowBytes = new byte[size];
            mFrameBuffer = ByteBuffer.wrap(mShowBytes);
        }
        System.arraycopy(dataBytes, 0, mShowBytes, 0, size);
        mVideoWidth = w;
        mVideoHeight = h;
    }

    @Override
    protected void drawFrame()
    {
        // 没有帧数据或程序无效时不绘制
        if (mProgram <= 0 || mTextureIds == null || mShowBytes == null || mFrameBuffer == null)
        {
            return;
        }

        GLES20.glUseProgram(mProgram);
        checkGlError("glUseProgram");

        updateTexture(GLES20.GL_TEXTURE0, mTextureIds[0], mFrameBuffer, 0, GLES20.GL_RGBA, mVideoWidth, mVideoHeight);
        GLES20.glUniform1i(mRGBHandle, 0);

        // 每个顶点2个float，步长8字节
        mVerticeBuffer.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 8, mVerticeBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        mCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(mCoordHandle, 2, GLES20.GL_FLOAT, false, 8, mCoordBuffer);
        GLES20.glEnableVertexAttribArray(mCoordHandle);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        checkGlError("glDrawArrays");

        GLES20.glDisableVertexAttribArray(mPositionHandle);
        GLES20.glDisableVertexAttribArray(mCoordHandle);
    }

    @Override
    protected void clearBuffer()
    {
        mShowBytes = null;
        mFrameBuffer = null;
    }

    @Override
    protected VIDEO_FORMAT getFormat()
    {
        return VIDEO_FORMAT.VFMT_ARGB32;
    }
}
