/*
 * Shows one web page in a full-screen WebView, starting from the url extra or from a fixed home
 * address when that extra is blank. When the ismobile extra is false, it replaces the user agent
 * with a PC one built by WebUtil. Long presses on images only log the image address.
 */
package com.pelvatra.android;

import app.pelvatra.api.WebUtil;

import app.dialog.AppLog;
import app.dialog.FormatUtil;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

/**
 * 앱 내 PC 버전 페이지를 WebView로 로드해 보여주는 간단한 브라우저 화면입니다.
 */
public class PCBrowserActivity extends FragmentActivity{

	private PCBrowserActivity activityRef ;
	
	private static final String TAG = PCBrowserActivity.class.getSimpleName();
	
	private WebView webView ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		activityRef = this;
		
		// Requesting no title must happen before any content view is set, which is why it precedes
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_pcbrowser_wv);
        
        webView = findViewById(R.id.browserWv);
        
        WebSettings ws = webView.getSettings() ;
        ws.setDomStorageEnabled(true);
        ws.setJavaScriptEnabled(true);
        ws.setLoadsImagesAutomatically(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);
        ws.setPluginState(WebSettings.PluginState.ON);
        ws.setSaveFormData(true);
        ws.setSavePassword(true);
        ws.setSupportMultipleWindows(false);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setAllowFileAccess(false);


        // getExtras is dereferenced directly, so the launching intent must carry extras. A missing
        // ismobile key reads as false and selects the PC user agent.
        boolean ismobile = getIntent().getExtras().getBoolean("ismobile") ;
        
        if( !ismobile )
        {
        	ws.setUserAgentString(WebUtil.UserAgentHelper.buildPcUserAgent(activityRef));
        }
        
        webView.setWebChromeClient(new WebChromeClient());
        
        webView.setWebViewClient(new WebViewClient(){
        	
        	@Override
        	public void onPageFinished(WebView view, String url) {
        		

        	}
        });
        
        webView.dispatchWindowVisibilityChanged(View.GONE);
        
        String startUrl = getIntent().getExtras().getString("url") ;
        
        // A blank or missing url opens the fixed home address instead.
        if( !FormatUtil.isBlank(startUrl) )
        {
        	webView.loadUrl(startUrl);
        }
        else
        {
        	webView.loadUrl("http://www.community.example");
        }
        
        // Long presses on the WebView then reach onCreateContextMenu below.
        registerForContextMenu(webView) ;
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		
		// The hit test describes what was last pressed. For the two image types, getExtra holds
		// the image URL, which is only logged; no menu items are added.
		WebView.HitTestResult result = webView.getHitTestResult() ;
		
		int hitType = result.getType() ;
		
		switch( hitType )
		{
			case WebView.HitTestResult.UNKNOWN_TYPE :
				break ;
				
			case WebView.HitTestResult.IMAGE_TYPE :
			{
				AppLog.logInfoWithTag(TAG, result.getExtra()) ;
			}
			break ;
			
			case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE :
			{
				AppLog.logInfoWithTag(TAG, result.getExtra()) ;
			}
			break ;			
		
		}
		
	}

	

}
