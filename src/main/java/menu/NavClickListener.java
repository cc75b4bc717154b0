/*
 * Handles taps on the navigation buttons of the main screen. Each tap gives a 5 ms vibration, then
 * switches on the view id on the UI thread of the MainActivity that the context must be, with
 * several ids sharing each branch. The branches load fixed site pages, run script in the page,
 * open settings, show the menu or search, or clear the loading state. They read and write state on
 * MainActivity such as loadingProgress, startPageShown and startPagePcMode.
 */
package menu;

import app.pelvatra.api.MenuPrefs;

import app.dialog.Logger;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.pelvatra.android.MainActivity;
import com.pelvatra.android.R;
import com.pelvatra.android.UserPreferencesActivity;

public class NavClickListener implements View.OnClickListener {

/**
 * Must be a MainActivity: onClick casts it, and any other context throws ClassCastException.
 */
private Context context;

	private WebView webView;
	private ViewGroup container;
	private DrawerLayout drawerLayout;
	private LinearLayout headerLayout;
	
	private SharedPreferences preferences;

	public NavClickListener(Context context, WebView webView, ViewGroup container, DrawerLayout drawerLayout, LinearLayout headerLayout) {
		this.context = context;
		this.webView = webView;
		this.container = container;
		this.drawerLayout = drawerLayout;
		this.headerLayout = headerLayout;
		
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}	
	
	@Override
	public void onClick(final View view) {
		final MainActivity mainActivity = (MainActivity) context;
		
		Logger.logDebug("onclick, v : " + view.getId());
		final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);		

		vibrator.vibrate(5);
		
		// WebView calls must happen on the UI thread; runOnUiThread runs the block at once when
		// already there and posts it otherwise.
		mainActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				
				switch (view.getId()) {
					
					case R.id.nav_loading_done:
					case 2131361979:
					case 2131361980:
					case 2131361981:
						// The string "null" is passed as it is, the same call the loading-close
						// branch makes.
						mainActivity.setLoading("null");
						break;
						
					// back buttons
					case R.id.nav_back:
					case 2131361985:
					case 2131361986:
					case 2131361987:
					case 2131361988:
					case 2131361989:
					
						Logger.logDebug("onBackButton! " + MainActivity.loadingProgress);
						// Focus returns to the WebView before any of the outcomes below.
						webView.requestFocus();

						// While MainActivity.loadingProgress is positive, back only stops loading and
						// resets loadingProgress, without moving through history.
						if( MainActivity.loadingProgress > 0 ) {
							webView.stopLoading();
							mainActivity.setLoading("null");
							MainActivity.loadingProgress = 0;
							break;
						}
							
						// While the network-error page shows, the back, start and guarded buttons below
						// all reload the current page.
						if( mainActivity.isNetworkErrorPage() ) 
						{
							webView.reload();
							break;
						}
						
						// With no history and startPageShown false, back goes to the mobile start page;
						// with no history and startPageShown true, it does nothing.
						if( mainActivity.startPageShown == false && webView.canGoBack() == false ) 
						{
							// Any load still in flight is stopped before the new navigation
							// starts, here and in the branches below.
							webView.stopLoading();
							webView.loadUrl("https://m.community.example/new/");
						}
						else {
							if( webView.canGoBack() ) {
								webView.stopLoading();
								webView.goBack();
							}
						}
						
						break;
						
					// start page, in PC or mobile layout
					case R.id.nav_home:
					case 2131362002:
					case 2131362003:
					case 2131362004:
					case 2131362005:
					case 2131362006:
						if( mainActivity.isNetworkErrorPage() ) {
							webView.reload();
							break;
						}
						
						// The PC-mode preference is read fresh on each tap and picks the desktop
						// or mobile start URL.
						boolean bPCMode = MenuPrefs.isPcMode( context );
						webView.stopLoading();
						
				        if ( bPCMode ) 
				        {
				        	webView.loadUrl("https://www.community.example/?ismobile=1");				        	
				        }
				        else
				        {	
				        	webView.loadUrl("https://m.community.example/new/");				        			
				        }
				        
				        // Copies pcMode into startPagePcMode after either start page begins loading.
				        mainActivity.startPagePcMode = mainActivity.pcMode;
				        
						break;
						
					case R.id.nav_gateway:
					case 2131362008:
					
						webView.stopLoading();
						// The gateway page loads without the network-error check that the back,
						// home, menu and search branches make.
						webView.loadUrl("https://m.community.example/new/pop_gateway.php");
						break;
						
						
					case R.id.nav_menu:
					case 2131362020:
					case 2131362021:
					case 2131362022:
					case 2131362023:
					case 2131362024:
					case 2131362025:
					case 2131362026:
						
						if( mainActivity.isNetworkErrorPage() ) {
							webView.reload();
							break;
						}
						
						mainActivity.showLeftMenu();
						break;
						
					// next post
					case R.id.nav_next:
					case 2131362013:
						// Runs script in the current page that clicks the a.next element; it
						// relies on the page defining $.
						webView.loadUrl("javascript:$(\"a.next\").click();");
						break;	
						
					// settings
					case R.id.nav_setting:
					case 2131362028:
						
		    			Intent userPreference = new Intent(context, UserPreferencesActivity.class);
		    			
		    			// The extra key is spelled "newstVersion", and the receiving activity must
		    			// read that same key.
		    			Logger.logDebug("newstVersion : " + mainActivity.newestVersion);
		    			userPreference.putExtra("newstVersion", mainActivity.newestVersion);   			
		    			context.startActivity(userPreference);
			
						break;
						
					// comment list
					case R.id.nav_comment_list:
					case 2131361994:
						// The call works only on pages that define ViewBotNavi.
						webView.loadUrl("javascript:ViewBotNavi.moveToCmtList();");
						break;
							
					case R.id.nav_search:
					case 2131362030:
					case 2131362031:
					case 2131362032:
					case 2131362033:
					case 2131362034:
					case 2131362035:
					case 2131362036:
						
						if( mainActivity.isNetworkErrorPage() ) {
							webView.reload();
							break;
						}
						
						mainActivity.showSearch();
						break;

					case R.id.nav_loading_close:
					case 2131362059:
					case 2131362060:
					case 2131362061:
						
						// Same action as the loading-done branch.
						mainActivity.setLoading("null");

						break;
						
					}
			}

		});
	}
}
