/*
 * Shows the app's settings screen, built from R.xml.userpreferences, and acts on what the user
 * changes there: four notification checkboxes with a master "all" checkbox, a sleep-time window
 * set through time pickers, display options and a version row. onCreate finds each preference by
 * key and registers this activity as its change or click listener, so onPreferenceChange and
 * onPreferenceClick handle the rows, while onClick handles views routed by id. Each change to a
 * sub-checkbox starts a matching settings task with the new value, and the master checkbox is
 * recomputed from the four sub-checkboxes. When the user is not logged in, onCreate and onResume
 * force every notification checkbox off and send false to all four tasks.
 */
package com.pelvatra.android;

import app.pelvatra.api.DeviceUtil;
import app.pelvatra.api.WebUtil;

import app.task.AlarmSettingTask;
import app.task.PopupSettingTask;
import app.task.SoundSettingTask;
import app.task.VibrationSettingTask;

import app.dialog.AppLog;
import app.dialog.DialogHelper;

import app.listener.DialogClickListener;

import manager.LoginManager;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.View;
import android.widget.TimePicker;

public class UserPreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener, android.view.View.OnClickListener {
	private final static String TAG = "UserPreferencesActivity";
	/**
	 * Default shared preferences, assigned near the end of onCreate. The click and change handlers
	 * and the title helpers read it, so it must be set before any of them runs.
	 */
	private SharedPreferences prefs;
	
	/**
	 * Same object as this. It serves as the Context and listener inside anonymous classes, where
	 * this would name the inner object instead.
	 */
	private UserPreferencesActivity activity;
	private CheckBoxPreference toolbarShowPref;
	private CheckBoxPreference sleepTimeEnablePref;
	private CheckBoxPreference memoEnablePref;
	private CheckBoxPreference hotArticleEnablePref;
	private CheckBoxPreference keywordEnablePref;
	private CheckBoxPreference etcEnablePref;
	private CheckBoxPreference allEnablePref;
	
	private PreferenceScreen linkKeywordScreen;
	
	private PreferenceScreen sleepStartScreen;
	private PreferenceScreen sleepEndScreen;
	private PreferenceScreen versionScreen;

	/**
	 * The time picker dialogs are rebuilt on every click of the matching sleep row, and only the
	 * last one shown is kept here.
	 */
	private TimePickerDialog sleepEndDialog;
	private TimePickerDialog sleepStartDialog;
	
	private CheckBoxPreference pcModePref;
	private CheckBoxPreference systemFontPref;
	private CheckBoxPreference systemDisplayModePref;
	/**
	 * Newest version taken from the launching intent's "newstVersion" extra, or empty when that
	 * extra is absent. updateVersionSummary may replace it with the installed version.
	 */
	private String latestVersion;

	/**
	 * Asks the LoginManager singleton for this context. Every path that could turn a notification
	 * checkbox on checks this first.
	 */
	private boolean isLoggedIn() {
		LoginManager loginManager = LoginManager.getInstance(getBaseContext());
		return loginManager.isLoggedIn();
	}

