package com.qualerex.cloudroomvideosdk;

import android.opengl.GLES20;

import com.qualerex.cloudroomvideosdk.model.SDK_LOG_LEVEL_DEF;
import com.qualerex.cloudroomvideosdk.model.VIDEO_FORMAT;

import java.nio.ByteBuffer;

/**
 * YUV420P(I420)渲染程序
 */
class CRGLYUVProgram extends CRGLProgram
{
    private static final String TAG = "CRGLYUVProgram";

    private static final String VERTEX_SHADER =
            "attribute vec4 vPosition;\n" +
            "attribute vec2 a_texCoord;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "    gl_Position = vPosition;\n" +
            "    tc = a_texCoord;\n" +
            "}\n";

    // YUV转RGB（BT.601）
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D tex_y;\n" +
            "uniform sampler2D tex_u;\n" +
            "uniform sampler2D tex_v;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "    float y = texture2D(tex_y, tc).r;\n" +
            "    float u = texture2D(tex_u, tc).r - 0.5;\n" +
            "    float v = texture2D(tex_v, tc).r - 0.5;\n" +
            "    float r = y + 1.402 * v;\n" +
            "    float g = y - 0.344 * u - 0.714 * v;\n" +
            "    float b = y + 1.772 * u;\n" +
            "    gl_FragColor = vec4(r, g, b, 1.0);\n" +
            "}\n";

    private int mYHandle = NULL_VALUE;
    private int mUHandle = NULL_VALUE;
    private int mVHandle = NULL_VALUE;

    // 包装mShowBytes，供glTexImage2D读取
    private ByteBuffer mFrameBuffer = null;

    CRGLYUVProgram()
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
        mYHandle = GLES20.glGetUniformLocation(mProgram, "tex_y");
        mUHandle = GLES20.glGetUniformLocation(mProgram, "tex_u");
        mVHandle = GLES20.glGetUniformLocation(mProgram, "tex_v");
        checkGlError("glGetUniformLocation");

        // Y、U、V三个纹理
        mTextureIds = new int[3];
        GLES20.glGenTextures(3, mTextureIds, 0);
        checkGlError("glGenTextures");

        // U/V平面宽度(w/2)不一定是4的倍数，按1字节对齐上传
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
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
        // I420: Y平面w*h，之后U、V平面各(w/2)*(h/2)
        int size = w * h + 2 * (w / 2) * (h / 2);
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

        int ySize = mVideoWidth * mVideoHeight;
        int uvWidth = mVideoWidth / 2;
        int uvHeight = mVideoHeight / 2;
        int uvSize = uvWidth * uvHeight;
        updateTexture(GLES20.GL_TEXTURE0, mTextureIds[0], mFrameBuffer, 0, GLES20.GL_LUMINANCE, mVideoWidth, mVideoHeight);
        updateTexture(GLES20.GL_TEXTURE1, mTextureIds[1], mFrameBuffer, ySize, GLES20.GL_LUMINANCE, uvWidth, uvHeight);
        updateTexture(GLES20.GL_TEXTURE2, mTextureIds[2], mFrameBuffer, ySize + uvSize, GLES20.GL_LUMINANCE, uvWidth, uvHeight);
        GLES20.glUniform1i(mYHandle, 0);
        GLES20.glUniform1i(mUHandle, 1);
        GLES20.glUniform1i(mVHandle, 2);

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
        return VIDEO_FORMAT.VFMT_YUV420P;
    }
}
