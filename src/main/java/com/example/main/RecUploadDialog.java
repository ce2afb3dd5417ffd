/*
 * Shows a non-cancelable dialog that uploads one recorded file to the server named in
 * Business.helpBean and reports its progress and result. show registers mMeetingCallback with the
 * meeting SDK, and dismissing the dialog unregisters it. startUpload starts a worker thread that
 * sends the file as a multipart POST. The worker posts progress, success and error through the
 * Handler into that same callback object, so SDK events and local upload events update the
 * progress bar, label and buttons in the same way.
 */
package com.example.main;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.demo.Business;
import com.qualerex.cloudroomvideosdk.CRMeetingCallback;
import com.qualerex.cloudroomvideosdk.QualerexVideoMeeting;
import com.qualerex.cloudroomvideosdk.model.RECORD_FILE_STATE;
import com.examples.tool.CRLog;
import com.dorralin.app.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecUploadDialog extends Dialog implements DialogInterface.OnDismissListener {
	private static final String TAG = "RecUploadDialog";
	private ProgressBar mUploadPB = null;
	private String mUploadFileName = null;
	private String mUploadFilePath = null;
	private View mStopUploadBtn = null;
	private View mReuploadBtn = null;
	private View mCloseBtn = null;
	private TextView mUploadTV = null;


	/**
	 * The Content-type header carries this boundary bare; each part delimiter in the body puts
	 * LAST before it, and the closing delimiter also adds LAST after it.
	 */
	private final String BOUNDARYSTR = "--------aifudao7816510d1hq";
	private final String END = "\r\n";
	private final String LAST = "--";
	private final String CHARSET = "utf-8";
	/**
	 * The Handler binds to the looper of the thread that builds the dialog, so runnables posted
	 * from the upload thread run on that thread.
	 */
	private Handler handler = new Handler();

	/**
	 * Because the dialog is not cancelable, the back key cannot close it; only the stop and close
	 * buttons dismiss it.
	 */
	public RecUploadDialog(Context context, String uploadFileName, String fileNamePath) {
		super(context, R.style.CommonDialog);
		mUploadFileName = uploadFileName;
		mUploadFilePath = fileNamePath;
		this.setCancelable(false);
		initViews();
		setOnDismissListener(this);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// This removes the registration made in show, so each show and dismiss pair leaves the SDK
		// with no stale reference to this dialog.
		QualerexVideoMeeting.getInstance().unregisterCallback(
				mMeetingCallback);
	}

	@Override
	public void show() {
		super.show();
		QualerexVideoMeeting.getInstance().registerCallback(mMeetingCallback);
	}

	@SuppressLint("InflateParams")
	private void initViews() {
		View view = getLayoutInflater().inflate(R.layout.layout_record_upload,
				null);
		view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		setContentView(view);
		mUploadPB = (ProgressBar) view.findViewById(R.id.pb_upload);
		mStopUploadBtn = view.findViewById(R.id.btn_stopupload);
		mReuploadBtn = view.findViewById(R.id.btn_reupload);
		mCloseBtn = view.findViewById(R.id.btn_close);
		mStopUploadBtn.setOnClickListener(mOnClickListener);
		mReuploadBtn.setOnClickListener(mOnClickListener);
		mCloseBtn.setOnClickListener(mOnClickListener);
		mUploadTV = (TextView) view.findViewById(R.id.tv_upload);
		mUploadTV.setText(mUploadFileName
				+ "\n"
				+ getContext().getString(
						R.string.uploading));// 上传中
	}


	/**
	 * The name must have at least ten characters, because substring(0, 10) throws otherwise; a
	 * null name does nothing.
	 */
	public void startUpload() {
		if (mUploadFileName != null) {
			String dirName = mUploadFileName.substring(0, 10);
			final String server = "/" + dirName + "/" + mUploadFileName;
			// The network work runs off the calling thread, and the outcome returns through
			// handler posts.
			new Thread(new Runnable() {
				@Override
				public void run() {
					uploadFile(mUploadFilePath);
				}
			}).start();
			CRLog.debug(TAG, "startUpload:" + mUploadFileName+" server:"+server);
			// While an upload runs, only the stop button is shown; the callbacks later swap in
			// reupload or close.
			mStopUploadBtn.setVisibility(View.VISIBLE);
			mReuploadBtn.setVisibility(View.GONE);
			mCloseBtn.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_stopupload:
				// This asks the SDK to cancel by file name and then closes the dialog, which also
				// unregisters the callback.
				if (mUploadFileName != null){
					QualerexVideoMeeting.getInstance().cancelUploadRecordFile(
							mUploadFileName);
				}
				dismiss();
				break;
			case R.id.btn_reupload:
				startUpload();
				break;
			case R.id.btn_close:
				dismiss();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Events from the SDK and posts from uploadFile both arrive here, and each method ignores any
	 * file name other than this dialog's.
	 */
	private CRMeetingCallback mMeetingCallback = new CRMeetingCallback() {

		@Override
		public void notifyRecordFileUploadProgress(String strFileName,
				int iPercent) {
			if (mUploadFileName != null  && strFileName.equals(mUploadFileName) && mUploadPB != null) {
					mUploadPB.setProgress(iPercent);
			}

		}

		@Override
		public void uploadRecordFileErr(String strFileName, int nErr) {
			if (mUploadFileName != null && strFileName.equals(mUploadFileName)) {
				mStopUploadBtn.setVisibility(View.GONE);
				mReuploadBtn.setVisibility(View.VISIBLE);
				mCloseBtn.setVisibility(View.VISIBLE);
				mUploadTV.setText(strFileName
								+ "\n"
								+ getContext()
										.getString(
												R.string.upload_fail));
			}
		}

		@Override
		public void uploadRecordFileSuccess(String strFileName, String strUrl) {
			if (mUploadFileName != null && strFileName.equals(mUploadFileName)) {
				mStopUploadBtn.setVisibility(View.GONE);
				if (mUploadPB != null){
					// Success fills the bar to its maximum, even if the last progress post rounded
					// below 100.
					mUploadPB.setProgress(mUploadPB.getMax());
				}
				mReuploadBtn.setVisibility(View.GONE);
				mCloseBtn.setVisibility(View.VISIBLE);
				mUploadTV.setText(strFileName
								+ "\n"
								+ getContext()
										.getString(
												R.string.upload_finished));
				Log.d(TAG, "recFileUploadSuccess fileName:"+strFileName + "fileUrl:"+strUrl);
			}

		}

		@Override
		public void notifyRecordFileStateChanged(String fileName, RECORD_FILE_STATE recordState) {
			super.notifyRecordFileStateChanged(fileName, recordState);

		}
	};

	/**
	 * The body is written in this order: the parameter parts from getStrParams, a "data" part
	 * holding the local path, the file part, and the closing delimiter.
	 */
	private void uploadFile(final String path) {
		try {

			Log.e(TAG, "上传文件路径: " + path);
			URL url = new URL(Business.helpBean.url);
			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			httpURLConnection.setRequestMethod("POST");
			httpURLConnection.setDoOutput(true);
			httpURLConnection.setRequestProperty("Content-type", "multipart/form-data;boundary=" + BOUNDARYSTR);
			//设置请求头
			httpURLConnection.setRequestProperty("Authorization", "Bearer " + Business.helpBean.access_token);

			DataOutputStream out = new DataOutputStream(httpURLConnection.getOutputStream());
			Log.e(TAG, "uploadFile: " + getStrParams(Business.helpBean.getMapParams()).toString());
			//传递参数
			out.write(getStrParams(Business.helpBean.getMapParams()).toString().getBytes(CHARSET));                //参数

			//-------文件部分---------BEGIN
			StringBuffer sb = new StringBuffer();
			sb.append(LAST).append(BOUNDARYSTR).append(END);
			sb.append("Content-Disposition: form-data; name=\"data\"").append(END).append(END).append(path).append(END);    //参数
			//获取文件类型
			String suffix = path.split("\\.")[1];
			Log.e(TAG, "文件后缀:" + suffix);
			sb.append(LAST).append(BOUNDARYSTR).append(END);    //文件头
			sb.append("Content-Disposition: form-data; name=\"file\"; ");
			sb.append("filename=\"" + mUploadFileName + "\"" + END);
			sb.append("Content-Type: application/octet-stream").append(END).append(END);

			out.write(sb.toString().getBytes(CHARSET));

			//读取文件
			FileInputStream in = new FileInputStream(path);
			// Progress is a whole percentage of bytes sent; for example, 512 of 2048 bytes gives
			// 512 * 100 / 2048 = 25.
			final long totalLength = new File(path).length();
			long currentLength = 0;
			if (in != null) {
				Log.e(TAG, "uploadFile: 1");
				int len = 0;
				byte[] buffer = new byte[1024];
				while ((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					currentLength += len;
					final long finalCurrentLength = currentLength;
					// One runnable is posted per 1024-byte chunk, so a large file queues many
					// progress updates.
					handler.post(new Runnable() {
						@Override
						public void run() {
							mMeetingCallback.notifyRecordFileUploadProgress(mUploadFileName,(int) (finalCurrentLength * 100 / totalLength) );
						}
					});
				}
				// This CRLF ends the file part before the closing delimiter.
				out.write(END.getBytes());
				in.close();
			}
			Log.e(TAG, "uploadFile: 2");
			// The closing delimiter is "--" + boundary + "--" followed by CRLF, which ends the
			// multipart body.
			out.write((LAST + BOUNDARYSTR + LAST + END).getBytes());
			out.flush();
			out.close();

			StringBuffer strBuf = new StringBuffer();
			// getResponseCode completes the request and blocks until the server answers; any
			// status other than 200 is treated as an error.
			int code = httpURLConnection.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "uploadFile: 3");
				InputStream in2 = httpURLConnection.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in2));
				String line = null;

				while ((line = reader.readLine()) != null) {
					strBuf.append(line);
				}
				reader.close();
				Log.e(TAG, "uploadFile: 成功" + strBuf.toString());
				// The response body is parsed as JSON, "filepath" is added with the local path,
				// and the result goes to callbackContext; a body that is not JSON is only printed,
				// and the dialog still shows success.
				if (Business.callbackContext != null) {
					try {
						JSONObject jsonObject = new JSONObject(strBuf.toString());
						jsonObject.put("filepath", path);
						Log.e(TAG, "uploadFile: " + jsonObject);
						Business.callbackContext.success(jsonObject);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The success callback gets an empty URL, because the response body is not
						// searched for one.
						mMeetingCallback.uploadRecordFileSuccess(mUploadFileName, "");
					}
				});


			} else {
				Log.e(TAG, "uploadFile: 失败");
				postUploadErr();

			}
			httpURLConnection.disconnect();

		} catch (MalformedURLException e) {
			e.printStackTrace();
			postUploadErr();
		} catch (IOException e) {
			// Network error or unreadable file: shown like a refused upload.
			e.printStackTrace();
			postUploadErr();
		}
	}

	private void postUploadErr() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				mMeetingCallback.uploadRecordFileErr(mUploadFileName, 0);
			}
		});
	}

	/**
	 * For each map entry this builds one text part; for example, entry ("id", "7") becomes the
	 * delimiter line, a Content-Disposition with name "id", the text/plain and 8bit headers, a
	 * blank line, "7" and a CRLF.
	 */
	private StringBuilder getStrParams(Map<String, String> strParams) {
		StringBuilder strSb = new StringBuilder();
		Iterator iterator = strParams.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry entry = (Map.Entry) iterator.next();

			strSb.append("--").append(BOUNDARYSTR).append("\r\n");
			strSb.append("Content-Disposition: form-data; name=\"" + entry.getKey() + "\"" + "\r\n");
			strSb.append("Content-Type: text/plain; " + "charset=" + CHARSET + "\r\n");
			strSb.append("Content-Transfer-Encoding: " + "8bit" + "\r\n");
			strSb.append("\r\n");
			strSb.append(entry.getValue());
			strSb.append("\r\n");
		}
		return strSb;
	}


}
