/*
 * Writes one broadcast message for a set of users passed in the "users" extra as a comma-separated
 * string, which are shown in a horizontal list. The Send label returns the text in a "msg" extra
 * with RESULT_OK, but only when the text is not blank and the adapter allows sending. Back
 * finishes with RESULT_CANCELED through cancelSend.
 */
package com.cyvevik;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvevik.adapter.SendBroadCastUserAdap;
import com.cyvevik.views.HorizontalListView;

public class SendBroadcastActivity extends FragmentActivity implements View.OnClickListener {

	private EditText edtMessage;
	private SendBroadCastUserAdap adap;

	public static final String USER_LIST = "users";



	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_broadcast);
		setHeaderView();

		edtMessage = (EditText) this.findViewById(R.id.txt_msg);

		// The ids are split on commas, so "a,b,c" gives three entries for the adapter.
		String[] stringArrayExtra = this.getIntent().getStringExtra(USER_LIST).split(",");

		HorizontalListView ll = (HorizontalListView)findViewById(R.id.added_user_layout);
		adap = new SendBroadCastUserAdap(this, stringArrayExtra);
		ll.setAdapter(adap);
	}

	private TextView mHeaderTV ;
	private TextView attachmentTV ;
	private ImageView backIV;

	private void setHeaderView() {
		mHeaderTV = (TextView) findViewById(R.id.tv_header);
		attachmentTV = (TextView) findViewById(R.id.tv_common);
		backIV=(ImageView) findViewById(R.id.iv_back);
		mHeaderTV.setText("Broadcast Message");
		mHeaderTV.setBackgroundResource(0);
		attachmentTV.setText("Send");
		attachmentTV.setBackgroundResource(0);
		attachmentTV.setOnClickListener(this);
		backIV.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Clicks from rs_iv_1 and the back arrow take the same cancel path.
		case R.id.rs_iv_1:
		case R.id.iv_back:
			cancelSend();
			break;
		case R.id.tv_common:
			Intent intent=new Intent();
			String msg=edtMessage.getText().toString();
			// A blank message or a refusal from the adapter leaves the screen open with no result
			// and no message shown.
			if(msg.trim().length()>0 && adap.allowSend()){
				intent.putExtra("msg", msg);
				setResult(RESULT_OK, intent);
				finish();
			}
			break;
		default:
			break;
		}

	}


	/**
	 * Public so the cancel path can be triggered from outside onClick.
	 */
	public void cancelSend(){
		setResult(RESULT_CANCELED);
		finish();
	}
}
