/*
 * Renders video frames onto a SurfaceTexture through its own EGL display, context and window
 * surface, using OpenGL ES 2. onRenderCreate sets up EGL, then a CRGLYUVProgram or CRGLRGBProgram
 * chosen by the format. onUpdateRenderFrame hands frames to that program; onRendererSurface clears
 * to black, draws and swaps; onClearRender drops the frame; onRenderDestroy frees the program and
 * EGL. When setup fails, the later hooks find mEglReady false or mGLProgram null and do nothing.
 */
package com.qualerex.cloudroomvideosdk;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import com.qualerex.cloudroomvideosdk.model.SDK_LOG_LEVEL_DEF;
import com.qualerex.cloudroomvideosdk.model.VIDEO_FORMAT;

/**
 * YUV420P/ARGB32帧渲染（EGL + OpenGL ES2）
 */
@SuppressLint("DefaultLocale")
class CRGLFrameRender extends CRGLBaseRender
{
    private static final String TAG = "CRGLFrameRender";

    // No initialisers: onRenderCreate may set these on the render thread before the constructor
    // returns, and an initialiser would run after it.
    private EGLDisplay mEglDisplay;
    private EGLContext mEglContext;
    private EGLSurface mEglSurface;
    private boolean    mEglReady;

    /**
     * Null when the format is unsupported or EGL setup failed.
     */
    private CRGLProgram mGLProgram;

    public CRGLFrameRender(VIDEO_FORMAT fmt, SurfaceTexture surfaceTexture)
    {
        super(fmt, surfaceTexture);
    }

    @Override
    protected void onRenderCreate()
    {
        try
        {
            // Throwable is caught, not just Exception, so errors as well as exceptions leave
            // mEglReady false instead of propagating.
            mEglReady = initEGL();
        }
        catch (Throwable e)
        {
            writeLog("initEGL exception:" + e);
            mEglReady = false;
        }

        // EGL失败时释放已创建的部分，渲染保持空闲
        if (!mEglReady)
        {
            releaseEGL();
            return;
        }

        try
        {
            // Unsupported formats give null, which leaves only the black clear on each draw.
            mGLProgram = createProgram(mFormat);
            if (mGLProgram != null)
            {
                mGLProgram.initProgram();
            }
        }
        catch (Exception e)
        {
            writeLog("initProgram exception:" + e);
        }
    }

    @Override
    protected void onUpdateRenderFrame(byte[] data, int w, int h, long frameTime)
    {
        if (mGLProgram != null)
        {
            // Only copies the frame into the program; it reaches the screen on the next
            // onRendererSurface.
            mGLProgram.updateFrame(data, w, h);
        }
    }

    @Override
    protected void onRendererSurface()
    {
        if (!mEglReady)
        {
            return;
        }

        try
        {
            // 先清成黑色，有帧数据时再绘制
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            // The clear runs before drawFrame, so a frame that drawFrame skips still shows as
            // black.
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (mGLProgram != null)
            {
                mGLProgram.drawFrame();
            }
            // The swap is what shows the drawn frame on the SurfaceTexture; a failure is logged,
            // and the next call tries again.
            if (!EGL14.eglSwapBuffers(mEglDisplay, mEglSurface))
            {
                writeLog("eglSwapBuffers failed, error:" + EGL14.eglGetError());
            }
        }
        catch (Exception e)
        {
            writeLog("onRendererSurface exception:" + e);
        }
    }

    @Override
    protected void onClearRender()
    {
        // 丢弃帧数据，下一次绘制为黑色
        if (mGLProgram != null)
        {
            // After clearBuffer the program has no frame, so drawFrame returns early and only the
            // black clear is shown.
            mGLProgram.clearBuffer();
        }
    }

    @Override
    protected void onRenderDestroy()
    {
        if (mGLProgram != null)
        {
            try
            {
                // GL对象需在EGL上下文有效时释放
                if (mEglReady)
                {
                    mGLProgram.uninitProgram();
                }
            }
            catch (Exception e)
            {
                writeLog("uninitProgram exception:" + e);
            }
            mGLProgram = null;
        }
        // EGL is released last, after the program, because the program's GL objects belong to this
        // context.
        releaseEGL();
    }

