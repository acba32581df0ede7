/*
 * Runs the app's main screen: a grid of sensors, webcams, commands or triggers chosen by a bottom
 * bar or side drawer, plus the pickers that widgets and other screens open it for. Requests are
 * built as JSON, wrapped in ServerMessage and handed to RequestSender, and replies return as local
 * broadcasts with the action "HttpMainActivity". updateReceiver passes each reply to
 * handleResponse under the MainActivity.class lock, and sensorsNearby replies go to NearbyTask,
 * which rebuilds the static lists off the main thread. showTab copies one of those lists into
 * currentList, the list the adapter was built on. The current tab lives in the "last_tab"
 * preference, and the receiver is registered only between onStart and onStop.
 */
package com.velberex.narodmon;

import android.Manifest;
import android.animation.Animator;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the four add-command buttons, its own long-click listener
 * for the bottom-bar buttons, and the drawer's item listener. Most flows launch a child screen
 * with a request code that onActivityResult tests.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, View.OnLongClickListener
{
	/**
	 * These lists are static, so they outlive any one instance and are shared with NearbyTask's
	 * background thread. NearbyTask clears and refills allSensors, mySensors, favSensors,
	 * deviceSensors and cmdDevices on every sensorsNearby reply. handleResponse rebuilds
	 * camSensors and favSensors from their own replies.
	 */
	public static final List<DeviceItem> allSensors = new ArrayList<>();
	static final List<DeviceItem> mySensors = new ArrayList<>();
	static final List<DeviceItem> favSensors = new ArrayList<>();
	static final List<DeviceItem> deviceSensors = new ArrayList<>();
	static final List<DeviceItem> cmdDevices = new ArrayList<>();
	static final List<DeviceItem> camSensors = new ArrayList<>();
	/**
	 * Commands loaded from preferences each time showTab(3) runs, so edits saved by the command
	 * editor appear on the next redraw.
	 */
	private static final List<DeviceItem> cmdList = new ArrayList<>();
	/**
	 * Alert records converted to list items by loadTriggers; rebuilt from preferences on every
	 * visit to tab 6 and on every refresh of it.
	 */
	private static final List<DeviceItem> triggerSensors = new ArrayList<>();
	/**
	 * The adapter is created on this list, and the click handlers index into it by position, so it
	 * has to match what the grid shows. Only setCurrentList and the clears after login or logout
	 * change it.
	 */
	static final List<DeviceItem> currentList = new ArrayList<>();
	/**
	 * Used instead of currentList while sortByDevice is on; onResume fills it from the
	 * "map_dev_list" preference, and both click handlers then look up positions here.
	 */
	private static final List<DeviceItem> sensorSearchList = new ArrayList<>();
	/**
	 * Items picked while pickingSensors is true. isSelected rejects a second pick of the same id,
	 * and every way out of picking mode clears it.
	 */
	private static final List<DeviceItem> pendingSelection = new ArrayList<>();
	/**
	 * Per-sensor calibration records, loaded from preferences in onCreate and reloaded after the
	 * chart screen returns. They are applied when favorites and nearby replies are parsed and when
	 * local sensors are merged in.
	 */
	private static final List<Calibration> sensorSettings = new ArrayList<>();
	/**
	 * Set just before most child screens are launched so that the next onResume skips the
	 * start-tab logic once; onResume clears it again.
	 */
	private static boolean skipRefreshOnResume = false;
	/**
	 * NearbyTask sets this after a successful rebuild, and while it is true the tab buttons and
	 * drawer items skip their own sensorsNearby request. Every path that refreshes on purpose sets
	 * it back to false first.
	 */
	private static boolean needServerRefresh = false;
	private static String uuid = "";
	private static boolean googleMapsAvailable = false;
	/**
	 * Snapshot of "location_enable" taken just before the settings screen opens: 1 if it was on, 0
	 * if it was off, -1 if no snapshot was ever taken. The request-2 branch of onActivityResult
	 * compares the new setting with it.
	 */
	private static int startLocationMode = -1;
	/**
	 * Manual address saved with the snapshot above, so the settings result can tell whether the
	 * user typed a different address.
	 */
	private static String startLocationAddr = "";
	/**
	 * Set to false just before the settings screen opens, together with a userLocation request.
	 * The type-7 reply then only sets it back to true instead of reloading sensors and webcams.
	 */
	private static boolean locationRefreshDue = true;
	/**
	 * Time in milliseconds of the last nearby result shown; 0 marks the data as stale. isDataStale
	 * compares against this with a 60-second window.
	 */
	private static long lastDataTime = 0;
	/**
	 * True from onStart or onResume until onPause, onStop or onDestroy; the delayed dialogs and
	 * scheduleReload check it so they do nothing on a screen the user has left.
	 */
	private boolean isResumed = false;
	/**
	 * True while the screen acts as a picker, either for the chart's multi-select or for a widget
	 * or morning-sensor caller. It changes the toolbar title, the options menu and what an item
	 * tap does.
	 */
	private static boolean pickingSensors = false;
	/**
	 * Mirrors the "sortDev" preference, which onResume reads; set directly by the "byDevId"
	 * broadcast and cleared by resetSortByDevice.
	 */
	private static boolean sortByDevice = false;
	/**
	 * Device ids that NearbyTask finds for the user's own devices whose MAC matches the stored
	 * band address or the phone's uuid hash. Local sensor readings are merged under these ids.
	 */
	private static int miBandSensorCid = 0;
	private static int phoneSensorCid = 0;
	/**
	 * Set by NearbyTask while it rebuilds the shared lists; the "update_sensors" broadcast skips
	 * its merge while it is true.
	 */
	private static boolean nearbyLoading = false;
	/**
	 * Picking modes; at most one of the four is set at a time, and handleIntent turns the others
	 * off whenever it turns one on. They decide what an item tap returns, and whether it returns
	 * anything.
	 */
	private static boolean chartMulti = false;
	private static boolean returnNewSensor = false;
	private static boolean returnNewDevice = false;
	private static boolean returnMorningSensor = false;
	/**
	 * The sensor chosen for sharing; showShareResult reads its id when the sensor is already
	 * public and passes it to the share button.
	 */
	private static DeviceItem pendingShareSensor;
	private BroadcastReceiver updateReceiver;
	private SwipeRefreshLayout swipeRefresh;
	private SharedPreferences prefs;
	private DrawerLayout drawer;
	private ActionBarDrawerToggle drawerToggle;
	private NavigationView navView;
	private MenuItem authItem;
	private MenuItem authUpItem;
	private MenuItem donateItem;
	private MenuItem weatherItem;
	private FloatingActionButton fab;
	private GridView listView;
	private TextView emptyView;
	private TextView loginView;
	private ImageView vipView;
	/**
	 * Two animations shared by both FAB sub-menus; the hide animation's end callback sets both
	 * layouts to GONE.
	 */
	private Animation showFabAnim;
	private Animation hideFabAnim;
	private LinearLayout fabSimpleLayout;
	private LinearLayout fabToggleLayout;
	/**
	 * True while the command FAB's sub-menu is open; expandFab and collapseFab do nothing when it
	 * already has the wanted value.
	 */
	private boolean fabExpanded = false;
	/**
	 * True while the first-start location dialog is on screen; appInit handling skips its update
	 * and history dialogs meanwhile so they don't pile up on it.
	 */
	private boolean locationPermissionPrompted = false;
	/**
	 * When true, the next "update_main_activity" broadcast refreshes with byManual set, which
	 * sends the stored coordinates, and then sets it back to false.
	 */
	private boolean forceLocationRefresh = false;
	/**
	 * Search mode: while true the nearby and webcam requests carry searchQuery as "addr", and
	 * userLocation replies store coordinates under the search keys.
	 */
	private boolean seekMode = false;
	private String searchQuery = "";
	/**
	 * Single 5-second countdown whose finish starts the sensor services; scheduleSensorJobs
	 * restarts it at most once per 30 seconds.
	 */
	private CountDownTimer scanTimer;
	private TextView hiddenCountView;
	private TextView gpsWarnView;
	private Toolbar toolbar;
	private LinearLayout bottomBar;
	/**
	 * Distance in pixels that the bottom bar and the FAB slide down when the bar hides; read once
	 * from a dimension resource in onCreate.
	 */
	private float bottomBarOffset;
	private MainListAdapter adapter;
	/**
	 * Tracks the bar's target state so that repeated scroll callbacks start an animation only when
	 * the state actually changes.
	 */
	private boolean bottomBarVisible = true;
	/**
	 * Screen width in pixels, sent as "width" with webcam requests; it stays 0, and the field is
	 * left out, if the display metrics can't be read.
	 */
	private int screenWidth = 0;
	/**
	 * When set, the next sensorsNearby (or webcamsNearby) request stores its negated result type
	 * in widgetAction, for example -3, and the flag is then cleared.
	 */
	private boolean retryNearby = false;
	private boolean retryWebcams = false;
	/**
	 * While true, onResume skips both the stale-data reload and the start-tab logic. It is set
	 * when the login screen returns and cleared by the next handled reply or by scheduleReload's
	 * runnable.
	 */
	private boolean ignoreResume = false;
	/**
	 * Time of the first back press; a second press within 2000 ms exits, and exitToast holds the
	 * hint so it can be cancelled on exit.
	 */
	private long lastBackPressMillis;
	private Toast exitToast;

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// The base context is wrapped before the activity uses it, so resources and strings are
		// resolved through the wrapper's context.
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
	}

	/**
	 * Sends a non-crash report: two log lines carrying the location and the server reply, the
	 * hashed uuid as user id, then a synthetic exception so the report carries that context. It is
	 * static so other classes can call it with any context.
	 */
	static void reportManualException(Context ctx, String wasOccure, String api_answer)
	{
		Crashlytics.log("WERE_OCCUR: " + wasOccure);
		Crashlytics.log("INFO: " + api_answer);
		Crashlytics.setUserIdentifier(AppUtils.getUuidHash(ctx));
		Crashlytics.logException(new Exception("MANUAL_EXCEPTION"));
	}

	@Override
	public void onClick(View view)
	{
		// Each action has two ids, an icon button and its text label, and both lead to the same
		// action; the FAB sub-menu is closed after either one.
		switch (view.getId())
		{
			case R.id.mpAddCmdToggle:
			case R.id.mpTextAddCmdToggle:
				CommandHelper.showToggleDialog(this, cmdDevices, mySensors, prefs);
				collapseFab();
				break;
			case R.id.mpAddCmdSimple:
			case R.id.mpTextAddCmdSimple:
				openNewCommand();
				collapseFab();
				break;
		}
	}

	/**
	 * emptyView is not null-checked, so this must only run after onCreate has bound it.
	 * swipeRefresh is checked because it is bound later in onCreate.
	 */
	private void startLoading()
	{
		if (swipeRefresh != null) swipeRefresh.setRefreshing(true);
		emptyView.setText(R.string.mpEmptyListDownload);
	}

	private void stopLoading()
	{
		if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
	}

	/**
	 * Maps the "start_page" preference to a tab index; for example "stFav" gives 2 and "stLast"
	 * returns whatever last_tab holds. Any other value gives -1, which onResume treats as a
	 * request to open the drawer instead of a tab.
	 */
	private int getStartTab()
	{
		String startPage = prefs.getString("start_page", "stLast");
		switch (startPage)
		{
			case "stLast":
				return getCurrentTab();
			case "stAll":
				return 0;
			case "stMy":
				return 1;
			case "stFav":
				return 2;
			case "stDev":
				return 3;
			case "stTrig":
				return 6;
			default:
				return -1;
		}
	}

	/**
	 * Redraws the screen for a tab: copies that tab's list into currentList, sorts and filters it,
	 * sets the adapter mode, picks the empty-list text and stores last_tab. Tab 5 is shown as tab
	 * 0, and tab 255 is never stored, because getCurrentTab derives it from returnNewDevice.
	 */
	private void showTab(int tab)
	{
		// This starting value survives only in the tabs that don't filter (3, 4, 6 and 255), so
		// those tabs show the hidden-count bar when they are entered while sort-by-device is on.
		int itemsHided = sortByDevice ? 1 : 0;
		SharedPreferences.Editor editor = prefs.edit();
		fab.setVisibility(View.INVISIBLE);
		listView.setNumColumns(1);
		boolean dataFiltered = AppUtils.hasTypeFilter(prefs);
		int titleId = R.string.title_all;
		// Leaving the All tab ends sort-by-device without triggering a refresh; the tab's own
		// branch below redraws.
		if (tab != 0) resetSortByDevice(false);
		if (tab == 5)
		{
			tab = 0;
		}
		int emptyResId = R.string.empty_all;
		if (tab == 0)
		{
			setCurrentList(allSensors);
			// sortAndFilterList works on currentList in place and returns how many items it hid,
			// which later decides whether hiddenCountView is shown. Only the My tab passes true as
			// the third argument.
			itemsHided = AppUtils.sortAndFilterList(currentList, prefs, false);
			// The adapter mode passed here matches the itemType values the click handler tests: 0
			// sensors, 1 webcams, 2 devices, 4 commands, 8 triggers.
			adapter.updateItems(currentList, 0);
			// For example, if allSensors has 20 items and every one is hidden by a type filter,
			// currentList is empty but allSensors is not, so the filter message is shown instead
			// of the plain "no sensors" text.
			emptyResId = emptyMessageId(currentList.isEmpty(), allSensors.isEmpty(), dataFiltered, R.string.empty_all);
			editor.putInt("last_tab", 0);
		}
		else if (tab == 1)
		{
			titleId = R.string.title_my;
			setCurrentList(mySensors);
			itemsHided = AppUtils.sortAndFilterList(currentList, prefs, true);
			adapter.updateItems(currentList, 0);
			emptyResId = emptyMessageId(currentList.isEmpty(), mySensors.isEmpty(), dataFiltered, R.string.empty_my);
			editor.putInt("last_tab", 1);
		}
		else if (tab == 2)
		{
			titleId = R.string.title_fav;
			setCurrentList(favSensors);
			itemsHided = AppUtils.sortAndFilterList(currentList, prefs, false);
			adapter.updateItems(currentList, 0);
			emptyResId = emptyMessageId(currentList.isEmpty(), favSensors.isEmpty(), dataFiltered, R.string.empty_fav);
			fab.setVisibility(View.VISIBLE);
			fab.show();
			editor.putInt("last_tab", 2);
		}
		else if (tab == 4)
		{
			if (AppUtils.isLandscape(this)) listView.setNumColumns(2);
			titleId = R.string.title_cam;
			setCurrentList(camSensors);
			adapter.updateItems(currentList, 1);
			// Webcams are not type-filtered, so an empty camera list never shows the filter
			// message.
			emptyResId = emptyMessageId(currentList.isEmpty(), camSensors.isEmpty(), false, R.string.empty_cam);
			editor.putInt("last_tab", 4);
		}
		else if (tab == 3)
		{
			cmdList.clear();
			cmdList.addAll(CommandHelper.toSensorItems(CommandHelper.getAllCommands(prefs)));
			// The add-command FAB appears only for a logged-in user; signed-out users see a
			// message telling them to log in instead.
			if (AppUtils.isLoggedIn(this))
			{
				fab.setVisibility(View.VISIBLE);
				fab.show();
				emptyResId = cmdList.isEmpty() ? R.string.emptyCMD : R.string.empty;
			}
			else
			{
				emptyResId = R.string.emptyCMD_not_logged;
			}
			titleId = R.string.title_dev;
			setCurrentList(cmdList);
			adapter.updateItems(currentList, 4);
			editor.putInt("last_tab", 3);
		}
		else if (tab == 6)
		{
			titleId = R.string.menuTriggers;
			// Triggers are re-read from preferences on every visit, so an alert added or removed
			// in its editor shows up on the next redraw.
			loadTriggers();
			emptyResId = triggerSensors.isEmpty() ? R.string.mpEmptyTrigger : R.string.empty;
			fab.setVisibility(View.VISIBLE);
			fab.show();
			setCurrentList(triggerSensors);
			adapter.updateItems(currentList, 8);
			editor.putInt("last_tab", 6);
		}
		else if (tab == 255)
		{
			// Device picker for a widget: lists the devices, and tapping one returns all of its
			// sensors.
			titleId = R.string.stSelectDevice;
			setCurrentList(deviceSensors);
			adapter.updateItems(currentList, 2);
		}
		// One apply for whichever branch ran; tab 255 and unknown tab values leave last_tab
		// unchanged.
		editor.apply();
		// In picking mode the "select sensor" title replaces the tab title.
		if (pickingSensors) titleId = R.string.mpSelectSensor;
		toolbar.setTitle(titleId);
		// While a download is running, the "downloading" text stays, so a list that is empty only
		// because data hasn't arrived doesn't show an empty-list message.
		if (swipeRefresh != null && swipeRefresh.isRefreshing())
		{
			emptyView.setText(R.string.mpEmptyListDownload);
		}
		else
		{
			emptyView.setText(emptyResId);
		}
		listView.setEmptyView(emptyView);
		if (itemsHided == 0)
		{
			hiddenCountView.setVisibility(View.GONE);
		}
		else
		{
			hiddenCountView.setVisibility(View.VISIBLE);
		}
		// The bottom bar is rebuilt to recolour the active tab and shown again if scrolling had
		// hidden it; the options menu is rebuilt because its items depend on the tab.
		buildBottomNav();
		animateBottomBar(true);
		invalidateOptionsMenu();
	}

	/**
	 * Copies the elements of src rather than keeping a reference, so later clears of the source
	 * list by NearbyTask don't empty the grid until the next showTab. It takes the same class lock
	 * as NearbyTask and the receiver.
	 */
	private static synchronized void setCurrentList(List<DeviceItem> src)
	{
		currentList.clear();
		currentList.addAll(src);
	}

	/**
	 * Handles every reply that comes back on the "HttpMainActivity" action, choosing a branch by
	 * resultType, which matches the type each request builder gives its ServerMessage. After the
	 * branch, every reply also goes through showShareResult and the error toast.
	 */
	private void handleResponse(ServerMessage wf)
	{
		stopLoading();
		ignoreResume = false;
		// An empty answer is a failed request: the last sent location is reset so it will be sent
		// again, search mode ends, and the data is marked stale so the next resume reloads.
		if (wf.answer == null || wf.answer.equals(""))
		{
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "error in doOnPostExecute");
			AppUtils.resetLastSentLocation(prefs);
			if (seekMode) resetSearch();
			lastDataTime = 0;
			stopLoading();
		}
		else
		{
			SharedPreferences.Editor editor = prefs.edit();
			switch (wf.resultType)
			{
				case 1:
					AppUtils.logMessage(MainActivity.class.getSimpleName(), "wfNone");
					// handled like an error result
				case 0:
					// Error path: the same reset as for an empty answer, followed by cleanup for
					// the request kind named in widgetAction.
					AppUtils.logMessage(MainActivity.class.getSimpleName(), "wfError: " + wf.error);
					AppUtils.resetLastSentLocation(prefs);
					if (seekMode) resetSearch();
					lastDataTime = 0;
					// A failed command send stores status 2 for the command id read back from
					// errorNumber; the success branch for type 12 stores 1.
					if (wf.widgetAction == 12)
					{
						CommandHelper.updateSendStatus(prefs, wf.errorNumber, 2);
					}
					// A failed device registration shows the server's error and stores wf.topic
					// under "lastRegDevice", which showRegisterDialog places back in its input
					// field.
					if (wf.widgetAction == 13)
					{
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
						alertDialog.setTitle(R.string.buyErrorNum);
						alertDialog.setMessage(wf.error);
						alertDialog.setPositiveButton(R.string.btnOK, new android.content.DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
							}
						});
						try
						{
							alertDialog.show();
						}
						catch (Exception e)
						{
							AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show reg dialog");
						}
						editor.putString("lastRegDevice", wf.topic);
						editor.apply();
					}
					stopLoading();
					break;

				// appInit reply: stores the address, user id, login state, sensor types, favorites
				// and VIP flag, may schedule the update or history dialog, sends a push token,
				// refreshes widgets and checks that the terms have been accepted.
				case 2:
					AppUtils.logMessage(MainActivity.class.getSimpleName(), "wfAppInit");
					try
					{
						JSONObject smallobj = new JSONObject(wf.answer);
						// "login" is required: if it is missing, getString throws, and every later
						// step of this branch is skipped, editor.apply included, so nothing from
						// this reply is saved.
						String news_login = smallobj.getString("login");
						editor.putLong("appInit_send", System.currentTimeMillis());
						editor.putString("location_adr", smallobj.optString("addr", ""));
						editor.putInt("my_uid", smallobj.optInt("uid", 0));
						boolean stopCheck = false;
						// The update check is skipped on first start and while the location dialog
						// is pending, so the two dialogs don't appear at the same time.
						if (!AppUtils.isFirstStart(prefs) && !locationPermissionPrompted)
						{
							String newVerURL = smallobj.optString("url", "");
							String latest = smallobj.optString("latest", "");
							String prefVer = prefs.getString("last_known_version", "");
							// A prompt needs a non-empty version and URL and a version different
							// from the one last seen. Saving it as last_known_version means each
							// new version prompts once at most.
							if (!(latest.isEmpty() || newVerURL.isEmpty() || latest.equals(prefVer)))
							{
								editor.putString("last_known_version", latest);
								if (!newVerURL.startsWith("http://") && !newVerURL.startsWith("https://"))
									newVerURL = "http://" + newVerURL;
								final Version current = new Version("1.74");
								final String updateUrl = newVerURL;
								final Version next = new Version(latest);
								// compareVersion below zero means the running version is older;
								// stopCheck then suppresses the history dialog for this reply.
								if (current.compareVersion(next) < 0)
								{
									stopCheck = true;
									// Posted 2 seconds later; the runnable checks isFinishing and
									// isResumed again because the user may have left the screen by
									// then.
									listView.postDelayed(new Runnable()
									{
										@Override
										public void run()
										{
											if (!isFinishing() && isResumed)
											{
												AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
												alertDialogBuilder.setTitle(R.string.mpUpdateDialogTitle);
												alertDialogBuilder.setMessage(R.string.mpUpdateDialogText);
												alertDialogBuilder.setPositiveButton(R.string.btnYes, new android.content
														.DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int id)
													{
														Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google"
																+ ".com/store/apps/details?id=com.velberex.narodmon"));
														startActivity(browserIntent);
													}
												});
												alertDialogBuilder.setNeutralButton((R.string.mpBtnSite), new android.content.DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int id)
													{
														Intent siteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
														startActivity(siteIntent);
													}
												});
												alertDialogBuilder.setNegativeButton(R.string.btnNo, new android.content.DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int id)
													{
														dialog.dismiss();
													}
												});
												alertDialogBuilder.setCancelable(true);
												try
												{
													alertDialogBuilder.show();
												}
												catch (Exception e)
												{
													AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show new ver dialog");
												}
											}
										}
									}, 2000);
								}
							}
						}
						// The "what's new" dialog needs every one of these: no location prompt
						// pending, no update prompt queued, the first-install version check
						// passing, and "show_history" still on.
						if (!locationPermissionPrompted && !stopCheck && !isFinishing() && AppUtils.checkFirstInstallVersion(prefs) && prefs.getBoolean("show_history", true))
						{
							listView.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (!isFinishing() && isResumed)
									{
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
										alertDialogBuilder.setTitle(R.string.mpDialogHistoryTitle);
										String textShow = AppUtils.getAboutText(MainActivity.this) + "\n";
										if (AppUtils.isVersionMultiDots())
											textShow += getResources().getString(R.string.thisBeta) + "\n";
										textShow += getResources().getString(R.string.AppNew);
										alertDialogBuilder.setMessage(textShow);
										alertDialogBuilder.setPositiveButton(R.string.btnOKreal, new android.content.DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
											}
										});
										alertDialogBuilder.setNeutralButton(R.string.btnDontShowAgain, new android.content.DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int id)
											{
												// Uses the editor from the enclosing case; applying
												// it again stores show_history as false so the
												// dialog no longer appears.
												editor.putBoolean("show_history", false);
												editor.apply();
												dialog.dismiss();
											}
										});
										alertDialogBuilder.setCancelable(true);
										try
										{
											alertDialogBuilder.show();
										}
										catch (Exception e)
										{
											AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show ver dialog");
										}
									}
								}
							}, 2000);
						}
						try
						{
							// The token arrives asynchronously and is sent only when it is
							// non-empty and wasn't sent recently; any exception here just skips
							// the token step.
							FirebaseInstanceId instanceId;
							if ((instanceId = FirebaseInstanceId.getInstance()) != null)
							{
								instanceId.getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>()
								{
									@Override
									public void onSuccess(InstanceIdResult instanceIdResult)
									{
										String refreshedToken = instanceIdResult.getToken();
										if (!refreshedToken.isEmpty() && !AppUtils.isTokenRecentlySent(MainActivity.this, refreshedToken))
											AppUtils.sendPushToken(MainActivity.this, refreshedToken);
									}
								});
							}
						}
						catch (Exception e)
						{
							AppUtils.logMessage(MainActivity.class.getSimpleName(), "error on get token");
						}
						// Compares the reply's login with the stored state and refreshes the
						// current tab only when the state flips, so the lists are reloaded for the
						// new account.
						if (!news_login.isEmpty())
						{
							if (!AppUtils.isLoggedIn(this))
							{
								needServerRefresh = false;
								refreshCurrentTab(false);
							}
							editor.putBoolean("logged", true);
							editor.putString("login", news_login);
						}
						else
						{
							if (AppUtils.isLoggedIn(this))
							{
								needServerRefresh = false;
								refreshCurrentTab(false);
							}
							editor.putBoolean("logged", false);
							editor.putString("login", "");
						}
						updateLoginUi();
						if (smallobj.has("types"))
						{
							JSONArray arTypes = smallobj.getJSONArray("types");
							editor.putString("sensorsTypes", arTypes.toString());
						}
						if (smallobj.has("favorites"))
						{
							JSONArray arFavs = smallobj.getJSONArray("favorites");
							editor.putString("favorite_list", arFavs.toString());
						}
						// VIP is stored as a boolean from an integer field; anything other than 1,
						// or a missing field, stores false.
						editor.putBoolean("vip", (smallobj.optInt("vip", 0) == 1));
						editor.apply();
						//Update widgets
						if (System.currentTimeMillis() - SimpleWidgetClass.getLastWidgetUpdate(prefs) > 60000 * 6)
						{
							// The widget refresh broadcast is sent only when the last widget
							// update is more than 6 minutes (60000 × 6 = 360000 ms) old.
							Intent widgetIntent = new Intent(this, SimpleWidgetClass.class);
							widgetIntent.setAction("update_all_widgets");
							PendingIntent pi = PendingIntent.getBroadcast(this, 0, widgetIntent, 0);
							pi.send();
						}
					}
					catch (JSONException e)
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in wfAppInit");
						AppUtils.showToast(this, getResources().getString(R.string.aeParseError) + " appInit");
					}
					catch (PendingIntent.CanceledException e)
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "intent error in wfAppInit");
					}
					// Runs even if parsing failed above. Without accepted terms, the privacy
					// screen opens with request 13, and onActivityResult finishes this activity
					// unless it returns RESULT_OK.
					if (!prefs.getBoolean("user_agree_with_terms_and_policy", false))
					{
						Intent intentPrivacy = new Intent(this, PrivacyPolicy.class);
						startActivityForResult(intentPrivacy, 13);
					}
					break;
				// Parsing the nearby reply can be heavy, so it goes to NearbyTask; its
				// onPostExecute redraws and stops the spinner.
				case 3:
					AppUtils.logMessage(MainActivity.class.getSimpleName(), "wfSensorsNearby");
					//Parse new SensorData
					new NearbyTask(this).execute(wf.answer);
					break;
				// Login or logout reply: stores the VIP flag, user id and login, shows a toast,
				// clears every cached list, and leaves the reload to scheduleReload, which runs 2
				// seconds later.
				case 5:
					try
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "wfUserLogon");
						final JSONObject jobj = new JSONObject(wf.answer);
						editor.putBoolean("vip", (jobj.optInt("vip", 0) == 1));
						editor.putInt("my_uid", jobj.optInt("uid", 0));
						editor.apply();

						String news_login = jobj.optString("login", "");
						editor.putString("login", news_login);
						// An empty login means the user is logged out, and both "logged" and the
						// toast follow that value.
						if (news_login.isEmpty())
						{
							editor.putBoolean("logged", false);
						}
						else
						{
							editor.putBoolean("logged", true);
						}
						editor.apply();

						Resources resources = getResources();
						if (news_login.equals(""))
						{
							AppUtils.showToast(this, resources.getString(R.string.mpToastLogout));
						}
						else
						{
							AppUtils.showToast(this, resources.getString(R.string.mpToastLogon) + " " + news_login);
						}

						allSensors.clear();
						mySensors.clear();
						cmdDevices.clear();
						camSensors.clear();
						currentList.clear();
						favSensors.clear();
						deviceSensors.clear();
						adapter.reloadSettings();
						scheduleReload();
						stopLoading();
					}
					catch (JSONException e)
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in wfUserLogon");
						stopLoading();
					}
					break;

				// Webcam reply: camSensors is rebuilt with the user's custom cameras first, then
				// the server's cameras, which are kept only if they pass the blacklist filter.
				case 6:
					try
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "wfWebcams");
						camSensors.clear();
						AppUtils.addCustomCameras(camSensors, prefs);
						JSONObject jsonObject = new JSONObject(wf.answer);
						if (jsonObject.has("webcams"))
						{
							JSONArray arrayObj = jsonObject.getJSONArray("webcams");
							List<DeviceItem> webCams = new ArrayList<>();
							JSONArray favCams = new JSONArray();
							// Fields read with getInt or getString are required; one camera
							// without them throws, and camSensors then keeps only the custom
							// cameras, unsorted.
							for (int i = 0; i < arrayObj.length(); i++)
							{
								JSONObject obj = arrayObj.getJSONObject(i);
								DeviceItem camera = new DeviceItem(1);
								camera.mine = obj.getInt("my");
								camera.owner = obj.getString("owner");
								camera.address = obj.getString("location");
								camera.distance = obj.getDouble("distance");
								camera.itemId = obj.getInt("id");
								camera.time = obj.getLong("time");
								camera.image = obj.getString("image");
								camera.liked = obj.getInt("liked");
								camera.name = obj.getString("name");
								camera.uptime = obj.getInt("uptime");
								camera.favorite = obj.getInt("fav");
								// optDouble gives NaN when a coordinate is missing, so cameras
								// without a position still load.
								camera.latitude = obj.optDouble("lat");
								camera.longitude = obj.optDouble("lng");
								webCams.add(camera);
								// The server's "fav" flag on each camera is the source of truth
								// here: the saved favorite-camera set is replaced by the ids
								// flagged 1.
								if (camera.favorite == 1) favCams.put(camera.itemId);
							}
							AppUtils.saveFavCams(prefs, favCams);
							AppUtils.filterCamBlacklist(prefs, camSensors, webCams);
						}
						AppUtils.sortByDistance(camSensors);
						// The list is redrawn only when the webcam tab is on screen; otherwise
						// camSensors waits for the next showTab(4).
						if (getCurrentTab() == 4) showTab(4);
					}
					catch (JSONException e)
					{
						stopLoading();
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in wfWebcamsNearby");
						AppUtils.showToast(this, getResources().getString(R.string.aeParseError) + " webcamsNearby");
					}
					stopLoading();
					break;

				// userLocation reply: stores a new address (and marks "loc_updated") only when it
				// differs. Coordinates go to the search keys in search mode, otherwise to the
				// previous-location keys with a timestamp.
				case 7:
					AppUtils.logMessage(MainActivity.class.getSimpleName(), "wfUserLocation");
					try
					{
						JSONObject jsonObject = new JSONObject(wf.answer);
						String news_adr = jsonObject.optString("addr", "");
						String location_adr = prefs.getString("location_adr", "");
						if (!news_adr.equals(location_adr))
						{
							editor.putBoolean("loc_updated", true);
							editor.putString("location_adr", news_adr);
						}
						if (jsonObject.has("lat") && jsonObject.has("lng"))
						{
							if (seekMode)
							{
								AppUtils.putDouble(editor, "s_lng", jsonObject.getDouble("lng"));
								AppUtils.putDouble(editor, "s_lat", jsonObject.getDouble("lat"));
								locationRefreshDue = true;
							}
							else
							{
								AppUtils.putDouble(editor, "prev_lng", jsonObject.getDouble("lng"));
								AppUtils.putDouble(editor, "prev_lat", jsonObject.getDouble("lat"));
								editor.putLong("last_my_loc_update", System.currentTimeMillis());
							}
						}
						editor.apply();
					}
					catch (JSONException e)
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in wfUserLocation");
					}
					// If locationRefreshDue was cleared before the settings screen opened, this
					// reply only sets it back. Otherwise, outside search mode it broadcasts
					// "new_nearby" and re-sends appInit, then reloads sensors and, on the webcam
					// tab, webcams.
					if (locationRefreshDue)
					{
						if (!seekMode)
						{
							sendBroadcast(new Intent("new_nearby"));
							sendAppInit();
						}
						requestSensorsNearby(false);
						if (getCurrentTab() == 4) requestWebcamsNearby();
					}
					else
					{
						locationRefreshDue = true;
					}
					stopLoading();
					break;
				// Favorites reply: clears the request cache, saves the favorite camera ids, and
				// rebuilds favSensors from the returned sensors, adding details found in
				// allSensors.
				case 9:
					try
					{
						RequestSender.clearCache(this);
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "wfSensorsInFavorites");
						JSONObject jsonObj = new JSONObject(wf.answer);
						JSONObject jsonObject;
						JSONArray arraySensors = jsonObj.getJSONArray("sensors");
						JSONArray arrayWebCams = jsonObj.getJSONArray("webcams");
						if (arrayWebCams != null)
						{
							JSONArray arrayFavCams = new JSONArray();
							for (int i = 0; i < arrayWebCams.length(); i++)
							{
								jsonObject = arrayWebCams.getJSONObject(i);
								arrayFavCams.put(jsonObject.getInt("id"));
							}
							AppUtils.saveFavCams(prefs, arrayFavCams);
						}
						JSONArray arrayFavIDs = new JSONArray();
						favSensors.clear();
						String sens_types = prefs.getString("sensorsTypes", "");
						JSONArray aTypes = new JSONArray();
						if (!sens_types.isEmpty())
						{
							try
							{
								aTypes = new JSONArray(sens_types);
							}
							catch (JSONException e)
							{
								AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in sensorsType");
							}
						}
						for (int i = 0; i < arraySensors.length(); i++)
						{
							DeviceItem item = new DeviceItem(0);
							jsonObject = arraySensors.getJSONObject(i);
							item.itemId = jsonObject.getInt("id");
							arrayFavIDs.put(item.itemId);
							item.type = jsonObject.getInt("type");
							// The unit comes from the stored type table, but a match in allSensors
							// below replaces it with that item's unit.
							item.unit = getUnitForType(aTypes, item.type);
							item.name = jsonObject.getString("name");
							item.value = jsonObject.getDouble("value");
							item.time = jsonObject.getLong("time");
							item.mine = 0;
							// The calibration is applied to the value here; the loop below copies
							// only identity and location fields, so the calibrated value stays.
							CalibrationHelper.applyCalibration(SensorHelper.findSensorSetting(sensorSettings, item.itemId), item);
							// Every item in allSensors with the same id is visited, so if there
							// are several matches the last one's fields win.
							for (int j = 0; j < allSensors.size(); j++)
							{
								DeviceItem lItem = allSensors.get(j);
								if (lItem.itemId == item.itemId)
								{
									item.deviceId = lItem.deviceId;
									item.owner = lItem.owner;
									item.mine = lItem.mine;
									item.address = lItem.address;
									item.distance = lItem.distance;
									item.unit = lItem.unit;
								}
							} //end of loop
							favSensors.add(item);
						} // end of loop
						editor.putString("favorite_list", arrayFavIDs.toString());
						editor.apply();
					}
					catch (JSONException e)
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in wfSensorsInFavorites");
					}
					int curTab = getCurrentTab();
					if (curTab == 2 || curTab == 0) showTab(curTab); //show only all and favorites
					// Both retry flags are set, so the next nearby and webcam requests carry the
					// negated type in widgetAction.
					retryNearby = true;
					retryWebcams = true;
					stopLoading();
					break;

				// Like reply: the snackbar shows the server's "liked" count (0 if missing), and
				// the adapter redraws so the like state shows.
				case 11:
					try
					{
						JSONObject obj = new JSONObject(wf.answer);
						AppUtils.showSnackbar(
								this,
								R.id.drawer_layout,
								getResources().getString(R.string.LikeSended) + Integer.toString(obj.optInt("liked")));
						if (adapter != null) adapter.notifyDataSetChanged();
					}
					catch (JSONException e)
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in wfLike");
					}
					break;
				// Command sent: status 1 is stored for the id in errorNumber, and the returned
				// command text, when not empty, is quoted in the toast; the redraw shows the new
				// status.
				case 12:
					String cmd = CommandHelper.updateSendStatus(prefs, wf.errorNumber, 1);
					if (cmd.isEmpty())
					{
						AppUtils.showToast(this, getResources().getString(R.string.scSended));
					}
					else
					{
						AppUtils.showToast(this, getResources().getString(R.string.scSended) + " \"" + cmd + "\" " + getResources().getString(R.string.scSended2));
					}
					showTab(getCurrentTab());
					break;
				// Registration success: the message names the device through SensorHelper's
				// display name for wf.topic, and lastRegDevice is cleared so the next registration
				// dialog starts empty.
				case 13:
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
					alertDialogBuilder.setTitle(R.string.mpRegDevice);
					alertDialogBuilder.setMessage(getResources().getString(R.string.msgRegDeviceSuccessMsg, SensorHelper.getDisplayName(this, prefs, wf.topic)));
					alertDialogBuilder.setPositiveButton(R.string.btnOK, new android.content.DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
					try
					{
						alertDialogBuilder.show();
					}
					catch (Exception e)
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show reg dialog");
					}
					editor.putString("lastRegDevice", "");
					editor.apply();
					break;

				// Rename reply: the local calibration name for the renamed id (read from
				// errorNumber) is cleared, so the server's name is shown. A nearby reload, marked
				// as a retry, then brings in the new name.
				case 25:
					if (wf.errorNumber != 0)
					{
						List<Calibration> cal = SensorHelper.loadSensorSettings(prefs);
						for (Calibration calibration : cal)
						{
							if (calibration.id == wf.errorNumber)
							{
								calibration.name = "";
							}
						}
						SensorHelper.saveSensorSettings(prefs, cal);
					}
					retryNearby = true;
					requestSensorsNearby(false);
					break;
			}
		}
		// Runs for every reply; it shows a dialog only for share replies (widgetAction 27).
		showShareResult(wf, false);
		// Registration failures (widgetAction 13) already showed the error in a dialog, so they
		// get no toast.
		if (wf.error != null && !wf.error.isEmpty() && wf.widgetAction != 13) AppUtils.showToast(this, wf.error);
	}

	/**
	 * The tag is the slot code buildBottomNav set on the button. The chosen index replaces every
	 * slot equal to that code: for slots [0, 1, 7, 4], a long press on code 7 and a pick of index
	 * 2 saves [0, 1, 2, 4]. Duplicate codes are not prevented.
	 */
	@Override
	public boolean onLongClick(View view)
	{
		final int tag = (int) view.getTag();
		AppUtils.vibrateShort(this);
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
		alertDialogBuilder.setTitle(R.string.replaceNavDialog);
		alertDialogBuilder.setSingleChoiceItems(R.array.replaceNavItems, -1, new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				List<Integer> navItems = loadNavItems(prefs);
				List<Integer> sorted = new ArrayList<>();
				for (int id : navItems)
				{
					if (id == tag)
					{
						sorted.add(which);
					}
					else
					{
						sorted.add(id);
					}
				}
				saveNavItems(prefs, sorted);
				buildBottomNav();
				dialog.dismiss();
			}

		});
		alertDialogBuilder.setNegativeButton(R.string.btnCancel, new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		alertDialogBuilder.setCancelable(true);
		try
		{
			alertDialogBuilder.show();
		}
		catch (Exception e)
		{
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show map dialog");
			// Returning false when the dialog can't be shown leaves the long press unconsumed.
			return false;
		}
		return true;
	}

	/**
	 * Tints the crown icon yellow for VIP users and grey otherwise, and sets a listener that
	 * explains the icon. It is re-run with every login UI update.
	 */
	private void updateVipIcon()
	{
		if (vipView != null)
		{
			Drawable drawable = vipView.getDrawable();
			if (drawable != null)
			{
				if (prefs.getBoolean("vip", false))
				{
					drawable.setColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_ATOP);
				}
				else
				{
					drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
				}
				vipView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						AlertDialog.Builder adb = new AlertDialog.Builder(MainActivity.this);
						adb.setTitle(R.string.app_name);
						adb.setMessage(R.string.mpVipImage);
						adb.setPositiveButton(R.string.btnOKreal, new android.content.DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int id)
							{
								dialog.dismiss();
							}
						});
						adb.setCancelable(true);
						try
						{
							adb.show();
						}
						catch (Exception e)
						{
							AppUtils.logMessage("MainActivity", "error show crown dialog");
						}
					}
				});
			}
		}
	}

	/**
	 * Shows exactly one of the two auth items: the logout item when a login is stored, the sign-in
	 * item otherwise. It also sets the donate item's visibility from the Play services check and
	 * shows the weather item only when logged in.
	 */
	private void updateLoginUi()
	{
		updateVipIcon();
		boolean userLogged;
		String userName;
		String userLoginString;

		userName = prefs.getString("login", "");
		userLogged = !userName.isEmpty();

		if (userLogged)
		{
			if (authItem != null && authUpItem != null)
			{
				authItem.setTitle(R.string.menuLogout);
				authItem.setVisible(true);
				authUpItem.setVisible(false);
			}
			userLoginString = getResources().getString(R.string.barLogged) + " " + userName;
		}
		else
		{
			userLoginString = getResources().getString(R.string.barNotLogged);
			if (authItem != null && authUpItem != null)
			{
				authItem.setTitle(R.string.menuAuth);
				authItem.setVisible(false);
				authUpItem.setVisible(true);
			}
		}
		// donateItem and weatherItem are not null-checked, so this method must not run before
		// onCreate has found them; onCreate posts its first call for that reason.
		donateItem.setVisible(googleMapsAvailable);
		weatherItem.setVisible(userLogged);
		if (loginView != null)
		{
			loginView.setText(userLoginString);
		}
	}

	/**
	 * Marks the data stale, then 2 seconds later re-sends appInit and refreshes the current tab if
	 * the screen is still resumed. ignoreResume is cleared in either case.
	 */
	private void scheduleReload()
	{
		lastDataTime = 0;
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				ignoreResume = false;
				if (isResumed)
				{
					sendAppInit();
					needServerRefresh = false;
					updateLoginUi();
					refreshCurrentTab(false);
				}
			}
		}, 2000);

	}

	/**
	 * Scans the type table and returns the unit of the last entry whose "type" matches, or "" if
	 * none does. For [{"type":1,"unit":"%"},{"type":2,"unit":"hPa"}] and type 2 it returns "hPa".
	 * A malformed entry stops the scan and keeps any unit found before it.
	 */
	private String getUnitForType(JSONArray aTypes, int type)
	{
		String res = "";
		if (aTypes != null)
		{
			try
			{
				for (int i = 0; i < aTypes.length(); i++)
				{
					JSONObject jobj = aTypes.getJSONObject(i);
					if (jobj.getInt("type") == type) res = jobj.getString("unit");
				}
			}
			catch (JSONException ignored)
			{
			}
		}
		return res;
	}

	/**
	 * Each request code matches a launch in this class: 2 for settings or feedback, 3 login, 4
	 * chart or map, 5 webcam viewer, 6 report, 8 filter, 9 command editor, 11 messages, 12 sensor
	 * settings, 13 privacy. The checks are separate ifs, not a chain.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3)
		{
			// Successful login: every cached list and the request cache are cleared, both retry
			// flags are set, and ignoreResume stops onResume from reloading before scheduleReload
			// runs.
			if (resultCode == RESULT_OK)
			{
				ignoreResume = true;
				retryWebcams = true;
				retryNearby = true;
				RequestSender.clearCache(this);
				cmdDevices.clear();
				allSensors.clear();
				favSensors.clear();
				mySensors.clear();
				camSensors.clear();
				currentList.clear();
				deviceSensors.clear();
				adapter.reloadSettings();
				updateLoginUi();
				scheduleReload();
			}
			else if (resultCode == 3)
			{
				ignoreResume = true;
				if (data != null)
				{
					startActivity(data);
					ignoreResume = false;
				}
				finish();
			}
		}
		if (requestCode == 12 && resultCode == RESULT_OK && data != null)
		{
			// The sensor settings screen returns a calibration as JSON. A non-empty name is sent
			// to the server as a rename only for ids below 1000000, the same bound the item click
			// uses before it opens the chart.
			final String calJSON = data.getStringExtra("sensor");
			final Calibration cal = new Calibration(calJSON);
			if (cal.id != 0)
			{
				if (!cal.name.isEmpty() && cal.id < 1000000)
				{
					if (cal.name.equals("-"))
					{
						renameSensor(this, "-", cal.id);
					}
					else
					{
						renameSensor(this, cal.name, cal.id);
					}
				}
				// The local calibration list is updated and saved either way, and the refresh
				// redraws with it.
				SensorHelper.putSensorSetting(sensorSettings, cal);
				SensorHelper.saveSensorSettings(prefs, sensorSettings);
			}
			refreshCurrentTab(false);
		}
		if (requestCode == 4)
		{
			// Returning from the chart skips the resume refresh only if the data is under 60
			// seconds old; the calibrations are reloaded because that screen may have changed
			// them.
			skipRefreshOnResume = !isDataStale();
			// The chart may have saved the sensor's bounds.
			sensorSettings.clear();
			sensorSettings.addAll(SensorHelper.loadSensorSettings(prefs));
		}
		if (requestCode == 11)
		{
			skipRefreshOnResume = false;
			// Any non-negative result code is treated as a tab to show. RESULT_CANCELED is 0, so
			// cancelling the messages screen shows tab 0; RESULT_OK is -1 and changes nothing. Tab
			// 4 then loads webcams, any other tab loads sensors.
			if (resultCode >= 0)
			{
				showTab(resultCode);
				if (resultCode == 4)
				{
					requestWebcamsNearby();
				}
				else
				{
					requestSensorsNearby(false);
				}
			}
		}
		if (requestCode == 2 && resultCode == RESULT_OK)
		{
			// Coming back from settings always ends search mode and re-arms locationRefreshDue.
			if (seekMode)
			{
				seekMode = false;
				SharedPreferences.Editor seditor = prefs.edit();
				seditor.putBoolean("seek_mode", seekMode);
				seditor.apply();
			}
			String location_adr = prefs.getString("location_adr", "");
			locationRefreshDue = true;
			SharedPreferences.Editor editor = prefs.edit();
			// Location has been switched on while it was off when settings opened: the stored
			// position and the wifi and cell scan state are cleared, a location send is requested,
			// and forceLocationRefresh makes the next update broadcast refresh with coordinates.
			if (prefs.getBoolean("location_enable", true) && startLocationMode == 0)
			{
				forceLocationRefresh = true;
				RequestSender.clearCache(this);
				AppUtils.putDouble(editor, "prev_lng", 0.0);
				AppUtils.putDouble(editor, "prev_lat", 0.0);
				editor.putLong("last_my_loc_update", 0);
				editor.putFloat("last_lng", 0);
				editor.putFloat("last_lat", 0);
				editor.putLong("last_wifi_check", 0);
				editor.putLong("last_loc_check", 0);
				editor.putLong("last_wifi_scan", 0);
				editor.putString("last_wifi", "");
				editor.putString("last_cells", "");
				editor.putBoolean("pref_need_send_location", true);
				editor.apply();
				startLoading();
			}
			// Location is now off, and either it was on before or the manual address changed.
			// Cached position data is cleared and, unless the address is empty or the placeholder
			// text, the address is sent to the server to resolve.
			if ((!prefs.getBoolean("location_enable", true) && startLocationMode == 1)
					|| (!prefs.getBoolean("location_enable", true) && !startLocationAddr.equals(location_adr)))
			{
				forceLocationRefresh = true;
				RequestSender.clearCache(this);
				AppUtils.putDouble(editor, "prev_lng", 0.0);
				AppUtils.putDouble(editor, "prev_lat", 0.0);
				editor.putString("location_adr", "");
				editor.putFloat("last_lng", 0);
				editor.putFloat("last_lat", 0);
				editor.putLong("last_wifi_check", 0);
				editor.putLong("last_loc_check", 0);
				editor.putLong("last_wifi_scan", 0);
				editor.putString("last_wifi", "");
				editor.putString("last_cells", "");
				editor.putBoolean("pref_need_send_location", true);
				editor.apply();
				if (!(location_adr.equals("") || location_adr.equals(getResources().getString(R.string.spAddressEmpty))))
				{
					startLoading();
					sendUserLocation(location_adr);
				}
			}
			// A theme change restarts the task with this activity's own intent. The static
			// lastDataTime is set to 0 first so the new instance reloads.
			if (AppUtils.isThemeChanged(this))
			{
				finish();
				lastDataTime = 0;
				needServerRefresh = false;
				Intent recreate = getIntent();
				recreate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(recreate);
			}
		}
		// The webcam viewer never triggers a resume refresh; the report screen does only once the
		// data is over 60 seconds old.
		if (requestCode == 5) skipRefreshOnResume = true;
		if (requestCode == 6) skipRefreshOnResume = !isDataStale();
		// The command editor may have changed commands, so the tab is redrawn from preferences,
		// but without a server refresh.
		if (requestCode == 9)
		{
			skipRefreshOnResume = true;
			showTab(getCurrentTab());
		}
		// The filter screen may have changed the type filter, so the current tab is re-filtered.
		if (requestCode == 8)
		{
			skipRefreshOnResume = !isDataStale();
			showTab(getCurrentTab());
		}
		// Declining the privacy terms closes the app's main screen; accepting refreshes and
		// redraws.
		if (requestCode == 13)
		{
			if (resultCode != RESULT_OK) finish();
			else
			{
				skipRefreshOnResume = true;
				refreshCurrentTab(false);
				showTab(getCurrentTab());
			}
		}
	}

	/**
	 * An id of -1 opens the editor for a new command; the user's controllable devices and own
	 * sensors are passed as JSON for it to choose from.
	 */
	private void openNewCommand()
	{
		Intent intent = new Intent(this, EditCmdActivity.class);
		intent.putExtra("id", -1);
		intent.putExtra("dev", DeviceListParser.toJsonArray(cmdDevices).toString());
		intent.putExtra("sensors", DeviceListParser.toJsonArray(mySensors).toString());
		skipRefreshOnResume = true;
		startActivityForResult(intent, 9);
	}

	/**
	 * With lastDataTime at 0 the data is always stale; data shown 45 seconds ago is still fresh,
	 * and after 61 seconds it is stale.
	 */
	private boolean isDataStale()
	{
		return System.currentTimeMillis() - lastDataTime > 60000;
	}

	/**
	 * Linear scan by itemId, so the same sensor can't be picked twice.
	 */
	private boolean isSelected(int id)
	{
		for (int i = 0; i < pendingSelection.size(); i++)
		{
			if (pendingSelection.get(i).itemId == id) return true;
		}
		return false;
	}

	/**
	 * Request code 0 comes from requestLocationPermission. A grant of the first listed permission
	 * turns both location flags on and asks for a location fix; any other result turns both off.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 0)
		{
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("location_enable", true);
				editor.putBoolean("sys_location_enable", true);
				editor.apply();
				AppUtils.requestLocationIfDue(this, false);
			}
			else
			{
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("location_enable", false);
				editor.putBoolean("sys_location_enable", false);
				editor.apply();
			}
		}
	}

	private void requestLocationPermission()
	{
		ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
				0);
	}

	/**
	 * Order matters here: preferences before the theme, the theme before setContentView, and views
	 * before their listeners. handleIntent runs after the adapter exists because it may call
	 * showTab. The receiver is only created here; onStart registers it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		uuid = AppUtils.getUuidHash(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When no theme state has been saved yet, the first update broadcast will refresh with
		// coordinates.
		if (AppUtils.isThemeNotSaved(this)) forceLocationRefresh = true;
		AppUtils.applyTheme(this, true);
		AppUtils.saveThemeState(this);
		setContentView(R.layout.activity_main);
		SharedPreferences.Editor editor = prefs.edit();
		// The instance starts outside search mode, so the stored "seek_mode" flag is reset to
		// match.
		editor.putBoolean("seek_mode", seekMode);
		editor.apply();
		try
		{
			screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
		}
		catch (Exception e)
		{
			AppUtils.logMessage("MainActivity", "cant get screen width");
		}
		listView = findViewById(R.id.lvMain);
		emptyView = findViewById(R.id.empty_list_item);
		emptyView.setMovementMethod(LinkMovementMethod.getInstance());
		// The column count is chosen before the first showTab so the webcam tab opens with two
		// columns in landscape.
		if (AppUtils.isLandscape(this) && getCurrentTab() == 4)
		{
			listView.setNumColumns(2);
		}
		else
		{
			listView.setNumColumns(1);
		}
		bottomBar = findViewById(R.id.mpBottom);
		sensorSettings.clear();
		sensorSettings.addAll(SensorHelper.loadSensorSettings(prefs));
		fabToggleLayout = findViewById(R.id.mpLayoutFabToggle);
		fabSimpleLayout = findViewById(R.id.mpLayoutFabSimple);
		bottomBarOffset = getResources().getDimensionPixelSize(R.dimen.bottom_ize);
		showFabAnim = AnimationUtils.loadAnimation(this, R.anim.cmd_fab_show);
		showFabAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				fabSimpleLayout.setVisibility(View.INVISIBLE);
				fabToggleLayout.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});
		hideFabAnim = AnimationUtils.loadAnimation(this, R.anim.cmd_fab_hide);
		// At the end of the hide animation the layouts are set to GONE so they stop taking space
		// and touches.
		hideFabAnim.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				fabSimpleLayout.clearAnimation();
				fabSimpleLayout.setVisibility(View.GONE);
				fabToggleLayout.clearAnimation();
				fabToggleLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}
		});
		hiddenCountView = findViewById(R.id.mpHideCnt);
		// While sort-by-device is on, tapping the hidden-count bar ends it and reloads; otherwise
		// it opens the filter screen with request 8.
		hiddenCountView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (sortByDevice)
				{
					resetSortByDevice(true);
				}
				else
				{
					Intent intent = new Intent(MainActivity.this, FilterActivity.class);
					skipRefreshOnResume = true;
					startActivityForResult(intent, 8);
				}
			}
		});
		gpsWarnView = findViewById(R.id.mpGPSWarn);
		// The GPS warning opens the settings screen with SCREEN set to 2, using the same request
		// code 2 as the other settings launches, so the location checks in onActivityResult apply.
		gpsWarnView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent intent = new Intent(MainActivity.this, PrefActivity.class);
				intent.putExtra("SCREEN", 2);
				skipRefreshOnResume = true;
				startActivityForResult(intent, 2);
			}
		});
		for (Drawable img : hiddenCountView.getCompoundDrawables())
		{
			if (img != null)
			{
				img.setColorFilter(AppUtils.getThemeColor(this, R.attr.chart_line), PorterDuff.Mode.SRC_IN);
			}
		}
		// Both the length and the interval are 5000 ms, so onTick has nothing to do; only onFinish
		// matters.
		scanTimer = new CountDownTimer(5000, 5000)
		{
			@Override
			public void onTick(long millisUntilFinished)
			{
			}

			@Override
			public void onFinish()
			{
				startSensorServices();
			}
		};
		findViewById(R.id.mpAddCmdSimple).setOnClickListener(this);
		findViewById(R.id.mpAddCmdToggle).setOnClickListener(this);
		findViewById(R.id.mpTextAddCmdSimple).setOnClickListener(this);
		findViewById(R.id.mpTextAddCmdToggle).setOnClickListener(this);
		fab = findViewById(R.id.mpFab);
		fab.setVisibility(View.INVISIBLE);
		// The FAB's meaning depends on the tab: on Favorites it asks for a sensor id, on Commands
		// it opens or closes the add menu, and on Triggers it opens the alert editor for a new
		// alert (id -1, sensor_id 0). The FAB is hidden on other tabs.
		fab.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (getCurrentTab() == 2)
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
					alertDialog.setTitle(R.string.dlgSensorTitle);
					alertDialog.setMessage((R.string.dlgAddSensorTitle));
					final EditText input = new EditText(MainActivity.this);
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
					input.setLayoutParams(new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									ViewGroup.LayoutParams.MATCH_PARENT)
					);
					alertDialog.setView(input);
					alertDialog.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							String snID = input.getText().toString();
							if (!snID.equals(""))
							{
								try
								{
									// The input only accepts digits, but an id that is too long,
									// such as eleven digits, still overflows int and lands in the
									// NumberFormatException toast.
									int res = Integer.parseInt(snID);
									addSensorToFav(res);
								}
								catch (NumberFormatException e)
								{
									AppUtils.showToast(MainActivity.this, getResources().getString(R.string.itsNotNumber));
								}
							}
						}
					});
					alertDialog.setNegativeButton(R.string.dlgNegative, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					});
					try
					{
						alertDialog.show();
					}
					catch (Exception e)
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show fav dialog");
					}
				}
				else if (getCurrentTab() == 3)
				{
					if (fabExpanded)
					{
						collapseFab();
					}
					else
					{
						expandFab();
					}
				}
				else if (getCurrentTab() == 6)
				{
					Intent intent = new Intent(MainActivity.this, EditAlertActivity.class);
					intent.putExtra("id", -1);
					intent.putExtra("sensor_id", 0);
					intent.putExtra("sensors", DeviceListParser.toJsonArray(allSensors).toString());
					skipRefreshOnResume = true;
					startActivityForResult(intent, 10);
				}
			}
		});
		toolbar = findViewById(R.id.toolbar);
		AppUtils.applyToolbarColor(this, null, toolbar);
		adapter = new MainListAdapter(this, currentList, 0);
		listView.setAdapter(adapter);
		// Only a favorite action with tabId 1 is acted on: it toggles the stored like and sends
		// the matching like or dislike request.
		adapter.setFavoriteListener(new MainListAdapter.FavoriteListener()
		{
			@Override
			public void onFavoriteAction(int tabId, int itemId)
			{
				if (tabId == 1) sendLike(itemId, LikeHelper.toggleLike(prefs, itemId));
			}
		});
		// Every tap closes the FAB menu first. The item comes from sensorSearchList in
		// sort-by-device mode and from currentList otherwise, and a position past the end is moved
		// to the last index.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				collapseFab();
				if (position < 0) return;
				DeviceItem item;
				if (!sortByDevice)
				{
					if (position >= currentList.size())
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "index warning! curr_list");
						position = currentList.size() - 1;
					}
					item = currentList.get(position);
				}
				else
				{
					if (position >= sensorSearchList.size())
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "index warning! sensor_list");
						position = sensorSearchList.size() - 1;
					}
					item = sensorSearchList.get(position);
				}
				// Sensor taps: items with mine equal to 2 only show a snackbar. Outside picking
				// mode, ids below 1000000 open the chart with request 4. In picking mode the item
				// is added to the selection unless it is already in it.
				if (item.itemType == 0)
				{
					if (item.mine != 2)
					{
						if (!pickingSensors)
						{
							if (item.itemId < 1000000)
							{
								Intent intent = new Intent(MainActivity.this, ChartActivity.class);
								try
								{
									JSONObject jobj = DeviceListParser.toJson(item);
									intent.putExtra("sli", jobj.toString());
								}
								catch (Exception e)
								{
									AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in load bundle");
								}
								skipRefreshOnResume = true;
								startActivityForResult(intent, 4);
							}
							else
							{
								AppUtils.showSnackbar(MainActivity.this, R.id.drawer_layout, getResources().getString(R.string.mpReportedByUser));
							}
						}
						else if (!isSelected(item.itemId))
						{
							pendingSelection.add(item);
							// Chart multi-select returns at once: two or more picks go as a JSON
							// array under "sl", a single pick as one object under "sli", and
							// picking mode ends before the chart opens.
							if (chartMulti)
							{
								Intent intent = new Intent(MainActivity.this, ChartActivity.class);
								if (pendingSelection.size() > 1)
								{
									try
									{
										JSONArray selected = DeviceListParser.toJsonArray(pendingSelection);
										intent.putExtra("sl", selected.toString());
									}
									catch (Exception e)
									{
										AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in load bundle");
									}
								}
								else
								{
									try
									{
										JSONObject jobj = DeviceListParser.toJson(pendingSelection.get(0));
										intent.putExtra("sli", jobj.toString());
									}
									catch (Exception e)
									{
										AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in load bundle");
									}
								}
								chartMulti = false;
								skipRefreshOnResume = true;
								adapter.clearSelection();
								pickingSensors = false;
								pendingSelection.clear();
								startActivityForResult(intent, 4);
							}
							// Widget picker: the sensor is packed as a StringWidgetItem, returned
							// as "new_sensor" with RESULT_OK, and the activity finishes.
							if (returnNewSensor)
							{
								StringWidgetItem widgetItem = new StringWidgetItem();
								widgetItem.sensorId = item.itemId;
								widgetItem.name = item.name;
								widgetItem.unit = item.unit;
								widgetItem.time = item.time;
								widgetItem.type = item.type;
								widgetItem.value = item.value;
								JSONObject jobj = StringWidgetStorage.toJson(widgetItem);
								if (jobj != null)
								{
									Intent ret = new Intent();
									ret.putExtra("new_sensor", jobj.toString());
									setResult(RESULT_OK, ret);
									skipRefreshOnResume = true;
									adapter.clearSelection();
									pickingSensors = false;
									pendingSelection.clear();
									ChartUtils.clearCheckedItems(prefs);
									returnNewSensor = false;
									finish();
								}
							}
							// Morning-sensor picker: the full item JSON is returned under the same
							// "new_sensor" key.
							if (returnMorningSensor)
							{
								try
								{
									JSONObject jobj = DeviceListParser.toJson(item);
									if (jobj != null)
									{
										Intent ret = new Intent();
										ret.putExtra("new_sensor", jobj.toString());
										setResult(RESULT_OK, ret);
										skipRefreshOnResume = true;
										adapter.clearSelection();
										pickingSensors = false;
										pendingSelection.clear();
										returnMorningSensor = false;
										ChartUtils.clearCheckedItems(prefs);
										finish();
									}
								}
								catch (JSONException ignored)
								{
								}
							}
						}
						else
						{
							AppUtils.showToast(MainActivity.this, getResources().getString(R.string.mpSensorAlreadyAdd));
						}
					}
					else
					{
						AppUtils.showSnackbar(MainActivity.this, R.id.drawer_layout, getResources().getString(R.string.mpEnableInternalSend));
					}
				}
				else if (item.itemType == 1) //webcam
				{
					// The viewer gets the tapped position and the whole current list, so it can
					// move through the other cameras.
					Intent intent = new Intent(MainActivity.this, WebcamNewActivity.class);
					intent.putExtra("id", position);
					intent.putExtra("sl", DeviceListParser.toJsonArray(currentList).toString());
					skipRefreshOnResume = true;
					startActivityForResult(intent, 5);
				}
				else if (item.itemType == 4) // CMD
				{
					// Command taps: type 2 commands and command text containing the literal
					// checked here are not sent. Other commands are sent only if the last send was
					// over 30 seconds ago; a tap 10 seconds after a send shows the wait toast.
					Command cmd = CommandHelper.getCommandById(prefs, item.itemId);
					if (cmd != null)
					{
						AppUtils.vibrateShort(MainActivity.this);
						if (cmd.cmdType != 2)
						{
							if (cmd.command != null && !cmd.command.contains("narodmon"))
							{
								if (System.currentTimeMillis() - cmd.sendTime > 30000)
								{
									sendCommand(MainActivity.this, CommandHelper.commandText(cmd), cmd.devId, cmd.id);
								}
								else
								{
									AppUtils.showToast(MainActivity.this, getResources().getString(R.string.mpCmdWait));
								}
							}
						}
						showTab(getCurrentTab());
					}
					else
					{
						AppUtils.showToast(MainActivity.this, getResources().getString(R.string.cpToastCMDerror));
					}
				}
				else if (item.itemType == 8) // trigger
				{
					Intent intent = new Intent(MainActivity.this, EditAlertActivity.class);
					intent.putExtra("id", item.itemId);
					intent.putExtra("sensor_id", 0);
					intent.putExtra("sensors", DeviceListParser.toJsonArray(allSensors).toString());
					skipRefreshOnResume = true;
					startActivityForResult(intent, 10);
				}
				else if (item.itemType == 2) // Device
				{
					// Device picker: every sensor in allSensors that belongs to the tapped device
					// is collected. The result is returned only if at least one is found;
					// otherwise the tap does nothing.
					if (returnNewDevice)
					{
						JSONArray newSensorList = new JSONArray();
						for (DeviceItem sensorItem : allSensors)
						{
							if (sensorItem.deviceId == item.deviceId && sensorItem.itemType == 0)
							{
								StringWidgetItem widgetItem = new StringWidgetItem();
								widgetItem.sensorId = sensorItem.itemId;
								widgetItem.name = sensorItem.name;
								widgetItem.unit = sensorItem.unit;
								widgetItem.time = sensorItem.time;
								widgetItem.type = sensorItem.type;
								widgetItem.value = sensorItem.value;
								JSONObject jobj = StringWidgetStorage.toJson(widgetItem);
								if (jobj != null) newSensorList.put(jobj);
							}
						}
						if (newSensorList.length() > 0)
						{
							Intent ret = new Intent();
							ret.putExtra("new_device", newSensorList.toString());
							setResult(RESULT_OK, ret);
							skipRefreshOnResume = true;
							adapter.clearSelection();
							pickingSensors = false;
							pendingSelection.clear();
							returnNewDevice = false;
							ChartUtils.clearCheckedItems(prefs);
							finish();
						}
					}
				}
			}
		});
		// Long press picks the item the same way as a tap, but an empty list shows a toast
		// instead. The popup's items are then built from the tab and the item's mine and favorite
		// flags.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l)
			{
				final int tag = getCurrentTab();
				final boolean logged = AppUtils.isLoggedIn(MainActivity.this);
				DeviceItem sel_item = null;
				if (!sortByDevice)
				{
					if (position >= currentList.size())
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "index warning! curr_list");
						if (currentList.size() != 0)
						{
							sel_item = currentList.get(currentList.size() - 1);
						}
						else
						{
							AppUtils.showToast(MainActivity.this, getResources().getString(R.string.apAuthFailTitle));
						}
					}
					else if (currentList.size() != 0)
					{
						sel_item = currentList.get(position);
					}
					else
					{
						AppUtils.showToast(MainActivity.this, getResources().getString(R.string.apAuthFailTitle));
					}
				}
				else
				{
					if (position >= sensorSearchList.size())
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "index warning! sensor_list");
						if (sensorSearchList.size() != 0)
						{
							sel_item = sensorSearchList.get(sensorSearchList.size() - 1);
						}
						else
						{
							AppUtils.showToast(MainActivity.this, getResources().getString(R.string.apAuthFailTitle));
						}
					}
					else if (sensorSearchList.size() != 0)
					{
						sel_item = sensorSearchList.get(position);
					}
					else
					{
						AppUtils.showToast(MainActivity.this, getResources().getString(R.string.apAuthFailTitle));
					}
				}
				if (sel_item != null)
				{
					final DeviceItem menuItem = sel_item;
					PopupMenu popup = new PopupMenu(MainActivity.this, view);
					popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
					{
						@Override
						public boolean onMenuItemClick(MenuItem item)
						{
							collapseFab();
							// Every menu choice closes the FAB menu first; unknown ids return
							// false so the popup doesn't consume them.
							switch (item.getItemId())
							{
								case R.id.mpMessageToOwner:
									try
									{
										Intent intent = new Intent(MainActivity.this, SendMessageActivity.class);
										intent.putExtra("user_id", menuItem.owner);
										if (menuItem.itemType == 0)
										{
											intent.putExtra("subj", getResources().getString(R.string.mpQuestionAboutDevice) + " " + menuItem.deviceName);
										}
										else
										{
											intent.putExtra("subj", getResources().getString(R.string.mpQuestionAboutCamera) + " " + menuItem.name);
										}
										intent.putExtra("mode", 3);
										startActivityForResult(intent, 0);
									}
									catch (Exception e)
									{
										AppUtils.logMessage(MainActivity.class.getSimpleName(), "error on prepare message");
									}
									return true;
								case R.id.mpAddTrigger:
									Intent intent = new Intent(MainActivity.this, EditAlertActivity.class);
									intent.putExtra("id", -1);
									intent.putExtra("sensor_id", menuItem.itemId);
									intent.putExtra("sensors", DeviceListParser.toJsonArray(allSensors).toString());
									skipRefreshOnResume = true;
									startActivityForResult(intent, 10);
									return true;
								case R.id.pmAddToFav:
									addSensorToFav(menuItem.itemId);
									return true;
								case R.id.pmCamToFav:
									addCameraToFav(menuItem.itemId);
									return true;
								// On the Triggers tab the item id is an alert id, so only that
								// alert is removed; on other tabs it is a sensor id, and all of
								// that sensor's alerts are removed.
								case R.id.mpRemoveTrigger:
									if (getCurrentTab() == 6)
									{
										AlertHelper.removeAlert(prefs, menuItem.itemId);
									}
									else
									{
										AlertHelper.removeAlertsForSensor(prefs, menuItem.itemId);
									}
									showTab(getCurrentTab());
									return true;
								case R.id.mpShowOnMap:
									if (googleMapsAvailable && MapsChecker.isGoogleMapInstalled(MainActivity.this))
									{
										Intent intentMap = new Intent(MainActivity.this, MapsActivity.class);
										intentMap.putExtra("lat", menuItem.latitude);
										intentMap.putExtra("lng", menuItem.longitude);
										intentMap.putExtra("dev_id", menuItem.deviceId);
										skipRefreshOnResume = true;
										startActivityForResult(intentMap, 4);
									}
									else
									{
										// Without Google Maps the item opens in the browser
										// instead. Webcams pass their id negated, the same
										// convention sendLike uses for cameras; sensors without a
										// device id open nothing.
										if (menuItem.itemType == 1) //webcam
										{
											AppUtils.openDeviceInBrowser(MainActivity.this, -menuItem.itemId);
										}
										else
										{
											if (menuItem.deviceId != 0)
											{
												AppUtils.openDeviceInBrowser(MainActivity.this, menuItem.deviceId);
											}
										}
									}
									return true;
								case R.id.pmRemoveFromFav:
									removeSensorFromFav(menuItem.itemId);
									return true;
								case R.id.mpShareImage:
									ImageView imageView = view.findViewById(R.id.ilCamImage);
									if (imageView != null)
									{
										Bitmap img = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
										if (img != null && img.getHeight() > 0 && img.getWidth() > 0)
										{
											String link = "https://" + getResources().getString(R.string.spTrackWhereSummary) + "/-" + menuItem.itemId;
											ShareHelper.shareBitmap(MainActivity.this, img, menuItem.name, link);
										}
									}
									return true;
								case R.id.mpPopupAddToBar:
									NotifyBarHelper.addToBar(MainActivity.this, menuItem);
									return true;
								case R.id.mpPopupRemoveFromBar:
									NotifyBarHelper.removeFromBar(MainActivity.this, menuItem.itemId);
									return true;
								case R.id.mpReportError:
									// Cameras with ids of 1000000000 or more open an edit page in
									// the browser; every other item opens the report screen with
									// its type, id, value and time.
									if (menuItem.itemType == 1 && menuItem.itemId >= 1000000000)
									{
										AppUtils.openEditInBrowser(MainActivity.this, menuItem.itemId);
									}
									else
									{
										Intent intentRep = new Intent(MainActivity.this, ReportActivity.class);
										intentRep.putExtra("item_type", menuItem.itemType);
										intentRep.putExtra("id", menuItem.itemId);
										intentRep.putExtra("value", menuItem.value);
										intentRep.putExtra("time", menuItem.time);
										skipRefreshOnResume = true;
										startActivityForResult(intentRep, 6);
									}
									return true;
								case R.id.mpSendLike:
									if (menuItem.itemType == 1)
										sendLike(-menuItem.itemId, LikeHelper.toggleLike(prefs, -menuItem.itemId));
									else sendLike(menuItem.deviceId, LikeHelper.toggleLike(prefs, menuItem.deviceId));
									return true;
								case R.id.mpHideSensor:
									AppUtils.addToBlacklist(prefs, menuItem.itemId, 0);
									refreshCurrentTab(false);
									return true;
								case R.id.mpHideCamera:
									AppUtils.addToBlacklist(prefs, menuItem.itemId, 1);
									refreshCurrentTab(false);
									return true;
								case R.id.mpDeleteCustomCamera:
									AppUtils.removeCustomCamera(prefs, menuItem.name, menuItem.image);
									refreshCurrentTab(false);
									return true;
								case R.id.menuShare:
									// The sensor is stored before sharing because the dialog in
									// showShareResult reads it later, both for an already public
									// sensor and for its share button.
									pendingShareSensor = menuItem;
									shareSensor(MainActivity.this, menuItem);
									return true;
								case R.id.mpPopupCmdExecute:
									Command menuCmd = CommandHelper.getCommandById(prefs, menuItem.itemId);
									if (menuCmd != null)
									{
										// Status 0 is stored before sending, so the row shows as
										// pending until the reply sets 1 or 2. Type 2 commands are
										// only reset, never sent.
										CommandHelper.updateSendStatus(prefs, menuCmd.id, 0);
										if (menuCmd.cmdType != 2)
										{
											sendCommand(MainActivity.this, CommandHelper.commandText(menuCmd), menuCmd.devId, menuCmd.id);
										}
										showTab(getCurrentTab());
									}
									else
									{
										AppUtils.showToast(MainActivity.this, getResources().getString(R.string.cpToastCMDerror));
									}
									return true;
								case R.id.mpPopupCmdEdit:
									Intent intentCmd = new Intent(MainActivity.this, EditCmdActivity.class);
									intentCmd.putExtra("id", menuItem.itemId);
									intentCmd.putExtra("dev", DeviceListParser.toJsonArray(cmdDevices).toString());
									intentCmd.putExtra("sensors", DeviceListParser.toJsonArray(mySensors).toString());
									skipRefreshOnResume = true;
									startActivityForResult(intentCmd, 9);
									return true;
								case R.id.mpPopupCmdDelete:
									CommandHelper.removeCommand(prefs, menuItem.itemId);
									showTab(getCurrentTab());
									return true;
								case R.id.mpRenameSensor:
									showRenameDialog(menuItem.itemId);
									return true;
								case R.id.mpPopupSetup:
									Intent intentSetupSensor = new Intent(MainActivity.this, SensorSettingsActivity.class);
									intentSetupSensor.putExtra("from", 0);
									// An existing calibration is opened if there is one; otherwise
									// a new one is made, named after the item.
									Calibration cal = SensorHelper.findSensorSetting(sensorSettings, menuItem.itemId);
									if (cal == null)
									{
										cal = new Calibration(menuItem.itemId);
										cal.name = menuItem.name;
									}
									intentSetupSensor.putExtra("sensor", cal.toJson().toString());
									startActivityForResult(intentSetupSensor, 12);
									return true;
							}
							return false;
						}
					});
					// Decides between the "add to notification bar" and "remove from bar" items on
					// the tabs that offer them.
					boolean inBar = NotifyBarHelper.isInBar(MainActivity.this, sel_item.itemId);
					if (tag == 2) //Favorites
					{
						// Returning false here shows no popup at all for these items on the
						// Favorites tab.
						if (sel_item.itemType == 0 && sel_item.mine == 2)
						{
							return false;   //do not show long click in favorites
						}
						popup.inflate(R.menu.main_popup_delete_from_fav);


						if (inBar) popup.inflate(R.menu.main_popup_remove_bar);
						else popup.inflate(R.menu.main_popup_bar);

						if (AlertHelper.hasAlertForSensor(prefs, sel_item.itemId))
						{
							popup.inflate(R.menu.main_popup_edit_remove_trigger);
						}
						else
						{
							popup.inflate(R.menu.main_popup_add_trigger);
						}

						popup.inflate(R.menu.main_popup_show_map);
						if (sel_item.mine == 0) popup.inflate(R.menu.main_popup_like);
						if (logged && sel_item.mine != 2) popup.inflate(R.menu.menu_share);
						popup.inflate(R.menu.main_popup_setup_sensor);
						AppUtils.vibrateShort(MainActivity.this);
					}
					if (tag == 6) //Triggers
					{
						popup.inflate(R.menu.main_popup_remove_trigger);
						AppUtils.vibrateShort(MainActivity.this);
					}
					if (tag == 1) //my
					{
						if (sel_item.favorite == 0) popup.inflate(R.menu.main_popup_add_to_fav);

						if (inBar) popup.inflate(R.menu.main_popup_remove_bar);
						else popup.inflate(R.menu.main_popup_bar);

						if (AlertHelper.hasAlertForSensor(prefs, sel_item.itemId))
						{
							popup.inflate(R.menu.main_popup_edit_remove_trigger);
						}
						else
						{
							popup.inflate(R.menu.main_popup_add_trigger);
						}

						popup.inflate(R.menu.main_popup_show_map);

						if (logged && sel_item.mine != 2) popup.inflate(R.menu.menu_share);
						popup.inflate(R.menu.main_popup_setup_sensor);
						if (sel_item.itemType == 0) popup.inflate(R.menu.main_popup_hide_from_list);
						AppUtils.vibrateShort(MainActivity.this);
					}
					if (tag == 3)
					{
						popup.inflate(R.menu.main_popup_cmd);
						AppUtils.vibrateShort(MainActivity.this);
					}
					if (tag == 0) // all
					{
						// On the All tab, these items only get the hide option, and the popup is
						// shown right away.
						if (sel_item.itemType == 0 && sel_item.mine == 2)
						{
							popup.inflate(R.menu.main_popup_hide_from_list);
							popup.show();
							return true;
						}
						if (sel_item.favorite == 0) popup.inflate(R.menu.main_popup_add_to_fav);

						if (inBar) popup.inflate(R.menu.main_popup_remove_bar);
						else popup.inflate(R.menu.main_popup_bar);

						if (AlertHelper.hasAlertForSensor(prefs, sel_item.itemId))
						{
							popup.inflate(R.menu.main_popup_edit_remove_trigger);
						}
						else
						{
							popup.inflate(R.menu.main_popup_add_trigger);
						}

						popup.inflate(R.menu.main_show_map);
						if (logged && sel_item.mine != 2) popup.inflate(R.menu.menu_share);
						popup.inflate(R.menu.main_popup_hide_from_list);
						popup.inflate(R.menu.main_popup_setup_sensor);
						if (sel_item.mine == 0)
						{
							popup.inflate(R.menu.like_option);
							popup.inflate(R.menu.main_popup_report);
						}
						AppUtils.vibrateShort(MainActivity.this);
					}
					if (tag == 4)
					{
						popup.inflate(R.menu.main_popup_show_map);
						if (sel_item.mine == 0)
						{
							if (sel_item.favorite == 1)
							{
								popup.inflate(R.menu.main_popup_remove_fav_cam);
							}
							else
							{
								popup.inflate(R.menu.main_popup_fav_add_cam);
							}
							popup.inflate(R.menu.main_popup_share_image);
							popup.inflate(R.menu.main_popup_like);
							popup.inflate(R.menu.main_popup_hide_cam);
							popup.inflate(R.menu.main_popup_report_cam);
						}
						else if (sel_item.mine == 2)
						{
							popup.inflate(R.menu.delete_custom_camera);
						}
						AppUtils.vibrateShort(MainActivity.this);
					}
					// force icons in the popup menu through its internal helper
					try
					{
						// If this reflection fails, the popup still opens, only without icons.
						Field field = PopupMenu.class.getDeclaredField("mPopup");
						field.setAccessible(true);
						Object menuPopupHelper = field.get(popup);
						menuPopupHelper.getClass().getDeclaredMethod("setForceShowIcon", boolean.class)
								.invoke(menuPopupHelper, true);
					}
					catch (Exception e)
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "Fail to show icons");
					}
					Menu pMenu = popup.getMenu();
					AppUtils.tintMenuIconsWithAttr(MainActivity.this, pMenu, R.attr.chart_line);
					popup.show();
				}
				return true;
			}
		});
		// Picasso requests tagged 1 are paused while the grid moves and resumed when it stops.
		Picasso picasso = Picasso.get();
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			int lastFirstVisible = 0;

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState)
			{
				if (scrollState == SCROLL_STATE_IDLE) picasso.resumeTag(1);
				else picasso.pauseTag(1);
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisble, int visibleCount, int totalCount)
			{
				// Scrolling down hides the bottom bar; scrolling up or reaching the end shows it.
				// For example, if the first visible row goes from 3 to 5 with more rows below, the
				// bar hides; going back to 4 shows it.
				if (visibleCount != 0)
				{
					if (firstVisble < lastFirstVisible || firstVisble + visibleCount >= totalCount)
					{
						animateBottomBar(true);
					}
					else
					{
						if (firstVisble > lastFirstVisible) animateBottomBar(false);
					}
					lastFirstVisible = firstVisble;
				}
			}
		});
		setSupportActionBar(toolbar);
		toolbar.setContentInsetsAbsolute(0, 0);
		swipeRefresh = findViewById(R.id.swipe_main);
		swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
		// A pull-to-refresh ends sort-by-device and forces a server reload even if NearbyTask has
		// just finished, then restarts the sensor-service countdown.
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				collapseFab();
				resetSortByDevice(false);
				swipeRefresh.setRefreshing(true);
				AppUtils.logMessage(MainActivity.class.getSimpleName(), "srlOnRefresh do UpdateTab");
				needServerRefresh = false;
				refreshCurrentTab(false);
				scheduleSensorJobs();
			}
		});
		drawer = findViewById(R.id.drawer_layout);
		// Posted so it runs after onCreate has assigned authItem, donateItem and weatherItem
		// further down; updateLoginUi uses two of them without a null check.
		drawer.post(new Runnable()
		{
			@Override
			public void run()
			{
				updateLoginUi();
			}
		});
		drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close)
		{
			@Override
			public void onDrawerStateChanged(int newState)
			{
				// The login line and VIP icon are brought up to date each time the drawer starts
				// to move.
				if (newState == DrawerLayout.STATE_SETTLING)
				{
					collapseFab();
					updateLoginUi();
				}
			}
		};
		drawer.addDrawerListener(drawerToggle);
		drawerToggle.syncState();
		navView = findViewById(R.id.nav_view);
		View headerLayout = navView.getHeaderView(0);
		vipView = headerLayout.findViewById(R.id.barVip);
		loginView = headerLayout.findViewById(R.id.barLogin);
		ImageView logo = headerLayout.findViewById(R.id.imageView);
		Menu navMenu = navView.getMenu();
		authItem = navMenu.findItem(R.id.nav_auth);
		authUpItem = navMenu.findItem(R.id.nav_auth_up);
		donateItem = navMenu.findItem(R.id.nav_donate);
		weatherItem = navMenu.findItem(R.id.nav_weather);
		loginView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!AppUtils.isLoggedIn(MainActivity.this))
				{
					Intent intent = new Intent(MainActivity.this, AuthActivity.class);
					skipRefreshOnResume = true;
					startActivityForResult(intent, 3);
				}
			}
		});
		// The logo's tap action follows the "logo_mode" preference set by its long-press menu: 0
		// opens the site, 1 opens the widget config screen, 2 opens an api page for this device's
		// uuid hash.
		logo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				switch (prefs.getInt("logo_mode", 0))
				{
					case 0:
						AppUtils.openPageInBrowser(MainActivity.this, "");
						break;
					case 1:
						Intent intent = new Intent(MainActivity.this, StringWidgetConfigActivity.class);
						startActivity(intent);
						break;
					case 2:
						AppUtils.openPageInBrowser(MainActivity.this, "api/" + AppUtils.getUuidHash(MainActivity.this));
						break;
				}
			}
		});
		logo.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				PopupMenu popup =
						new PopupMenu(MainActivity.this, v);
				popup.inflate(R.menu.logo_menu);
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						int id = item.getItemId();
						SharedPreferences.Editor editor = prefs.edit();
						switch (id)
						{
							case R.id.logoSite:
								editor.putInt("logo_mode", 0);
								break;
							case R.id.logoIp:
								editor.putInt("logo_mode", 1);
								break;
							case R.id.logoReq:
								editor.putInt("logo_mode", 2);
								break;

						}
						editor.apply();
						return true;
					}
				});
				popup.show();
				return true;
			}
		});
		navView.setNavigationItemSelectedListener(this);
		// Every reply and update notice reaches the screen through this receiver while it is
		// registered. Server replies and the "update_sensors" merge run under the class lock. An
		// update refresh uses forceLocationRefresh and then clears it, so the flag applies to one
		// refresh only.
		updateReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				String action = intent.getAction();
				if (action != null)
				{
					if (action.equals("HttpMainActivity")) synchronized (MainActivity.class)
					{
						ServerMessage wf = new ServerMessage(intent.getStringExtra("extra_result"));
						handleResponse(wf);
					}
					if (action.equalsIgnoreCase("byDevId"))
					{
						sortByDevice = true;
					}
					if (action.equals("update_main_activity"))
					{
						updateNotifyTitle();
						refreshCurrentTab(forceLocationRefresh);
						forceLocationRefresh = false;
					}
					if (action.equals("update_list_activity"))
					{
						updateNotifyTitle();
						showTab(getCurrentTab());
					}
					if (action.equals("update_cmd_list") && getCurrentTab() == 3)
					{
						showTab(getCurrentTab());
					}

					// Local sensor readings are merged into allSensors and mySensors under the
					// phone's device id and then blacklist-filtered. The merge is skipped while
					// NearbyTask is rebuilding, and only the All and My tabs redraw.
					if (action.equals("update_sensors") && !nearbyLoading) synchronized (MainActivity.class)
					{
						List<DeviceItem> internal = SensorHelper.loadInternalSensors(prefs);
						SensorHelper.mergeSensors(allSensors, internal, phoneSensorCid, false, sensorSettings);
						SensorHelper.mergeSensors(mySensors, internal, phoneSensorCid, true, sensorSettings);
						AppUtils.applyBlacklistFilter(prefs, allSensors);
						AppUtils.applyBlacklistFilter(prefs, mySensors);
						int curTab = getCurrentTab();
						if (curTab == 0 || curTab == 1)
							showTab(getCurrentTab());
					}
				}
			}
		};
		// Intent handling comes after all views and the adapter exist. appInit is sent last so its
		// reply finds the UI ready.
		handleIntent(getIntent());
		runStartupMigrations();
		sendAppInit();
		buildBottomNav();
	}

	/**
	 * An empty name, or the delete button, sends "-" as the new name; the type-25 reply then
	 * clears the local name.
	 */
	private void showRenameDialog(final int sensor_id)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(R.string.mpRenameDialogTitle);
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT)
		);
		alertDialog.setView(input);
		alertDialog.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String sensorName = input.getText().toString();
				if (!sensorName.equals(""))
				{
					renameSensor(MainActivity.this, sensorName, sensor_id);
				}
				else
				{
					renameSensor(MainActivity.this, "-", sensor_id);
				}
			}
		});
		alertDialog.setNeutralButton((R.string.imDelete), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int id)
			{
				renameSensor(MainActivity.this, "-", sensor_id);
				dialog.cancel();
			}
		});
		alertDialog.setNegativeButton(R.string.dlgNegative, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		try
		{
			alertDialog.show();
		}
		catch (Exception e)
		{
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show rename dialog");
		}
	}

	/**
	 * The bottomBarVisible check makes repeated calls with the same value do nothing. The FAB
	 * slides with the bar, and the end listeners pin the final offset in case the animation didn't
	 * reach it.
	 */
	private void animateBottomBar(boolean show)
	{
		if (show)
		{
			if (!bottomBarVisible)
			{
				bottomBarVisible = true;
				bottomBar.clearAnimation();
				fab.clearAnimation();
				fab.animate()
						.translationY(0)
						.setDuration(300)
						.start();
				bottomBar.animate()
						.translationY(0)
						.setDuration(300)
						.setListener(new Animator.AnimatorListener()
						{
							@Override
							public void onAnimationStart(Animator animation)
							{
							}

							@Override
							public void onAnimationEnd(Animator animation)
							{
								bottomBar.setTranslationY(0);
								fab.setTranslationY(0);
							}

							@Override
							public void onAnimationCancel(Animator animation)
							{
							}

							@Override
							public void onAnimationRepeat(Animator animation)
							{
							}
						})
						.start();
			}
		}
		else
		{
			if (bottomBarVisible)
			{
				bottomBarVisible = false;
				bottomBar.clearAnimation();
				fab.clearAnimation();
				fab.animate()
						.translationY(bottomBarOffset)
						.setDuration(300)
						.start();
				bottomBar.animate()
						.translationY(bottomBarOffset)
						.setDuration(300)
						.setListener(new Animator.AnimatorListener()
						{
							@Override
							public void onAnimationStart(Animator animation)
							{
							}

							@Override
							public void onAnimationEnd(Animator animation)
							{
								bottomBar.setTranslationY(bottomBarOffset);
								fab.setTranslationY(bottomBarOffset);
							}

							@Override
							public void onAnimationCancel(Animator animation)
							{
							}

							@Override
							public void onAnimationRepeat(Animator animation)
							{
							}
						})
						.start();
			}
		}
	}

	/**
	 * True unlocks the drawer and shows the menu icon; false locks the drawer closed and hides the
	 * icon, as the picker modes require.
	 */
	private void setDrawerLocked(boolean unlock)
	{
		if (unlock)
		{
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			drawerToggle.onDrawerStateChanged(0);
			drawerToggle.setDrawerIndicatorEnabled(true);
			drawerToggle.syncState();
		}
		else
		{
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			drawerToggle.onDrawerStateChanged(1);
			drawerToggle.setDrawerIndicatorEnabled(false);
			drawerToggle.syncState();
		}
	}

	/**
	 * Rebuilds the bar from scratch: it empties it, inflates one button per slot code and colours
	 * the button of the current tab. Widget pickers get a fixed All, Favorites, My set, the device
	 * picker gets none, and an empty slot list hides the bar.
	 */
	private void buildBottomNav()
	{
		if (bottomBar != null)
		{
			bottomBar.removeAllViews();
			int navColorEnable = AppUtils.getThemeColor(this, R.attr.secondary);
			int navColorActive = AppUtils.getThemeColor(this, R.attr.clrAccent);
			int currentTab = getCurrentTab();
			List<Integer> navItems = new ArrayList<>();
			// In every picker mode the drawer is locked, so the user can only pick or go back.
			if (returnNewSensor || returnNewDevice || returnMorningSensor)
			{
				if (!returnNewDevice)
				{
					navItems.add(0);
					navItems.add(2);
					navItems.add(1);
				}
				setDrawerLocked(false);
			}
			else
			{
				navItems = loadNavItems(prefs);
				setDrawerLocked(true);
			}
			if (navItems.size() > 0)
			{
				bottomBar.setVisibility(View.VISIBLE);
				for (int i = 0; i < navItems.size(); i++)
				{
					switch (navItems.get(i))
					{
						case 0: //All
							LayoutInflater.from(this).inflate(R.layout.btn_all, bottomBar);
							// Looks the button up by id across the whole activity; this finds the
							// new button because the bar was emptied first.
							TextView btnAll = findViewById(R.id.nvAll);
							btnAll.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									showTab(0);
									// Each tab button redraws at once and asks the server only if
									// no nearby rebuild has happened since the last forced
									// refresh.
									if (!needServerRefresh) requestSensorsNearby(false);
								}
							});
							btnAll.setTag(0);
							btnAll.setOnLongClickListener(this);
							if (currentTab == 0)
							{
								btnAll.setTextColor(navColorActive);
								tintCompoundDrawables(btnAll, navColorActive);
							}
							else
							{
								btnAll.setTextColor(navColorEnable);
								tintCompoundDrawables(btnAll, navColorEnable);
							}
							break;
						case 1: //My
							LayoutInflater.from(this).inflate(R.layout.btn_my, bottomBar);
							TextView btnMy = findViewById(R.id.nvMy);
							btnMy.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									showTab(1);
									if (!needServerRefresh) requestSensorsNearby(false);
								}
							});
							btnMy.setTag(1);
							btnMy.setOnLongClickListener(this);
							if (currentTab == 1)
							{
								btnMy.setTextColor(navColorActive);
								tintCompoundDrawables(btnMy, navColorActive);
							}
							else
							{
								btnMy.setTextColor(navColorEnable);
								tintCompoundDrawables(btnMy, navColorEnable);
							}
							break;
						case 2: //Fav
							LayoutInflater.from(this).inflate(R.layout.btn_fav, bottomBar);
							TextView btnFav = findViewById(R.id.nvFav);
							btnFav.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									showTab(2);
									if (!needServerRefresh) requestSensorsNearby(false);
								}
							});
							btnFav.setTag(2);
							btnFav.setOnLongClickListener(this);
							if (currentTab == 2)
							{
								btnFav.setTextColor(navColorActive);
								tintCompoundDrawables(btnFav, navColorActive);
							}
							else
							{
								btnFav.setTextColor(navColorEnable);
								tintCompoundDrawables(btnFav, navColorEnable);
							}
							break;
						case 3: //Ctrl
							LayoutInflater.from(this).inflate(R.layout.btn_control, bottomBar);
							TextView btnCtrl = findViewById(R.id.nvControl);
							btnCtrl.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									showTab(3);
									if (!needServerRefresh) requestSensorsNearby(false);
								}
							});
							btnCtrl.setTag(3);
							btnCtrl.setOnLongClickListener(this);
							if (currentTab == 3)
							{
								btnCtrl.setTextColor(navColorActive);
								tintCompoundDrawables(btnCtrl, navColorActive);
							}
							else
							{
								btnCtrl.setTextColor(navColorEnable);
								tintCompoundDrawables(btnCtrl, navColorEnable);
							}
							break;
						case 4: //Cams
							LayoutInflater.from(this).inflate(R.layout.btn_cam, bottomBar);
							TextView btnCam = findViewById(R.id.nvCam);
							btnCam.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									showTab(4);
									// The webcam button always asks for cameras, since camSensors
									// is filled only by that request.
									requestWebcamsNearby();
								}
							});
							btnCam.setTag(4);
							btnCam.setOnLongClickListener(this);
							if (currentTab == 4)
							{
								btnCam.setTextColor(navColorActive);
								tintCompoundDrawables(btnCam, navColorActive);
							}
							else
							{
								btnCam.setTextColor(navColorEnable);
								tintCompoundDrawables(btnCam, navColorEnable);
							}
							break;
						case 5: //Messages
							LayoutInflater.from(this).inflate(R.layout.btn_message, bottomBar);
							TextView btnMessage = findViewById(R.id.nvMessage);
							btnMessage.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									Intent intent = new Intent(MainActivity.this, MessageActivity.class);
									skipRefreshOnResume = true;
									startActivityForResult(intent, 11);
									// Rebuilt so the messages button goes back to the normal
									// colour after the tap.
									buildBottomNav();
								}
							});
							btnMessage.setTag(5);
							btnMessage.setOnLongClickListener(this);
							if (currentTab == 5)
							{
								btnMessage.setTextColor(navColorActive);
								tintCompoundDrawables(btnMessage, navColorActive);
							}
							else
							{
								btnMessage.setTextColor(navColorEnable);
								tintCompoundDrawables(btnMessage, navColorEnable);
							}
							break;
						case 6: //Triggers
							LayoutInflater.from(this).inflate(R.layout.btn_trigger, bottomBar);
							TextView btnTrig = findViewById(R.id.nvTrig);
							btnTrig.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									showTab(6);
									if (!needServerRefresh) requestSensorsNearby(false);
								}
							});
							btnTrig.setTag(6);
							btnTrig.setOnLongClickListener(this);
							if (currentTab == 6)
							{
								btnTrig.setTextColor(navColorActive);
								tintCompoundDrawables(btnTrig, navColorActive);
							}
							else
							{
								btnTrig.setTextColor(navColorEnable);
								tintCompoundDrawables(btnTrig, navColorEnable);
							}
							break;
						case 7: //Map
							LayoutInflater.from(this).inflate(R.layout.btn_map, bottomBar);
							TextView btnMap = findViewById(R.id.nvMap);
							btnMap.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
								{
									// Without Google Maps, a dialog offers the Maps store page
									// instead, and the bar is rebuilt.
									if (googleMapsAvailable && MapsChecker.isGoogleMapInstalled(MainActivity.this))
									{
										Intent intent = new Intent(MainActivity.this, MapsActivity.class);
										skipRefreshOnResume = true;
										startActivityForResult(intent, 7);
									}
									else
									{
										AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
										alertDialogBuilder.setTitle(R.string.apAuthFailTitle);
										alertDialogBuilder.setMessage(R.string.mpNoGoogleMaps);
										alertDialogBuilder.setPositiveButton(R.string.Download, new android.content.DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int id)
											{
												Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com" +
														".google.android.apps.maps"));
												startActivity(browserIntent);
											}
										});
										alertDialogBuilder.setNegativeButton(R.string.btnCancel, new android.content.DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialog, int id)
											{
												dialog.dismiss();
											}
										});
										alertDialogBuilder.setCancelable(true);
										try
										{
											alertDialogBuilder.show();
										}
										catch (Exception e)
										{
											AppUtils.logMessage("MainActivity", "error show map dialog");
										}
										buildBottomNav();
									}
								}
							});
							btnMap.setTag(7);
							btnMap.setOnLongClickListener(this);
							if (currentTab == 7)
							{
								btnMap.setTextColor(navColorActive);
								tintCompoundDrawables(btnMap, navColorActive);
							}
							else
							{
								btnMap.setTextColor(navColorEnable);
								tintCompoundDrawables(btnMap, navColorEnable);
							}
							break;
					}
				}
			}
			else
			{
				bottomBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * mutate stops the tint from reaching other views that share the same drawable. Static so
	 * other screens can tint their buttons the same way.
	 */
	static void tintCompoundDrawables(TextView textView, int color)
	{
		for (Drawable drawable : textView.getCompoundDrawables())
		{
			if (drawable != null)
			{
				drawable.mutate();
				drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
			}
		}
	}

	/**
	 * Phone sensors are read if they are either shown or sent. With the band enabled, the
	 * single-read flag is set before the Bluetooth service starts.
	 */
	private void startSensorServices()
	{
		if (prefs.getBoolean("show_internal_sensors", true) || prefs.getBoolean("send_internal_sensors", false))
		{
			Intent inst_intent = new Intent(this, SensorService.class);
			inst_intent.setAction("get_sensors_values");
			inst_intent.putExtra("ui", true);
			startService(inst_intent);
		}
		if (prefs.getBoolean("miband_enabled", false))
		{
			prefs.edit().putBoolean("mb2_single_get", true).apply();
			startService(new Intent(this, BluetoothService.class));
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	/**
	 * Handles launch and new intents. A setFav of 1 or -1 with a non-zero favId adds or removes a
	 * favorite when its state differs. Chart multi-select items waiting in preferences start a
	 * multi-pick on tabs 0 to 2. The "string_widget" and "morning" extras start the widget
	 * pickers.
	 */
	private void handleIntent(Intent intent)
	{
		if (intent != null)
		{
			Bundle args = intent.getExtras();
			if (args != null)
			{
				if (args.containsKey("setFav") && args.containsKey("favId"))
				{
					int setFav = args.getInt("setFav");
					int favId = args.getInt("favId");
					if (setFav == 1 && favId != 0 && !AppUtils.isFavorite(prefs, favId)) addSensorToFav(favId);
					if (setFav == -1 && favId != 0 && AppUtils.isFavorite(prefs, favId)) removeSensorFromFav(favId);
				}
			}
			int tabId = getCurrentTab();
			if (tabId == 0 || tabId == 1 || tabId == 2)
			{
				List<DeviceItem> multiPick = ChartUtils.loadCheckedItems(prefs);
				if (multiPick.size() > 0)
				{
					pickingSensors = true;
					pendingSelection.addAll(multiPick);
					ChartUtils.clearCheckedItems(prefs);
					invalidateOptionsMenu();
					chartMulti = true;
					returnNewDevice = false;
					returnNewSensor = false;
					returnMorningSensor = false;
				}
			}
			if (!pickingSensors && args != null)
			{
				if (args.containsKey("string_widget"))
				{
					// Without a "device" extra the widget wants a single sensor from All; with it,
					// the device list (tab 255) is shown and a whole device is returned.
					if (!args.containsKey("device"))
					{
						showTab(0);
						chartMulti = false;
						returnNewDevice = false;
						returnNewSensor = true;
						returnMorningSensor = false;
					}
					else
					{
						showTab(255);
						chartMulti = false;
						returnNewSensor = false;
						returnNewDevice = true;
						returnMorningSensor = false;
					}
					pickingSensors = true;
				}
				if (args.containsKey("morning"))
				{
					showTab(0);
					returnMorningSensor = true;
					chartMulti = false;
					returnNewSensor = false;
					returnNewDevice = false;
					pickingSensors = true;
				}
				// Runs for every intent that has extras and arrived outside picking mode,
				// including one that just started a picker above, so a new pick starts with an
				// empty selection.
				pendingSelection.clear();
				ChartUtils.clearCheckedItems(prefs);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Returns true only when neither fine nor coarse location is granted; callers treat true as
	 * the case where permission must be requested or a warning shown.
	 */
	private boolean hasLocationPermission()
	{
		return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * On every resume: refreshes the Play services flag, runs the location permission flow, shows
	 * the new-messages snackbar, applies sort-by-device, reloads stale data, then either consumes
	 * skipRefreshOnResume or applies the start page.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		isResumed = true;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		googleMapsAvailable = AppUtils.isPlayServicesAvailable(this);
		prefsEditor.putBoolean("isGoogle", googleMapsAvailable);
		prefsEditor.apply();
		collapseFab();
		AppUtils.debugLogging = prefs.getBoolean("debug", false);
		sortByDevice = prefs.getInt("sortDev", 0) != 0;
		// The prompt appears only on API 23 and up when "location_enable" has never been stored,
		// and only once per instance unless it is still the first start.
		if (!prefs.contains("location_enable") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (!locationPermissionPrompted || AppUtils.isFirstStart(prefs))
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(R.string.mpDialogReqLocationTitle);
				alertDialogBuilder.setMessage(R.string.mpDialogReqLocationMessage);
				alertDialogBuilder.setPositiveButton(R.string.btnOKreal, new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						// Accepting with location still on: if permission is missing, both flags
						// are stored as false until onRequestPermissionsResult sets them from the
						// user's answer.
						if (prefs.getBoolean("location_enable", true))
						{
							if (hasLocationPermission())
							{
								prefsEditor.putBoolean("location_enable", false);
								prefsEditor.putBoolean("sys_location_enable", false);
								prefsEditor.apply();
								requestLocationPermission();
							}
							AppUtils.markFirstStartDone(prefs);
						}
						locationPermissionPrompted = false;
						dialog.dismiss();
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.btnCancel, new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						prefsEditor.putBoolean("location_enable", false);
						prefsEditor.putBoolean("sys_location_enable", false);
						prefsEditor.apply();
						locationPermissionPrompted = false;
						dialog.dismiss();
					}
				});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						prefsEditor.putBoolean("location_enable", false);
						prefsEditor.putBoolean("sys_location_enable", false);
						prefsEditor.apply();
						locationPermissionPrompted = false;
						dialog.dismiss();
					}
				});
				alertDialogBuilder.setCancelable(false);
				locationPermissionPrompted = true;
				try
				{
					alertDialogBuilder.show();
				}
				catch (Exception e)
				{
					AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show loc permission dialog");
				}
			}
		}
		else
		{
			// Location is on in the app but the permission is missing: both flags are stored as
			// false and the permission is requested again.
			if (prefs.getBoolean("location_enable", true) && hasLocationPermission())
			{
				prefsEditor.putBoolean("location_enable", false);
				prefsEditor.putBoolean("sys_location_enable", false);
				prefsEditor.apply();
				locationPermissionPrompted = false;
				requestLocationPermission();
			}
		}

		// The count is refreshed on every resume, but the snackbar appears at most once an hour
		// (3600000 ms since "last_ask_msg").
		int cnt = updateNotifyTitle();
		if (cnt > 0)
		{
			long lastAsk = System.currentTimeMillis() - prefs.getLong("last_ask_msg", 0);
			if (lastAsk > 3600000L)
			{
				prefs.edit().putLong("last_ask_msg", System.currentTimeMillis()).apply();
				Snackbar.make(findViewById(R.id.drawer_layout), getResources().getString(R.string.maNewMessages), Snackbar.LENGTH_LONG)
						.setAction(R.string.btnShow, new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								Intent intent = new Intent(MainActivity.this, MessageActivity.class);
								skipRefreshOnResume = true;
								startActivityForResult(intent, 11);
							}
						})
						.show();
			}
		}

		updateGpsWarning();
		// Sort-by-device mode shows the device list saved under "map_dev_list" through
		// sensorSearchList. showTab(0) runs first, so currentList is set too and the hidden-count
		// bar stays visible.
		if (sortByDevice)
		{
			showTab(0);
			sensorSearchList.clear();
			sensorSearchList.addAll(DeviceListParser.listFromJson(prefs.getString("map_dev_list", "")));
			adapter.updateItems(sensorSearchList, 2);
			hiddenCountView.setVisibility(View.VISIBLE);
			invalidateOptionsMenu();
		}
		AppUtils.requestLocationIfDue(this, false);
		// Data older than 60 seconds is reloaded unless sort-by-device is on or a login is being
		// processed.
		if (!sortByDevice && !ignoreResume)
		{
			if (isDataStale()) //if data old than 60 secs, reload
			{
				startLoading();
				refreshCurrentTab(false);
			}
		}

		if (AppUtils.isLoggedIn(this))
		{
			authItem.setTitle(R.string.menuLogout);
		}
		else
		{
			authItem.setTitle(R.string.menuAuth);
		}
		// A launch from a notification skips the start-tab logic.
		if (getIntent() != null && "notify".equals(getIntent().getStringExtra("pin_or_notify"))) skipRefreshOnResume = true;
		if (!sortByDevice && !ignoreResume)
		{
			// A pending skip flag is consumed here; when the app isn't idle the flag is also
			// cleared and the start page is not applied.
			if (skipRefreshOnResume || !AppUtils.isIdle(prefs))
			{
				skipRefreshOnResume = false;
			}
			else
			{
				int tabIndex = getStartTab();
				// Without a start page, the drawer opens on each resume. The counter also counts
				// up, and on the 4th time a dialog suggests choosing a start page; the "later"
				// button resets the count to 0, so the dialog returns after four more resumes.
				if (tabIndex < 0)
				{
					int count = prefs.getInt("panel_cnt", 0);
					if (count < 4)
					{
						count++;
						prefsEditor.putInt("panel_cnt", count);
						prefsEditor.apply();
						if (count == 4)
						{
							if (!isFinishing() && isResumed)
							{
								AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
								alertDialog.setTitle(R.string.mpStartPanelDialogTitle);
								alertDialog.setMessage(R.string.mpStartPanelDialogText);
								alertDialog.setPositiveButton(R.string.mpStartPanelDialogBtnPositive, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										if (prefs.getBoolean("location_enable", true)) startLocationMode = 1;
										else startLocationMode = 0;
										startLocationAddr = prefs.getString("location_adr", "");
										locationRefreshDue = false;
										requestLocationUpdate();
										Intent intent = new Intent(MainActivity.this, PrefActivity.class);
										intent.putExtra("SCREEN", 0);
										skipRefreshOnResume = true;
										startActivityForResult(intent, 2);
									}
								});
								alertDialog.setNegativeButton(R.string.mpStartPanelDialogBtnNeutral, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										SharedPreferences.Editor editor = prefs.edit();
										editor.putInt("panel_cnt", 0);
										editor.apply();
									}
								});
								alertDialog.setNeutralButton(R.string.mpStartPanelDialogBtnCancel, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										dialog.dismiss();
									}
								});
								alertDialog.setCancelable(true);
								try
								{
									alertDialog.show();
								}
								catch (Exception e)
								{
									AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show start page dialog");
								}
							}
						}
					}
					drawer.openDrawer(GravityCompat.START);
					drawerToggle.syncState();
				}
				else
				{
					showTab(tabIndex);
				}
			}
			// Whether or not the start page was applied, the sensor jobs are scheduled and the
			// current tab is redrawn.
			scheduleSensorJobs();
			showTab(getCurrentTab());
		}
		AppUtils.saveActiveTime(prefs);
	}

	/**
	 * Throttled through the "sensor_scan" preference: a call 20 seconds after the last accepted
	 * one does nothing, and one after 31 seconds restarts the 5-second countdown.
	 */
	private void scheduleSensorJobs()
	{
		long lastReq = System.currentTimeMillis();
		if (lastReq - prefs.getLong("sensor_scan", 0) > 30000)
		{
			prefs.edit().putLong("sensor_scan", lastReq).apply();
			scanTimer.cancel();
			scanTimer.start();
		}
	}

	/**
	 * The toggle-command option appears only when the user's own sensors include type 10; both
	 * layouts start the same show animation.
	 */
	private void expandFab()
	{
		if (!fabExpanded)
		{
			ViewPropertyAnimatorCompat animeFab = ViewCompat.animate(fab)
					.rotation(45f)
					.withLayer()
					.setDuration(500)
					.setInterpolator(new OvershootInterpolator(10));
			animeFab.start();
			if (hasInternalSensor())
			{
				fabToggleLayout.startAnimation(showFabAnim);
			}
			fabSimpleLayout.startAnimation(showFabAnim);
			fabExpanded = true;
		}
	}

	/**
	 * Checks mySensors for type 10; expandFab and collapseFab use it to decide whether to animate
	 * the toggle-command layout.
	 */
	private boolean hasInternalSensor()
	{
		for (DeviceItem item : mySensors)
		{
			if (item.type == 10)
			{
				return true;
			}
		}
		return false;
	}

	private void collapseFab()
	{
		if (fabExpanded)
		{
			ViewPropertyAnimatorCompat animeFab = ViewCompat.animate(fab)
					.rotation(0f)
					.withLayer()
					.setDuration(500)
					.setInterpolator(new OvershootInterpolator(10));
			animeFab.start();
			if (hasInternalSensor())
			{
				fabToggleLayout.startAnimation(hideFabAnim);
			}
			fabSimpleLayout.startAnimation(hideFabAnim);
			fabExpanded = false;
		}
	}

	private void clearNotifyCount()
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("notify_1", "");
		editor.apply();
	}

	private void loadTriggers()
	{
		triggerSensors.clear();
		triggerSensors.addAll(AlertHelper.toNotifyItems(AlertHelper.getAllAlerts(prefs)));
	}

	/**
	 * Sets the drawer's messages title from the count of entries in "notify_1", for example "(3)"
	 * added for three. The count is returned so onResume can decide on the snackbar.
	 */
	private int updateNotifyTitle()
	{
		String notifyCntStr = prefs.getString("notify_1", "");
		int notifyCnt = AppUtils.countMyDevices(notifyCntStr);
		Menu navMenu = navView.getMenu();
		MenuItem ntf = navMenu.findItem(R.id.nav_notify);
		if (notifyCnt > 0) ntf.setTitle(getResources().getString(R.string.maTitle) + " (" + Integer.toString(notifyCnt) + ")");
		else ntf.setTitle(R.string.maTitle);
		return notifyCnt;
	}

	/**
	 * The device picker has no last_tab entry of its own, so tab 255 is reported from
	 * returnNewDevice.
	 */
	private int getCurrentTab()
	{
		return returnNewDevice ? 255 : prefs.getInt("last_tab", 0);
	}

	/**
	 * Triggers are reloaded from preferences, and a sensorsNearby request is still sent for them,
	 * because only the webcam tab takes the other branch. For webcams the adapter's image cache is
	 * cleared first so the pictures reload.
	 */
	private void refreshCurrentTab(boolean byManual)
	{
		int curTab = getCurrentTab();
		if (curTab == 6) // if triggers
		{
			loadTriggers();
			stopLoading();
		}
		if (curTab == 4)
		{
			if (listView != null)
			{
				MainListAdapter lvAdapter = (MainListAdapter) listView.getAdapter();
				if (lvAdapter != null)
				{
					lvAdapter.clearCamCache();
				}
			}
			requestWebcamsNearby();
		}
		else
		{
			requestSensorsNearby(byManual);
		}
	}

	/**
	 * Builds the appInit request. The platform string is the OS release, with "-" and the Play
	 * services version added when that is known, for example "10-5". The uuid is also passed to
	 * Crashlytics before the request goes out.
	 */
	private void sendAppInit()
	{
		Crashlytics.setUserIdentifier(uuid);
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put("cmd", "appInit");
			int version = AppUtils.getGmsVersionCode(MainActivity.this, prefs);
			if (version >= 0)
			{
				jobj.put("platform", Build.VERSION.RELEASE + "-" + Integer.toString(version));
			}
			else
			{
				jobj.put("platform", Build.VERSION.RELEASE);
			}
			jobj.put("lang", AppUtils.getAppLanguage(this));
			jobj.put("version", "1.74");
			jobj.put("uuid", uuid);
			jobj.put("api_key", "API_KEY_PLACEHOLDER");
			jobj.put("model", SensorHelper.getDeviceName(prefs, false));
			jobj.put("utc", AppUtils.getTimezoneOffsetHours());
			ServerMessage wf = new ServerMessage(jobj.toString(), "HttpMainActivity", 2, 0, 0, "");
			// An empty request string means nothing is sent, so the spinner is stopped here
			// instead of by a reply.
			if (!wf.request.isEmpty())
			{
				RequestSender.sendRequest(this, wf, false);
			}
			else
			{
				stopLoading();
			}
		}
		catch (JSONException e)
		{
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in GetAppInit");
			stopLoading();
		}
	}

	/**
	 * byUser adds the stored coordinates unless either one is 0 or search mode is on, and marks
	 * "loc_updated". Search mode sends the query as "addr".
	 */
	private void requestSensorsNearby(boolean byUser)
	{
		startLoading();
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put("cmd", "sensorsNearby");
			jobj.put("uuid", uuid);
			jobj.put("api_key", "API_KEY_PLACEHOLDER");
			jobj.put("lang", AppUtils.getAppLanguage(this));
			jobj.put("limit", AppUtils.getDeviceCountLimit(this));
			if (seekMode) jobj.put("addr", searchQuery);
			if (prefs.getBoolean("show_arrow", false)) jobj.put("trends", 1);
			if (byUser)
			{
				double lat = AppUtils.getDouble(prefs, "prev_lat", 0);
				double lng = AppUtils.getDouble(prefs, "prev_lng", 0);
				if (lat != 0 && lng != 0 && !seekMode)
				{
					jobj.put("lat", lat);
					jobj.put("lng", lng);
				}
				prefs.edit().putBoolean("loc_updated", true).apply();
			}
			ServerMessage wf = new ServerMessage(jobj.toString(), "HttpMainActivity", 3, 0, 0, "");
			if (!wf.request.isEmpty())
			{
				if (retryNearby)
				{
					retryNearby = false;
					wf.widgetAction = -wf.resultType;
				}
				RequestSender.sendRequest(this, wf, false);
			}
			else
			{
				stopLoading();
			}
		}
		catch (JSONException e)
		{
			stopLoading();
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in GetSensorsNearby");
		}
	}

	/**
	 * toggleFavCamera returns the new set of favorite camera ids; an empty set is sent as [0], the
	 * same form clearAllFavorites uses.
	 */
	private void addCameraToFav(int cam_id)
	{
		startLoading();
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put("cmd", "userFavorites");
			jobj.put("uuid", uuid);
			jobj.put("api_key", "API_KEY_PLACEHOLDER");
			jobj.put("lang", AppUtils.getAppLanguage(this));
			JSONArray sArray = AppUtils.toggleFavCamera(prefs, cam_id);
			if (sArray.length() == 0) sArray.put(0);
			jobj.put("webcams", sArray);
			ServerMessage wf = new ServerMessage(jobj.toString(), "HttpMainActivity", 9, 0, 0, "");
			if (!wf.request.isEmpty())
			{
				RequestSender.sendRequest(this, wf, false);
			}
			else
			{
				stopLoading();
			}
		}
		catch (JSONException e)
		{
			stopLoading();
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in AddSensorToFavorites");
		}
	}

	/**
	 * The server gets the whole new favorite list, made of the current favorites plus the new id:
	 * favorites [5, 9] plus 12 sends [5, 9, 12]. The id is added even if it is already a favorite.
	 */
	private void addSensorToFav(int sensor_id)
	{
		startLoading();
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put("cmd", "userFavorites");
			jobj.put("uuid", uuid);
			jobj.put("api_key", "API_KEY_PLACEHOLDER");
			jobj.put("lang", AppUtils.getAppLanguage(this));
			JSONArray sArray = new JSONArray();
			if (favSensors.size() > 0)
			{
				for (int i = 0; i < favSensors.size(); i++)
				{
					sArray.put(favSensors.get(i).itemId);
				}
			}
			sArray.put(sensor_id);
			jobj.put("sensors", sArray);
			ServerMessage wf = new ServerMessage(jobj.toString(), "HttpMainActivity", 9, 0, 0, "");
			if (!wf.request.isEmpty())
			{
				RequestSender.sendRequest(this, wf, false);
			}
			else
			{
				stopLoading();
			}
		}
		catch (JSONException e)
		{
			stopLoading();
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in AddSensorToFavorites");
		}
	}

	/**
	 * Sends the current favorites minus the given id: [5, 9] without 5 sends [9], and [9] without
	 * 9 sends [0].
	 */
	private void removeSensorFromFav(int sensor_id)
	{
		startLoading();
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put("cmd", "userFavorites");
			jobj.put("uuid", uuid);
			jobj.put("api_key", "API_KEY_PLACEHOLDER");
			jobj.put("lang", AppUtils.getAppLanguage(this));
			JSONArray sArray = new JSONArray();
			if (favSensors.size() > 0)
			{
				for (int i = 0; i < favSensors.size(); i++)
				{
					if (favSensors.get(i).itemId != sensor_id) sArray.put(favSensors.get(i).itemId);
				}
				if (sArray.length() == 0) sArray.put(0);
			}
			else
			{
				sArray.put(0);
			}
			jobj.put("sensors", sArray);
			ServerMessage wf = new ServerMessage(jobj.toString(), "HttpMainActivity", 9, 0, 0, "");
			if (!wf.request.isEmpty())
			{
				RequestSender.sendRequest(this, wf, false);
			}
			else
			{
				stopLoading();
			}
		}
		catch (JSONException e)
		{
			stopLoading();
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in AddSensorToFavorites");
		}
	}

	/**
	 * Sends [0] as the sensor list and clears no webcams.
	 */
	private void clearAllFavorites()
	{
		startLoading();
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put("cmd", "userFavorites");
			jobj.put("uuid", uuid);
			jobj.put("api_key", "API_KEY_PLACEHOLDER");
			jobj.put("lang", AppUtils.getAppLanguage(this));
			JSONArray sArray = new JSONArray();
			sArray.put(0);
			jobj.put("sensors", sArray);
			ServerMessage wf = new ServerMessage(jobj.toString(), "HttpMainActivity", 9, 0, 0, "");
			if (!wf.request.isEmpty())
			{
				RequestSender.sendRequest(this, wf, false);
			}
			else
			{
				stopLoading();
			}
		}
		catch (JSONException e)
		{
			stopLoading();
		}
	}

	/**
	 * The camera request uses the same limit and search address as sensors, plus the screen width
	 * when it is known.
	 */
	private void requestWebcamsNearby()
	{
		startLoading();
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put("cmd", "webcamsNearby");
			jobj.put("uuid", uuid);
			jobj.put("api_key", "API_KEY_PLACEHOLDER");
			jobj.put("lang", AppUtils.getAppLanguage(this));
			jobj.put("limit", AppUtils.getDeviceCountLimit(this));
			if (screenWidth != 0) jobj.put("width", screenWidth);
			if (seekMode) jobj.put("addr", searchQuery);
			ServerMessage wf = new ServerMessage(jobj.toString(), "HttpMainActivity", 6, 0, 0, "");
			if (!wf.request.isEmpty())
			{
				if (retryWebcams)
				{
					retryWebcams = false;
					wf.widgetAction = -wf.resultType;
				}
				RequestSender.sendRequest(this, wf, false);
			}
			else
			{
				stopLoading();
			}
		}
		catch (JSONException e)
		{
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in GetWebcamsNearby");
			stopLoading();
		}
	}

	/**
	 * Sends a typed address for the server to resolve; the type-7 reply stores the result.
	 * requestLocationUpdate below sends the same request without an address.
	 */
	private void sendUserLocation(String address)
	{
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put("cmd", "userLocation");
			jobj.put("uuid", uuid);
			jobj.put("api_key", "API_KEY_PLACEHOLDER");
			jobj.put("lang", AppUtils.getAppLanguage(this));
			jobj.put("addr", address);
			ServerMessage wf = new ServerMessage(jobj.toString(), "HttpMainActivity", 7, 0, 0, "");
			if (!wf.request.isEmpty())
			{
				RequestSender.sendRequest(this, wf, false);
			}
			else
			{
				stopLoading();
			}
		}
		catch (JSONException ignored)
		{
		}
	}

	/**
	 * up selects addLike, otherwise disLike. Camera likes pass the negated camera id, and the id
	 * also travels with the ServerMessage.
	 */
	private void sendLike(int dev_id, boolean up)
	{
		try
		{
			JSONObject jsonObject = new JSONObject();
			if (up)
			{
				jsonObject.put("cmd", "addLike");
			}
			else
			{
				jsonObject.put("cmd", "disLike");
			}
			jsonObject.put("uuid", AppUtils.getUuidHash(this));
			jsonObject.put("api_key", "API_KEY_PLACEHOLDER");
			jsonObject.put("id", dev_id);
			ServerMessage wf = new ServerMessage(jsonObject.toString(), "HttpMainActivity", 11, dev_id, 0, "");
			if (!wf.request.isEmpty())
			{
				RequestSender.sendRequest(this, wf, false);
			}
		}
		catch (JSONException e)
		{
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error addLike");
		}
	}

	private void requestLocationUpdate()
	{
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put("cmd", "userLocation");
			jobj.put("uuid", uuid);
			jobj.put("api_key", "API_KEY_PLACEHOLDER");
			jobj.put("lang", AppUtils.getAppLanguage(this));
			ServerMessage wf = new ServerMessage(jobj.toString(), "HttpMainActivity", 7, 0, 0, "");
			if (!wf.request.isEmpty())
			{
				RequestSender.sendRequest(this, wf, false);
			}
		}
		catch (JSONException ignored)
		{
		}
	}

	/**
	 * Back closes things in this order: the drawer, then search mode, then the FAB menu, then
	 * picking mode (a widget or morning picker returns RESULT_CANCELED and finishes), then
	 * sort-by-device. Only after all of those does the exit confirmation apply.
	 */
	@Override
	public void onBackPressed()
	{
		if (drawer.isDrawerOpen(GravityCompat.START))
		{
			drawer.closeDrawer(GravityCompat.START);
		}
		else if (seekMode)
		{
			resetSearch();
		}
		else if (fabExpanded)
		{
			collapseFab();
		}
		else if (pickingSensors)
		{
			if (chartMulti)
			{
				showTab(getCurrentTab());
				pendingSelection.clear();
				ChartUtils.clearCheckedItems(prefs);
				invalidateOptionsMenu();
			}
			if (returnNewSensor || returnNewDevice || returnMorningSensor)
			{
				setResult(RESULT_CANCELED);
				returnNewSensor = false;
				returnNewDevice = false;
				returnMorningSensor = false;
				pendingSelection.clear();
				ChartUtils.clearCheckedItems(prefs);
				invalidateOptionsMenu();
				finish();
			}

			pickingSensors = false;
		}
		else if (sortByDevice)
		{
			resetSortByDevice(true);
		}
		else
		{
			long currentMillis = System.currentTimeMillis();
			// A second press within 2000 ms exits; the first one only shows the hint toast.
			if (currentMillis - lastBackPressMillis < 2000)
			{
				if (exitToast != null)
				{
					try
					{
						exitToast.cancel();
					}
					catch (Exception e)
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "cancel toast exception");
					}
				}
				super.onBackPressed();
			}
			else
			{
				lastBackPressMillis = currentMillis;
				exitToast = AppUtils.showToast(this, getResources().getString(R.string.mainExit));
			}
		}
	}

	/**
	 * Leaves search mode and reloads with byManual set, so the request carries the stored home
	 * coordinates instead of the query.
	 */
	private void resetSearch()
	{
		searchQuery = "";
		seekMode = false;
		needServerRefresh = false;
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("resume_req", 0);
		editor.putBoolean("seek_mode", seekMode);
		editor.apply();
		invalidateOptionsMenu();
		refreshCurrentTab(true);
	}

	/**
	 * Both callbacks rebuild from scratch, so every invalidateOptionsMenu call re-evaluates the
	 * tab and picking state.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		buildOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		buildOptionsMenu(menu);
		return true;
	}

	/**
	 * Clears the menu, then adds the items for the current tab. The All and My tabs offer to show
	 * hidden sensors when a sensor blacklist exists, the webcam tab does the same for cameras, and
	 * picking mode hides the tab menus on tabs 0 to 2.
	 */
	private void buildOptionsMenu(Menu menu)
	{
		menu.clear();
		int currTab = getCurrentTab();
		if (currTab == 2 && !pickingSensors)
		{
			getMenuInflater().inflate(R.menu.main_for_fav, menu);
			if (favSensors.size() > 0) getMenuInflater().inflate(R.menu.main_for_fav_delete_all, menu);
		}
		if (currTab == 0 && !pickingSensors)
		{
			if (AppUtils.hasBlacklist(prefs, 0))
			{
				getMenuInflater().inflate(R.menu.main_hided, menu);
			}
			else
			{
				getMenuInflater().inflate(R.menu.main, menu);
			}
		}
		if (currTab == 4)
		{
			if (AppUtils.hasBlacklist(prefs, 1)) getMenuInflater().inflate(R.menu.webcam_hided, menu);
			else getMenuInflater().inflate(R.menu.main_for_cam, menu);
			if (AppUtils.isCustomCamerasUnlocked(prefs))
			{
				getMenuInflater().inflate(R.menu.add_custom_camera, menu);
			}
		}
		if (currTab == 1 && !pickingSensors)
		{
			getMenuInflater().inflate(R.menu.main_for_my, menu);
			if (AppUtils.hasBlacklist(prefs, 0))
			{
				getMenuInflater().inflate(R.menu.main_show_hided, menu);
			}
		}
		if (currTab == 3 && cmdList != null && cmdList.size() > 0) getMenuInflater().inflate(R.menu.main_for_cmd, menu);
		AppUtils.tintMenuIcons(this, menu);
	}

	/**
	 * Works only with a network connection. The cached lists and stored login are cleared before
	 * the request goes out, and the type-5 reply then finishes the job in handleResponse.
	 */
	private void logout()
	{
		if (AppUtils.isNetworkConnected(this))
		{
			try
			{
				JSONObject jobj = new JSONObject();
				jobj.put("cmd", "userLogout");
				jobj.put("uuid", uuid);
				jobj.put("api_key", "API_KEY_PLACEHOLDER");
				ServerMessage wf = new ServerMessage(jobj.toString(), "HttpMainActivity", 5, 0, 0, "");
				if (!wf.request.isEmpty())
				{
					RequestSender.clearCache(this);
					allSensors.clear();
					mySensors.clear();
					cmdDevices.clear();
					camSensors.clear();
					currentList.clear();
					favSensors.clear();
					adapter.reloadSettings();
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("logged", false);
					editor.putString("login", "");
					editor.putString("favorite_list", "");
					editor.apply();
					RequestSender.sendRequest(this, wf, false);
				}
				else
				{
					stopLoading();
				}
			}
			catch (JSONException e)
			{
				stopLoading();
			}
		}
		else
		{
			AppUtils.showToast(this, getResources().getString(R.string.reNoInternet));
			stopLoading();
		}
	}

	/**
	 * Most branches fall through to the super call at the end; only the refresh and
	 * clear-notifications items return early.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_settings)
		{
			refreshCurrentTab(false);
			return true;
		}
		if (id == R.id.DeleteNotify) //clear notify
		{
			clearNotifyCount();
			updateNotifyTitle();
			showTab(getCurrentTab());
			return true;
		}
		if (id == R.id.AddByID)
		{
			showAddSensorDialog(false);
		}
		else if (id == R.id.mpClearHided)
		{
			AppUtils.clearBlacklist(prefs, 0);
			refreshCurrentTab(false);
		}
		else if (id == R.id.mpClearHidedCameras)
		{
			AppUtils.clearBlacklist(prefs, 1);
			refreshCurrentTab(false);
		}
		else if (id == R.id.mpAddCustomCamera)
		{
			try
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(R.string.mpDialogAddCameraTitle);
				final View vCamDialog = getLayoutInflater().inflate(R.layout.dialog_add_camera, null);
				alertDialogBuilder.setView(vCamDialog);
				alertDialogBuilder.setIcon(R.mipmap.deficon1);
				final TextInputEditText etCustomName = vCamDialog.findViewById(R.id.mpCustomCameraName);
				final TextInputEditText etCustomURL = vCamDialog.findViewById(R.id.mpCustomCameraAddress);
				alertDialogBuilder.setPositiveButton(R.string.btnOK, new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String name = etCustomName.getText().toString();
						String url = etCustomURL.getText().toString();
						// A custom camera needs both a name and a URL; with either one empty, the
						// dialog closes without saving.
						if (!name.isEmpty() && !url.isEmpty())
						{
							AppUtils.saveCustomCamera(prefs, name, url);
							refreshCurrentTab(false);
						}
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.dlgNegative, new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
				alertDialogBuilder.show();
			}
			catch (Exception e)
			{
				AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show cam url dialog");
			}
		}
		else if (id == R.id.mpFilter || id == R.id.mpFilterText)
		{
			if (sortByDevice)
			{
				resetSortByDevice(true);
			}
			else
			{
				Intent intent = new Intent(this, FilterActivity.class);
				skipRefreshOnResume = true;
				startActivityForResult(intent, 8);
			}
		}
		else if (id == R.id.mpFavDeleteAll)
		{
			// Favorites are cleared on the server, and the adapter is redrawn in mode 0 on the
			// current list until the reply arrives.
			clearAllFavorites();
			refreshAdapterMode(0);
		}
		else if (id == R.id.mpDeleteAllCmd)
		{
			CommandHelper.clearCommands(prefs);
			showTab(getCurrentTab());
			refreshAdapterMode(4);
		}
		else if (id == R.id.mpSearchLocation || id == R.id.mpSearchLocationText)
		{
			if (sortByDevice)
			{
				resetSortByDevice(true);
			}
			else
			{
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle(R.string.mpDialogSearchTitle);
				alertDialog.setMessage((R.string.mpDialogSearchMessageSensors));
				final EditText input = new EditText(this);
				input.setInputType(InputType.TYPE_CLASS_TEXT);
				input.setLayoutParams(new LinearLayout.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT)
				);
				alertDialog.setView(input);
				alertDialog.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						String snID = input.getText().toString();
						if (!snID.equals(""))
						{
							try
							{
								// Any non-empty text starts search mode with that text as the
								// address, and the refresh sends it as "addr".
								seekMode = true;
								SharedPreferences.Editor editor = prefs.edit();
								editor.putBoolean("seek_mode", seekMode);
								editor.apply();
								searchQuery = snID;
								needServerRefresh = false;
								invalidateOptionsMenu();
								refreshCurrentTab(false);
							}
							catch (NumberFormatException e)
							{
								if (seekMode) resetSearch();
							}
						}
						else
						{
							if (seekMode) resetSearch();
						}
					}
				});
				alertDialog.setNeutralButton((R.string.mpDialogSearchBtnMyCity), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						resetSearch();
						SharedPreferences.Editor editor = prefs.edit();
						editor.putLong("last_wifi_check", 0);
						editor.putLong("last_loc_check", 0);
						WifiCellScanner.resetWifiScanTime(editor);
						editor.apply();
						forceLocationRefresh = true;
						if (prefs.getBoolean("location_enable", true))
						{
							AppUtils.showToast(MainActivity.this, getResources().getString(R.string.mpLocationUpdateToast));
							editor.putBoolean("pref_need_send_location", true);
							AppUtils.putDouble(editor, "prev_lng", 0.0);
							AppUtils.putDouble(editor, "prev_lat", 0.0);
							editor.apply();
							GoogleLocation.startLocationService(MainActivity.this);
						}
						dialog.cancel();
					}
				});
				alertDialog.setNegativeButton(R.string.dlgNegative, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				});
				try
				{
					alertDialog.show();
				}
				catch (Exception e)
				{
					AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show city dialog");
				}
			}
		}
		else if (id == R.id.mpRegDevice || id == R.id.mpRegDeviceText)
		{
			showRegisterDialog(this);
		}
		else if (id == R.id.AddCamByID)
		{
			showAddSensorDialog(true);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * add_cam chooses the texts and the request: favorite camera instead of favorite sensor. Both
	 * parse the typed number the same way.
	 */
	private void showAddSensorDialog(boolean add_cam)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		if (!add_cam)
		{
			alertDialog.setTitle(R.string.dlgSensorTitle);
			alertDialog.setMessage((R.string.dlgAddSensorTitle));
		}
		else
		{
			alertDialog.setTitle(R.string.dlgCameraTitle);
			alertDialog.setMessage((R.string.dlgAddCameraTitle));
		}
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER);
		input.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT)
		);
		alertDialog.setView(input);
		alertDialog.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String snID = input.getText().toString();
				if (!snID.equals(""))
				{
					try
					{
						int res = Integer.parseInt(snID);
						if (!add_cam) addSensorToFav(res);
						else addCameraToFav(res);
					}
					catch (NumberFormatException e)
					{
						AppUtils.showToast(MainActivity.this, getResources().getString(R.string.itsNotNumber));
					}
				}
			}
		});
		alertDialog.setNegativeButton(R.string.dlgNegative, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		try
		{
			alertDialog.show();
		}
		catch (Exception e)
		{
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show add fav dialog");
		}
	}

	/**
	 * Any drawer choice first ends sort-by-device without a refresh. Tab items redraw at once and,
	 * except for webcams, ask the server only if no rebuild has happened since the last forced
	 * refresh.
	 */
	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		resetSortByDevice(false);
		if (id == R.id.nav_all_sensors)
		{
			showTab(0);
			if (!needServerRefresh) requestSensorsNearby(false);
		}
		else if (id == R.id.nav_my_sensors)
		{
			showTab(1);
			if (!needServerRefresh) requestSensorsNearby(false);
		}
		else if (id == R.id.nav_fav_sensors)
		{
			showTab(2);
			if (!needServerRefresh) requestSensorsNearby(false);
		}
		else if (id == R.id.nav_cameras)
		{
			requestWebcamsNearby();
			showTab(4);
		}
		else if (id == R.id.nav_devices)
		{
			showTab(3);
			if (!needServerRefresh) requestSensorsNearby(false);
		}
		else if (id == R.id.nav_notify)
		{
			Intent intent = new Intent(MainActivity.this, MessageActivity.class);
			skipRefreshOnResume = true;
			startActivityForResult(intent, 11);
		}
		else if (id == R.id.nav_report)
		{
			Intent intent = new Intent(MainActivity.this, FeedbackActivity.class);
			skipRefreshOnResume = true;
			startActivityForResult(intent, 2);
		}
		else if (id == R.id.nav_triggers)
		{
			showTab(6);
		}
		else if (id == R.id.nav_settings)
		{
			// The current location setting and address are saved before settings open, and a
			// userLocation request goes out whose reply only sets locationRefreshDue back to true.
			if (prefs.getBoolean("location_enable", true)) startLocationMode = 1;
			else startLocationMode = 0;
			startLocationAddr = prefs.getString("location_adr", "");
			locationRefreshDue = false;
			requestLocationUpdate();
			Intent intent = new Intent(MainActivity.this, PrefActivity.class);
			skipRefreshOnResume = true;
			startActivityForResult(intent, 2);
		}
		else if (id == R.id.nav_auth || id == R.id.nav_auth_up)
		{
			if (AppUtils.isLoggedIn(this))
			{
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle(R.string.mpLogoutTitle);
				alertDialog.setMessage((R.string.mpLogoutText));
				alertDialog.setPositiveButton(R.string.btnYes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						UserHelper.logout(MainActivity.this);
						logout();
					}
				});
				alertDialog.setNegativeButton(R.string.btnNo, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				alertDialog.setCancelable(true);
				try
				{
					alertDialog.show();
				}
				catch (Exception e)
				{
					AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show logout dialog");
				}
			}
			else
			{
				Intent intent = new Intent(MainActivity.this, AuthActivity.class);
				skipRefreshOnResume = true;
				startActivityForResult(intent, 3);
			}
		}
		else if (id == R.id.nav_about)
		{
			Intent intent = new Intent(MainActivity.this, AboutActivity.class);
			skipRefreshOnResume = true;
			startActivityForResult(intent, 7);
		}
		else if (id == R.id.nav_map)
		{
			if (googleMapsAvailable && MapsChecker.isGoogleMapInstalled(this))
			{
				Intent intent = new Intent(MainActivity.this, MapsActivity.class);
				skipRefreshOnResume = true;
				startActivityForResult(intent, 7);
			}
			else
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
				alertDialogBuilder.setTitle(R.string.apAuthFailTitle);
				alertDialogBuilder.setMessage(R.string.mpNoGoogleMaps);
				alertDialogBuilder.setPositiveButton(R.string.Download, new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						try
						{
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com" +
									".google.android.apps.maps"));
							startActivity(browserIntent);
						}
						catch (Exception ignored)
						{
							AppUtils.showToast(MainActivity.this, getResources().getString(R.string.apAuthFailTitle));
						}
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.btnCancel, new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
					}
				});
				alertDialogBuilder.setCancelable(true);
				try
				{
					alertDialogBuilder.show();
				}
				catch (Exception e)
				{
					AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show map dialog");
				}
			}
		}
		else if (id == R.id.nav_tracks)
		{
			Intent intent = new Intent(MainActivity.this, TrackActivity.class);
			startActivity(intent);
		}
		else if (id == R.id.nav_donate)
		{
			Intent intent = new Intent(MainActivity.this, DonateActivity.class);
			startActivity(intent);
		}
		else if (id == R.id.nav_weather)
		{
			Intent intent = new Intent(MainActivity.this, WeatherActivity.class);
			startActivity(intent);
		}
		else if (id == R.id.nav_help)
		{
			Intent intent = new Intent(MainActivity.this, HelpActivity.class);
			skipRefreshOnResume = true;
			startActivityForResult(intent, 14);
		}
		if (drawer != null) drawer.closeDrawer(GravityCompat.START);
		return true;
	}

	/**
	 * Redraws the adapter on currentList in the given mode, but only once the grid has an adapter.
	 */
	private void refreshAdapterMode(int mode)
	{
		if (listView != null && listView.getAdapter() != null)
		{
			adapter.updateItems(currentList, mode);
		}
	}

	/**
	 * Marks the command as pending before sending. A type-1 command also sets "wait_cmd" to 10 and
	 * schedules a widget refresh in 60 seconds; the reply then stores status 1 or 2.
	 */
	private void sendCommand(Context context, String command, int device_id, int cmd_id)
	{
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put("cmd", "sendCommand");
			jobj.put("uuid", AppUtils.getUuidHash(context));
			jobj.put("api_key", "API_KEY_PLACEHOLDER");
			jobj.put("command", command);
			jobj.put("id", device_id);
			ServerMessage wf = new ServerMessage(jobj.toString(), "HttpMainActivity", 12, cmd_id, 0, "");
			if (!wf.request.isEmpty())
			{
				CommandHelper.updateSendStatus(prefs, cmd_id, 0);
				if (getCurrentTab() == 3) refreshAdapterMode(4);
				Command cmd = CommandHelper.getCommandById(prefs, cmd_id);
				if (cmd != null && cmd.cmdType == 1)
				{
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("wait_cmd", 10);
					editor.apply();
					SimpleWidgetClass.scheduleAlarm(context, "get_widgets_values", 60000L, false, true);
				}
				RequestSender.sendRequest(this, wf, false);
			}
			else
			{
				stopLoading();
			}
		}
		catch (JSONException e)
		{
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in send CMD");
		}
	}

	/**
	 * Open drawers are closed and the spinner stopped so that a return to the screen starts clean.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		isResumed = false;
		if (drawer == null) drawer = findViewById(R.id.drawer_layout);
		if (drawer != null && drawer.isDrawerOpen(GravityCompat.START))
		{
			drawer.closeDrawer(GravityCompat.START);
		}
		if (swipeRefresh != null) swipeRefresh.setRefreshing(false);
	}

	@Override
	protected void onDestroy()
	{
		isResumed = false;
		// The countdown is cancelled so that services aren't started for a destroyed screen.
		scanTimer.cancel();
		super.onDestroy();
	}

	/**
	 * The receiver is registered only while started, so replies broadcast while the screen is
	 * stopped never reach handleResponse.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		isResumed = true;
		if (updateReceiver != null)
		{
			IntentFilter filter = new IntentFilter();
			filter.addAction("update_main_activity");
			filter.addAction("byDevId");
			filter.addAction("update_list_activity");
			filter.addAction("update_sensors");
			filter.addAction("update_cmd_list");
			filter.addAction("HttpMainActivity");
			LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, filter);
		}
	}

	@Override
	protected void onStop()
	{
		isResumed = false;
		scanTimer.cancel();
		if (updateReceiver != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
		}
		super.onStop();
	}

	/**
	 * Static so other screens can register a device; caller names the broadcast action that
	 * receives the reply. The MAC goes in the last ServerMessage argument, and the type-13 reply
	 * branches read wf.topic.
	 */
	static void registerDevice(Context ctx, String caller, String mac)
	{
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put("cmd", "regDevice");
			jobj.put("uuid", AppUtils.getUuidHash(ctx));
			jobj.put("api_key", "API_KEY_PLACEHOLDER");
			jobj.put("mac", mac);
			ServerMessage wf = new ServerMessage(jobj.toString(), caller, 13, 0, 0, mac);
			if (!wf.request.isEmpty())
			{
				RequestSender.sendRequest(ctx, wf, false);
			}
		}
		catch (JSONException e)
		{
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in reg device");
		}
	}

	/**
	 * One-time preference migrations: a "prev_lat" that can't be read as a double is removed
	 * together with "prev_lng"; the old int font flag becomes a boolean; command types 3 to 5
	 * become type 1 keeping the text before "="; and "widget_no_caption" becomes its inverse
	 * "widget_yes_caption".
	 */
	private void runStartupMigrations()
	{
		try
		{
			AppUtils.getDouble(prefs, "prev_lat", 10.0);
		}
		catch (Exception e)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove("prev_lat");
			editor.remove("prev_lng");
			editor.apply();
		}

		if (prefs.getInt("int_limitWidgetFont", -1) != -1)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("bool_limitWidgetFont", true);
			editor.remove("int_limitWidgetFont");
			editor.apply();
		}

		boolean oldCmds = false;
		List<Command> cmds = CommandHelper.getAllCommands(prefs);
		for (Command cmd : cmds)
		{
			switch (cmd.cmdType)
			{
				case 3:
				case 4:
				case 5:
					cmd.command = CommandHelper.textBeforeEquals(cmd.command);
					cmd.cmdType = 1;
					CommandHelper.addCommand(prefs, cmd);
					oldCmds = true;
					break;
			}
		}
		// The notice about converted commands is shown only when at least one was converted and
		// the screen is active at this point.
		if (oldCmds && !isFinishing() && isResumed)
		{
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
					alertDialog.setTitle(R.string.LegacyCmdDialogTitle);
					alertDialog.setMessage((R.string.LegacyCmdDialogMessage));
					alertDialog.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.dismiss();
						}
					});
					try
					{
						alertDialog.show();
					}
					catch (Exception e)
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show legacy dialog");
					}
				}
			}, 2000);
		}
		if (prefs.contains("widget_no_caption"))
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("widget_yes_caption", !prefs.getBoolean("widget_no_caption", false));
			editor.remove("widget_no_caption");
			editor.apply();
		}
	}

	/**
	 * The warning shows when permission is missing or location is off; a stored preference that
	 * was never written counts as off here.
	 */
	private void updateGpsWarning()
	{
		if (hasLocationPermission())
		{
			gpsWarnView.setVisibility(View.VISIBLE);
		}
		else
		{
			if (!prefs.getBoolean("location_enable", false))
			{
				gpsWarnView.setVisibility(View.VISIBLE);
			}
			else
			{
				gpsWarnView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Clears the stored and in-memory sort-by-device flags; passing true also refreshes the
	 * current tab.
	 */
	private void resetSortByDevice(boolean androidStudio)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("sortDev", 0);
		sortByDevice = false;
		editor.apply();
		if (androidStudio) refreshCurrentTab(false);
	}

	/**
	 * Static so it can run from any context. The input starts with the last MAC typed, and outside
	 * taps don't close the dialog.
	 */
	private static void showRegisterDialog(final Context context)
	{
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
		alertDialog.setTitle(R.string.mpRegDeviceDialogTitle);
		alertDialog.setMessage(R.string.mpRegDialogMessage);
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT)
		);
		String old = prefs.getString("lastRegDevice", "");
		input.setText(old);
		alertDialog.setCancelable(false);
		alertDialog.setView(input);
		alertDialog.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				String snID = input.getText().toString();
				if (!snID.equals(""))
				{
					PreferenceManager.getDefaultSharedPreferences(context).edit().putString("lastRegDevice", snID).apply();
					registerDevice(context, "HttpMainActivity", snID);
				}
			}
		});
		alertDialog.setNegativeButton(R.string.dlgNegative, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.cancel();
			}
		});
		try
		{
			alertDialog.show();
		}
		catch (Exception e)
		{
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show reg dialog");
		}
	}

	static void saveNavItems(SharedPreferences prefs, List<Integer> navItems)
	{
		JSONArray jsonArray = new JSONArray();
		for (int id : navItems)
		{
			jsonArray.put(id);
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("nav_items", jsonArray.toString());
		editor.apply();
	}

	/**
	 * Reads the bottom-bar slot codes from JSON. A missing or malformed value is replaced and
	 * saved as [0, 1, 7, 4], which buildBottomNav shows as All, My, Map and Cams.
	 */
	static List<Integer> loadNavItems(SharedPreferences prefs)
	{
		String navItemsStr = prefs.getString("nav_items", "");
		List<Integer> navItems = new ArrayList<>();
		if (!navItemsStr.isEmpty())
		{
			try
			{
				JSONArray jsonArray = new JSONArray(navItemsStr);
				for (int i = 0; i < jsonArray.length(); i++)
				{
					navItems.add(jsonArray.getInt(i));
				}
			}
			catch (JSONException e)
			{
				navItems.add(0);
				navItems.add(1);
				navItems.add(7);
				navItems.add(4);
				saveNavItems(prefs, navItems);
			}
		}
		else
		{
			navItems.add(0);
			navItems.add(1);
			navItems.add(7);
			navItems.add(4);
			saveNavItems(prefs, navItems);
		}
		return navItems;
	}

	/**
	 * Sends a new sensor name; callers pass "-" to remove the custom name. The sensor id travels
	 * with the message, and the type-25 reply reads it back.
	 */
	private static void renameSensor(Context context, String name, int sensor_id)
	{
		try
		{
			JSONObject jobj = new JSONObject();
			jobj.put("cmd", "nameSensor");
			jobj.put("uuid", AppUtils.getUuidHash(context));
			jobj.put("api_key", "API_KEY_PLACEHOLDER");
			jobj.put("id", sensor_id);
			jobj.put("name", name);
			ServerMessage wf = new ServerMessage(jobj.toString(), "HttpMainActivity", 25, sensor_id, 0, "");
			if (!wf.request.isEmpty())
			{
				RequestSender.sendRequest(context, wf, false);
			}
		}
		catch (JSONException e)
		{
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in rename device");
		}
	}

	/**
	 * Sensors that aren't public yet ask the server for a share code (the reply's widgetAction is
	 * 27). Public ones skip the request and show the dialog at once with their own id.
	 */
	private void shareSensor(Context context, DeviceItem item)
	{
		if (item.publicFlag == 0)
		{
			try
			{
				JSONObject jobj = new JSONObject();
				jobj.put("cmd", "shareSensor");
				jobj.put("uuid", AppUtils.getUuidHash(context));
				jobj.put("api_key", "API_KEY_PLACEHOLDER");
				jobj.put("id", item.itemId);
				ServerMessage wf = new ServerMessage(jobj.toString(), "HttpMainActivity", 27, 0, 0, item.name);
				if (!wf.request.isEmpty())
				{
					RequestSender.sendRequest(context, wf, false);
				}
			}
			catch (JSONException e)
			{
				AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in reqShareSensor");
			}
		}
		else
		{
			showShareResult(null, true);
		}
	}

	/**
	 * Called for every reply but shows a dialog only for share replies or the public-sensor case.
	 * A reply counts as success only when its resultType equals its widgetAction and it carries a
	 * non-zero "code"; the code is then copied to the clipboard and offered for sharing.
	 */
	private void showShareResult(ServerMessage wf, boolean showOldResult)
	{
		int shareID = 0;
		boolean error = false;
		boolean needShowDialog = (showOldResult && wf == null) || (wf != null && wf.widgetAction == 27);
		if (needShowDialog)
		{
			if (wf != null)
			{
				AppUtils.vibrateShort(this);
				if (wf.resultType == wf.widgetAction)
				{
					try
					{
						JSONObject jobj = new JSONObject(wf.answer);
						shareID = jobj.optInt("code", 0);
					}
					catch (JSONException e)
					{
						AppUtils.logMessage(MainActivity.class.getSimpleName(), "json error in wfLike");
						error = true;
					}
				}
				else
				{
					error = true;
				}
			}
			else
			{
				if (pendingShareSensor != null)
				{
					shareID = pendingShareSensor.itemId;
				}
				else
				{
					error = true;
				}
			}

			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
			alertDialogBuilder.setTitle(R.string.mpShareDialogTitle);
			if (!error && shareID != 0)
			{
				ShareHelper.copyToClipboard(this, Integer.toString(shareID));
				alertDialogBuilder.setMessage(getResources().getString(R.string.mpShareSuccess, shareID));
				final int finalShareID = shareID;
				alertDialogBuilder.setPositiveButton(R.string.btnShare, new android.content.DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						ShareHelper.shareDevice(MainActivity.this, pendingShareSensor, finalShareID);
					}
				});
			}
			else
			{
				alertDialogBuilder.setMessage(getResources().getString(R.string.mpShareFail));
			}
			alertDialogBuilder.setNegativeButton(R.string.btnCancel, new android.content.DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			});

			alertDialogBuilder.setCancelable(true);

			try
			{
				alertDialogBuilder.show();
			}
			catch (Exception e)
			{
				AppUtils.logMessage(MainActivity.class.getSimpleName(), "error show share dialog");
			}
		}
	}

	/**
	 * Picks the empty-list text: both lists empty gives the tab's own message; only the shown list
	 * empty gives the filter message when a type filter is active and the hidden-items message
	 * otherwise. For example, a Favorites tab whose only sensor is blacklisted shows the
	 * hidden-items text.
	 */
	private int emptyMessageId(boolean isCurrentEmpty, boolean isDefaultEmpty, boolean isFiltered, int defaultResId)
	{
		if (isCurrentEmpty && isDefaultEmpty)
		{
			return defaultResId;
		}
		else if (isCurrentEmpty)
		{
			return isFiltered ? R.string.empty_filter : R.string.empty_hided;
		}
		else
		{
			return R.string.empty;
		}
	}

	/**
	 * Parses a sensorsNearby reply on a background thread, rebuilds the shared lists, updates
	 * widgets, alerts, commands and the notification bar from it, then redraws on the main thread.
	 */
	private class NearbyTask extends AsyncTask<String, Void, ScanBatch>
	{
		private final WeakReference<Context> contextRef;

		NearbyTask(Context context)
		{
			this.contextRef = new WeakReference<>(context);
		}

		@Override
		protected ScanBatch doInBackground(String... jsonData)
		{
			Context context = contextRef.get();
			// Calibrations are applied during parsing, so every list below gets adjusted values.
			ScanBatch result = DeviceListParser.parseNearbyCalibrated(jsonData[0], sensorSettings);
			if (context != null)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				try
				{
					// With geocoding on, items in both result lists take their address from the
					// saved address book. Stale or missing addresses are collected, and all of
					// them are updated in one call.
					if (MainActivity.this.prefs.getBoolean("get_geocoder", false))
					{
						List<GeoPlace> geoPlaceList = AddressHelper.loadAddressBook(prefs);
						GeoPlace geoPlace;
						List<DeviceItem> updateList = new ArrayList<>();
						for (DeviceItem item : result.cells)
						{
							geoPlace = AddressHelper.findAddress(geoPlaceList, item);
							if (geoPlace != null && geoPlace.isLocated())
							{
								item.address = geoPlace.toString();
								if (geoPlace.isStale()) updateList.add(item);
							}
							else
							{
								updateList.add(item);
							}
						}
						for (DeviceItem item : result.wifis)
						{
							geoPlace = AddressHelper.findAddress(geoPlaceList, item);
							if (geoPlace != null && geoPlace.isLocated())
							{
								item.address = geoPlace.toString();
								if (geoPlace.isStale()) updateList.add(item);
							}
							else
							{
								updateList.add(item);
							}
						}
						if (updateList.size() > 0) AddressHelper.updateAddresses(context, updateList);
					}
					// While nearbyLoading is set, update_sensors broadcasts skip their merge,
					// because the shared lists are being cleared and rebuilt here on the
					// background thread. The main thread's merge, list copy and reply handling
					// hold the same lock, so they never meet a half-built list.
					if (!nearbyLoading) synchronized (MainActivity.class)
					{
						nearbyLoading = true;
						cmdDevices.clear();
						allSensors.clear();
						mySensors.clear();
						favSensors.clear();
						deviceSensors.clear();
						if (result != null)
						{
							AppUtils.updateWidgetsFromResult(context, result, false);
							SimpleWidgetClass.refreshAllWidgets(context);
							List<String> macs = new ArrayList<>();
							String myMAC = AppUtils.getUuidHash(context);
							String mbAddress = prefs.getString("miband2_device", "");
							if (!mbAddress.isEmpty()) mbAddress = mbAddress.replace(":", "");
							// Collects the MACs of the user's own items and notes the device ids
							// matching the band address (compared with its colons removed) and the
							// phone's uuid hash; the local-sensor merges below use those ids.
							for (DeviceItem item : result.cells)
							{
								if (item.mine == 1)
								{
									macs.add(item.mac);
									if (!mbAddress.isEmpty() && item.mac.equals(mbAddress)) miBandSensorCid = item.deviceId;
									if (item.mac.equals(myMAC)) phoneSensorCid = item.deviceId;
								}
							}
							JSONArray arrayMacs = new JSONArray();
							if (macs.size() > 0)
							{
								for (String sMAC : macs)
								{
									arrayMacs.put(sMAC);
								}
							}
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("my_macs", arrayMacs.toString());
							editor.apply();
							CommandHelper.syncAutoAddedCommands(prefs, result.wifis);
							NotifyBarHelper.refreshBar(context, result.wifis);
							StringWidgetStorage.updateFromSensors(prefs, result.wifis);
							StringWidgetProvider.updateAll(context);
							List<AlertItem> records = AlertHelper.getAllAlerts(prefs);
							// Each sensor value is checked against the alert records, and its
							// state is stored for commands as an int, so 23.7 is stored as 23.
							for (int i = 0; i < result.wifis.size(); i++)
							{
								DeviceItem item = result.wifis.get(i);
								AlertHelper.checkAlertsForSensor(context, prefs, records, item.itemId, item.value);
								CommandHelper.setSensorState(prefs, item.itemId, (int) item.value);
							}

							// favSensors and mySensors are taken from result.wifis by their flags,
							// and the favorite ids are saved, replacing the stored list.
							JSONArray arrayFavIDs = new JSONArray();
							for (int i = 0; i < result.wifis.size(); i++)
							{
								DeviceItem item = result.wifis.get(i);
								if (item.favorite == 1)
								{
									favSensors.add(item);
									arrayFavIDs.put(item.itemId);
								}
								if (item.mine == 1) mySensors.add(item); //Add user sensors and fav sensors to list
							}

							AppUtils.saveFavorites(MainActivity.this.prefs, arrayFavIDs);

							// allSensors is filled from result.wifis through the blacklist filter.
							// Devices flagged mine and control become command targets, and every
							// item in result.cells goes to the device picker list, sorted by
							// distance.
							AppUtils.filterBlacklist(prefs, allSensors, result.wifis);
							for (DeviceItem item : result.cells)
							{
								if (item.mine == 1 && item.control == 1) cmdDevices.add(item);
							} // end of loop
							deviceSensors.addAll(result.cells);
							AppUtils.sortByDistance(deviceSensors);
							AppUtils.sortByDistance(cmdDevices);
							// Phone sensors are merged under the phone's device id and band
							// sensors under the band's, into both lists, before the blacklist
							// filters run.
							if (prefs.getBoolean("show_internal_sensors", true) || prefs.getBoolean("send_internal_sensors", false))
							{
								List<DeviceItem> internal = SensorHelper.loadInternalSensors(prefs);
								SensorHelper.mergeSensors(mySensors, internal, phoneSensorCid, true, sensorSettings);
								SensorHelper.mergeSensors(allSensors, internal, phoneSensorCid, false, sensorSettings);
							}
							if (prefs.getBoolean("mb2_show_sensors", false) || prefs.getBoolean("miband_enabled", false))
							{
								List<DeviceItem> sensors = SensorHelper.loadMiBandOnlineSensors(prefs);
								SensorHelper.mergeSensors(mySensors, sensors, miBandSensorCid, true, sensorSettings);
								SensorHelper.mergeSensors(allSensors, sensors, miBandSensorCid, false, sensorSettings);
							}
							AppUtils.applyBlacklistFilter(prefs, allSensors);
							AppUtils.applyBlacklistFilter(prefs, mySensors);
							AppUtils.applyBlacklistFilter(prefs, favSensors);
							// A completed rebuild makes the tab buttons stop re-requesting until
							// some path clears this flag.
							needServerRefresh = true;
						}
					}
				}
				catch (Exception e)
				{
					AppUtils.logMessage(MainActivity.class.getSimpleName(), "exception in nearbyTask background");
					nearbyLoading = false;
				}
				// The flag is cleared on every path, including after an exception, so later update
				// broadcasts can merge again.
				nearbyLoading = false;
			}
			return result;
		}

		@Override
		protected void onPostExecute(ScanBatch result)
		{
			try
			{
				// Runs on the main thread: redraws the current tab from the rebuilt lists and
				// records the time, which restarts the 60-second freshness window.
				showTab(getCurrentTab());
				lastDataTime = System.currentTimeMillis();
			}
			catch (Exception e)
			{
				AppUtils.logMessage(MainActivity.class.getSimpleName(), "exception in nearbyTask post");
			}
			AppUtils.logMessage(MainActivity.class.getSimpleName(), "nearbyTask finished");
			stopLoading();
		}
	}
}
