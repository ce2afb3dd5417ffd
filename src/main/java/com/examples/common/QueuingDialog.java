/*
 * Builds a non-cancelable dialog that shows the queue name, position and waiting time from one
 * QueuingInfo. The name is looked up among the queues VideoSDKHelper lists, by matching queID.
 */
package com.examples.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.qualerex.cloudroomvideosdk.QualerexQueue;
import com.qualerex.cloudroomvideosdk.model.QueueInfo;
import com.qualerex.cloudroomvideosdk.model.QueuingInfo;
import com.dorralin.app.R;

/**
 * Shows where the user is queuing; the cancel button stops queuing.
 */
public class QueuingDialog extends Dialog {

	public QueuingDialog(Context context, QueuingInfo queuingInfo) {
		super(context, R.style.CommonDialog);
		setContentView(R.layout.layout_queuing_dialog);
		// Back does not close it; only the cancel button dismisses it, after it stops queuing.
		setCancelable(false);

		String queueName = "";
		for (QueueInfo info : VideoSDKHelper.getInstance().getQueueInfos()) {
			// The loop does not stop at a match, so if several queues share an id, the last one's
			// name is shown.
			if (info.queID == queuingInfo.queID) {
				queueName = info.name;
			}
		}
		((TextView) findViewById(R.id.tv_queue_info)).setText(context.getString(R.string.queuing_info, queueName));
		((TextView) findViewById(R.id.tv_wait_info)).setText(context.getString(R.string.queuing_pos, queuingInfo.position));
		((TextView) findViewById(R.id.tv_queue_time)).setText(context.getString(R.string.queuing_time, queuingInfo.queuingTime));

		findViewById(R.id.btn_cancel_queue).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QualerexQueue.getInstance().stopQueuing();
				dismiss();
			}
		});
	}
}