	/**
	 * Builds an intent for this app's page in the system notification settings. API 26 and above
	 * name the app through Settings.EXTRA_APP_PACKAGE; older releases get the package and uid
	 * under the plain extras "app_package" and "app_uid", and the uid is skipped when the
	 * application info is null. FLAG_ACTIVITY_NEW_TASK lets the intent start from any Context, not
	 * only from an activity.
	 */
	private Intent createNotificationSettingsIntent(Context context) {
		Intent intent = new Intent();
		final int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel >= Build.VERSION_CODES.O) {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
		} else {
			intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra("app_package", context.getPackageName());
			if (context.getApplicationInfo() != null) {
				intent.putExtra("app_uid", context.getApplicationInfo().uid);
			}
		}

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		return intent;
	}

	/**
	 * Called from the logged-out alert in onPreferenceClick when its button value is 2.
	 */
	public void openNotificationSettings(Context context) {
		Intent intent = createNotificationSettingsIntent(context);
		this.startActivity(intent);
	}

	/**
	 * Handles clicks on views by id. For the widget frame, the view tag holds a preference key:
	 * for the keyword and etc keys, a logged-out user gets the same alert as a row click, and a
	 * logged-in user gets the checkbox flipped by hand. The two link ids open the keyword alarm
	 * page in MainActivity or the store page.
	 */
	@Override
	public void onClick(View v) {
		AppLog.logDebug("onclick - start");
		
		switch(v.getId())
		{
		case android.R.id.checkbox: 
			AppLog.logDebug("onClick checkbox");
			break;
		case android.R.id.widget_frame: 
			{
				AppLog.logDebug("onClick widget frame");
				Object tag = v.getTag();
				// Without a tag there is no key to dispatch on, so the click is ignored.
				if( tag == null ) {
					break;
				}
				String preference_key = tag.toString();
	
				if( preference_key.equals("pref_gcm_keyword_enable")) 
				{
					AppLog.logError("pref_gcm_keyword_enable..");
	
					if( isLoggedIn() == false ) {
						onPreferenceClick(keywordEnablePref);
						break;
					}
	
					// setChecked does not call the change listener, so onPreferenceChange is
					// called directly with the flipped value; this keeps the master checkbox and
					// the server task in step.
					boolean enable = keywordEnablePref.isChecked();
					keywordEnablePref.setChecked(!enable);
					onPreferenceChange(keywordEnablePref, !enable);
				}
				else if( preference_key.equals("pref_gcm_etc_enable")) 
				{
					AppLog.logError("pref_gcm_etc_enable..");
	
					if( isLoggedIn() == false ) {
						onPreferenceClick(etcEnablePref);
						break;
					}
					boolean enable = etcEnablePref.isChecked();
					etcEnablePref.setChecked(!enable);
					onPreferenceChange(etcEnablePref, !enable);
				}
				else {
					AppLog.logError("MYDEBUG_SETTING unknown pref!!!!!!!!!");
				}
			}
			break;
		
		case R.id.menu_linkto_keywordsetting:
			{
				AppLog.logDebug("onClick keyword");
				Intent intent = new Intent(getBaseContext(), MainActivity.class);
				// CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front
				// instead of stacking a new one, and the page to open travels in the url extra.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("url", "https://m.forum.example/new/keyword_alarm.php");
				intent.putExtra("OPEN_URL", true);
				startActivity(intent);
			}
			break;
		case R.id.menu_linkto_market:
			{
				AppLog.logDebug("onclick");
				Intent it  = new Intent(Intent.ACTION_VIEW);
				it.addCategory(Intent.CATEGORY_DEFAULT);
				it.setData(Uri.parse("market://details?id=com.example.forum"));
				startActivity(it);
			}
			break;
		default: 
			AppLog.logDebug("onClick default " + v.getId()); 
			break;
		}
	}

	/**
	 * The order of setup matters. The preference XML must be inflated before findPreference can
	 * return the rows, and prefs must be assigned before the login branch, updateSleepTimeTitles
	 * and loadPcModePref read it. Each findPreference result is cast and used without a null
	 * check, so every key here has to exist in R.xml.userpreferences with the matching type.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		activity = this;
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.userpreferences);

		DeviceUtil.setTransparentStatusBar(getWindow());

		latestVersion = getIntent().getStringExtra("newstVersion");
		if( latestVersion == null ) latestVersion = "";

		
		toolbarShowPref = (CheckBoxPreference)findPreference("pref_toolbar_show");
		toolbarShowPref.setOnPreferenceChangeListener(activity);

		pcModePref = (CheckBoxPreference)findPreference("pref_pcmode");
		pcModePref.setOnPreferenceChangeListener(activity);

		systemFontPref = (CheckBoxPreference)findPreference("pref_system_font_use");
		systemFontPref.setOnPreferenceChangeListener(activity);

		systemDisplayModePref = (CheckBoxPreference)findPreference("pref_system_display_mode_use");
		systemDisplayModePref.setOnPreferenceChangeListener(activity);

		sleepTimeEnablePref = (CheckBoxPreference)findPreference("pref_gcm_sleep_time_enable");
		sleepTimeEnablePref.setOnPreferenceChangeListener(this);
		
		sleepStartScreen = (PreferenceScreen)findPreference("pref_gcm_sleep_time_start");
		sleepStartScreen.setOnPreferenceClickListener(this);

		sleepEndScreen = (PreferenceScreen)findPreference("pref_gcm_sleep_time_end");
		sleepEndScreen.setOnPreferenceClickListener(this);
		
		linkKeywordScreen = (PreferenceScreen)findPreference("pref_link_keyword");
		linkKeywordScreen.setOnPreferenceClickListener(this);

		memoEnablePref = (CheckBoxPreference)findPreference("pref_gcm_memo_enable");
		memoEnablePref.setOnPreferenceChangeListener(this);
		memoEnablePref.setOnPreferenceClickListener(this);

		hotArticleEnablePref = (CheckBoxPreference)findPreference("pref_gcm_hot_article_enable");
		hotArticleEnablePref.setOnPreferenceChangeListener(this);
		hotArticleEnablePref.setOnPreferenceClickListener(this);
		
		keywordEnablePref = (CheckBoxPreference)findPreference("pref_gcm_keyword_enable");
		keywordEnablePref.setOnPreferenceChangeListener(this);
		keywordEnablePref.setOnPreferenceClickListener(this);

		etcEnablePref = (CheckBoxPreference)findPreference("pref_gcm_etc_enable");
		etcEnablePref.setOnPreferenceChangeListener(this);
		etcEnablePref.setOnPreferenceClickListener(this);

		allEnablePref = (CheckBoxPreference)findPreference("pref_gcm_all_enable");
		allEnablePref.setOnPreferenceChangeListener(this);
		allEnablePref.setOnPreferenceClickListener(this);

		versionScreen = (PreferenceScreen)findPreference("pref_version");
		versionScreen.setOnPreferenceClickListener(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(activity);

		// Logged out: every notification checkbox is cleared and false is sent to all four tasks,
		// so no notification stays on without a login.
		if( isLoggedIn() == false ) {
			prefs.edit().putBoolean("pref_gcm_all_enable", false);
			prefs.edit().putBoolean("pref_gcm_keyword_enable", false);
			prefs.edit().putBoolean("pref_gcm_memo_enable", false);
			prefs.edit().putBoolean("pref_gcm_hot_article_enable", false);
			prefs.edit().putBoolean("pref_gcm_etc_enable", false);

			updateEtcEnabledOnServer(false);
			updateKeywordOnServer(false);
			updateHotArticleOnServer(false);
			updateMemoOnServer(false);

			keywordEnablePref.setChecked(false);
			memoEnablePref.setChecked(false);
			hotArticleEnablePref.setChecked(false);
			etcEnablePref.setChecked(false);
			allEnablePref.setChecked(false); 			
		}
		else
		{
			// Logged in: the master checkbox shows true only when all four sub-checkboxes are
			// checked.
			boolean is_all_enable = areAllGcmEnabled();
			prefs.edit().putBoolean("pref_gcm_all_enable", is_all_enable);
			allEnablePref.setChecked(is_all_enable);
		}

		updateVersionSummary();

		
		// The titles show the stored sleep start and end times, or the resource defaults when none
		// are stored.
		updateSleepTimeTitles();
		loadPcModePref();
	}

	/**
	 * Adds or removes the start and end rows in the sleep category, which is found by the key in
	 * R.string.pref_category_sleep. In this file it is called only when the sleep-time checkbox
	 * changes, so on first display the rows follow the XML.
	 */
	private void setSleepTimeVisible(boolean show)
	{
		PreferenceCategory sleepCategory = (PreferenceCategory)findPreference(getResources().getString(R.string.pref_category_sleep));
		if(show)
		{
			sleepCategory.addPreference(sleepStartScreen);
			sleepCategory.addPreference(sleepEndScreen);
		}
		else
		{
			sleepCategory.removePreference(sleepStartScreen);
			sleepCategory.removePreference(sleepEndScreen);
		}
	}

	/**
	 * Reads pref_pcmode with the R.bool.pcmode_desc resource as the default, mirrors the result
	 * into the checkbox and passes it to applyPcMode.
	 */
	private void loadPcModePref() {
		boolean defaultMode = getResources().getBoolean(R.bool.pcmode_desc);
		boolean mode = prefs.getBoolean("pref_pcmode", defaultMode);
		pcModePref.setChecked(mode);
		applyPcMode(mode);
	}


	/**
	 * Runs before the framework stores a new value. Returning false rejects the change and the
	 * checkbox keeps its old state; returning true lets the value be stored. The first block keeps
	 * the master checkbox in line with the four sub-checkboxes. The chain below then acts per key:
	 * it starts the matching task for a sub-checkbox, copies the master value out to all four, or
	 * shows and hides the sleep rows.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object objValue) {
		final String key = preference.getKey();
		AppLog.logInfoWithTag(TAG, "Preference Change:"+ key + " => "+objValue);

		if( "pref_gcm_memo_enable".equals(key)
			|| "pref_gcm_hot_article_enable".equals(key)
			|| "pref_gcm_keyword_enable".equals(key)
			|| "pref_gcm_etc_enable".equals(key))
		{
			// The value arrives as a Boolean, either from the framework or from onClick, and
			// parsing its toString accepts both.
			boolean value = Boolean.parseBoolean(objValue.toString());
			// Turning a sub-checkbox on while logged out is refused, but turning one off always
			// goes through.
			if( value == true && isLoggedIn() == false ) {
				return false;
			}

			// Turning any sub-checkbox off clears the master. Turning one on sets the master only
			// if the other three are already checked.
			boolean is_all_enable = false;
			if( value == true ) {
				is_all_enable = isAllSubItemsEnabled(key);
			}

			prefs.edit().putBoolean("pref_gcm_all_enable", is_all_enable);
			this.allEnablePref.setChecked(is_all_enable);
		}

		if("pref_gcm_keyword_enable".equals(key))
		{
			boolean value = Boolean.parseBoolean(objValue.toString());
			prefs.edit().putBoolean(key, value);
			updateKeywordOnServer(value);
		}
		else if("pref_gcm_etc_enable".equals(key))
		{	
			boolean value = Boolean.parseBoolean(objValue.toString());
			prefs.edit().putBoolean(key, value);
			updateEtcEnabledOnServer(value);
		}
		else if("pref_gcm_memo_enable".equals(key))
		{	
			boolean value = Boolean.parseBoolean(objValue.toString());
			prefs.edit().putBoolean(key, value);
			updateMemoOnServer(value);
		}
		else if("pref_gcm_hot_article_enable".equals(key))
		{	
			boolean value = Boolean.parseBoolean(objValue.toString());
			prefs.edit().putBoolean(key, value);
			updateHotArticleOnServer(value);
		}
		else if("pref_gcm_all_enable".equals(key))
		{	
			boolean value = Boolean.parseBoolean(objValue.toString());

			// The master follows the same login rule. Once accepted, its value is copied to the
			// four sub-checkboxes and sent to all four tasks; for example, checking it while
			// logged in starts every task with true and ticks every sub-checkbox.
			if( value == true && isLoggedIn() == false ) {
				return false;
			}

			prefs.edit().putBoolean(key, value);

			prefs.edit().putBoolean("pref_gcm_keyword_enable", value);
			prefs.edit().putBoolean("pref_gcm_memo_enable", value);
			prefs.edit().putBoolean("pref_gcm_hot_article_enable", value);
			prefs.edit().putBoolean("pref_gcm_etc_enable", value);

			updateEtcEnabledOnServer(value);
			updateKeywordOnServer(value);
			updateHotArticleOnServer(value);
			updateMemoOnServer(value);

			keywordEnablePref.setChecked(value);
			memoEnablePref.setChecked(value);
			hotArticleEnablePref.setChecked(value);
			etcEnablePref.setChecked(value);
		}
		else if("pref_gcm_ppom_chat_enable".equals(key))
		{	
			boolean value = Boolean.parseBoolean(objValue.toString());
			prefs.edit().putBoolean(key, value);
		}
		else if("pref_gcm_sleep_time_enable".equals(key))
		{	
			boolean value = Boolean.parseBoolean(objValue.toString());
			// The start and end rows are shown only while the sleep time is enabled.
			setSleepTimeVisible(value);
			prefs.edit().putBoolean(key, value);
		}
		else if("pref_pcmode".equals(key))
		{	
			boolean value = Boolean.parseBoolean(objValue.toString());
			// Only applyPcMode is called here; the stored value comes from the framework once this
			// method returns true.
			applyPcMode(value);
		}		
		else if("pref_linkmode".equals(key))
		{	
			boolean value = Boolean.parseBoolean(objValue.toString());
			prefs.edit().putBoolean(key, value);
		}
		else if("pref_viewport_mode".equals(key))
		{
			boolean value = Boolean.parseBoolean(objValue.toString());
			prefs.edit().putBoolean(key, value);
		}
		else if("pref_system_font_use".equals(key))
		{
			boolean value = Boolean.parseBoolean(objValue.toString());
			prefs.edit().putBoolean(key, value);
		}
		else if("pref_system_display_mode_use".equals(key))
		{
			boolean value = Boolean.parseBoolean(objValue.toString());
			prefs.edit().putBoolean(key, value);
		}

		prefs.edit().commit();
		return true;
	}

	/**
	 * Handles row clicks. The sleep rows open a 24-hour TimePickerDialog seeded from the stored
	 * time, the keyword link row opens the keyword alarm page, and a notification checkbox clicked
	 * while logged out shows an alert that offers the system notification settings. It returns
	 * true for every key, which marks the click as handled.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();

		String default_sleep_start = getResources().getString(R.string.pef_gcm_sleep_time_start_defalut_value);
		String default_sleep_end = getResources().getString(R.string.pef_gcm_sleep_time_end_defalut_value);
		
		// Stored times use the keys spelled pef_..., not the pref_ row keys, and are expected in
		// the form "HH:mm"; the defaults come from string resources.
		String valSleepStart = prefs.getString( "pef_gcm_sleep_time_start", default_sleep_start);
		String valSleepEnd = prefs.getString( "pef_gcm_sleep_time_end", default_sleep_end);
		
		if("pref_gcm_sleep_time_start".equals(key) )
		{	
			// Splitting on ':' gives the hour and then the minute, so "22:30" opens the picker at
			// 22 h 30 min. A value without ':' leaves no args[1], and reading it throws.
			String[] args = valSleepStart.split(":");

		    int hourOfDay = Integer.parseInt(args[0]);
		    int minute = Integer.parseInt(args[1]);

			sleepStartDialog = new TimePickerDialog( activity, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					// Both parts are zero-padded, so 7 h 5 min is stored as "07:05", the same
					// format that is parsed on the next click.
					String strHours = "" + (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay);
					String strMinutes = "" + (minute < 10 ? "0" + minute : minute);

					// commit writes synchronously, so the titles rebuilt right after see the new
					// time.
					prefs.edit().putString( "pef_gcm_sleep_time_start", strHours + ":" + strMinutes).commit();
					
					updateSleepTimeTitles();
				}
			}, hourOfDay, minute, true);
			sleepStartDialog.setTitle(R.string.dialog_start_time);
			sleepStartDialog.show();
		}
		else if("pref_gcm_sleep_time_end".equals(key) )
		{	
			String[] args = valSleepEnd.split(":");
			int hourOfDay = Integer.parseInt(args[0]);
		    int minute = Integer.parseInt(args[1]);
		    
			sleepEndDialog = new TimePickerDialog( activity, new TimePickerDialog.OnTimeSetListener() {
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					String strHours = "" + (hourOfDay < 10 ? "0" + hourOfDay : hourOfDay);
					String strMinutes = "" + (minute < 10 ? "0" + minute : minute);

					prefs.edit().putString( "pef_gcm_sleep_time_end", strHours + ":" + strMinutes).commit();
					
					updateSleepTimeTitles();
				}
			}, hourOfDay, minute, true);
			sleepEndDialog.setTitle(R.string.dialog_end_time);
			sleepEndDialog.show();
		}
		else if("pref_link_keyword".equals(key) )
		{
			AppLog.logDebug("pref_link_keyword!");
			Intent intent = new Intent(getBaseContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("url", "https://m.forum.example/new/keyword_alarm.php");
			intent.putExtra("OPEN_URL", true);
			startActivity(intent);
		}
		else if( isLoggedIn() == false &&(key.equals("pref_gcm_keyword_enable")
		|| key.equals("pref_gcm_all_enable")
		|| key.equals("pref_gcm_etc_enable")
		|| key.equals("pref_gcm_hot_article_enable")
		|| key.equals("pref_gcm_memo_enable") ) )
		{
			DialogHelper helper = new DialogHelper();
				helper.setListener(new DialogClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppLog.logInfo( "onclose!!!!!!!!!!!!!!!");
						AppLog.logIntInfo(which);
						// DialogHelper supplies the button value: 2 opens the app's notification
						// settings, while 1 and -1 are only logged.
						if( which == 2) {
							AppLog.logInfo( "Move to Sys Notification");
							openNotificationSettings(activity);
						}
						else if( which == 1) {
							AppLog.logInfo( "Cancel");
						}
						else if( which == -1) {
							AppLog.logInfo( "Outside");
						}
						else {
							AppLog.logInfo( "??what the??");
						}
					}
				});
				// The message says app notifications are turned off in the system, and the two
				// buttons read cancel and turn on notifications.
				helper.showAlertButtons( activity, "시스템에서 앱 알림이 꺼져있습니다.", true, "취소", "알림켜기");
		}

		return true;
	}

	/**
	 * True only when all four sub-checkboxes are checked. It reads the widgets, not prefs.
	 */
	private boolean areAllGcmEnabled() {
		return keywordEnablePref.isChecked()
			&& hotArticleEnablePref.isChecked()
			&& memoEnablePref.isChecked()
			&& etcEnablePref.isChecked();
	}

	/**
	 * Same test as areAllGcmEnabled, except that the checkbox named by exclude_key counts as
	 * checked, because during onPreferenceChange that checkbox still holds its old state. Example:
	 * turning keyword on while the other three are checked gives true. A null key gives false.
	 */
	private boolean isAllSubItemsEnabled(String exclude_key) {
		if( exclude_key == null ) return false;

		return ("pref_gcm_keyword_enable".equals(exclude_key) || keywordEnablePref.isChecked())
				&& ("pref_gcm_hot_article_enable".equals(exclude_key) || hotArticleEnablePref.isChecked())
				&& ("pref_gcm_memo_enable".equals(exclude_key) || memoEnablePref.isChecked())
				&& ("pref_gcm_etc_enable".equals(exclude_key) || etcEnablePref.isChecked());
	}

	/**
	 * Each of the four helpers starts a new task object with the value. The pairing is fixed: etc
	 * uses AlarmSettingTask, hot article uses VibrationSettingTask, keyword uses SoundSettingTask
	 * and memo uses PopupSettingTask.
	 */
	private void updateEtcEnabledOnServer(boolean value) {
		new AlarmSettingTask(activity).execute(value);
	}

	private void updateHotArticleOnServer(boolean value) {
		new VibrationSettingTask(activity).execute(value);
	}

	private void updateKeywordOnServer(boolean value) {
		new SoundSettingTask(activity).execute(value);
	}

	private void updateMemoOnServer(boolean value) {
		new PopupSettingTask(activity).execute(value);
	}

	/**
	 * Fills the two title formats with the stored or default times, for example putting "23:00"
	 * into the start title. It is called from onCreate and after each time is set.
	 */
	private void updateSleepTimeTitles()
	{
		String default_sleep_start = getResources().getString(R.string.pef_gcm_sleep_time_start_defalut_value);
		String default_sleep_end = getResources().getString(R.string.pef_gcm_sleep_time_end_defalut_value);
		
		String valSleepStart = prefs.getString( "pef_gcm_sleep_time_start", default_sleep_start);
		String valSleepEnd = prefs.getString( "pef_gcm_sleep_time_end", default_sleep_end);
		
		String sleepStartTitle = String.format(getResources().getString(R.string.pef_gcm_sleep_time_start_title), valSleepStart);
		String sleepEndTitle = String.format(getResources().getString(R.string.pef_gcm_sleep_time_end_title), valSleepEnd);
		
		sleepStartScreen.setTitle(sleepStartTitle);
		sleepEndScreen.setTitle(sleepEndTitle);
	}

	private void applyPcMode(boolean value)
	{
		// Intentionally empty.
	}

	/**
	 * Builds the version summary, adding the latest version when one is known. Versions are
	 * compared part by part as numbers, so "2.10" is newer than "2.9".
	 */
	private void updateVersionSummary() {
		String version = WebUtil.getAppVersionName(activity);
		String summary_prefix = String.format(getResources().getString(R.string.pref_version_summary_current), version);
		try {
			String[] cur_version = version.split("\\.");
			// An empty latestVersion, or a non-numeric part that the comparison reaches, throws
			// below. The catch then keeps only the current-version text.
			String[] new_version = latestVersion.split("\\.");
			int compare = 0;
			// The loop stops at the first part that differs and treats a missing part as 0, so
			// "2.1" and "2.1.0" compare equal. Example: current "2.10" against latest "2.9" gives
			// 2 vs 2 at part 0, then 10 vs 9 at part 1, and compare becomes 1.
			for (int i = 0; compare == 0 && i < Math.max(cur_version.length, new_version.length); i++) {
				compare = Integer.compare(i < cur_version.length ? Integer.parseInt(cur_version[i]) : 0, i < new_version.length ? Integer.parseInt(new_version[i]) : 0);
			}

			// 최신 버전 일경우
			if( compare >= 0 ) {
				// When the installed version is equal or newer, latestVersion takes the installed
				// value and the row's widget layout is cleared, so the summary lists the installed
				// version as the latest.
				latestVersion = version;
				versionScreen.setWidgetLayoutResource(0);
			}

			// When the installed version is older, the passed version is kept; for example, "3.0"
			// is appended under the current version.
			if( latestVersion != null && latestVersion.equals("") == false ) {
				summary_prefix += "\n최신버전 : " + latestVersion;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		// The summary is set outside the try, so the current-version text appears even when
		// parsing fails.
		versionScreen.setSummary(summary_prefix);
	}

	/**
	 * Runs on every return to the screen, so a login or logout made elsewhere shows here. Logged
	 * in, the master is recomputed from the four sub-checkboxes; logged out, onCreate's clearing
	 * is repeated and false is sent to all four tasks again.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if( isLoggedIn() ) {
			boolean is_all_enable = areAllGcmEnabled();
			prefs.edit().putBoolean("pref_gcm_all_enable", is_all_enable);
			allEnablePref.setChecked(is_all_enable);
		}
		else {
			prefs.edit().putBoolean("pref_gcm_all_enable", false);
			prefs.edit().putBoolean("pref_gcm_keyword_enable", false);
			prefs.edit().putBoolean("pref_gcm_memo_enable", false);
			prefs.edit().putBoolean("pref_gcm_hot_article_enable", false);
			prefs.edit().putBoolean("pref_gcm_etc_enable", false);

			updateEtcEnabledOnServer(false);
			updateKeywordOnServer(false);
			updateHotArticleOnServer(false);
			updateMemoOnServer(false);

			keywordEnablePref.setChecked(false);
			memoEnablePref.setChecked(false);
			hotArticleEnablePref.setChecked(false);
			etcEnablePref.setChecked(false);
			allEnablePref.setChecked(false);
		}
	}
}
