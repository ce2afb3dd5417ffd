/*
 * Renders one user's video stream on a GL texture view. It registers with SDKUIHelper while
 * attached and asks it to refresh watched videos whenever the source, quality or visibility
 * changes. setUsrVideoId picks the stream and derives mBatVideoID, and notifyVideoData posts a
 * VideoDataRunnable to the main handler only for notifications that match that ID. On the main
 * thread the runnable fetches the frame from QualerexVideoMeeting and draws it through update. It
 * shares lastFramefmt and the cached-frame fields with clear, so format switches reset the texture
 * and H.264 display restarts only from a frame carrying a parameter-set header.
 */
package com.qualerex.cloudroomvideosdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.qualerex.cloudroomvideosdk.model.RawFrame;
import com.qualerex.cloudroomvideosdk.model.SDK_LOG_LEVEL_DEF;
import com.qualerex.cloudroomvideosdk.model.ScreenShareImg;
import com.qualerex.cloudroomvideosdk.model.UsrVideoId;
import com.qualerex.cloudroomvideosdk.model.VIDEO_FORMAT;

public class VideoUIView extends CRGLTextureView {
    private static final String CLASS_NAME = "VideoUIView";
    private String TAG = CLASS_NAME;
    private UsrVideoId mUsrVideoId = null;
    /**
     * 1 is the default level and the level forced for the local user's own video.
     */
    private int mQualityLevel = 1;
    /**
     * The stream ID expected in frame notifications, including the quality offset from
     * makeBatVideoID; -1 is what makeBatVideoID yields with no user at level 1.
     */
    private short mBatVideoID = -1;
    /**
     * Format of the last accepted frame, written by the runnable and reset by clear; null means
     * the next frame starts fresh.
     */
    private VIDEO_FORMAT lastFramefmt = null;
    /**
     * Set when a notification arrived while the texture was unavailable or the view hidden; while
     * it stays set, each drawn H.264 frame schedules another fetch.
     */
    private boolean hasCacheFrame =false;
    /**
     * An H.264 frame held back after a texture reset and drawn at the start of the next run.
     */
    private RawFrame cacheframe = null;

    private VideoDataRunnable mVideoDataRunnable = null;    //数据接收通知的处理
    public VideoUIView(Context context) {
        super(context);
    }