    //按格式创建OpenGL程序
    private static CRGLProgram createProgram(VIDEO_FORMAT fmt)
    {
        // Only YUV420P and ARGB32 have programs; any other format is logged and gives null.
        switch (fmt)
        {
            case VFMT_YUV420P:
                return new CRGLYUVProgram();
            case VFMT_ARGB32:
                return new CRGLRGBProgram();
            default:
                writeLog("createProgram unsupported fmt:" + fmt);
                return null;
        }
    }

    /**
     * 初始化EGL，成功返回true
     */
    private boolean initEGL()
    {
        // Each failure below returns false, and onRenderCreate then calls releaseEGL to free
        // whatever was made before it.
        if (mSurfaceTexture == null)
        {
            writeLog("initEGL surfaceTexture is null");
            return false;
        }

        mEglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (mEglDisplay == null || mEglDisplay == EGL14.EGL_NO_DISPLAY)
        {
            // Nulling the handle that failed keeps releaseEGL from calling EGL with it.
            mEglDisplay = null;
            writeLog("eglGetDisplay failed, error:" + EGL14.eglGetError());
            return false;
        }

        int[] version = new int[2];
        // The major version is written to version[0] and the minor version to version[1].
        if (!EGL14.eglInitialize(mEglDisplay, version, 0, version, 1))
        {
            mEglDisplay = null;
            writeLog("eglInitialize failed, error:" + EGL14.eglGetError());
            return false;
        }

        // RGBA8888 + ES2
        int[] configAttribs =
            {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
            };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // At most one matching config is requested; success also needs a non-zero count and a
        // non-null entry.
        if (!EGL14.eglChooseConfig(mEglDisplay, configAttribs, 0, configs, 0, configs.length, numConfigs, 0)
                || numConfigs[0] <= 0 || configs[0] == null)
        {
            writeLog("eglChooseConfig failed, error:" + EGL14.eglGetError());
            return false;
        }

        int[] contextAttribs = { EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE };
        mEglContext = EGL14.eglCreateContext(mEglDisplay, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        if (mEglContext == null || mEglContext == EGL14.EGL_NO_CONTEXT)
        {
            mEglContext = null;
            writeLog("eglCreateContext failed, error:" + EGL14.eglGetError());
            return false;
        }

        int[] surfaceAttribs = { EGL14.EGL_NONE };
        // The window surface targets the SurfaceTexture passed to the constructor, so frames drawn
        // here appear on it.
        mEglSurface = EGL14.eglCreateWindowSurface(mEglDisplay, configs[0], mSurfaceTexture, surfaceAttribs, 0);
        if (mEglSurface == null || mEglSurface == EGL14.EGL_NO_SURFACE)
        {
            mEglSurface = null;
            writeLog("eglCreateWindowSurface failed, error:" + EGL14.eglGetError());
            return false;
        }

        // If making the context current fails, the surface and context already exist, and
        // releaseEGL destroys them.
        if (!EGL14.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, mEglContext))
        {
            writeLog("eglMakeCurrent failed, error:" + EGL14.eglGetError());
            return false;
        }
        return true;
    }

    /**
     * 释放EGL
     */
    private void releaseEGL()
    {
        // Cleared first so that no hook draws while teardown is under way, even if a call below
        // throws.
        mEglReady = false;
        try
        {
            if (mEglDisplay != null)
            {
                // The context is made not current before the surface and context are destroyed, so
                // they can be freed.
                EGL14.eglMakeCurrent(mEglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (mEglSurface != null)
                {
                    EGL14.eglDestroySurface(mEglDisplay, mEglSurface);
                }
                if (mEglContext != null)
                {
                    EGL14.eglDestroyContext(mEglDisplay, mEglContext);
                }
                EGL14.eglTerminate(mEglDisplay);
            }
        }
        catch (Throwable e)
        {
            writeLog("releaseEGL exception:" + e);
        }
        // The fields are nulled even after an exception, so a second releaseEGL does nothing.
        mEglSurface = null;
        mEglContext = null;
        mEglDisplay = null;
    }

    private static void writeLog(String log)
    {
        // The message always goes to logcat first, so it is kept even if the SDK log call fails.
        Log.e(TAG, log);
        // 日志失败（如native库未加载）不能影响渲染线程
        try
        {
            QualerexVideoSDK.getInstance().writeLog(SDK_LOG_LEVEL_DEF.SDKLEVEL_ERR, TAG + " " + log);
        }
        catch (Throwable e)
        {
        }
    }
}
