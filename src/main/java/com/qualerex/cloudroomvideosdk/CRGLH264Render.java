/*
 * Decodes an H.264 byte stream with a MediaCodec decoder whose output goes straight to a Surface
 * built on the given SurfaceTexture. Incoming frames are queued on the render thread. Each render
 * pass takes one frame, reconfigures the decoder when the frame size changes, feeds the frame to
 * an input buffer and releases any ready output buffers to the Surface. A frame that starts with
 * an SPS empties the queue so decoding resumes from it. Destroy releases the Surface and codec and
 * forgets the configured size.
 */
package com.qualerex.cloudroomvideosdk;

import android.annotation.SuppressLint;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.qualerex.cloudroomvideosdk.model.VIDEO_FORMAT;

import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * 解码流程
 */

@SuppressLint({"DefaultLocale", "NewApi"})
class CRGLH264Render extends CRGLBaseRender
{
    private static final String TAG = "CRH264FrameRender";
    private static final String MIME_TYPE = "video/avc";

    // Size the codec is configured for; NULL_VALUE means unconfigured, so the first valid frame
    // triggers configureMediaCodec.
    private int      mVideoWidth  = NULL_VALUE;
    private int      mVideoHeight = NULL_VALUE;
    // Time of the first frame since the last reconfigure; presentation times are measured from it.
    private long firstFrameTime = NULL_VALUE;

    // Pending frames, touched only by onUpdateRenderFrame and onRendererSurface, both of which run
    // on the render thread.
    private LinkedList<Frame> mFrames = new LinkedList<Frame>();
    // Set by onRenderCreate on the render thread, which may run before the constructor returns:
    // an initialiser here would run after it and wipe them.
    private Surface mSurface;
    private MediaCodec mMediaCodec;

    public CRGLH264Render(VIDEO_FORMAT fmt, SurfaceTexture surfaceTexture)
    {
        super(fmt, surfaceTexture);
    }