    public VideoUIView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoUIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public VideoUIView(Context context, AttributeSet attrs, int defStyleAttr,
                       int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Pairs with onDetachedFromWindow, so the view is handed to SDKUIHelper only while it is
     * attached.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        SDKUIHelper.getInstance().addVideoUIView(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        SDKUIHelper.getInstance().removeVideoUIView(this);
    }

    /**
     * Acts only on a real change: it drops the current picture and cached state, asks the helper
     * to re-evaluate watched videos, then applies the visibility.
     */
    @Override
    public void setVisibility(int visibility) {
        if (getVisibility() != visibility) {
            clear();
            SDKUIHelper.getInstance().updateWatchVideos();
            super.setVisibility(visibility);
        }
    }

    public UsrVideoId getUsrVideoId() {
        return mUsrVideoId;
    }

    public int getQualityLevel() {
        return mQualityLevel;
    }

    short getCamID() {
        return mBatVideoID;
    }

    /**
     * Does nothing when both quality and ID are unchanged, including when both IDs are null. A new
     * null ID clears and drops the runnable, and a different ID clears and gets a fresh runnable.
     * A quality-only change keeps the runnable and the picture.
     */
    public void setUsrVideoId(UsrVideoId usrVideoId, int qualityLevel) {
        if (mQualityLevel != qualityLevel
                || ((mUsrVideoId != null || usrVideoId != null) && (mUsrVideoId == null || !mUsrVideoId.equals(usrVideoId)))) {

            if (usrVideoId == null) {
                clear();
                mVideoDataRunnable = null;

            } else if (!usrVideoId.equals(mUsrVideoId)) {
                clear();
                mVideoDataRunnable = new VideoDataRunnable(usrVideoId);
            }

            mUsrVideoId = usrVideoId;
            // the local user's own video is always watched at level 1
            mQualityLevel = (mUsrVideoId != null && mUsrVideoId.userId.equals(QualerexVideoMeeting.getInstance().getMyUserID()))
                    ? 1 : qualityLevel;
            // Must follow the quality assignment, because makeBatVideoID reads getQualityLevel.
            mBatVideoID = makeBatVideoID();

            if (usrVideoId == null) {
                TAG = CLASS_NAME;
            } else {
                TAG = CLASS_NAME + ":" + usrVideoId.toString();
            }

            SDKUIHelper.getInstance().updateWatchVideos();
        }
    }

    /**
     * Adds (level - 1) * 100 to a non-negative ID for levels 2 and 3, e.g. ID 2 at level 3 gives
     * 202; with no user, level 2 gives -1 - 100 = -101. Level 1 and levels outside 2..3 leave the
     * ID unchanged.
     */
    private short makeBatVideoID() {
        short videoID = -1;
        if (mUsrVideoId != null)
            videoID = mUsrVideoId.videoID;

        // levels 2 and 3 are encoded as an offset of (level - 1) * 100
        int qualityLevel = getQualityLevel();
        if (qualityLevel > 1 && qualityLevel <= 3) {
            if (videoID >= 0)
                videoID += (qualityLevel - 1) * 100;
            else
                videoID = (short) (-1 - (qualityLevel - 1) * 100);
        }

        return videoID;
    }

    public void setUsrVideoId(UsrVideoId usrVideoId) {
        setUsrVideoId(usrVideoId, mQualityLevel);
    }

    public void setQualityLevel(int qualityLevel) {
        setUsrVideoId(mUsrVideoId, qualityLevel);
    }

    /**
     * Returns null when no user is set or the meeting reports no RGB snapshot.
     */
    @Override
    protected ScreenShareImg getDrawingImg() {
        if (mUsrVideoId == null) {
            return null;
        }

        ScreenShareImg shareImg = new ScreenShareImg();
        if (QualerexVideoMeeting.getInstance().getVideoRGBImg(mUsrVideoId, shareImg)) {
            return shareImg;
        } else {
            return null;
        }
    }

    /**
     * 通知视频数据
     *
     * @param usrVideoID raw data user info
     * @param frameTime  raw data frame time
     */
    void notifyVideoData(UsrVideoId usrVideoID, long frameTime) {
        // Requires the same user and the encoded stream ID, so notifications whose videoID lacks
        // this view's quality offset are ignored.
        boolean needUpdate = (mUsrVideoId != null
                && usrVideoID != null
                && mVideoDataRunnable != null
                && usrVideoID.userId.equals(mUsrVideoId.userId)
                && usrVideoID.videoID == mBatVideoID
        );
        if (needUpdate) {
            mMainHandler.post(mVideoDataRunnable);
        }
    }

    /**
     * Removes pending posts of the current runnable, including the 15 ms re-polls scheduled in
     * updateFrame.
     */
    @Override
    protected void clearMessage() {
        if (mVideoDataRunnable != null) {
            mMainHandler.removeCallbacks(mVideoDataRunnable);
        }
    }

    @Override
    public void clear() {
        super.clear();

		// After an H.264 stream the visible texture is reset and lastFramefmt set to null, so the
		// next H.264 frame must pass the header check in updateFrame again.
		if(lastFramefmt == VIDEO_FORMAT.VFMT_H264){
			if (getVisibility() == View.VISIBLE) {
				resetTextureView();
			}
            lastFramefmt = null;
		}
        hasCacheFrame = false;
        cacheframe = null;
    }

    /**
     * Fetches and draws frames for one UsrVideoId, and keeps dataBytes as the buffer handed to
     * getVideoImg on each fetch.
     */
    private final class VideoDataRunnable implements Runnable {
        private UsrVideoId usrVideoId = null;
        private long lastFrameTime = 0;
        private byte[] dataBytes = null;

        VideoDataRunnable(UsrVideoId usrVideoId) {
            this.usrVideoId = usrVideoId;
        }

        @Override
        public void run() {
            if (usrVideoId == null) return;

            if (isTextureAvailable() && getVisibility() == View.VISIBLE) {
                // Drawn before fetching, so the held-back frame stays ahead of the newly fetched
                // one.
                if (cacheframe != null) {
                    QualerexVideoSDK.getInstance().writeLog(SDK_LOG_LEVEL_DEF.SDKLEVEL_INFO, "VideoDataRunnable has resetTextureView , render cacheframe, framefmt:" +cacheframe.fmt+ " frameSize:" + cacheframe.dat.length);
                    update(cacheframe.dat, cacheframe.frameWidth, cacheframe.frameHeight, cacheframe.fmt, cacheframe.frmTime);
                    cacheframe = null;
                }

                RawFrame frame = new RawFrame();
                frame.dat = dataBytes;
                // A failed fetch also ends the re-polling driven by hasCacheFrame.
                if (!QualerexVideoMeeting.getInstance().getVideoImg(usrVideoId, frame)) {
                    hasCacheFrame= false;
                } else {
                    updateFrame(frame);
                }
            } else {
                // Nothing is fetched while hidden; the flag only records that a frame was missed.
                hasCacheFrame = true;

            }
        }

        /**
         * Ignores frames with null or empty data, and non-H.264 frames whose timestamp equals the
         * last accepted one; H.264 frames go on even with a repeated timestamp.
         */
        void updateFrame(RawFrame frame) {
            boolean hasVideoData = false;
            boolean needResetTexture = false;

            if (frame != null && frame.dat != null && frame.dat.length > 0) {
                hasVideoData = true;
            }

            if (hasVideoData) {
                if (frame.fmt == VIDEO_FORMAT.VFMT_H264 ||
                        lastFrameTime != frame.frmTime) {
                    // A format change against the last accepted frame resets the texture; the
                    // first frame after clear never does, since lastFramefmt is null.
                    if (lastFramefmt != null && lastFramefmt != frame.fmt) {
                        needResetTexture = true;
                    }
                    if (needResetTexture) {
                        QualerexVideoSDK.getInstance().writeLog(SDK_LOG_LEVEL_DEF.SDKLEVEL_INFO, "resetTextureView framefmt:" + frame.fmt + " lastFramefmt:" + lastFramefmt);
                        resetTextureView();
                    }

                    if (frame.fmt == VIDEO_FORMAT.VFMT_H264 && lastFramefmt != VIDEO_FORMAT.VFMT_H264)
					{
                       //解码第一帧不是I帧
                       boolean isIFrame = false;
                       // Scans up to the first 8 offsets for a 4- or 3-byte start code followed by
                       // a header byte whose low four bits are 7. With a 6-byte frame checkLen is
                       // 2, so reads reach index 5; frames under 5 bytes skip the loop and are
                       // always dropped.
                       int checkLen = Math.min(8, frame.dat.length - 4);
                       for (int i = 0; i < checkLen;  i++)
                       {
                       	   if (frame.dat[i] == 0 && frame.dat[i + 1] == 0 && frame.dat[i + 2] == 0 && frame.dat[i + 3] == 1 && (frame.dat[i + 4] & 0x0F) == 7) //sps pps
                           {
                           		isIFrame = true;
                           		break;
                           }else if (frame.dat[i] == 0 && frame.dat[i + 1] == 0 && frame.dat[i + 2] == 1 &&  (frame.dat[i + 3] & 0x0F) == 7) //sps pps
                           {
                                isIFrame = true;
							    break;
                            }
                        }
						// Returning here leaves lastFramefmt unchanged, so later frames keep being
						// checked until one carries the header.
						if(!isIFrame){
                            return; 
							}
                    }

                    // Adopts the new array when the size changes, so the next fetch is handed a
                    // buffer of the last frame's length.
                    if (dataBytes == null || frame.dat.length != dataBytes.length) {
                        dataBytes = frame.dat;
                    }

                    lastFrameTime = frame.frmTime;
                    lastFramefmt = frame.fmt;
                    // After a reset, an H.264 frame is cached for the next run instead of drawn
                    // now; a frame of another format is not drawn in this pass.
                    if(needResetTexture){
                        if (frame.fmt == VIDEO_FORMAT.VFMT_H264) {
                            cacheframe = frame;
                            QualerexVideoSDK.getInstance().writeLog(SDK_LOG_LEVEL_DEF.SDKLEVEL_INFO, "VideoDataRunnable has resetTextureView , render iframe delay, framefmt:" +frame.fmt+ " frameSize:" + frame.dat.length);

                        }

                    }else{

                        update(frame.dat, frame.frameWidth, frame.frameHeight, frame.fmt, frame.frmTime);
                        // Re-polls after 15 ms while the missed-frame flag is set, until a fetch
                        // fails or clear resets it.
                        if(hasCacheFrame && frame.fmt == VIDEO_FORMAT.VFMT_H264){
                            mMainHandler.postDelayed(mVideoDataRunnable,15);
                        }
                    }

                }
            }
        }

    }
}
