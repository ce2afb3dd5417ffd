/*
 * Renders ARGB32 frames by uploading the whole frame as one RGBA texture, which the fragment
 * shader samples unchanged.
 */
package com.qualerex.cloudroomvideosdk;

import android.opengl.GLES20;

import com.qualerex.cloudroomvideosdk.model.VIDEO_FORMAT;

/**
 * ARGB32渲染程序：一个RGBA纹理
 */
class CRGLRGBProgram extends CRGLFrameProgram
{
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D tex_rgb;\n" +
            "varying vec2 tc;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(tex_rgb, tc);\n" +
            "}\n";

    CRGLRGBProgram()
    {
        super(FRAGMENT_SHADER, "tex_rgb");
    }

    // 每像素4字节
    @Override
    protected int frameSize(int w, int h)
    {
        // A 640x480 frame needs 640*480*4 = 1228800 bytes; shorter data is rejected by
        // updateFrame.
        return w * h * 4;
    }

    @Override
    protected void uploadTextures()
    {
        // With offset 0 and GL_RGBA, the bytes go to the texture in memory order, as one texture
        // on unit 0.
        updateTexture(GLES20.GL_TEXTURE0, mTextureIds[0], mFrameBuffer, 0, GLES20.GL_RGBA, mVideoWidth, mVideoHeight);
    }

    @Override
    protected VIDEO_FORMAT getFormat()
    {
        return VIDEO_FORMAT.VFMT_ARGB32;
    }
}
