/*
 * Captures the device screen through MediaProjection and passes each frame's raw RGBA pixels to a
 * native method. A permission request is answered through requestScreenSharePermissionRslt, either
 * at once from a stored grant or after PermissionActivity returns through onActivityResult.
 * startScreenCapture uses that grant to build a projection, an ImageReader and a mirroring virtual
 * display, and frames then arrive on a dedicated handler thread. Starts and stops are
 * reference-counted, and shared state is guarded by the monitor of the static TAG string.
 */
package com.qualerex.screencapture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

@SuppressLint("NewApi") class ScreenCapture {
	private static String TAG = "ScreenCapture";
	private static ScreenCapture mInstance = null;
	private Context mContext = null;
	private Handler mMainHandler = new Handler();
	private HandlerThread mCaptureThread = null;
	private Handler mCaptureHandler = null;
	private int mWindowWidth = -1;
	private int mWindowHeight = -1;
	private int mScreenDensity = -1;
	private VirtualDisplay mVirtualDisplay = null;
	private WindowManager mWindowManager = null;
	private ImageReader mImageReader = null;
	private MediaProjectionManager mMediaProjectionManager = null;
	private MediaProjection mMediaProjection = null;
	private ScreenFrame mFrame = null;
	/**
	 * The frame handler holds the write lock while native code reads a frame; acquireScreenFrame
	 * and releaseScreenFrame take and drop the read lock and must be called as a pair on the same
	 * thread.
	 */
	private ReentrantReadWriteLock mFrameLock = new ReentrantReadWriteLock();
	/**
	 * Holds the projection grant saved by onActivityResult; it is reused by later permission
	 * requests and by every startScreenCapture.
	 */
	private int mResultCode = Activity.RESULT_CANCELED;
	private Intent mResultData = null;
	private static final int MAX_SHARE = 1920;//限制最大分辨率
	/**
	 * Counts successful starts not yet matched by a stop; the capture is torn down only when this
	 * drops to zero.
	 */
	private int mCaptureCount = 0;
	static final int REQUEST_MEDIA_PROJECTION = 1101;
	public static ScreenCapture getInstance()
	{
		synchronized (TAG) {
			if (null == mInstance) {
				mInstance = new ScreenCapture();
			}
			return mInstance;
		}
	}
	private ScreenCapture() {
	}	
	/**
	 * Only the first non-null context is kept, and later calls are ignored; the application
	 * context is stored so no Activity is retained.
	 */
	private void initEnvironment(Context context) {
		synchronized (TAG) {
			if (null == mContext) {
				if (null == context) {
					Log.w(TAG, "initEnvironment fail, context is null");
					return;
				}
				mContext = context.getApplicationContext();
				mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
				mMediaProjectionManager = (MediaProjectionManager)mContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
			}
		}
	}
	/**
	 * Runs on the capture thread for each available image. A null image returns early, and the
	 * finally block still closes resources and unlocks.
	 */
	private void onCaptureScreen() {
		mFrameLock.writeLock().lock();
		Image image = null;
		try {
			image = mImageReader.acquireLatestImage();
			if (null == image) {
				return;
			}
			final int width = image.getWidth();
			final int height = image.getHeight();
			Image.Plane[] planes = image.getPlanes();
			ByteBuffer buffer = planes[0].getBuffer();
			// The row stride can exceed width times 4 because of padding, so native code needs it
			// to step between rows.
			final int rowstride = planes[0].getRowStride();
			((Buffer) buffer).position(0);
			onCaptureScreen(buffer, width, height, rowstride);
		} catch (Exception e) {
			
		} finally {
			// Closing frees the reader's single image slot for the next frame; the buffer is
			// invalid afterwards, so native code must finish with it inside the call.
			if(null != image) {
				image.close();
			}
			mFrameLock.writeLock().unlock();
		}
	}    
    private native void requestScreenSharePermissionRslt(boolean rslt);
    private native void onCaptureScreen(ByteBuffer buffer, int width, int height, int rowstride);
	private ScreenFrame acquireScreenFrame() {
		synchronized (TAG) {
			mFrameLock.readLock().lock();
			return mFrame;
		}		
	}
	private void releaseScreenFrame() {
		synchronized (TAG) {
			mFrameLock.readLock().unlock();
		}		
	}
	/**
	 * Extra stops cannot push the count below zero, because it is clamped back to 0 after release.
	 */
	private void stopScreenCapture() {
		synchronized (TAG) {
			if (--mCaptureCount <= 0) {
				releaseCapture();
				mCaptureCount = 0;
			}
			Log.d(TAG, "stopScreenCapture mCaptureCount:" + mCaptureCount);
		}
	}
	/**
	 * Each resource is released in its own try, so one failure does not skip the rest. Nulling the
	 * fields lets the next start see no projection and build everything again.
	 */
	private void releaseCapture() {
		Log.d(TAG, "releaseCapture");
		try {
			if (null != mCaptureThread) {
				mCaptureThread.quit();
			}
		} catch (Exception e) {
			
		}
		try {
			if (null != mVirtualDisplay) {
				mVirtualDisplay.release();
			}
		} catch (Exception e) {
			
		}
		try {
			if (null != mMediaProjection) {
				mMediaProjection.stop();
			}
		} catch (Exception e) {
			
		}
		try {
			if (null != mImageReader) {
				mImageReader.close();
			}
		} catch (Exception e) {
			
		}
		mCaptureHandler = null;
		mCaptureThread = null;
		mVirtualDisplay = null;
		mMediaProjection = null;
		mImageReader = null;
	}
	/**
	 * Posted to mMainHandler, which runs on the looper of the thread that first called
	 * getInstance. A stored grant answers true at once; otherwise the answer comes later through
	 * onActivityResult.
	 */
	private void requestScreenSharePermission() {
		synchronized (TAG) {
			mMainHandler.post(new Runnable() {			
				public void run() {
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
						requestScreenSharePermissionRslt(false);
						return;
					}
					if (Activity.RESULT_OK == mResultCode && null != mResultData) {
						requestScreenSharePermissionRslt(true);
						return;
					}
					try {
						PermissionActivity.mScreenCaptureIntent = mMediaProjectionManager.createScreenCaptureIntent();
						final Intent intent = new Intent(mContext, PermissionActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);  
					} catch (Exception e) {
						requestScreenSharePermissionRslt(false);
					}	
				}
			});
		}
	}
	/**
	 * If a projection already exists, no setup is done and the count is just incremented, so
	 * callers share one capture.
	 */
	private boolean startScreenCapture() {
		synchronized (TAG) {
			Log.d(TAG, "startScreenCapture");
			boolean rslt = true;
			do {
				if (null != mMediaProjection) {
					break;
				}
				mCaptureCount = 0;
				try {
					mWindowWidth = mWindowManager.getDefaultDisplay().getWidth();
					mWindowHeight = mWindowManager.getDefaultDisplay().getHeight();
					DisplayMetrics metrics = new DisplayMetrics();
					mWindowManager.getDefaultDisplay().getMetrics(metrics);
					mScreenDensity = metrics.densityDpi;
					// Without a stored RESULT_OK grant this yields no usable projection; the
					// resulting exception is caught and the start returns false.
					mMediaProjection = mMediaProjectionManager.getMediaProjection(mResultCode, mResultData);			
					// Android 14 captures only after a callback is registered.
					mMediaProjection.registerCallback(new MediaProjection.Callback() {
					}, mMainHandler);
					mCaptureThread = new HandlerThread(TAG, android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
					mCaptureThread.start();
					mCaptureHandler = new Handler(mCaptureThread.getLooper());
					//最大分辨率控制带来的缩放
					int width = mWindowWidth;
					int height = mWindowHeight;
					// The longer side is scaled down to MAX_SHARE and the other side keeps the
					// ratio. Example: 1440x2560 gives scale 1920/2560 = 0.75, so 1080x1920 before
					// width rounding.
					if (mWindowWidth > MAX_SHARE || mWindowHeight > MAX_SHARE) {
						final float limit = MAX_SHARE;
						float scale = limit / mWindowWidth;
						if (mWindowWidth < mWindowHeight) {
							scale = limit / mWindowHeight;
						}
						// Adding 0.5 before the int cast rounds to the nearest pixel.
						width = (int)(mWindowWidth * scale + 0.5);
						height = (int)(mWindowHeight * scale + 0.5);
					}
					//宽度四舍五入到32的倍数
					width = (width + 16) & ~31;
					// One buffered image is enough because the handler takes the latest image and
					// closes it each time.
					mImageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1);
					mImageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {					
						public void onImageAvailable(ImageReader reader) {
							onCaptureScreen();
						}
					}, mCaptureHandler);					
					mVirtualDisplay = mMediaProjection.createVirtualDisplay(TAG,
			        		width,height, 
			        		mScreenDensity, 
			        		DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
			                mImageReader.getSurface(), null, null); 		
				} catch (Exception e) {
					e.printStackTrace();
					rslt = false;
				}
			} while (false);
			// On failure, any partly built resources are released, and the count stays 0.
			if (!rslt) {
				releaseCapture();
			} else {
				++mCaptureCount;
			}
			Log.d(TAG, "startScreenCapture rslt:" + rslt + " mCaptureCount:" + mCaptureCount);
			return rslt;
		}
	}
	/**
	 * Only a RESULT_OK grant is stored. A denial reports false and leaves any earlier grant in
	 * place.
	 */
	void onActivityResult(int requestCode, int resultCode, Intent data) {
		synchronized (TAG) {
	        if (REQUEST_MEDIA_PROJECTION == requestCode) {
	        	Log.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
	            if (resultCode != Activity.RESULT_OK) { 
	            	requestScreenSharePermissionRslt(false);
	                return;
	            }
	            mResultCode = resultCode;
	            mResultData = data;
	            requestScreenSharePermissionRslt(true);
	        }
		}
	}	
}
