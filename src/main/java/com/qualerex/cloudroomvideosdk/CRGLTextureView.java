/*
 * Shows decoded video frames inside a black RelativeLayout that holds one TextureView child, and
 * sizes and centers that child to match the chosen scale mode. Frames arrive through update(),
 * which records their size and time, relays out the child when the size changes, and passes pixels
 * to a CRGLBaseRender. That renderer is only built after the listener callbacks have stored a
 * SurfaceTexture. Subclasses supply clearMessage() for clear() and getDrawingImg() for the
 * snapshot methods, which turn the current image into a file or a Base64 string.
 */
package com.qualerex.cloudroomvideosdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.qualerex.cloudroomvideosdk.model.ScreenShareImg;
import com.qualerex.cloudroomvideosdk.model.VIDEO_FORMAT;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

abstract class CRGLTextureView extends RelativeLayout implements TextureView.SurfaceTextureListener
{
    private static final String TAG = "CRGLTextureView";

    protected static final int MSG_REV_PIC_DATA = 0x14;

    private CRGLBaseRender mGLFrameRender = null;
    private SurfaceTexture mSurfaceTexture = null;

    protected int mCacheFrameCount = 0;
    /**
     * SCALE_TYPE_CENTERINSIDE keeps the whole frame visible with black bars, SCALE_TYPE_CENTERCROP
     * lets the child extend past this view's bounds so no bars remain, and SCALE_TYPE_FITXY skips
     * the aspect branch in updateTextureViewSize, so the child fills the parent.
     */
    public final static int SCALE_TYPE_CENTERINSIDE = 0;
    public final static int SCALE_TYPE_CENTERCROP = 1;
    public final static int SCALE_TYPE_FITXY = 2;
    private int mScaleType = SCALE_TYPE_CENTERINSIDE;

    /**
     * These stay zero until the first update() and go back to zero in clear(); layout and
     * isPicEmpty read them.
     */
    private int mPicFrameWidth = 0;
    private int mPicFrameHeight = 0;
    private long mPicFrameTime = 0;

    private TextureView mTextureView = null;

    public CRGLTextureView(Context context)
    {
        super(context);
        init();
    }

