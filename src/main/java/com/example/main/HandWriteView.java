/*
 * A signature pad that draws each finger stroke onto two white bitmaps: a preview sized to the
 * view inside its padding, which onDraw shows on a gray background, and a signature bitmap of
 * fixed resolution, 320x180 by default. Touch events are turned into line segments and posted to a
 * HandlerThread of their own. A read/write lock guards the bitmaps, with the UI thread reading in
 * onDraw and the draw thread writing. updateSignatureRes hands the signature bitmap to the meeting
 * under SIGNATURE_RES_ID only when it changed since the last call. onSizeChanged keeps the drawing
 * area at 16:9 by laying the view out again inside its parent.
 */
package com.example.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.qualerex.cloudroomvideosdk.QualerexVideoMeeting;
import com.qualerex.tool.AndroidTool;
import com.examples.tool.CRLog;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 
 * 手写板自助
 * 
 *
 */
@SuppressLint({"ClickableViewAccessibility", "DrawAllocation"})
@SuppressWarnings("deprecation")
public class HandWriteView extends View {
	private static final String TAG = "HandWriteView";
	//签名图的资源ID
	public static final String SIGNATURE_RES_ID = "signature";
	
	private Paint mPaint = null;						//画笔
	private Canvas mPreviewCanvas = null;    			//预览界面的画布
	private Canvas mRecCanvas = null;    				//签名图片的画布
	private Bitmap mPreviewBitmap = null;				//预览图
	private Bitmap mRecBitmap = null;					//签名图
	// Set by every write to the signature bitmap and cleared only by updateSignatureRes, so the
	// bitmap is sent again only after a change.
	private boolean mRecBitmapChanged = false;			//签名图有过修改
	//预览界面的内边距
	private int PADDING = AndroidTool.dip2px(getContext(), 2);
	private float mLastX = 0;
	private float mLastY = 0;
    // Field initializers run after the super constructor, so getContext is already available here.
    private float mStrokeWidth = AndroidTool.dip2px(getContext(), 3);

    // The UI thread takes the read lock in onDraw, while the draw thread and the init and clear
    // methods take the write lock.
    ReentrantReadWriteLock mDrawLock = new ReentrantReadWriteLock();

    private HandlerThread mDrawThread = new HandlerThread("HandWriteView");
    private Handler mDrawHandler = null;

	// At construction the view has no size, so getWidth and getHeight return zero and the preview
	// bitmap is not created here; onSizeChanged creates it later.
	public HandWriteView(Context context, AttributeSet attrs) {
		super(context, attrs);

		//画笔
		mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setColor(Color.BLACK);
        
        //签名图
        initRecBitmap(320, 180);
        //预览图
        initPreviewBitmap(getWidth() - 2*PADDING, getHeight() - 2*PADDING);

        mDrawThread.start();
        // The draw handler is bound to the draw thread's looper, so every posted segment runs in
        // posting order on that one thread.
        mDrawHandler = new Handler(mDrawThread.getLooper());
	}
	
	/**
	 * 设置签名图的分辨率
	 * @param width
	 * @param height
	 */
	public void initRecBitmap(int width, int height) {
		// A zero or negative size keeps the current bitmap.
		if (width <= 0 || height <= 0) return;

        mDrawLock.writeLock().lock();

        mRecBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        mRecCanvas = new Canvas(mRecBitmap);
        mRecCanvas.drawColor(Color.WHITE);
        mRecCanvas.save(Canvas.ALL_SAVE_FLAG);
        mRecCanvas.restore();

        // A new blank bitmap counts as changed, so the next updateSignatureRes sends it even if
        // nothing has been drawn.
        mRecBitmapChanged = true;

        mDrawLock.writeLock().unlock();
    }

