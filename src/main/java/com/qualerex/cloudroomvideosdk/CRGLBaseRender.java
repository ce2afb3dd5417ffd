/*
 * Picks a renderer subclass by video format and runs all of its work on one private HandlerThread.
 * Callers can hand in frames and requests from any thread, and each is posted to that thread's
 * Handler. The subclass hooks are called from this queue in the order they were posted.
 * onRenderCreate runs first, each frame update then asks for a render pass, and destroyRender ends
 * the sequence by releasing resources and quitting the thread.
 */
package com.qualerex.cloudroomvideosdk;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.qualerex.cloudroomvideosdk.model.SDK_LOG_LEVEL_DEF;
import com.qualerex.cloudroomvideosdk.model.VIDEO_FORMAT;

/**
 * 渲染基类
 */
@SuppressLint("DefaultLocale")
abstract class CRGLBaseRender implements Handler.Callback
{
    private static final String TAG = "CRGLBaseRender";
    protected VIDEO_FORMAT mFormat = VIDEO_FORMAT.VFMT_UNKNOW;

    private static final int MSG_RENDERER_SURFACE = 0x2;
    private static final int MSG_RENDERER_CLEAR  = 0x3;

    private HandlerThread mRenderThread = null;        //接收渲染请求的线程
    protected Handler     mRenderHandler = null;
    protected SurfaceTexture mSurfaceTexture = null;

    protected static final int NULL_VALUE = -1;

    //按视频格式创建Render类
    static final CRGLBaseRender createRender(VIDEO_FORMAT fmt, SurfaceTexture surfaceTexture)
    {
        CRGLBaseRender render = null;
        // YUV420P and ARGB32 share the frame renderer and H264 gets the decoder renderer; any
        // other format leaves render null, which is logged and handed back to the caller.
        switch (fmt)
        {
            case VFMT_YUV420P:
            case VFMT_ARGB32:
                render = new CRGLFrameRender(fmt, surfaceTexture);
                break;
            case VFMT_H264:
                render = new CRGLH264Render(fmt, surfaceTexture);
                break;
        }
        QualerexVideoSDK.getInstance().writeLog(SDK_LOG_LEVEL_DEF.SDKLEVEL_INFO, "createRender fmt:" + fmt + " render:" + render);
        return render;
    }
    
    public CRGLBaseRender(VIDEO_FORMAT fmt, SurfaceTexture surfaceTexture)
    {
        mSurfaceTexture = surfaceTexture;
        mFormat = fmt;
        mRenderThread = new HandlerThread(TAG);
        mRenderThread.start();
        // The Handler is bound to the new thread's looper with this object as callback, so
        // handleMessage and every posted Runnable run on the render thread.
        mRenderHandler = new Handler(mRenderThread.getLooper(), this);
        // Posted as the first item in the queue, so onRenderCreate runs before any frame, render
        // or destroy work sent later.
        mRenderHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                onRenderCreate();
            }
        });
    }
    
    public HandlerThread getRenderThread()
    {
        return mRenderThread;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case MSG_RENDERER_SURFACE:
                onRendererSurface();
                return true;

            case MSG_RENDERER_CLEAR:
                onClearRender();  //此代码必须在子线程
                // A render pass runs right after the clear, so the surface is rendered again
                // without waiting for a new request.
                onRendererSurface();
                return true;
        }
        return false;
    }

    /**
     * 要求渲染
     */
    protected final void requestRender()
    {
        // Dropping any pending render message first collapses bursts of requests into one pass:
        // ten calls before the thread wakes give one onRendererSurface.
        mRenderHandler.removeMessages(MSG_RENDERER_SURFACE);
        mRenderHandler.sendEmptyMessage(MSG_RENDERER_SURFACE);
    }
    
    /**
     * 清空渲染
     */
    protected final void clearRender()
    {
        // A pending plain render is dropped because the clear message runs a render pass itself.
        mRenderHandler.removeMessages(MSG_RENDERER_SURFACE);
        mRenderHandler.sendEmptyMessage(MSG_RENDERER_CLEAR);
    }

    /**
     * 释放渲染
     */
    protected final void destroyRender()
    {
        mRenderHandler.removeMessages(MSG_RENDERER_SURFACE);
        // Being posted, this runs after any updates already queued; once the looper quits, later
        // posts are not run.
        mRenderHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                onRenderDestroy();
                mRenderThread.quit();
            }
        });
    }
    
    /**
     * 更新宽高
     * @param width
     * @param height
     */
    void onSurfaceChanged(final int width, final int height)
    {
        mRenderHandler.post(new Runnable() {
            @Override
            public void run() {
                GLES20.glViewport(0, 0, width, height);
            }
        });
    }
    
    /**
     * 更新帧数据
     * @param dataBytes
     * @param w
     * @param h
     * @param fmt
     * @param frameTime
     */
    protected final void updateFrame(final byte[] dataBytes, final int w, final int h, final VIDEO_FORMAT fmt, final long frameTime)
    {
        mRenderHandler.post(new Runnable() 
        {
            @Override
            public void run() 
            {
                // The frame is stored on the render thread and the render is requested from there,
                // so subclass frame state is read and written on that one thread.
                onUpdateRenderFrame(dataBytes, w, h, frameTime);
                requestRender();
            }
        });
    }
    
    //创建渲染
    protected abstract void onRenderCreate();
    
    //更新帧数据
    protected abstract void onUpdateRenderFrame(byte[] data, int w, int h, long frameTime);
    
    //渲染Surface回调
    protected abstract void onRendererSurface();

    //清空
    protected abstract void onClearRender();

    //结束渲染
    protected abstract void onRenderDestroy();
}