    public CRGLTextureView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public CRGLTextureView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    @SuppressLint("NewApi")
    public CRGLTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * Called by every constructor and again by resetTextureView, so each call adds a new full-size
     * TextureView and registers this view as its listener.
     */
    private void init()
    {
        setBackgroundResource(android.R.color.black);
        setGravity(Gravity.CENTER);

        mTextureView = new TextureView(getContext());
        this.addView(mTextureView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        mTextureView.setSurfaceTextureListener(this);
    }

    public void setZOrderMediaOverlay(boolean isMediaOverlay)
    {
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the view.
     */
    protected Handler mMainHandler  = new Handler();

    protected abstract void clearMessage();

    protected abstract ScreenShareImg getDrawingImg();

    public boolean isKeepAspectRatio()
    {
        return mScaleType != CRGLTextureView.SCALE_TYPE_FITXY;
    }

    /**
     * true selects SCALE_TYPE_CENTERINSIDE, so calling this replaces a SCALE_TYPE_CENTERCROP
     * setting.
     */
    public void setKeepAspectRatio(boolean keepAspectRatio)
    {
        setScaleType(keepAspectRatio ? CRGLTextureView.SCALE_TYPE_CENTERINSIDE : CRGLTextureView.SCALE_TYPE_FITXY);
    }

    public int getScaleType()
    {
        return mScaleType;
    }

    /**
     * The child is only relaid out when the value actually changes.
     */
    public void setScaleType(int scaleType)
    {
        if (mScaleType != scaleType)
        {
            mScaleType = scaleType;
            updateTextureViewSize();
        }
    }

    /**
     * Only the surface is stored here; the renderer is built lazily by the next update().
     */
    @Override
    public void onSurfaceTextureAvailable(android.graphics.SurfaceTexture surface, int width, int height)
    {
        Log.i(TAG, "onSurfaceTextureAvailable:" + this + "  " + width + "x" + height);
        mSurfaceTexture = surface;
    }

    /**
     * The renderer goes with its surface, and the next update() after a new surface builds a fresh
     * one; returning true lets TextureView release the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(android.graphics.SurfaceTexture surface)
    {
        Log.i(TAG, "onSurfaceTextureDestroyed " + this);
        mSurfaceTexture = null;
        destroyFrameRender();
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(android.graphics.SurfaceTexture surface, int width, int height)
    {
        // If no renderer exists yet, createFrameRender reads the TextureView size itself when it
        // builds one.
        mSurfaceTexture = surface;
        if (null != mGLFrameRender) {
            mGLFrameRender.onSurfaceChanged(width, height);
        }
    }

    @Override
    public void onSurfaceTextureUpdated(android.graphics.SurfaceTexture surface)
    {

    }

    protected boolean isTextureAvailable()
    {
        return (mSurfaceTexture != null);
    }

    /**
     * The size is tracked even while no surface exists, so layout stays correct for a hidden view.
     * The renderer type comes from the fmt of the first frame that arrives after a surface exists;
     * later frames reuse it and pass their own fmt to updateFrame.
     */
    protected void update(byte[] dataBytes, int w, int h, VIDEO_FORMAT fmt, long frameTime)
    {
        boolean isFrameChanged = mPicFrameWidth != w || mPicFrameHeight != h;
        mPicFrameWidth = w;
        mPicFrameHeight = h;
        mPicFrameTime = frameTime;

        if (isFrameChanged) {
            updateTextureViewSize();
        }

        //如果视图不可见，则不刷新,但可以更新size
        if (mSurfaceTexture != null) {
            if (null == mGLFrameRender) {
                createFrameRender(fmt);
            }

            if (null != mGLFrameRender) {
                mGLFrameRender.updateFrame(dataBytes, w, h, fmt, frameTime);
            }
        }
    }

    @Override
    protected void finalize() throws Throwable
    {
        destroyFrameRender();
    }

    /**
     * No-op when a renderer already exists or no surface is stored; the new renderer is given the
     * child's current size right away.
     */
    private void createFrameRender(VIDEO_FORMAT fmt)
    {
        if (null == mGLFrameRender && null != mSurfaceTexture) {
            Log.d(TAG, "createFrameRender fmt:" + fmt);
            mGLFrameRender = CRGLBaseRender.createRender(fmt, mSurfaceTexture);
            mGLFrameRender.onSurfaceChanged(mTextureView.getWidth(), mTextureView.getHeight());
        }
    }

    /**
     * Nulling the field lets the next update() build a new renderer.
     */
    private void destroyFrameRender()
    {
        if (mGLFrameRender != null)
        {
            mGLFrameRender.destroyRender();
            mGLFrameRender = null;
        }
    }

    /**
     * Zeroing the size makes isPicEmpty true, and the next layout fills the parent. A redraw of
     * the blanked renderer is requested only while the view is visible.
     */
    public void clear()
    {
        mPicFrameWidth = 0;
        mPicFrameHeight = 0;
        mPicFrameTime = 0;
        clearMessage();

        if (null != mGLFrameRender) {
            mGLFrameRender.clearRender();
            if (getVisibility() == View.VISIBLE) {
                mGLFrameRender.requestRender();
            }
        }
    }

    private void updateTextureViewSize()
    {
        // Example, parent 1000x500 with a 640x480 frame: wScale = 1.5625 and h = 750.
        int parentWidth = getWidth();
        int parentHeight = getHeight();

        int width = parentWidth;
        int height = parentHeight;

        if (isKeepAspectRatio() && mPicFrameWidth > 0 && mPicFrameHeight > 0) {
            if (mScaleType == SCALE_TYPE_CENTERINSIDE) {
            }
            float wScale = (float)parentWidth / (float)mPicFrameWidth;
            int h = (int) (mPicFrameHeight * wScale);

            // fit to height when width-fitting would overflow (center inside) or leave gaps (center crop)
            boolean follow_height = (h > parentHeight && mScaleType == SCALE_TYPE_CENTERINSIDE)
                    || (h < parentHeight && mScaleType == SCALE_TYPE_CENTERCROP);

            // SCALE_TYPE_CENTERINSIDE: 750 > 500, so hScale = 500/480 and width = 666, height =
            // 500. SCALE_TYPE_CENTERCROP keeps width-fitting here, giving 1000x750.
            if (follow_height) {
                float hScale = (float)parentHeight / (float)mPicFrameHeight;
                width = (int)(mPicFrameWidth * hScale);
                height = parentHeight;
            }else{
                width = parentWidth;
                height = h;
            }

            // A side within 5% of the parent snaps to it; for example 970 against 1000 gives 0.97
            // and becomes 1000. The guard avoids dividing by zero before the first layout.
            if (parentWidth > 0 && parentHeight > 0) {
                float dw = (float)width / (float)parentWidth;
                if (Math.abs(1.0f - dw) <= 0.05) {
                    width = parentWidth;
                }

                float dh = (float)height / (float)parentHeight;
                if (Math.abs(1.0f - dh) <= 0.05) {
                    height = parentHeight;
                }
            }
        }

        // For 666x500 in 1000x500 the offset is 167, so the child is laid out at (167,0,833,500).
        // For 1000x750 the offset is -125, giving (0,-125,1000,625), which crops top and bottom.
        int dw = (parentWidth - width) / 2;
        int dh = (parentHeight - height) / 2;
        mTextureView.layout(dw, dh, parentWidth - dw, parentHeight - dh);
    }

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w,h, oldw,oldh);
        updateTextureViewSize();
    }

