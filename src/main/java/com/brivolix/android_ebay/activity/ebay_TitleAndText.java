/*
 * Displays a title and body received as CharSequence extras "Title" and "Body". It keeps them in
 * saved state across recreation and writes them into the two text views each time the window gains
 * focus.
 */
package com.brivolix.android_ebay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.ebayApplication;

public class ebay_TitleAndText extends _ebay_BonfireActivity
  {
  TextView mTitle, mBody;
  CharSequence mTitleText, mBodyText;
  
  @Override
  View[] getAllButtonsAndImageViews()
    {return new View[] {}; };

  
  
  @Override
  String getDefaultWindowTitle()
    {return ebayApplication.mContext.GetStandardTitle();}

  
  //-------------------------------------------------------------------------------------------
  @Override
  public void onCreate(Bundle savedInstanceState) 
    {  
    super.onCreate(savedInstanceState);
    setContentView(R.layout.title_and_text);
    
    //-------------------------------------------------------------------------------
    // --- Locate the GUI elements
    mTitle = (TextView)findViewById(R.id.txt_title);
    mBody  = (TextView)findViewById(R.id.txt_body);
    
    //-------------------------------------------------------------------------------
    // ----Get starting values from activity create
    if (savedInstanceState == null)
      {
      Bundle extras = getIntent().getExtras();
      // The launching intent must carry extras. If getExtras() returns null, this line throws.
      mTitleText = extras.getCharSequence("Title");
      mBodyText = extras.getCharSequence("Body");
      }
    else 
      {
      mTitleText = savedInstanceState.getCharSequence("Title");
      mBodyText = savedInstanceState.getCharSequence("Body");
      }
    }
  
  
  @Override
  public void onWindowFocusChanged(boolean hasFocus) 
    {
    super.onWindowFocusChanged(hasFocus);
    ((ebayApplication)getApplication()).SetWelcomeTitle(this);
    // The text is applied on every focus gain rather than in onCreate, so it is set again after
    // each refocus.
    if (hasFocus)
      {
      mTitle.setText(mTitleText);
      mBody.setText(mBodyText);
      }
    }

  
  //-------------------------------------------------------------------------------------------
  @Override
  protected void onSaveInstanceState(Bundle outState) 
    {
    super.onSaveInstanceState(outState);
    // Saving both values lets recreation rebuild the screen without the original intent.
    outState.putCharSequence("Title", mTitleText);
    outState.putCharSequence("Body", mBodyText);
    }
  
  }
