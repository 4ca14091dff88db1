/*
 * Shows a WebView browser with back, forward, home, refresh, login and close buttons, and turns
 * links with the cnki scheme into messages for MainView's handler. The inflated layout is kept in
 * the static mView, so later launches reuse the same WebView and its page. The portal home URL is
 * built only on first inflation, unless the launching intent carries a Url extra. For download
 * links it shows a progress dialog; a later OPEN_URL_DONE message to the static mHandler dismisses
 * it and shows a failure toast when arg1 is 0. onDestroy clears mHandler and replaces the content
 * so the shared view leaves this window.
 */
package com.drarorel.android.cnkireader;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.net.URI;
import java.net.URISyntaxException;

public class WebViewActivity extends Activity {
	static private final String TAG = "WebViewActivity";
	
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no instance is alive; other
	 * code posts OPEN_URL_DONE through it.
	 */
	public static Handler mHandler = null;
	
	public static final int OPEN_URL_DONE = 0;
	
	private static final int DOWNLOAD_DIALOG_KEY = 0;
	
	public static View mView = null;
	public WebView mWebView = null;
	private ImageButton btn_goback;
	private ImageButton btn_forward;
	private static String mHomeUrl;
	/**
	 * True only for the instance that inflated mView, which is the one that loads the portal home
	 * page.
	 */
	public boolean mInitUrl = false;
	
	/**
	 * The download dialog is indeterminate and not cancelable, so only dismissDialog in the
	 * handler closes it.
	 */
	protected Dialog onCreateDialog(int id){
		Dialog dialog;
        switch(id) {
        	case DOWNLOAD_DIALOG_KEY:
            	ProgressDialog progressDialog = new ProgressDialog(this);
            	progressDialog.setMessage(getResources().getString(R.string.text_addto_download));
            	progressDialog.setIndeterminate(true);
            	progressDialog.setCancelable(false);
            	dialog = progressDialog;
            	break;
            default:
            	dialog = null;
        }
        return dialog;
    }
	
	protected void onDestroy(){
		Log.d(TAG, "onDestory");
		setContentView(new ListView(getApplicationContext()));
		mHandler = null;
		
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		mHandler = handler;
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		if(mView == null){
			mInitUrl = true;
			// Inflated with the application context and kept in a static field across instances.
			mView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.webview, null);
		}
		setContentView(mView);

		mWebView = (WebView) findViewById(R.id.webView1); 
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSavePassword(false);
		
		final Activity activity = this;
		mWebView.setWebChromeClient(new WebChromeClient() {
   		 public void onProgressChanged(WebView view, int progress) 
   		 { 
   			 activity.setProgress(progress * 1000); 
   		 } 
   	 });
		
		mWebView.setWebViewClient(new WebViewClient(){
			@Override  
			public void onReceivedError(WebView  view,int errorCode,String  description,String  failingUrl)   
			{
				
		}			

		@Override
		public void onPageFinished(WebView view, String url){
			// Navigation buttons follow the WebView history after every finished page.
			btn_goback.setEnabled(view.canGoBack());
			btn_forward.setEnabled(view.canGoForward());
		}

		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			Log.d(TAG,"load " + url );
			try {
				URI uri = new URI(url);
				// "cnki" links are handed to MainView to open or download the document
				if(uri.getScheme().equals("cnki")){
					UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
					String op = sanitizer.getValue("op");
					String fileSign = sanitizer.getValue("fn");
					Message msg = MainView.mHandler.obtainMessage();
					// Example: a cnki link with op=open and fn=X sends what 4 with Url and
					// FileSign X, then closes this activity; any other op sends what 3 and shows
					// the progress dialog.
					if(op.equals("open"))
						msg.what = 4;
					else{
						msg.what = 3;
						showDialog(DOWNLOAD_DIALOG_KEY);
					}

					msg.getData().putString("Url", url);
					msg.getData().putString("FileSign", fileSign);
					MainView.mHandler.sendMessageDelayed(msg, 500);
					
					if(op.equals("open"))
						finish();
            		// Returning true stops the WebView from trying to load the cnki URL itself.
            		return true;
				}
				
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			// Non-cnki URLs and strings that fail URI parsing fall through to the default
			// handling.
			return super.shouldOverrideUrlLoading(view, url);
		}
	   });	 
	   
		if(mWebView != null){
	    	Intent intent = getIntent();
	    	String url = intent.getStringExtra("Url");
	    	// A non-empty Url extra always wins and also becomes the home URL.
	    	if(url != null && !url.isEmpty()){
	    		mHomeUrl = url;
		    	mWebView.loadUrl(url);
	    	}
	    	else if(mInitUrl){
	    		// The location parameter is added only when MainView has a location; resolution
	    		// comes from MainView.mdm in both cases.
	    		if(MainView.mLocation != null)
	    			mHomeUrl = "http://portal.example/mobile?appkey=YOUR_APP_KEY" +
	    				"&clientid=" + MainView.mClientId +
	    				"&location=("+ MainView.mLocation.getLatitude() +	    					
	    				"," + MainView.mLocation.getLongitude() + ")" +
	    				"&resolution=" + MainView.mdm.widthPixels + "," + MainView.mdm.heightPixels;
	    		else
	    			mHomeUrl = "http://portal.example/mobile?appkey=YOUR_APP_KEY" +
		    				"&clientid=" + MainView.mClientId +
		    				"&resolution=" + MainView.mdm.widthPixels + "," + MainView.mdm.heightPixels;
	        	mWebView.loadUrl(mHomeUrl);
	    	}
	    	
	    	// The top bar stays visible unless the intent explicitly passes false.
	    	boolean showToolbar = intent.getBooleanExtra("ShowToolbar", true);
	    	if(!showToolbar){
	    		findViewById(R.id.navbar_top).setVisibility(View.GONE);
	    	}
    	}
	    	
	    Button btn_back = (Button) findViewById(R.id.btn_back);
	    btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				finish();
				
			}

	    });

	    Button btn_CnkiLogin = (Button) findViewById(R.id.btn_cnki_login);
	    btn_CnkiLogin.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(WebViewActivity.this, CnkiLoginActivity.class);	
				startActivityForResult(intent, 0);
			}
	    	
	    });
	    
	    ImageButton btn_home = (ImageButton) findViewById(R.id.button_home);
	    btn_home.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mWebView.loadUrl(mHomeUrl);
			}    	
	    });
	    
	    btn_goback = (ImageButton) findViewById(R.id.button_goback);
	    btn_goback.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Guarded because the button may be enabled before the first onPageFinished
				// updates it.
				if(mWebView.canGoBack())
					mWebView.goBack();
			}   	
	    });
	    
	    btn_forward = (ImageButton) findViewById(R.id.button_forward);
	    btn_forward.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(mWebView.canGoForward())
					mWebView.goForward();
			}   	
	    });
	    
	    ImageButton btn_refresh = (ImageButton) findViewById(R.id.button_refresh);
	    btn_refresh.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				mWebView.reload();
			}   	
	    });
	}
	
	private Handler handler = new Handler(){
		@Override
	    public void handleMessage(Message msg) {
			switch(msg.what){
			case OPEN_URL_DONE:
				dismissDialog(DOWNLOAD_DIALOG_KEY);
				// arg1 of 0 marks failure; any other value only dismisses the dialog.
				if(msg.arg1 == 0){
					Toast.makeText(getApplication(), getResources().getString(R.string.text_addto_download_failed), Toast.LENGTH_SHORT).show();
				}
				break;
			default:break;
			}
			super.handleMessage(msg);
		}
	};
}
