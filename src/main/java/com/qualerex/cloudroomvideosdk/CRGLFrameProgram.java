/*
 * Draws one video frame as a full-screen quad whose fragment shader samples one texture per
 * sampler name. initProgram compiles the shaders, looks up attribute and sampler locations and
 * generates one texture per sampler. updateFrame copies a frame into mShowBytes, and drawFrame has
 * the subclass upload textures, binds sampler i to unit i and draws. Subclasses supply the
 * fragment shader, the sampler names, frameSize and uploadTextures.
 */
package com.qualerex.cloudroomvideosdk;

import android.opengl.GLES20;

import com.qualerex.cloudroomvideosdk.model.SDK_LOG_LEVEL_DEF;

import java.nio.ByteBuffer;

/**
 * 帧渲染程序基类：一个全屏四边形，片元着色器从若干纹理采样；子类给出着色器、帧大小和纹理上传
 */
abstract class CRGLFrameProgram extends CRGLProgram
{
    private static final String TAG = "CRGLFrameProgram";

    private static final String VERTEX_SHADER =
            "attribute vec4 vPosition;\n" +
            "attribute vec2 a_texCoord;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "    gl_Position = vPosition;\n" +
            "    tc = a_texCoord;\n" +
            "}\n";

    // 片元着色器里的纹理名，依次对应GL_TEXTURE0、GL_TEXTURE1...
    private final String[] mSamplers;
    private final String mFragmentShader;
    /**
     * Filled by initProgram with one location per sampler name, in the same order as mSamplers.
     */
    private int[] mSamplerHandles = null;

    // 包装mShowBytes，供glTexImage2D读取
    protected ByteBuffer mFrameBuffer = null;

    CRGLFrameProgram(String fragmentShader, String... samplers)
    {
        super();
        mFragmentShader = fragmentShader;
        mSamplers = samplers;
    }

    //一帧数据的字节数
    protected abstract int frameSize(int w, int h);

    //上传当前帧的各个纹理
    protected abstract void uploadTextures();

    @Override
    protected void initProgram()
    {
        mProgram = createProgram(VERTEX_SHADER, mFragmentShader);
        // On failure no handles or textures are created, and drawFrame skips drawing because
        // mProgram is not positive.
        if (mProgram <= 0)
        {
            QualerexVideoSDK.getInstance().writeLog(SDK_LOG_LEVEL_DEF.SDKLEVEL_ERR, TAG + " createProgram failed");
            return;
        }

        mPositionHandle = GLES20.glGetAttribLocation(mProgram, "vPosition");
        checkGlError("glGetAttribLocation vPosition");
        mCoordHandle = GLES20.glGetAttribLocation(mProgram, "a_texCoord");
        checkGlError("glGetAttribLocation a_texCoord");
        mSamplerHandles = new int[mSamplers.length];
        for (int i = 0; i < mSamplers.length; i++)
        {
            mSamplerHandles[i] = GLES20.glGetUniformLocation(mProgram, mSamplers[i]);
        }
        checkGlError("glGetUniformLocation");

        // One texture per sampler, so mTextureIds[i] pairs with mSamplers[i].
        mTextureIds = new int[mSamplers.length];
        GLES20.glGenTextures(mSamplers.length, mTextureIds, 0);
        checkGlError("glGenTextures");

        // 平面宽度不一定是4的倍数，按1字节对齐上传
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
        // Frames shorter than frameSize are rejected; longer ones are accepted, and only their
        // first size bytes are copied.
        int size = frameSize(w, h);
        if (dataBytes.length < size)
        {
            QualerexVideoSDK.getInstance().writeLog(SDK_LOG_LEVEL_DEF.SDKLEVEL_WARN,
                    TAG + " updateFrame data too short:" + dataBytes.length + " " + w + "x" + h);
            return;
        }

        // 大小不变时复用数组
        if (mShowBytes == null || mShowBytes.length != size)
        {
            // A new array and wrapping buffer are made only when the size changes, for example
            // when a 640x480 stream switches to 1280x720; mFrameBuffer always wraps the current
            // mShowBytes.
            mShowBytes = new byte[size];
            mFrameBuffer = ByteBuffer.wrap(mShowBytes);
        }
        System.arraycopy(dataBytes, 0, mShowBytes, 0, size);
        // Width and height are stored after the copy, so uploadTextures sees the size that matches
        // mShowBytes.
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

        // Textures are uploaded on every draw, even when the frame has not changed since the last
        // one.
        uploadTextures();
        for (int i = 0; i < mSamplerHandles.length; i++)
        {
            // Sampler i reads texture unit i, matching the GL_TEXTURE0 plus i units the subclasses
            // upload to.
            GLES20.glUniform1i(mSamplerHandles[i], i);
        }

        // 每个顶点2个float，步长8字节
        mVerticeBuffer.position(0);
        GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 8, mVerticeBuffer);
        GLES20.glEnableVertexAttribArray(mPositionHandle);
        mCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(mCoordHandle, 2, GLES20.GL_FLOAT, false, 8, mCoordBuffer);
        GLES20.glEnableVertexAttribArray(mCoordHandle);

        // Four vertices drawn as a triangle strip form the two triangles of the quad.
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
}
