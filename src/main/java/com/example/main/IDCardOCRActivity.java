/*
 * Captures both sides of an identity card with the system camera, shrinks and rotates each photo,
 * and sends it as Base64 JSON to a remote OCR endpoint on a background task. Which side is being
 * captured is held in mBGettingFront, and the file paths are kept in static fields. A button click
 * must set the side before takePic, and onActivityResult reads both back once the camera returns.
 * Fields parsed from successful replies build up in mOCRInfo. The title bar's right button then
 * returns them to the caller as a JSON string, or as an empty string unless all nine fields are
 * filled.
 */
package com.example.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.qualerex.cloudroomvideosdk.model.QueueInfo;
import com.examples.common.TitleView;
import com.examples.tool.CRLog;
import com.examples.tool.UITool;
import com.dorralin.app.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**  
 * @Title: IDCardOCRActivity.java
 * @Description: 身份证OCR
 */
public class IDCardOCRActivity extends Activity implements Handler.Callback {
	private static final String TAG = "idcardOCRDialog";
	private static final int TAKE_PICTURE_REQUEST_CODE = 100;
	public static final String OCR_INFO = "OCRInfo";

	/**
	 * Target of the POST built by readByPost; the auth token comes from the string resources.
	 */
	private static final String OCR_URL = "https://openapi.situdata.com/id/ocr";

	
	public static QueueInfo mQueueInfo = null;
	/**正面图片路径*/
	public static String mFrontImageFilePath = null;
	/**背面图片路径*/
	public static String mBackImageFilePath = null;
	
	
	/**
	 * Merged results of both sides, keyed by CR_OCR_ATTRS names; a later successful scan
	 * overwrites a key with its new non-empty value but never blanks one.
	 */
	private JSONObject mOCRInfo = new JSONObject();

	/**自动填入OCR体系字段名称*/
	private String[] CR_OCR_ATTRS = {
		"name", "address", "citizenId", "gender", "nation",
		"birthday", "agency", "validDateBegin", "validDateEnd"
	};

	/**身份证正面图片视图*/
	private ImageView midcardFrontIV = null;
	/**身份证背面图片视图*/
	private ImageView midcardBackIV = null;
	
	/**获取正面图片视图*/
	private View mGetFrontImageView = null;
	/**获取背面图片视图*/
	private View mGetBackImageView = null;


