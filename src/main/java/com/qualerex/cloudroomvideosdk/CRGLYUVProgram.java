/*
 * Renders I420 frames from one buffer as three single-channel textures: Y at full size, and U and
 * V at half width and height. The fragment shader converts them to RGB per pixel.
 */
package com.qualerex.cloudroomvideosdk;

import android.opengl.GLES20;

import com.qualerex.cloudroomvideosdk.model.VIDEO_FORMAT;

/**
 * YUV420P(I420)渲染程序：Y、U、V三个亮度纹理
 */
class CRGLYUVProgram extends CRGLFrameProgram
{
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

    CRGLYUVProgram()
    {
        super(FRAGMENT_SHADER, "tex_y", "tex_u", "tex_v");
    }

    // I420: Y平面w*h，之后U、V平面各(w/2)*(h/2)
    @Override
    protected int frameSize(int w, int h)
    {
        // The halves round down, so 640x480 gives 307200 + 2*320*240 = 460800 bytes, and 5x3 gives
        // 15 + 2*2*1 = 19.
        return w * h + 2 * (w / 2) * (h / 2);
    }

    @Override
    protected void uploadTextures()
    {
        // The U plane starts right after the Y plane and the V plane right after U, so their
        // offsets are ySize and ySize + uvSize.
        int ySize = mVideoWidth * mVideoHeight;
        int uvWidth = mVideoWidth / 2;
        int uvHeight = mVideoHeight / 2;
        int uvSize = uvWidth * uvHeight;
        // GL_LUMINANCE copies each byte into r, g and b, so the shader's .r reads it.
        updateTexture(GLES20.GL_TEXTURE0, mTextureIds[0], mFrameBuffer, 0, GLES20.GL_LUMINANCE, mVideoWidth, mVideoHeight);
        updateTexture(GLES20.GL_TEXTURE1, mTextureIds[1], mFrameBuffer, ySize, GLES20.GL_LUMINANCE, uvWidth, uvHeight);
        updateTexture(GLES20.GL_TEXTURE2, mTextureIds[2], mFrameBuffer, ySize + uvSize, GLES20.GL_LUMINANCE, uvWidth, uvHeight);
    }

    @Override
    protected VIDEO_FORMAT getFormat()
    {
        return VIDEO_FORMAT.VFMT_YUV420P;
    }
}
