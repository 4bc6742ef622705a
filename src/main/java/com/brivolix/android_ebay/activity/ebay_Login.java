/*
 * Shows a sign-in form, checks that the user id and password are not blank, and sends them as a
 * Login command through HTTPRequestThread, with this activity as the listener. onHTTPRequestDone
 * reads a status byte from the reply. On OK it refreshes the logged-in user from the stream,
 * stores the id and closes the screen, handing the id back to the caller. On BOT_BLOCK it keeps a
 * token and starts ebay_BotBlock to show a captcha. onActivityResult takes the captcha answer and
 * calls Login() again, so mBotBlockToken and mCaptchaResponse carry state across these calls and
 * are not cleared afterwards.
 */
package com.brivolix.android_ebay.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brivolix.android_ebay.R;
import com.brivolix.android_ebay.ebayApplication;
import com.brivolix.android_ebay.net.HTTPRequestThread;
import com.brivolix.android_ebay.net.HTTPResultListener;
import com.brivolix.android_ebay.util.Utilities;

import java.io.DataInputStream;
import java.io.IOException;

public class ebay_Login extends _ebay_BonfireActivity implements HTTPResultListener, View.OnClickListener {
    
    /**
     * Values of the result byte that follows an OK status byte in the login reply.
     */
    public static final int LOGIN_OK = 0x00;
    public static final int LOGIN_USERID_UNCONFIRMED = 0x01;
    public static final int LOGIN_USERID_SUSPENDED = 0x02;
    public static final int LOGIN_FAILED = 0x03;
    public static final int CAPTCHA_CHECK_FAILED = 0x04;
    public static final int CAPTCHA_CHECK_SUCCESS = 0x05;
    
    EditText mUserId;
    EditText mPassword;
    Button mBtnCancel;
    Button mBtnLogin;
    Button mBtnRegister;
    /**
     * Holds the request started by the latest Login(), and each new attempt replaces it.
     */
    HTTPRequestThread mHTTPRequestThreadForLogin;
    
    /**
     * Token from the last BOT_BLOCK reply; it stays null until the server asks for a captcha.
     */
    private String mBotBlockToken = null;
    /**
     * Answer returned by ebay_BotBlock; it is set in onActivityResult before Login() is retried.
     */
    private String mCaptchaResponse = null;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int BOT_BLOCK = 0;
    
    /**
     * Returns the three buttons of this screen; the two text fields are not in the list.
     */
    View[] getAllButtonsAndImageViews() {
        return new View[]{mBtnCancel, mBtnLogin, mBtnRegister};
    }
    
    String getDefaultWindowTitle() {
        return getString(R.string.login_box_title);
    }
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The layout must be set before the findViewById lookups below, which would otherwise
        // return null.
        setContentView(R.layout.login);
        