    /**
     * 初始化预览图、预览画布
     * @param width
     * @param height
     */
    private void initPreviewBitmap(int width, int height){
        // Called with zero sizes from the constructor, which leaves the preview null until a real
        // size arrives.
        if( width <= 0 || height <= 0) return;

        mDrawLock.writeLock().lock();

        mPreviewBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        mPreviewCanvas = new Canvas(mPreviewBitmap);
        mPreviewCanvas.drawColor(Color.WHITE);
        mPreviewCanvas.save(Canvas.ALL_SAVE_FLAG);
		mPreviewCanvas.restore();

        mDrawLock.writeLock().unlock();

    }
    
    /**
     * 重新整个画布，准备下一轮的签字
     */
    public void clear(){
        mDrawLock.writeLock().lock();

        if( mPreviewCanvas != null ) {
        	mPreviewCanvas.drawColor(Color.WHITE);
            mPreviewCanvas.save(Canvas.ALL_SAVE_FLAG);
    		mPreviewCanvas.restore();
        }

        if( mRecCanvas != null ) {
        	mRecCanvas.drawColor(Color.WHITE);
            mRecCanvas.save(Canvas.ALL_SAVE_FLAG);
	        mRecCanvas.restore();
	        
	        // A cleared signature also counts as changed, so the blank image replaces the old one
	        // at the next update.
	        mRecBitmapChanged = true;
        }

        mDrawLock.writeLock().unlock();

        // Called on the thread that calls clear; strokes drawn from the draw thread use
        // postInvalidate instead.
        this.invalidate();
    }
    
	/**
     * 当有绘制修改时，更新签名图的签名资源
     * @return true 更新签名， false 签名无修改
     */
    public boolean updateSignatureRes(){
        boolean rslt = false;

        mDrawLock.readLock().lock();

        // The check and the reset happen under one lock, so a segment drawn at the same time
        // cannot be marked and then lost between them.
        if( mRecBitmap != null && mRecBitmapChanged ){
        	//添加签名图片资源
        	QualerexVideoMeeting.getInstance().setPicResource(SIGNATURE_RES_ID, mRecBitmap);
        	//重置签名图修改属性
            mRecBitmapChanged = false;

            rslt = true;
        }

        mDrawLock.readLock().unlock();

        return rslt;
    }
    
    /**
     * 设置画笔粗细
     * @param strokeWidth 画笔粗细
     */
    public void setStrokeWidth(float strokeWidth){
    	// Read by the draw thread at each segment, so a new width applies from the next segment
    	// on, including in a stroke already in progress.
    	mStrokeWidth = strokeWidth;
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	//背景色
        canvas.drawColor(Color.GRAY);

        mDrawLock.readLock().lock();

		//在预览画布上绘制图形
		if( mPreviewBitmap != null ){
			// Drawn at the padding offset, so a gray border of PADDING pixels stays around the
			// white area.
			canvas.drawBitmap(mPreviewBitmap, PADDING, PADDING, null);
		}

        mDrawLock.readLock().unlock();
        
    	super.onDraw(canvas);
    }
    
