/*
 * Shows the help page in a WebView with JavaScript on and caching off, so each visit loads the
 * page from the network. A WebViewClient hands links starting with vnd.youtube, sms:, tel:,
 * mailto:, market: or kakaolink: to other apps through intents and lets the WebView load
 * everything else.
 */
package com.pelvatra.android;

import app.pelvatra.api.DeviceUtil;

import app.dialog.DialogHelper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class UserPreferencesHelpActivity extends Activity
{
	/**
	 * Holds this activity for the toast inside the WebViewClient, where this would name the
	 * client.
	 */
	private UserPreferencesHelpActivity self;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		self = this;

		super.onCreate( savedInstanceState );

		setContentView( R.layout.setting_help_activity );

		DeviceUtil.setTransparentStatusBar(getWindow());
		
		WebView wv = findViewById(R.id.WebView);
		WebSettings settings = wv.getSettings();
		// With the wide viewport off, the page is laid out at the view's own width.
		settings.setUseWideViewPort(false);
		settings.setJavaScriptEnabled( true );

		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);


		wv.setWebViewClient( new WebViewClient() {

			// Returning true stops the WebView from loading the URL. If no app can handle the
			// link, the ActivityNotFoundException is swallowed and the link does nothing. A URL
			// without a listed prefix goes to the default, which lets the WebView load it.
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url )
			{
				if( url.startsWith( "vnd.youtube" ) )
				{
					try {
						startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( url ) ) );
					} catch (ActivityNotFoundException e) {
					}
					return true;
				}
				else if( url.startsWith( "sms:" ) )
				{
					// sms: and mailto: use ACTION_SENDTO, while tel: uses ACTION_DIAL, which only
					// fills in the dialer and does not place the call.
					Intent intent = new Intent( Intent.ACTION_SENDTO, Uri.parse( url ) );
					try {
						startActivity( intent );
					} catch (ActivityNotFoundException e) {
					}
					return true;
				}
				else if( url.startsWith( "tel:" ) )
				{
					Intent intent = new Intent( Intent.ACTION_DIAL, Uri.parse( url ) );
					try {
						startActivity( intent );
					} catch (ActivityNotFoundException e) {
					}
					return true;
				}
				else if( url.startsWith( "mailto:" ) )
				{
					Intent intent = new Intent( Intent.ACTION_SENDTO, Uri.parse( url ) );
					try {
						startActivity( intent );
					} catch (ActivityNotFoundException e) {
					}
					return true;
				}
				else if( url.startsWith( "market:" ) )
				{
					Intent it = new Intent( Intent.ACTION_VIEW );
					it.setData( Uri.parse( url ) );
					try {
						startActivity( it );
					} catch (ActivityNotFoundException e) {
					}
					return true;
				}
				else if( url.startsWith( "kakaolink:" ) ) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						try {
							DialogHelper.showToast( self, getResources().getString( R.string.toast_loading_kakao_appinstall ) );
							Intent market = new Intent(Intent.ACTION_VIEW);
							market.setData(Uri.parse("market://details?id=com.kakao.talk&hl=ko"));
							startActivity(market);
						} catch (Exception ex) {
						}
					}
					return true;
				}
				return super.shouldOverrideUrlLoading( view, url );
			}
		} );

		wv.setWebChromeClient( new WebChromeClient() );

		wv.loadUrl( "https://m.forum.example/api/static/help/help.php" );
	}
}