	private TitleView mTitleView = null;
	/**是否正在获取正面图片*/
	private boolean mBGettingFront = true;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_idcard_ocr);

		initViews();
		
		// A fresh start clears the static paths, which would otherwise still hold a previous
		// instance's photos. On recreation the side flag must be restored as well, since
		// onActivityResult uses it to choose the path.
		if (savedInstanceState == null) {
			mFrontImageFilePath = null;
			mBackImageFilePath = null;
		}
		else {
			// 相机打开期间被系统重建：恢复图片路径和正在获取的面
			mFrontImageFilePath = savedInstanceState.getString("frontPath");
			mBackImageFilePath = savedInstanceState.getString("backPath");
			mBGettingFront = savedInstanceState.getBoolean("gettingFront");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("frontPath", mFrontImageFilePath);
		outState.putString("backPath", mBackImageFilePath);
		outState.putBoolean("gettingFront", mBGettingFront);
	}

	public void onViewClick(View v) {
		switch (v.getId()) {
		// 标题栏左上角
		case R.id.titlebar_iv_left:
			// 退出Activity
			finish();
			break;
		case R.id.titlebar_tv_right:
			// 完成OCR提取
			finishOCR();
			break;
		case R.id.view_get_idcard_back:
			// 获取背面图片
			mBGettingFront = false;
			takePic();
			break;

		case R.id.view_get_idcard_front:
			// 获取正面图片
			mBGettingFront = true;
			takePic();
			break;

		default:
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

	/**  
	 * @Title: initViews 
	 * @Description: 初始化页面元素
	 */
	@SuppressLint("InflateParams")
	private void initViews() {
		midcardFrontIV = (ImageView) findViewById(R.id.iv_idcard_front);
		midcardBackIV = (ImageView) findViewById(R.id.iv_idcard_back);

		mTitleView = (TitleView) findViewById(R.id.title_bar);

		mGetFrontImageView = findViewById(R.id.view_get_idcard_front);
		mGetBackImageView = findViewById(R.id.view_get_idcard_back);

		mTitleView.setRightBtnTextResId(R.string.next_step);

	}

	/**
	 * Re-decodes the already scaled file, encodes it as JPEG at quality 100, then as Base64
	 * without line wrapping into the "idcard" JSON field. Any exception from the request is
	 * swallowed, so the caller gets null, which makes onOCRidcard take its failure path.
	 */
	private String idcardOCR(String filePath, boolean bFront) {
		Bitmap fileBitmap = BitmapFactory.decodeFile(filePath);
		ByteArrayOutputStream queryOut = new ByteArrayOutputStream();
		fileBitmap.compress(Bitmap.CompressFormat.JPEG, 100, queryOut);
        String bitmapImgStr = Base64.encodeToString(queryOut.toByteArray(), Base64.NO_WRAP);
        bitmapImgStr = replaceBlank(bitmapImgStr);

        String response = null;
        try {
			JSONObject parm = new JSONObject();
			parm.put("idcard", bitmapImgStr);
	        response = readByPost(OCR_URL, getString(R.string.ocr_auth_token), parm.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
        return response;

	}
	
	/**
	 * Sends the body as UTF-8 JSON with the token in an X-Auth-Token header and returns the reply
	 * lines joined, each followed by CRLF. HttpURLConnection's getInputStream throws IOException
	 * for error statuses, so those propagate to idcardOCR instead of yielding an error body.
	 */
	private static String readByPost(String inUrl, String authToken, String params) throws IOException {
        /* 存储所有的参数的对象 */
        StringBuffer sbf = new StringBuffer();
        
        URL url = new URL(inUrl);
        HttpURLConnection connection = (HttpURLConnection) url .openConnection();
        connection.setRequestMethod("POST");// 设置请求方法 ，GET,POST,HEAD,PUT,DELETE,TRACE,OPTIONS
        connection.setDoInput(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Auth-Token", authToken);
        connection.connect();

        /* 把参数传给 OutputStream 对象， 此步骤相当于提交表单操作 */
        OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
        writer.write(params);
        writer.flush();

        /* 获得服务器端的响应结果这个留守请求结束后才能获取到，也就是前面的提交表单流程结束后才能获取正确的返回结果 */
        InputStream is = connection.getInputStream();

        /* 把服务器端传过来的数据html原格式输入socket缓冲区， InputStreamReader可以帮助将特殊的字符转译 */
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        String strRead = null;
        while ((strRead = reader.readLine()) != null) {
            sbf.append(strRead);
            sbf.append("\r\n");
        }
        reader.close();
        connection.disconnect();
        return sbf.toString();
    }
	
	// 去除字符串中的空格、回车、换行符、制表符  
    private static String replaceBlank(String str) {  
        String dest = "";  
        if (str != null) {  
            // Removes every whitespace run, including CR, LF and tab; null input yields an empty
            // string.
            Pattern p = Pattern.compile("\\s*|\t|\r|\n");    
            Matcher m = p.matcher(str);    
            dest = m.replaceAll("");    
        }  
        return dest;    
    }  

    
	/**  
	 * @Title: takePic 
	 * @Description: 拍照
	 */
	private void takePic() {
		// The file name uses the current millisecond time, so each capture gets a new file. The
		// path is recorded only after startActivityForResult returns, so if it throws, the path
		// update and the toast are both skipped.
		try {
			// 构造文件名
			String imageFilePath = DemoApp.DEMO_FILE_DIR + "IMG_"
					+ String.valueOf(System.currentTimeMillis()) + ".jpg";

			// 打开系统相机
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 通过URI给系统相机指定要图片存储的文件
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(imageFilePath)));
			startActivityForResult(intent, TAKE_PICTURE_REQUEST_CODE);

			if (mBGettingFront) {
				// 正在获取正面图片
				mFrontImageFilePath = imageFilePath;
			}
			else {
				// 正在获取背面图片
				mBackImageFilePath = imageFilePath;
			}
			
			Toast.makeText(this, R.string.idcard_pic_take_prompt, Toast.LENGTH_LONG).show();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture leaves the views unchanged; the side comes from the flag, which is
		// why that flag is saved across recreation.
		if (requestCode == TAKE_PICTURE_REQUEST_CODE
				&& resultCode == Activity.RESULT_OK) {
			onPickidcard(mBGettingFront);
		}
	}

	/**  
	 * @Title: onPickidcard 
	 * @Description: 拍照完成后缩放并显示身份证图片,然后发起OCR请求
	 */
	private void onPickidcard(boolean bFront) {
		// 获取图片路径
		final String path = bFront ? mFrontImageFilePath : mBackImageFilePath;
		// 缩放图片
		Bitmap fileBitmap = BitmapFactory.decodeFile(path);
		// Scales so the image fits within 640 px on both sides. For a 3000×4000 photo,
		// 640/3000≈0.213 and 640/4000=0.16, and the smaller 0.16 wins, giving 480×640; being
		// portrait it is then rotated to 640×480.
		float scaleWidth = 640.f / fileBitmap.getWidth();
		float scaleHeight = 640.f / fileBitmap.getHeight();
		float scale = (scaleWidth < scaleHeight ? scaleWidth : scaleHeight);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		if (fileBitmap.getWidth() < fileBitmap.getHeight()) {
			// 竖拍图片旋转270度
			matrix.postRotate(270);
		}
		Bitmap bitmap = Bitmap.createBitmap(fileBitmap, 0, 0,
				fileBitmap.getWidth(), fileBitmap.getHeight(), matrix, true);
		// The scaled image overwrites the camera file, and both the view and the upload re-read
		// that file, so they show and send the same reduced JPEG.
		saveBmpToPath(bitmap, path);
		// 显示图片
		bitmap = BitmapFactory.decodeFile(path);
		if (bFront) {
			midcardFrontIV.setImageBitmap(bitmap);
		}
		else {
			midcardBackIV.setImageBitmap(bitmap);
		}
		
		// 发送身份证OCR请求
		UITool.showProcessDialog(this, getString(R.string.inocr));
		
		// The request runs in doInBackground off the UI thread. onPostExecute runs on the UI
		// thread, so it can update views and close the progress dialog shown above. path and
		// bFront are captured as final values, so a later click on the other side does not change
		// which side this result is applied to.
		new AsyncTask<String, String, String>() {
			@Override
			protected void onPostExecute(String result) {
				// 身份证OCR回调
				onOCRidcard(path, result, bFront);
				
				UITool.hideProcessDialog(IDCardOCRActivity.this);
				super.onPostExecute(result);
			}

			@Override
			protected String doInBackground(String... params) {
				String filePath = params[0];
				return idcardOCR(filePath, bFront);
			}
		}.execute(path);

		
		Log.d(TAG, "onPickidcard path:" + path);
	}

	/**
	 * Counts a reply as successful only when code is 1 and result holds a non-empty key field for
	 * this side; any parse or lookup exception leaves success false. On success that side's
	 * capture area is hidden. On failure the placeholder picture is restored, a prompt is shown
	 * and the raw reply is logged.
	 */
	private void onOCRidcard(String filePath, String rslt, boolean bFront) {
		boolean success = false;
		try {
			JSONObject rsltJson = new JSONObject(rslt);
			int retCode = rsltJson.getInt("code");
			// "code"为1，表示OCR成功
			if(retCode == 1) {
				rsltJson = rsltJson.getJSONObject("result");
				
				// 正面图片，"name"字段必须存在
				// 背面图片，"validDateBegin"字段必须存在
				boolean keyValid = true;
				try {
					String key = bFront ? "name" : "validDateBegin";
					if(rsltJson.has(key) && ! TextUtils.isEmpty(rsltJson.getString(key))) {
						// 字段有效
					}
					else {
						// 关键字段不存在
						keyValid = false;
					}
				} catch (Exception e) {
				}

				if (keyValid) {
					// mOCRInfo填入"code"为1的属性值
					for(String attr : CR_OCR_ATTRS) {
						try {
							if(rsltJson.has(attr)) {
								String val = rsltJson.getString(attr);
								if(! TextUtils.isEmpty(val)) {
									mOCRInfo.put(attr, val);
								}						
							}
						} catch (Exception e) {
						}
					}

					success = true;
				}
			}
		} catch (Exception e) {
		}
		
		if(success) {
			if (bFront) {
				// 隐藏左侧获取身份证正面图片区域
				mGetFrontImageView.setVisibility(View.INVISIBLE);
			}
			else {
				// 隐藏右侧获取身份证背面图片区域
				mGetBackImageView.setVisibility(View.INVISIBLE);
			}
		}
		else {
			if (bFront) {
				// 恢复左侧身份证正面默认图片
				midcardFrontIV.setImageResource(R.drawable.idcard_front);
			}
			else {
				// 恢复右侧身份证背面默认图片
				midcardBackIV.setImageResource(R.drawable.idcard_back);
			}
			Toast.makeText(getApplicationContext(), bFront ? R.string.idcard_upload_front_prompt : R.string.idcard_upload_back_prompt, Toast.LENGTH_LONG).show();

			CRLog.info(TAG, "onOCRidcard fail,filePath:" + filePath + " bFront:" + bFront + " rslt:" + rslt);
		}
	}
	
	/**
	 * Returns true only when all nine attributes are present and non-empty; the first missing one
	 * or any exception returns false.
	 */
	private boolean checkOCRInfo() {
		boolean complete = false;
		
		for(String attr : CR_OCR_ATTRS) {
			try {
				if(! mOCRInfo.has(attr) || TextUtils.isEmpty(mOCRInfo.getString(attr))) {
					return complete;
				}
			} catch (Exception e) {
				return complete;
			}
		}
		complete = true;
		
		return complete;
	}

	/**
	 * Always ends with RESULT_OK. An incomplete set yields an empty OCRInfo extra and clears the
	 * static photo paths, while a complete set is wrapped as {"type":"OCR","OCRInfo":{...}}.
	 */
	private void finishOCR() {
		String extData = "";
		if(checkOCRInfo()) {
			// 返回OCR提取的信息
			try {
				JSONObject extJson = new JSONObject();
				extJson.put("type", "OCR");
				extJson.put(OCR_INFO, mOCRInfo);
				extData = extJson.toString();
			} catch (Exception e) {
			}
		}
		
		if (TextUtils.isEmpty(extData)) {
			mFrontImageFilePath = null;
			mBackImageFilePath = null;
		}
		
		// 返回OCR提取的信息
		Intent intent = new Intent();
		intent.putExtra(OCR_INFO, extData);
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}
	
	

	/**
	 * Writes the bitmap as JPEG quality 100, replacing any file at the path, and returns
	 * compress's result. Null arguments or an exception give false, and the stream is closed in
	 * finally either way.
	 */
	private static boolean saveBmpToPath(Bitmap bitmap, String filePath) {
		boolean saveRslt = false;
		if(null == bitmap || null == filePath) {
			return saveRslt;
		}
		File file = new File(filePath);

		OutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
			saveRslt = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fOut != null) {
					fOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return saveRslt;
	}
}
