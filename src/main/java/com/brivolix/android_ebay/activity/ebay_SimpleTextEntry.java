/*
 * Asks the user for one line of text. The instructions (also used as the title), optional
 * prefilled text and input type come from the intent, or from saved state after recreation. OK
 * with non-blank text returns the trimmed text under "Entry" with RESULT_OK, while blank input
 * shakes the field and stays on screen. Cancel returns the current trimmed text with
 * RESULT_CANCELED.
 */
package com.brivolix.android_ebay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import com.brivolix.android_ebay.R;

public class ebay_SimpleTextEntry extends _ebay_BonfireActivity implements View.OnClickListener
  {
  String mInstructionsText = null;
  String mPrefilledMessage = null;
  /**
   * -98 remains only when the intent has no extras at all.
   */
  int mInputType = -98;
  
  
  EditText mEntryField;
  Button mBtnCancel, mBtnOk;
  
  @Override
  View[] getAllButtonsAndImageViews()
    {return new View[] {mBtnCancel, mBtnOk}; };

  
  /**
   * The instructions text doubles as the window title.
   */
  @Override
  String getDefaultWindowTitle()
    {return mInstructionsText;}

  
  //-------------------------------------------------------------------------------------------
  @Override
  public void onCreate(Bundle savedInstanceState) 
    {  
    super.onCreate(savedInstanceState);
    setContentView(R.layout.simple_text_entry);
    
    //-------------------------------------------------------------------------------
    // --- Locate the GUI elements
    mEntryField = (EditText)findViewById(R.id.entry_field);
    mBtnCancel = (Button)findViewById(R.id.btn_cancel);
    mBtnOk = (Button)findViewById(R.id.btn_ok);

    //-------------------------------------------------------------------------------
    // ----Get starting values from activity create
    if (savedInstanceState == null)
      {
      Bundle extras = getIntent().getExtras();
      if (extras != null)
        {
            mInstructionsText = extras.getString("Instructions");
            mPrefilledMessage = extras.getString("Prefill");
        // Bundle.getInt returns 0 when "InputType" is missing.
        mInputType = extras.getInt("InputType");
        }
      }
    else 
      {
      mInstructionsText = savedInstanceState.getString("Instructions");
      mPrefilledMessage = savedInstanceState.getString("Prefill");
      mInputType = savedInstanceState.getInt("InputType");
      }

    //-------------------------------------------------------------------------------
    setTitle(mInstructionsText);
    // The input type chooses the keyboard and text handling for the field.
    mEntryField.setInputType(mInputType);
    if (mPrefilledMessage != null)
      mEntryField.setText(mPrefilledMessage);
    
    //-------------------------------------------------------------------------------
    // ---- Assign the listeners
    mBtnCancel.setOnClickListener(this);
    mBtnOk.setOnClickListener(this);
    }

  
  //-------------------------------------------------------------------------------------------
  @Override
  protected void onSaveInstanceState(Bundle outState) 
    {
    super.onSaveInstanceState(outState);
    outState.putString("Instructions", mInstructionsText);
    // This saves the original prefill, not what the user has typed so far.
    outState.putString("Prefill", mPrefilledMessage);
    outState.putInt("InputType", mInputType);
    }
  
  
  //-------------------------------------------------------------------------------------------
  public void onClick(View v) 
    {
    if (v == mBtnCancel)
      Return(RESULT_CANCELED);
    if (v == mBtnOk)
      {
      String s = mEntryField.getText().toString();
      if (s != null)
        s = s.trim();
      // Empty or whitespace-only input is rejected with a shake animation, and nothing is
      // returned.
      if ((s == null) || (s.length() == 0)) 
        mEntryField.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
      else
        Return(RESULT_OK);
      }
    }
  
  
  //-------------------------------------------------------------------------------------------
  private void Return(int status)
    {
    // The text is trimmed on both the OK and Cancel paths, so callers always receive an "Entry"
    // extra.
    String entry = mEntryField.getText().toString().trim();
    Bundle bundle = new Bundle();
    bundle.putString("Entry", entry);
    Intent mIntent = new Intent();
    mIntent.putExtras(bundle);
    setResult(status, mIntent);
    finish();
    }

  
  }
