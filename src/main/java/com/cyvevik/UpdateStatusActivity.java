/*
 * Loads the stored status post into an edit box and saves it when the header action is tapped and
 * the trimmed text differs. A saved status is written to AppPreferences first; publishStatus then
 * reads it back and, only with an authenticated XMPP connection, writes it into the user's vCard
 * and sends an available presence on a separate thread. Leaving by back saves nothing.
 */
package com.cyvevik;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.apputils.AppUtilMethods;
import com.cyvevik.network.parser.ParserConstant;
import com.cyvevik.xmpp.MyXMPPConnection;
import com.cyvevik.xmpp.XMPPManager;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;

/**
 * Edits the user's status post. RESULT_OK means a new status was saved.
 */
public class UpdateStatusActivity extends Activity implements View.OnClickListener {

	private EditText mStatusET;
	private AppPreferences mAppPreferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_status);
		mAppPreferences = AppPreferences.getInstance(getApplicationContext());
		mStatusET = (EditText) findViewById(R.id.et_status);
		String statusPost = mAppPreferences.getStatusPost();
		// With no stored status the field starts empty.
		if (statusPost != null) {
			mStatusET.setText(statusPost);
			// Puts the cursor after the existing text.
			mStatusET.setSelection(statusPost.length());
		}
		setHeaderView();
	}

	private void setHeaderView() {
		TextView headerTV = (TextView) findViewById(R.id.tv_header);
		headerTV.setText(R.string.txt_status_header);
		headerTV.setBackgroundResource(0);
		TextView saveTV = (TextView) findViewById(R.id.tv_common);
		saveTV.setText(R.string.txt_save);
		saveTV.setOnClickListener(this);
		findViewById(R.id.iv_back).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			AppUtilMethods.hideKeyboard(this, mStatusET);
			finish();
			break;

		case R.id.tv_common:
			String statusPost = mStatusET.getText().toString().trim();
			// Text is trimmed before comparing, so "  hi " against a stored "hi" counts as
			// unchanged; with nothing stored, any text, even empty, is saved.
			if (statusPost.equals(mAppPreferences.getStatusPost())) {
				Toast.makeText(this, R.string.txt_nothing_to_update, Toast.LENGTH_SHORT).show();
				break;
			}
			// Must come before publishStatus, which reads the value from preferences.
			mAppPreferences.setStatusPost(statusPost);
			publishStatus();
			AppUtilMethods.hideKeyboard(this, mStatusET);
			Toast.makeText(this, R.string.txt_status_updated, Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	/**
	 * The status goes into the stored vCard (field statusPost, the rest kept), and friends get it
	 * with the available presence; MyXMPPConnection fills it from AppPreferences. Offline, the
	 * presence sent at the next login carries it.
	 */
	private void publishStatus() {
		final MyXMPPConnection connection = XMPPManager.getInstance(getApplicationContext())
				.getConnection();
		// Without an authenticated connection nothing is sent, but the new status stays saved.
		if (connection != null && connection.isAuthenticated()) {
			final String statusPost = mAppPreferences.getStatusPost();
			final String jid = mAppPreferences.getUserId() + AppConstants.XMPP_USER_SUFFIX;
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						VCard vCard = new VCard();
						// Loading the vCard first means saving replaces only the status field.
						vCard.load(connection, jid);
						vCard.setField(ParserConstant.statusPost.toString(), statusPost);
						vCard.save(connection);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Sent outside the try, so friends get the presence even when the vCard step
					// failed.
					connection.sendPacket(new Presence(Presence.Type.available));
				}
			}).start();
		}
	}
}