    //根据手指轨迹，更新画布
    private void updateBitmap(final float x, final float y){
        // Drawing runs on the draw thread so the UI thread only queues points; each segment goes
        // from the last stored point to the new one.
        mDrawHandler.post(new Runnable() {
            @Override
            public void run() {
                mDrawLock.writeLock().lock();

                // The view width is the base for both scales: a view 640 pixels wide with a
                // 320-wide signature bitmap gives 0.5, so the point (200, 100) is drawn at (100,
                // 50) with half the stroke width.
                int width = getWidth();

                //涂预览画布
                if( mPreviewCanvas != null ){
                    //获取预览缩放比
                    float scale = (float)mPreviewBitmap.getWidth()/width;
                    //这里应该用预览画布的缩放比来做
                    mPaint.setStrokeWidth(mStrokeWidth * scale);
                    mPreviewCanvas.drawLine(mLastX * scale, mLastY * scale,
                            x * scale, y * scale, mPaint);

                    mPreviewCanvas.save(Canvas.ALL_SAVE_FLAG);
                    mPreviewCanvas.restore();
                }

                //涂签名图的画布
                if( mRecCanvas != null ){
                    //获取签名图缩放比
                    float scale = (float)mRecBitmap.getWidth()/width;
                    mPaint.setStrokeWidth(mStrokeWidth * scale);
                    mRecCanvas.drawLine(mLastX * scale, mLastY * scale,
                            x * scale, y * scale, mPaint);

                    mRecCanvas.save(Canvas.ALL_SAVE_FLAG);
                    mRecCanvas.restore();

                    // Only the signature bitmap is marked as changed; preview-only drawing would
                    // not need to be sent.
                    mRecBitmapChanged = true;
                }

                // The end point becomes the start of the next segment, so consecutive moves join
                // into one line.
                mLastX = x;
                mLastY = y;

                mDrawLock.writeLock().unlock();

                // postInvalidate is used because this runs off the UI thread.
                postInvalidate();
            }
        });
    }
    
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	// DOWN and MOVE return true, so the view keeps getting the rest of the gesture; UP and
    	// other actions go to the parent class.
    	boolean rslt = true;
    	if( event.getAction()==MotionEvent.ACTION_DOWN) {
            final float x = event.getX();
            final float y = event.getY();
            // DOWN only records the start point; the first segment is drawn on the next MOVE. It is
            // posted like MOVE, so the previous stroke's queued segments still end at its own points.
            mDrawHandler.post(new Runnable() {
                @Override
                public void run() {
                    mDrawLock.writeLock().lock();
                    mLastX = x;
                    mLastY = y;
                    mDrawLock.writeLock().unlock();
                }
            });

            // Redraws at once even though the start point is stored later on the draw thread.
            invalidate();
        }else if( event.getAction()==MotionEvent.ACTION_MOVE) {
			//更新画布
            updateBitmap(event.getX(), event.getY());
		}else{
			//其他事件交给父类处理
			rslt = super.onTouchEvent(event);
		}
		return rslt;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The view leaves its window when its screen is destroyed: the draw thread ends with it.
		mDrawThread.quit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Example with PADDING 4 and a 1000x600 parent: parentH is 592, wr is 62 and hr is about
		// 64.9, so the height becomes 566 and the view is laid out at (0, 13, 1000, 579), giving a
		// 992x558 area that is exactly 16:9.
		super.onSizeChanged(w, h, oldw, oldh);
		
		//校验控件大小是不是16/9的比例
		float wh_scale = (float)(w-PADDING*2)/(h-PADDING*2)-(float)16/9;
		// A tolerance of 0.01 lets rounded pixel sizes pass; layout changes the size, so this
		// method runs again with the new size and then takes the else branch.
		if(Math.abs(wh_scale) > 0.01) {
			CRLog.debug(TAG, "onSizeChanged reset");
			//自动调整控件大小
			View parentView = (View)getParent();
			int parentW = parentView.getWidth();
			// The parent height is reduced by the padding once here, and wr and hr take the
			// padding off again.
			int parentH = parentView.getHeight() - 2*PADDING;
			int layout_w = parentW;
			int layout_h = parentH;
			float wr = (parentW - 2*PADDING) / 16f;
			float hr = (parentH - 2*PADDING) / 9f;
			// The smaller of the two ratios sets the size, so the 16:9 area fits inside the parent
			// in both directions.
			if (wr > hr) {
				layout_w = (int)(hr * 16) + 2*PADDING;
			}else {
				layout_h = (int)(wr * 9) + 2*PADDING;
			}
			//居中显示
			layout((parentW-layout_w)/2, (parentH-layout_h)/2, (parentW+layout_w)/2, (parentH+layout_h)/2);
		}else {
			//按新的宽高重新生成预览图画布
			initPreviewBitmap(w-PADDING*2, h-PADDING*2);
		}
	}

}