    @Override
    protected final void onRendererSurface()
    {
        if (mSurface == null || mSurfaceTexture == null)
            return;
        
        // One queued frame is decoded per render pass; frames left in the queue ask for the next
        // pass, since requestRender collapses pending requests into one.
        Frame frame = mFrames.pollFirst();
        if (!mFrames.isEmpty())
        {
            requestRender();
        }
        // Empty or sizeless frames are dropped once they have been taken from the queue.
        if (frame == null || frame.width <= 0 || frame.height <= 0
                || frame.dataBytes == null || frame.dataBytes.length <= 0)
        {
            return;
        }

        final int TIMEOUT_US = 5000;
        // A size change, or the unset -1 state, reconfigures the decoder; if that fails, this
        // frame is dropped and the next frame tries again.
        if (mVideoWidth != frame.width || mVideoHeight != frame.height)
        {
            //明确是需要重新配置
            if (!configureMediaCodec(frame.width, frame.height))
            {
                return;
            }
            // Resetting the base time gives the first frame after each reconfigure a presentation
            // time of 0.
            firstFrameTime = frame.frameTime;
        }

        try
        {
            // Draining output without waiting first lets the decoder free input buffers it may
            // still be holding.
            dequeueAndRenderOutputBuffer(0);

            //先查询输入缓冲区
            final ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
            int dequeueIndex = -1;
            // Polls without blocking 1001 times at most; if no input buffer frees up, the frame is
            // dropped.
            for (int i = 0; ; i++)
            {
                if (i > 1000)
                {
                    return;
                }
                dequeueIndex = mMediaCodec.dequeueInputBuffer(0);
                if (dequeueIndex >= 0)
                {
                    break;
                }
            }

            ByteBuffer inputBuffer = inputBuffers[dequeueIndex];
            inputBuffer.clear();
            inputBuffer.rewind();

            inputBuffer.put(frame.dataBytes, 0, frame.dataBytes.length);
            // MediaCodec takes presentation times in microseconds, so the offset is scaled by
            // 1000: a frame 40 after the base time gets 40000.
            final long ptsTime = (frame.frameTime - firstFrameTime) * 1000;
            mMediaCodec.queueInputBuffer(dequeueIndex, 0, frame.dataBytes.length, ptsTime, 0);

            // After queueing, waits up to 5 ms for the decoded result.
            dequeueAndRenderOutputBuffer(TIMEOUT_US);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean dequeueAndRenderOutputBuffer(int timeoutUs)
    {
        int renderedCount = 0;
        boolean render = true;
        // Keeps dequeuing while real buffers come back (any index >= 0), so every ready frame is
        // released to the Surface. It stops at the first status code.
        while (render)
        {
            render = false;
            try
            {
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                int outindex = mMediaCodec.dequeueOutputBuffer(bufferInfo, timeoutUs);

                switch (outindex)
                {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        render = false;
                        break;
                    default:
                        renderedCount++;
                        // Passing true sends the buffer to the configured Surface rather than just
                        // handing it back to the codec.
                        mMediaCodec.releaseOutputBuffer(outindex, true);
                        render = true;
                        break;
                }
            }
            catch (Exception e)
            {
                // An exception leaves render false, so the loop ends.
                e.printStackTrace();
            }
        }

        // True when at least one buffer was released to the Surface during this call.
        boolean rendered = false;
        if (renderedCount > 0)
        {
            rendered = true;
        }
        return rendered;
    }

    @Override
    protected void onRenderCreate()
    {
        try
        {
            // If this throws, mSurface stays null and every later render pass returns early.
            mSurface = new Surface(mSurfaceTexture);
            mMediaCodec = MediaCodec.createDecoderByType(MIME_TYPE);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onUpdateRenderFrame(byte[] dataBytes, int w, int h, long frameTime)
    {
        boolean bIFrame = isIFrame(dataBytes);
        if (bIFrame)
        {
            // Frames queued before an SPS-led frame are discarded, so decoding restarts from the
            // new frame.
            mFrames.clear();
        }
        Frame frame = new Frame();
        frame.dataBytes = dataBytes;
        frame.width = w;
        frame.height = h;
        frame.bIFrame = bIFrame;
        frame.frameTime = frameTime;
        this.mFrames.addLast(frame);
    }
    
    private boolean isIFrame(byte[] data)
    {
        // Shorter buffers cannot hold a start code plus the NAL byte.
        if (data.length < 5)
        {
            return false;
        }
        // Matches a 4-byte or 3-byte Annex-B start code followed by NAL byte 0x67 (an SPS). In the
        // 3-byte form the byte after the start code is data[3].
        if ((data[0] == 0 && data[1] == 0 && data[2] == 0 && data[3] == 1 && data[4] == 0x67)
                || (data[0] == 0 && data[1] == 0 && data[2] == 1 && data[3] == 0x67))
        {
            return true;
        }
        return false;
    }

    // Nothing is cleared here; the clear message still runs onRendererSurface afterwards.
    @Override
    protected void onClearRender()
    {
    }

    @Override
    protected void onRenderDestroy()
    {
        if (mSurface != null)
        {
            mSurface.release();
        }
        this.mSurface = null;
        if (mMediaCodec != null)
        {
            mMediaCodec.release();
        }
        mMediaCodec = null;
        mVideoWidth = NULL_VALUE;
        mVideoHeight = NULL_VALUE;
    }

    private boolean configureMediaCodec(int width, int height)
    {
        boolean ret = false;
        try
        {
            // stop is only called on a codec configured earlier; a stopped MediaCodec can be
            // configured again.
            if (this.mVideoWidth != NULL_VALUE && this.mVideoHeight != NULL_VALUE)
            {
                mMediaCodec.stop();
            }
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, 17);
            mMediaCodec.configure(format, mSurface, null, 0);
            mMediaCodec.start();
            this.mVideoWidth = width;
            this.mVideoHeight = height;
            Log.d(TAG, "configureMediaCodec width:" + width + " height:" + height);
            ret = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On failure the size goes back to unset so the next frame retries configuration.
            this.mVideoWidth = NULL_VALUE;
            this.mVideoHeight = NULL_VALUE;
        }
        return ret;
    }

    class Frame
    {
        byte[] dataBytes = null;
        int width = NULL_VALUE;
        int height = NULL_VALUE;
        VIDEO_FORMAT fmt = VIDEO_FORMAT.VFMT_UNKNOW;
        boolean bIFrame = false;
        long frameTime = 0;
    }
}
