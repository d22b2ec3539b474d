/*
 * Shows a full-window passcode dialog with four single-character fields and unlocks the app when
 * the typed code matches the stored passcode. This helper is the focus, key, text and
 * editor-action listener for all four fields. mWhichOneClicked tracks which field is being edited,
 * and it is updated by focus changes and by backspace. onTextChanged uses that index to move focus
 * forward or trim a field to one character, and Done compares the joined fields with the
 * preference value. openPasscodeScreen must be called before any other method, because the field
 * references are only set up there.
 */
package com.cyvevik.signupflowhelper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevik.R;
import com.cyvevik.TabActivity;
import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.apppreference.AppPreferences;
import com.cyvevik.typeface.AppTypeFace;

public class LockScreenHelper implements View.OnKeyListener, TextView.OnEditorActionListener, View.OnFocusChangeListener, TextWatcher
{
	AppPreferences mAppPreferences;
	Context mContext = null;
	Dialog dialog;
	/**
	 * Index (1 to 4) of the field being edited; it starts at 1 because typing starts in field one.
	 */
	private int mWhichOneClicked = 1;

	private EditText ed_passcode_one;
	private EditText ed_passcode_two;
	private EditText ed_passcode_three;
	private EditText ed_passcode_four;
	private Activity activity;

	public LockScreenHelper(Context context, Activity activity)
	{
		super();
		this.mContext = context;
		this.activity = activity;
		mAppPreferences = AppPreferences.getInstance(context);

		// Theme_Light makes the dialog fill the window; the no-title feature must be requested
		// before openDialogForPasscode calls setContentView, or Android rejects the request.
		dialog = new Dialog(context, android.R.style.Theme_Light);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void openPasscodeScreen()
	{
		openDialogForPasscode();
	}

	/**
	 * Open Dialog For Passcode
	 */
	private void openDialogForPasscode()
	{
		// The content is set each time the screen opens, so the four field references below are
		// replaced with the new views on every call.
		dialog.setContentView(R.layout.set_security_passcode);
		TextView passcode_text = (TextView) dialog.findViewById(R.id.tv_passcode_validation);

		AppTypeFace appTypeFace = AppTypeFace.getAppTypeface(mContext);
		Typeface helveticaBoldTF = appTypeFace.getTypeFaceHelveticaNeueBold();
		passcode_text.setTypeface(helveticaBoldTF);
		TextView headerTV = (TextView) dialog.findViewById(R.id.tv_header);
		headerTV.setText(R.string.enter_passcode);
		headerTV.setBackgroundResource(0);
		dialog.findViewById(R.id.tv_common).setVisibility(View.GONE);
		dialog.findViewById(R.id.iv_back).setVisibility(View.GONE);
		initialiseDialogeditActionHelper(dialog);

		// Backing out cancels the dialog, and that also finishes the hosting activity.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				activity.finish();
			}
		});

		dialog.show();
	}

	/**
	 * Initialise Edittext action for Dialog
	 */
	private void initialiseDialogeditActionHelper(Dialog dialog_Passcode)
	{
		ed_passcode_one = (EditText) dialog_Passcode.findViewById(R.id.et_passcode_one);
		ed_passcode_two = (EditText) dialog_Passcode.findViewById(R.id.et_passcode_two);
		ed_passcode_three = (EditText) dialog_Passcode.findViewById(R.id.et_passcode_three);
		ed_passcode_four = (EditText) dialog_Passcode.findViewById(R.id.et_passcode_four);

		ed_passcode_one.setOnFocusChangeListener(this);
		ed_passcode_two.setOnFocusChangeListener(this);
		ed_passcode_three.setOnFocusChangeListener(this);
		ed_passcode_four.setOnFocusChangeListener(this);

		ed_passcode_one.setOnKeyListener(this);
		ed_passcode_two.setOnKeyListener(this);
		ed_passcode_three.setOnKeyListener(this);
		ed_passcode_four.setOnKeyListener(this);

		ed_passcode_one.addTextChangedListener(this);
		ed_passcode_two.addTextChangedListener(this);
		ed_passcode_three.addTextChangedListener(this);
		ed_passcode_four.addTextChangedListener(this);

		ed_passcode_one.setOnEditorActionListener(this);
		ed_passcode_two.setOnEditorActionListener(this);
		ed_passcode_three.setOnEditorActionListener(this);
		ed_passcode_four.setOnEditorActionListener(this);

		// Typing begins in field one, which matches the initial index of 1.
		ed_passcode_one.requestFocus();
	}

	/**
	 * The four fields in typing order, as SettingsActivity stores the passcode.
	 */
	public String getEdittextString()
	{
		// Joins fields one to four in order, so 1, 2, 3, 4 gives "1234"; an empty field adds
		// nothing, so a partly filled screen yields a shorter string.
		StringBuilder text = new StringBuilder();

		text.append(ed_passcode_one.getText().toString());

		text.append(ed_passcode_two.getText().toString());

		text.append(ed_passcode_three.getText().toString());

		text.append(ed_passcode_four.getText().toString());

		return text.toString();
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// Only key-down is handled, so each backspace press acts once and not again on key-up.
		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{

			if (KeyEvent.KEYCODE_DEL == keyCode)
			{
				// If backspace is clicked then clear the
				// last edittext which is having text
				// and assign which one is clicked
				// to change the content
				switch (v.getId())
				{
				// A non-empty field is cleared where it is; an empty one hands focus back to the
				// previous field, so a second backspace clears that one. Field one has no previous
				// field, so it is always cleared.
				case R.id.et_passcode_one:
					ed_passcode_one.setText("");
					mWhichOneClicked = 1;
					break;
				case R.id.et_passcode_two:
					if (ed_passcode_two.getEditableText().toString().length() > 0)
					{
						ed_passcode_two.setText("");
						mWhichOneClicked = 2;
					}
					else
						ed_passcode_one.requestFocus();
					break;
				case R.id.et_passcode_three:
					if (ed_passcode_three.getEditableText().toString().length() > 0)
					{
						ed_passcode_three.setText("");
						mWhichOneClicked = 3;
					}
					else
						ed_passcode_two.requestFocus();
					break;
				case R.id.et_passcode_four:
					if (ed_passcode_four.getEditableText().toString().length() > 0)
					{
						ed_passcode_four.setText("");
						mWhichOneClicked = 4;
					}
					else
						ed_passcode_three.requestFocus();
					break;
				}
			}
			Log.e("Key Code", "Down----" + mWhichOneClicked);
		}

		// Returning false lets the EditText's own key handling still run afterwards.
		return false;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		boolean handled = false;
		// Other actions pass through unhandled.
		if (actionId == EditorInfo.IME_ACTION_DONE)
		{
			// On a match, TabActivity is started with option 1 before the dialog is dismissed and
			// this activity finished.
			if (mAppPreferences.getPasscode().equals(getEdittextString()))
			{

				Intent intent = new Intent(mContext, TabActivity.class);
				intent.putExtra(AppConstants.TAG_WHICH_OPTION, 1);
				activity.startActivity(intent);
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}
				activity.finish();
			}
			else
			{
				// On a mismatch, all fields are emptied and focus returns to field one so the code
				// can be typed again.
				Toast.makeText(mContext, "Wrong password!", Toast.LENGTH_SHORT).show();
				
				clearEditText();
			}

			// The keyboard is hidden in both cases; field four's window token serves because all
			// four fields share the dialog's window.
			InputMethodManager inputMethodManager = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(ed_passcode_four.getWindowToken(), 0);

			handled = true;

		}

		return handled;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		Log.e("onFocusChange ", "onFocusChange ");
		// Only gaining focus updates the index, so the field that gains focus becomes the one
		// later edits apply to.
		if (hasFocus)
		{
			if (v.equals(ed_passcode_one))
			{
				mWhichOneClicked = 1;

			}
			else if (v.equals(ed_passcode_two))
			{
				mWhichOneClicked = 2;

			}
			else if (v.equals(ed_passcode_three))
			{
				mWhichOneClicked = 3;

			}
			else if (v.equals(ed_passcode_four))
			{
				mWhichOneClicked = 4;

			}
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		Log.e("onTextChanged---", "onTextChanged" + mWhichOneClicked);
		Log.e("Start-->" + start, "before-->" + before + "Count----" + count);

		// A change that leaves a field empty, from backspace or clearing, moves nothing.
		if (s.length() > 0)
		{
			// One character completes a field, so focus moves on; field four has no next field and
			// keeps focus.
			if (s.length() == 1)
			{
				if (mWhichOneClicked == 1)
				{
					ed_passcode_two.requestFocus();
				}
				else if (mWhichOneClicked == 2)
				{
					ed_passcode_three.requestFocus();

				}
				else if (mWhichOneClicked == 3)
				{
					ed_passcode_four.requestFocus();

				}
			}
			else
			{
				// A second character in a field keeps only the newest one. For example, if field
				// two holds "5" and "7" is typed, s is "57" and the field is set to "7". That
				// setText calls this method again with length 1, which moves focus to field three.
				if (mWhichOneClicked == 1)
				{
					ed_passcode_one.setText(s.subSequence(s.length() - 1, s.length()));
				}
				else if (mWhichOneClicked == 2)
				{
					ed_passcode_two.setText(s.subSequence(s.length() - 1, s.length()));
				}
				else if (mWhichOneClicked == 3)
				{
					ed_passcode_three.setText(s.subSequence(s.length() - 1, s.length()));
				}
				else if (mWhichOneClicked == 4)
				{
					ed_passcode_four.setText(s.subSequence(s.length() - 1, s.length()));
				}
			}

		}

	}

	@Override
	public void afterTextChanged(Editable s)
	{

	}
	
	/**
	 * Each setText("") re-enters onTextChanged with empty text, which does nothing, so focus only
	 * moves at the final requestFocus.
	 */
	private void clearEditText(){
		ed_passcode_one.setText("");
		ed_passcode_two.setText("");
		ed_passcode_three.setText("");
		ed_passcode_four.setText("");
		ed_passcode_one.requestFocus();
	}

}