        mUserId = (EditText) findViewById(R.id.userid);
        mPassword = (EditText) findViewById(R.id.password);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);
        mBtnLogin = (Button) findViewById(R.id.btn_login);
        mBtnRegister  = (Button) findViewById(R.id.btn_register);
        
        // All three buttons share onClick, which tells them apart by reference.
        mBtnCancel.setOnClickListener(this);
        mBtnLogin.setOnClickListener(this);
        mBtnRegister.setOnClickListener(this);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fills the id field with the last known user id when the window gains focus, but only if
        // the field is empty, so text the user has typed is never overwritten.
        if(hasFocus && ebayApplication.mUserId != null) {
            String u = mUserId.getText().toString();
            if(u == null || u.length() == 0) {
                //User Id is empty
                mUserId.setText(ebayApplication.mUserId);
            }
        }
    }
    
    public void onClick(View v) {
        // Register opens the sign-up page in a browser, passing the current country code as
        // siteid, and is skipped while disableConnections is true.
        if(v == mBtnRegister && ebayApplication.disableConnections==false) {
            ebayApplication.mGoogleAnalyticsTracker.trackEvent("App", "Register on Web", null, 0);
            Uri theUri = Uri.parse("http://server.vendor.example/register_android.jsp?siteid="+ebayApplication.mCurrentCountryCode);
            Intent theIntent = new Intent(Intent.ACTION_VIEW, theUri);
            startActivity(theIntent);
        }
        
        // Cancel finishes with a null UserId but still sets RESULT_OK, so callers must check the
        // extra and not only the result code.
        if(v == mBtnCancel) {
            Return(null);
        }
        
        if(v == mBtnLogin) {
            Login();
        }
    }
    
    private void Login() {
        String u = mUserId.getText().toString();
        // A blank id or password shakes its field and stops the attempt; the id is checked first,
        // so when both are empty only the id field shakes.
        if(u == null || u.trim().length() == 0){
            mUserId.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
        } else{
            u = u.trim();
            String p = mPassword.getText().toString();
            if(p == null || p.trim().length() == 0) {
                mPassword.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
            } else{
                // The password is trimmed too, so leading or trailing spaces are never sent.
                p = p.trim();
                String botBlockParameters = "";
                // Captcha parameters are added only once both the token from a BOT_BLOCK reply and the
                // user's answer from ebay_BotBlock are present; otherwise the plain login request
                // is sent.
                if(mBotBlockToken != null && mCaptchaResponse != null){
                    botBlockParameters = "&bbt=" + Utilities.encode(mBotBlockToken) + "&bbui=" + Utilities.encode(mCaptchaResponse);
                }
                // The id passes through Utilities.encode, and the password through
                // Utilities.EAEB64 and then encode, with enc=1 alongside. For example, an id of "
                // bob " goes out as u= followed by the encoded "bob", and after a captcha &bbt=
                // and &bbui= follow enc=1.
                mHTTPRequestThreadForLogin =  HTTPRequestThread.MakeHTTPCall(this, ebay_Login.this,
                        "https://s2.vendor.example/es/s/Ctrl", "Command=Login&u=" + Utilities.encode(u) +
                        "&p="+ Utilities.encode(Utilities.EAEB64(p))+"&enc=1" + botBlockParameters, true, 45000, 1L);
            }
        }
    }
    
    public void onHTTPRequestDone(HTTPRequestThread hrt) {
        DataInputStream dis = hrt.getReturnedData();
        int runningState = hrt.getRunningState();
        
        // A null data stream is forced to SYSTEM_ABORTED, so only FINISHED_NORMALLY with data reaches the parsing
        // below.
        if(dis == null) {
            runningState = HTTPRequestThread.SYSTEM_ABORTED;
        }
        
        // Only FINISHED_NORMALLY is handled; every other state is ignored here and surfaced through
        // onHTTPStatusMessage.
        switch(runningState){
        case HTTPRequestThread.FINISHED_NORMALLY:
            try {
                // Reply layout: a status byte comes first. For OK it is followed by a result byte
                // and then the user record read by RefreshLoggedInUserFromDIS. For BOT_BLOCK it is
                // followed by two UTF strings, the token and then the captcha URL. The reads must
                // stay in this order.
                byte status = dis.readByte();
                switch(status) {
                case Utilities.OK:
                    byte result = dis.readByte();
                    ebayApplication.RefreshLoggedInUserFromDIS(dis);
                    ebayApplication.mUserId = ebayApplication.mUser.mUserId;
                    // Sign-in info is saved only for ids longer than one character, but a
                    // one-character id is still returned below.
                    if(ebayApplication.mUserId.length()>1) {
                        ((ebayApplication) getApplication()).SaveSignInInfo();
                    }
                    
                    // Any result value other than 0x01 or 0x02 falls into the LOGIN_OK branch,
                    // which uses a short toast; unconfirmed and suspended accounts get a long
                    // toast instead.
                    switch(result){
                    case LOGIN_OK:
                    default:
                        Toast.makeText(this, getString(R.string.login_successful), Toast.LENGTH_SHORT).show();
                        
                        //Analytics for successful login
                        ebayApplication.mGoogleAnalyticsTracker.trackEvent(
                                "App",
                                "Login Success",
                                ebayApplication.mUserId,
                                Utilities.ANDROID_FREE);
                        ebayApplication.mGoogleAnalyticsTracker.dispatch();
                        break;
                    case LOGIN_USERID_UNCONFIRMED:
                        Toast.makeText(this, getString(R.string.login_successful_unconfirmed), Toast.LENGTH_LONG).show();
                        ebayApplication.mGoogleAnalyticsTracker.trackEvent(
                                "App",
                                "Login User Unconfirmed",
                                ebayApplication.mUserId,
                                Utilities.ANDROID_FREE);
                        ebayApplication.mGoogleAnalyticsTracker.dispatch();
                        break;
                    case LOGIN_USERID_SUSPENDED:
                        Toast.makeText(this, getString(R.string.login_successful_suspended), Toast.LENGTH_LONG).show();
                        ebayApplication.mGoogleAnalyticsTracker.trackEvent(
                                "App",
                                "Login User Suspended",
                                ebayApplication.mUserId,
                                Utilities.ANDROID_FREE);
                        ebayApplication.mGoogleAnalyticsTracker.dispatch();
                        break;
                    }
                    // Every OK reply, including unconfirmed and suspended accounts, closes the
                    // screen with the user id.
                    Return(ebayApplication.mUserId);
                    break;
                // BAD_USERID_PASSWORD keeps the screen open so the user can retry; the title shows the
                // error.
                case Utilities.BAD_USERID_PASSWORD:
                    Toast.makeText(this, getString(R.string.invalid_userid_or_password), Toast.LENGTH_LONG).show();
                    setTitle(getString(R.string.invalid_userid_or_password));
                    
                    //Analytics for bad user name or password
                    ebayApplication.mGoogleAnalyticsTracker.trackEvent(
                            "App",
                            "Login Bad U/P",
                            ebayApplication.mUserId,
                            Utilities.ANDROID_FREE);
                    ebayApplication.mGoogleAnalyticsTracker.dispatch();
                    break;
                // Hands the rest of the stream to ReadAndToastGenericErrorStatus, and the screen
                // stays open.
                case Utilities.GENERIC_CUSTOM_ERROR:
                    ((ebayApplication) getApplication()).ReadAndToastGenericErrorStatus(ebay_Login.this, dis);
                    break;
                // BOT_BLOCK means a captcha is required: the token is stored now and sent back
                // with the user's answer on the next Login() call from onActivityResult.
                case Utilities.BOT_BLOCK:
                    //captcha async for anti-bot protection 
                    mBotBlockToken = dis.readUTF();
                    String botBlockURL = dis.readUTF();
                    
                    Intent intent = new Intent(this, ebay_BotBlock.class);
                    intent.putExtra("CaptchaURL", botBlockURL);
                    // The BOT_BLOCK request code routes the captcha answer back to
                    // onActivityResult.
                    startActivityForResult( intent, BOT_BLOCK );
                    
                    //Analytics for Bot Block
                    ebayApplication.mGoogleAnalyticsTracker.trackEvent(
                            "App",
                            "Login Bot Block",
                            ebayApplication.mUserId,
                            Utilities.ANDROID_FREE);
                    ebayApplication.mGoogleAnalyticsTracker.dispatch();
                    break;
                default:
                    // An unknown status shows its numeric value, so status 9 shows "Failed with
                    // status=9", and the screen stays open.
                    Toast.makeText(this, "Failed with status="+status, Toast.LENGTH_LONG).show();
                    break;
                }
            } catch (IOException e) {
                // A stream that ends early or fails while being read is shown as a toast with the
                // exception text, and the screen stays open.
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Puts u into the UserId extra and finishes with RESULT_OK; Cancel passes null here.
     */
    private void Return(String u) {
        // Return the user info and results
        Bundle b = new Bundle();
        b.putString("UserId", u);
        Intent returnIntent = new Intent();
        returnIntent.putExtras(b);
        setResult(RESULT_OK, returnIntent);
        
        finish();
    }
    
    @Override
    public void onHTTPStatusMessage(HTTPRequestThread hrt,String statusMessage) {
        setTitle(statusMessage);
        // The status message is always shown in the title, but a toast is shown only for states
        // other than RUNNING and FINISHED_NORMALLY.
        if(hrt.getRunningState() != HTTPRequestThread.RUNNING && hrt.getRunningState() != HTTPRequestThread.FINISHED_NORMALLY) {
            Toast.makeText(this, statusMessage, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Progress updates are not shown on this screen.
     */
    public void onHTTPNotifyProgress(HTTPRequestThread hrt,int percentage) {
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        
        Bundle extras = null;
        if (intent != null){
            extras = intent.getExtras();
        }
        
        // Only the BOT_BLOCK request is handled. A result other than RESULT_OK sends nothing and
        // leaves the token stored.
        switch (requestCode) {
        case BOT_BLOCK:
            if(resultCode == RESULT_OK){
                mCaptchaResponse = extras.getString("CaptchaResponse");
                // The retry reads the fields again, so the id and password still on screen are
                // sent together with the stored token and this answer.
                Login();
            }
        }
    }
}