    /**
     * super.onLayout positions the child first, then the computed bounds replace that position.
     */
    @Override
    protected void onLayout(boolean changed, int left,int top,int right,int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        updateTextureViewSize();
    }

    /**
     * Clearing the stored surface makes update() skip drawing until the new TextureView reports a
     * fresh surface.
     */
    protected void resetTextureView()
    {
        mSurfaceTexture = null;
        removeView(mTextureView);
        init();
    }

    /**
     * Returns 0 on success and -1 on any failure. When nothing is being drawn, getDrawingBitmap()
     * gives null and -1 is returned before the file is opened, so an existing file stays. The
     * bitmap is always recycled afterwards.
     */
    public int savePicToFile(String pathfilename, Bitmap.CompressFormat fmt)
    {
        int res = -1;
        Bitmap bmp = null;
        BufferedOutputStream bos = null;
        try
        {
            bmp = getDrawingBitmap();
            if (bmp == null)
                return res;
            File file = new File(pathfilename);
            bos = new BufferedOutputStream(new FileOutputStream(file));
            // The quality of 100 is ignored by PNG, which is lossless.
            bmp.compress(fmt, 100, bos);
            bos.flush();
            res = 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try{
                if (bmp != null)
                    bmp.recycle();
                if (bos != null)
                    bos.close();
            }catch (Exception e2){}
        }
        return res;
    }

    /**
     * Returns null when any step fails, including when there is no image to draw. Base64.DEFAULT
     * inserts line breaks into the output.
     */
    public String savePicToBase64(Bitmap.CompressFormat fmt)
    {
        String res = null;
        Bitmap bmp = null;
        ByteArrayOutputStream baos = null;
        try
        {
            bmp = getDrawingBitmap();
            baos = new ByteArrayOutputStream();
            bmp.compress(fmt, 100, baos);
            res = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally
        {
            try{
                if (bmp != null)
                    bmp.recycle();
                if (baos != null)
                    baos.close();
            }catch (Exception e2){}
        }
        return res;
    }

    /**
     * Builds an ARGB_8888 bitmap from the subclass's rgbDat pixels at rgbWidth x rgbHeight.
     * Bitmap.createBitmap throws when the array is shorter than width times height; both callers
     * catch this.
     */
    private Bitmap getDrawingBitmap()
    {
        Bitmap bmp = null;
        ScreenShareImg drawingImg = getDrawingImg();
        if (null != drawingImg) {
            bmp = Bitmap.createBitmap(drawingImg.rgbDat, drawingImg.rgbWidth, drawingImg.rgbHeight, Bitmap.Config.ARGB_8888);
        }
        return bmp;
    }

    public int getPicWidth()
    {
        return mPicFrameWidth;
    }

    public int getPicHeight()
    {
        return mPicFrameHeight;
    }

    public long getPicFrameTime()
    {
        return mPicFrameTime;
    }

    public boolean isPicEmpty()
    {
        // True before the first frame and after clear().
        return mPicFrameWidth <= 0 || mPicFrameHeight <= 0;
    }
}
