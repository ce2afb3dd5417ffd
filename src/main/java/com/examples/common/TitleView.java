/*
 * Inflates layout_titlebar into itself, then sets its left and right image and text buttons and
 * its title from the TitleView XML attributes. setText and setImage pair each value with a
 * visibility, so a button given no text or drawable is GONE. setRightBtnTextResId applies the same
 * rule at runtime.
 */
package com.examples.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorralin.app.R;

/**
 * Title bar of layout_titlebar. Its buttons call the activity's onViewClick (android:onClick in the
 * layout); a button without text or image is hidden. The left text clicks the left image.
 */
public class TitleView extends RelativeLayout {
	private ImageView mLeftIV = null;
	private TextView mLeftTV = null;
	private TextView mTitleTV = null;
	private TextView mRightTV = null;
	private ImageView mRightIV = null;

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// attachToRoot true puts the layout's views under this RelativeLayout, so the findViewById
		// calls below search this view.
		LayoutInflater.from(context).inflate(R.layout.layout_titlebar, this, true);
		mLeftIV = (ImageView) findViewById(R.id.titlebar_iv_left);
		mLeftTV = (TextView) findViewById(R.id.titlebar_tv_left);
		mTitleTV = (TextView) findViewById(R.id.titlebar_tv_title);
		mRightTV = (TextView) findViewById(R.id.titlebar_tv_right);
		mRightIV = (ImageView) findViewById(R.id.titlebar_iv_right);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TitleView);
		setImage(mLeftIV, ta.getDrawable(R.styleable.TitleView_titlebar_left_btn_src));
		setText(mLeftTV, ta.getString(R.styleable.TitleView_titlebar_left_btn_text));
		setImage(mRightIV, ta.getDrawable(R.styleable.TitleView_titlebar_right_btn_src));
		setText(mRightTV, ta.getString(R.styleable.TitleView_titlebar_right_btn_text));
		mTitleTV.setText(ta.getString(R.styleable.TitleView_titlebar_title_text));
		// The TypedArray is recycled once all attributes are read and must not be used after this.
		ta.recycle();
		mLeftTV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// performClick runs whatever click handler the left image has, so the text and
				// image share one action even when the image is hidden.
				mLeftIV.performClick();
			}
		});
	}

	public void setRightBtnTextResId(int resId) {
		setText(mRightTV, getContext().getString(resId));
	}

	private static void setText(TextView tv, CharSequence text) {
		tv.setText(text);
		// Null and empty text both count as empty, so setting either hides the view.
		tv.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
	}

	private static void setImage(ImageView iv, Drawable drawable) {
		iv.setImageDrawable(drawable);
		iv.setVisibility(drawable == null ? GONE : VISIBLE);
	}
}
