/*
 * Shows the message screen in two modes over one adapter-backed list: mode 0 lists a
 * system-notification entry, an admin dialog entry and the user dialogs, and mode 1 lists the
 * stored notifications. Dialogs come from a getDialog request sent through RequestSender; the
 * reply returns as a local broadcast tagged "HttpMessageActivity", is parsed into dialogItems,
 * then split into the admin entry and user rows by rebuildList. Notification actions call
 * buildSysNotifyItem to re-read the "notify_1" preference, then copy notifyItems into messages and
 * refresh the adapter. The bottom bar is rebuilt from navigation items saved in preferences, and
 * the receiver listens only between onStart and onStop.
 */
package com.velberex.narodmon;

import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnLongClickListener for the bottom-bar buttons, each of which carries its navigation
 * id as its tag.
 */
public class MessageActivity extends AppCompatActivity implements View.OnLongClickListener {
	private ListView listView;
	private SwipeRefreshLayout refreshLayout;
	private MessageListAdapter adapter;
	/**
	 * The rows the adapter shows; every rebuild clears or replaces this same instance and then
	 * calls adapter.updateItems.
	 */
	private final List<DeviceItem> messages = new ArrayList<DeviceItem>();
	/**
	 * Snapshot of the mode 0 list taken on entering notification mode, restored by showMainMode.
	 */
	private final List<DeviceItem> savedMainList = new ArrayList<DeviceItem>();
	private ActionBar actionBar;
	private LinearLayout bottomBar;
	/**
	 * Pixel distance the bottom bar slides down when hidden.
	 */
	private float bottomBarHeight;
	private SharedPreferences prefs;
	/**
	 * Not final: buildSysNotifyItem replaces this reference with a freshly parsed list, so nothing
	 * should keep the old instance.
	 */
	private List<DeviceItem> notifyItems = new ArrayList<DeviceItem>();
	
	/**
	 * Every dialog from the last getDialog reply; rebuildUserItems and buildAdminItem derive their
	 * lists from it.
	 */
	private final List<DeviceItem> dialogItems = new ArrayList<DeviceItem>();
	/**
	 * Dialogs involving id 1 and the own id (or, without a positive own id, a negative id); only
	 * feeds the admin entry's badge, dialog id and summary.
	 */
	private final List<DeviceItem> adminItems = new ArrayList<DeviceItem>();
	/**
	 * Every dialog not taken for the admin entry; the two filters are exact complements, so each
	 * dialog lands in one list.
	 */
	private final List<DeviceItem> userItems = new ArrayList<DeviceItem>();

	private String language;
	/**
	 * Own user id from "my_uid"; 0 when unset, and zero or negative values switch the admin and
	 * user filters to their other branch.
	 */
	private int myUid;

	/**
	 * 0 shows the main dialog list, 1 the notification list; menus, refresh, back and long-press
	 * all branch on it.
	 */
	private int mode=0;
	private String uuid;

	/**
	 * True when started with the "from_notify" extra or "from_pin" data; back then uses the
	 * default behaviour and bottom-bar buttons start MainActivity instead of returning a result.
	 */
	private boolean fromOutside =false;

	/**
	 * Multi-select over notification rows, only entered by long press in mode 1.
	 */
	private boolean selectMode=false;
	/**
	 * Tracks the bar's target state so repeated scroll events do not restart the same animation.
	 */
	private boolean bottomBarVisible=true;
	private BroadcastReceiver newMessageReceiver;

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wraps the base context before the activity uses it, so resources are resolved in the
		// app's chosen locale.
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 is the notification viewer: the list is reloaded from preferences because the
		// viewer may have changed stored notifications.
		if(requestCode==1){
			buildSysNotifyItem();
			DeviceListParser.copyList(notifyItems, messages, true);
		}

		// Request 0 covers ChatActivity and SendMessageActivity; dialogs are refetched only when
		// they report RESULT_OK.
		if(requestCode==0){
			if(resultCode==RESULT_OK) {
				refreshMessages(false);
			}
		}

		// Request 2 is the privacy policy screen; anything but RESULT_OK closes this activity.
		if(requestCode==2){
			if(resultCode!=RESULT_OK) {
				finish();
			}
		}
		// Runs for every request code, including unhandled ones, so the list and bar always
		// reflect current state.
		adapter.updateItems(messages);
		rebuildBottomBar();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is applied before setContentView so the inflated layout picks it up.
		AppUtils.applyTheme(this, false);
		Resources res = getResources();
		actionBar = getSupportActionBar();
		if(actionBar!=null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(res.getString(R.string.maTitle));
			AppUtils.applyToolbarColor(this, actionBar, null);
		}
		
		setContentView(R.layout.activity_message);
		selectMode=false;
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		language = AppUtils.getAppLanguage(this);
		uuid=AppUtils.getUuidHash(this);
		myUid = prefs.getInt("my_uid", 0);
		
		listView = (ListView) findViewById(R.id.maList);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.maRefresh);
		bottomBar = (LinearLayout) findViewById(R.id.maBottom);
		adapter = new MessageListAdapter(this, messages);
		listView.setAdapter(adapter);
		// The dimension is read as whole pixels and stored as a float for the translationY
		// animation.
		bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_ize);

		fromOutside = false;
		if (getIntent() != null) {
			Bundle b = getIntent().getExtras();
			if (b != null) {
				if (b.getBoolean("from_notify", false)) {
					fromOutside = true;
				}
			}
			if (getIntent().getDataString() != null) {
				if (getIntent().getDataString().equals("from_pin")) {
					fromOutside = true;
				}
			}
		}


		// Shown on every creation until the agreement flag is stored; the result arrives as
		// request 2 in onActivityResult.
		if(!prefs.getBoolean("user_agree_with_terms_and_policy", false)){
			startActivityForResult(new Intent(this, PrivacyPolicy.class), 2);
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
				// itemType picks the action: -1 is the spacer (ignored), 5 a dialog, 7 the
				// system-notification entry, 3 a notification row.
				final DeviceItem item = messages.get(position);
				int action = item.itemType;

				// DIALOG
				if(action!=-1){
					if(action==5){
						Intent intent = new Intent(MessageActivity.this, ChatActivity.class);
						// The id passed as myUID is resolved per item, so admin and anonymous
						// dialogs may use an id other than myUid.
						int rid=resolveRecipientId(item);
						int to = ChatHelper.resolveDialogPartner(item, rid);
						// When ChatHelper finds no partner, fall back to a positive toId,
						// otherwise to fromId.
						if (to == 0) {
							if (item.deviceId > 0) to = item.deviceId;
							else to = item.itemId;
						}
						// The dialog id travels in the item's favorite field, and the admin
						// entry's title and summary sit in address and name.
						intent.putExtra("dialog_id", item.favorite);
						intent.putExtra("myUID", rid);
						intent.putExtra("to", to);
						intent.putExtra("subj", item.name);
						intent.putExtra("name", item.address);
						// Only deviceId 1 marks the admin dialog; the built admin entry always has
						// deviceId 1.
						intent.putExtra("admin", item.deviceId == 1);
						startActivityForResult(intent, 0);
					} else

				// SYS NOTIFY
				if (action==7) {
						// showNotifyMode must run before messages is overwritten, because it
						// snapshots messages into savedMainList.
						showNotifyMode();
						buildSysNotifyItem();
						DeviceListParser.copyList(notifyItems, messages, true);
						adapter.updateItems(messages);
					} else {

				// Non-dialog action
					if(action==3){
						// In select mode a tap only toggles the row; the viewer opens only outside
						// select mode.
						if(selectMode){
							adapter.toggleSelection(position);
						} else {
							// open notify
							String tmp = item.address;
							// Swaps the row's fields back, undoing the name/address swap
							// buildSysNotifyItem applied to kept notifications; this mutates the
							// shown item itself.
							item.address = item.name;
							item.name = tmp;

							final Intent intent = new Intent(MessageActivity.this, NotifyViewActivity.class);
							// The viewer receives the row position, the clicked item as JSON under
							// "sli" and all notifications under "sl".
							intent.putExtra("id", position);
							try {
								JSONObject jsli = DeviceListParser.toJson(item);
								intent.putExtra("sli", jsli.toString());
							} catch (JSONException e) {
								AppUtils.logMessage("MainActivity", "json error in sli at itNotify");
							}
							List<DeviceItem> tmpList= new ArrayList<DeviceItem>();
							// Each notifyItems element is swapped in place before copying, so the
							// list stays swapped until buildSysNotifyItem reparses it on the
							// request 1 result.
							for (DeviceItem itm : notifyItems) {
								tmp = itm.address;
								itm.address = itm.name;
								itm.name = tmp;
								tmpList.add(DeviceListParser.copy(itm));
							}
							intent.putExtra("sl", DeviceListParser.toJsonArray(tmpList).toString());
							startActivityForResult(intent, 1);
						}
					}
				}
			}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
				// Only mode 1 supports selection; the first long press enters select mode with
				// that row selected, the next one leaves it and clears every selection.
				if(mode==1) {
					if (selectMode) {
						selectMode = false;
						adapter.clearSelection();
					} else {
						selectMode = true;
						adapter.toggleSelection(position);
					}
					// Forces fillMenu to switch between the multi-select and the single
					// notification menus.
					invalidateOptionsMenu();
					return true;
				}
				// Returning false in mode 0 leaves the long press unconsumed.
				return false;
			}
		});

		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			int lastFirstVisibleItem = 0;

			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstItem, int visibleCount, int totalCount) {
				// visibleCount is 0 before layout, when no direction can be judged.
				if (visibleCount != 0) {
					// Shows the bar when scrolling up or when the last row is visible, hides it
					// when scrolling down; with 6 visible of 20, first 5→7 gives 13 < 20 and hides
					// it, while first 14 gives 20 ≥ 20 and shows it.
					if (firstItem < lastFirstVisibleItem || firstItem + visibleCount >= totalCount) {
						setBottomBarVisible(true);
					} else if (firstItem > lastFirstVisibleItem){
						setBottomBarVisible(false);
					}

					lastFirstVisibleItem = firstItem;
				}
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// In mode 0 the spinner keeps running until the server reply; in mode 1 only local
				// data is reloaded, so it stops at once.
				if (mode == 0) {
					refreshMessages(true);
				} else {
					buildSysNotifyItem();
					DeviceListParser.copyList(notifyItems, messages, true);
					adapter.updateItems(messages);
					if (refreshLayout != null) refreshLayout.setRefreshing(false);
				}
			}
		});

		newMessageReceiver= new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action=intent.getAction();
				if(action!=null) {
					// A new message always ends in main mode; in mode 1 the saved main list is
					// restored first and then refetched.
					if (action.equals("new_message_received")) {
						if (mode == 0) {
							refreshMessages(true);
						} else {
							showMainMode();
							refreshMessages(true);
							adapter.updateItems(messages);
						}
					}

					// Matches the reply tag passed to ServerMessage in requestDialog.
					if (action.equals("HttpMessageActivity")) {
                        ServerMessage s = new ServerMessage(intent.getStringExtra("extra_result"));
						handleApiResponse(s);
					}

				}
			}
		};

		// Clears notifications posted by AlertHelper, since the user is now viewing messages.
		AlertHelper.cancelAllNotifications(this);

		// Shows the placeholder list at once and sends the first dialog request; the full list
		// appears in handleApiResponse.
		refreshMessages(false);
		AppUtils.saveActiveTime(prefs);
		rebuildBottomBar();

	}

	private void setBottomBarVisible(boolean visible){
		if (visible) {
			// The bar is moved by translation only, so it keeps its layout space while slid out of
			// view.
			if (!bottomBarVisible) {
				bottomBarVisible = true;

				bottomBar.clearAnimation();
				bottomBar.animate().translationY(0).setDuration(300).setListener(
						new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(final Animator animator) {

							}

							@Override
							public void onAnimationEnd(final Animator animator) {
								// Pins the final offset even if the animator ends off target.
								bottomBar.setTranslationY(0);
							}

							@Override
							public void onAnimationCancel(final Animator animator) {

							}

							@Override
							public void onAnimationRepeat(final Animator animator) {

							}
						}
				).start();
			}
		} else {
			if (bottomBarVisible) {
				bottomBarVisible = false;
				bottomBar.clearAnimation();
				bottomBar.animate().translationY(bottomBarHeight).setDuration(300).setListener(
						new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(final Animator animator) {

							}

							@Override
							public void onAnimationEnd(final Animator animator) {
								// Pins the hidden offset at bottomBarHeight once the slide
								// finishes.
								bottomBar.setTranslationY(bottomBarHeight);
							}

							@Override
							public void onAnimationCancel(final Animator animator) {

							}

							@Override
							public void onAnimationRepeat(final Animator animator) {

							}
						}
				).start();
			}
		}
	}



	private void handleApiResponse(ServerMessage s) {
		// A null answer keeps the previous dialogs, an empty one clears them, and only result type
		// 15 is parsed into dialogItems.
		if (s.answer!=null) {
			if (!s.answer.isEmpty()) {
				switch (s.resultType) {
					case 15:
						DeviceListParser.copyList(ChatHelper.loadDialogs(prefs, s.answer, false), dialogItems, true);
						break;
				}
			} else dialogItems.clear();
		}
		// A non-empty error is shown as a toast but does not stop the rebuild below.
		if (s.error != null && !s.error.equals(""))
			AppUtils.showToast(this, s.error);
		if(refreshLayout!=null) refreshLayout.setRefreshing(false);
		// false makes rebuildList build the admin entry and user rows from dialogItems instead of
		// the spacer.
		rebuildList(false);
		rebuildBottomBar();
	}

	private int resolveRecipientId(DeviceItem item) {
		// Examples: myUid 100 with item (1, 55) gives 1; myUid 100 with item (100, 1) gives 100;
		// myUid 0 with (-42, 1) gives -42; myUid 0 with (7, 9) gives 9; a negative myUid is always
		// returned unchanged.
		if (myUid < 0) return myUid;
		if (item.itemId == myUid || item.deviceId == myUid)
			return myUid;
		// no own id yet: take the negative sender id, else the recipient id
		if (myUid == 0) {
			if (item.itemId < 0) return item.itemId;
			else return item.deviceId;
		}
		// dialogs with the admin (id 1) use the admin's id
		if (item.itemId == 1 || item.deviceId == 1) return 1;
		return myUid;
	}
	
	private void refreshMessages(boolean newButton){
		// Rebuilds with the spacer first so stale dialogs are not shown while the request runs.
		rebuildList(true);
		requestDialog(newButton);
	}
	
	private void requestDialog(boolean newButton){
		try {
			JSONObject jo = new JSONObject();
			jo.put("cmd", "getDialog");
			jo.put("lang", language);
			jo.put("uuid", uuid);
			jo.put("api_key", "YOUR_API_KEY");
			jo.put("id", 0);
			// The reply broadcast action is "HttpMessageActivity" and result type 15 is the case
			// handleApiResponse parses.
			ServerMessage sm = new ServerMessage(jo.toString(), "HttpMessageActivity", 15, 0, 0L, "");
			if(!sm.request.isEmpty()){
				// For the button-driven refresh, widgetAction carries the negated result type,
				// here -15.
				if(newButton) sm.widgetAction=-sm.resultType;
				RequestSender.sendRequest(MessageActivity.this, sm, false);
			}
		} catch (JSONException e) {
			AppUtils.logMessage("MessageActivity","json error in GetAppInit");
		}
	}
	
	/**
	 * With nextRemoteReplace true, mode 0 shows only the notification entry and a spacer, and mode
	 * 1 only a spacer, until real data is copied in.
	 */
	private void rebuildList(boolean nextRemoteReplace){
		messages.clear();

		if (mode == 0) {
			// The system-notification entry is always first in mode 0; building it also reloads
			// notifyItems.
			messages.add(buildSysNotifyItem());
			if (nextRemoteReplace) {
				messages.add(buildSpacerItem());
				if(refreshLayout!=null) refreshLayout.setRefreshing(false);
			} else {
				messages.add(buildAdminItem());
				rebuildUserItems();
				// Passed false, unlike the calls that reload the whole list, so user rows follow
				// the two entries added above.
				DeviceListParser.copyList(userItems, messages, false);
			}
		} else {
			if (nextRemoteReplace) {
				messages.add(buildSpacerItem());	
			} else {
				DeviceListParser.copyList(notifyItems, messages, true);
			}
			if(refreshLayout!=null) refreshLayout.setRefreshing(false);
		}
		adapter.updateItems(messages);

	}

	private DeviceItem buildSpacerItem() {
		// itemType -1 is ignored by the click handler and used as a placeholder row.
		DeviceItem spacer = new DeviceItem(-1);
		return spacer;
	}

	private DeviceItem buildAdminItem() {
		// Type 5 makes a tap open ChatActivity; deviceId 1 marks it as the admin dialog for
		// resolveRecipientId and the "admin" extra.
		DeviceItem itAdmin= new DeviceItem(5);
		itAdmin.address= getResources().getString(R.string.maAdminTitle);
		itAdmin.name=getResources().getString(R.string.maAdminSummary);
		itAdmin.deviceId=1;
		// Default dialog id 1, replaced by the favorite of the last matching dialog in dialogItems
		// order (the sort runs afterwards).
		itAdmin.favorite=1;
		itAdmin.itemId=myUid;
		itAdmin.owner="adm";

		// Build admin-specific list:
		// - without a positive own id: admin dialogs with the own id or a negative id
		// - else: admin dialogs with the own id
		adminItems.clear();
		int unread = 0;
		if (myUid <= 0) {
			for (DeviceItem itm : dialogItems) {
				if (itm.itemId != 1 && itm.deviceId != 1) continue;
				// In this branch myUid > 0 is false, so a dialog with id 1 is kept when either
				// side equals myUid or either id is negative; with myUid 0, (1, -5) and (0, 1) are
				// kept but (1, 30) is not.
				if (itm.itemId != myUid && itm.deviceId != myUid && (myUid > 0 || itm.itemId >= 0 && itm.deviceId >= 0)) continue;
				adminItems.add(DeviceListParser.copy(itm));
				itAdmin.favorite = itm.favorite;
				// Any item for which isDialogRead returns false switches the badge to 2 below;
				// otherwise an admin entry with dialogs gets badge 1.
				if (!ChatHelper.isDialogRead(prefs, itm)) unread++;
			}
		} else {
			for (DeviceItem itm : dialogItems) {
				if (itm.itemId != 1 && itm.deviceId != 1) continue;
				if (itm.itemId != myUid && itm.deviceId != myUid) continue;
				adminItems.add(DeviceListParser.copy(itm));
				itAdmin.favorite = itm.favorite;
				if (!ChatHelper.isDialogRead(prefs, itm)) unread++;
			}
		}
		// Sorting precedes taking element 0, so the summary is the newest admin dialog's name.
		AppUtils.sortByTimeDesc(adminItems);
		// Badge 2 means at least one unread admin dialog, 1 means dialogs all read; with no admin
		// dialogs publicFlag is left as constructed.
		if (adminItems.size() > 0) {
			if (unread > 0) {
				itAdmin.publicFlag = 2;
			} else {
				itAdmin.publicFlag = 1;
			}
			// Summary comes from the first entry of the time-descending list.
			itAdmin.name=adminItems.get(0).name;
		}
		return itAdmin;
	}


	private void rebuildUserItems() {
		userItems.clear();

		// Excludes exactly the dialogs buildAdminItem keeps: an admin dialog is skipped when
		// either side is myUid or, without a positive own id, either id is negative; so with myUid
		// 0, (1, 30) stays here.
		if (myUid <= 0) {
			for (DeviceItem itm : dialogItems) {
				if (itm.itemId == 1 || itm.deviceId == 1) {
					if (itm.itemId == myUid) continue;
					if (itm.deviceId == myUid || myUid <= 0 && (itm.itemId < 0 || itm.deviceId < 0)) continue;
				}
				userItems.add(DeviceListParser.copy(itm));
			}
		} else {
			for (DeviceItem itm : dialogItems) {
				// Admin dialogs with the own id on either side go to the admin entry; everything
				// else is a user row.
				if ((itm.itemId == 1 || itm.deviceId == 1) && (itm.itemId == myUid || itm.deviceId == myUid)) {
				} else {
					userItems.add(DeviceListParser.copy(itm));
				}
			}
		}
		
		AppUtils.sortByTimeDesc(userItems);
		// This is where a mode 0 refresh ends its spinner, after user rows are rebuilt.
		if(refreshLayout!=null) refreshLayout.setRefreshing(false);
	}
	
	private DeviceItem buildSysNotifyItem() {
		// An empty or missing "notify_1" yields an empty list and badge 1.
		final String cont=prefs.getString("notify_1","");
		notifyItems.clear();
		if(!cont.equals("")) {
			notifyItems = AppUtils.parseDeviceList(cont);
			final List<DeviceItem> impt = new ArrayList<DeviceItem>();
			// Kept are items with deviceId up to 2 or a name with one of two fixed prefixes; every
			// other item is marked read via markListItemRead.
			for (DeviceItem itm:notifyItems){
				// important messages stay in the list
				if(itm.deviceId<=2||itm.name.startsWith("Сообщение о неверном показании") || itm.name.startsWith("Нарушение условий размещения")){
					// The kept copy gets name and address swapped, which the row click later swaps
					// back, and mine == 1 raises its publicFlag to 2.
					DeviceItem it = DeviceListParser.copy(itm);
					String tmp = it.address;
					it.address = it.name;
					it.name = tmp;
					if (it.mine == 1) {
						it.publicFlag = 2;
					}
					impt.add(DeviceListParser.copy(it));
				} else {
					AppUtils.markListItemRead(this, notifyItems, itm);
				}
			}

			// Trimming runs on the parsed list before it is replaced by the kept items.
			AppUtils.trimNotifications(prefs, notifyItems);
			DeviceListParser.copyList(impt, notifyItems, true);

		}
		// An alias, so the sort reorders notifyItems itself.
		final List<DeviceItem> sorted = notifyItems;
		AppUtils.sortByTimeDesc(sorted);
		// mine == 1 is what hasUnreadNotify and the mark-read actions treat as unread; any such
		// item gives the entry badge 2, otherwise 1.
		int count = 0;
		for (int i=0;i<sorted.size(); i++){
			if (sorted.get(i).mine == 1) count++;
		}

		// Callers often ignore this return value and use the call only to reload notifyItems.
		DeviceItem itAdmin = new DeviceItem(7);
		itAdmin.address =getResources().getString(R.string.maSysNotifyCaption);
		itAdmin.name =getResources().getString(R.string.maSysNotifySummary);
		itAdmin.owner="sys";
		if (count > 0) {
			itAdmin.publicFlag = 2;
		} else {
			itAdmin.publicFlag = 1;
		}

		return itAdmin;
	}
	

	
	private void showMainMode(){
		mode=0;
		if(actionBar!=null)	actionBar.setTitle(getResources().getString(R.string.maTitle));
		// Restores the snapshot from showNotifyMode without a fetch; callers that need fresh
		// dialogs call refreshMessages afterwards.
		DeviceListParser.copyList(savedMainList, messages, true);
		adapter.updateItems(messages);
	}
	
	private void showNotifyMode(){
		mode=1;
		if(actionBar!=null) actionBar.setTitle(getResources().getString(R.string.maSysNotifyCaption));
		invalidateOptionsMenu();
		// Only snapshots the current list; the caller replaces messages with notifications.
		DeviceListParser.copyList(messages, savedMainList, true);
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Both menu callbacks delegate to fillMenu, so each invalidateOptionsMenu redraws from
		// mode and selection state.
		fillMenu(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		fillMenu(menu);
		return true;
	}

	private void fillMenu(Menu menu){
		// Cleared first because onPrepareOptionsMenu runs repeatedly on the same menu; without it
		// items would pile up.
		menu.clear();
		if (mode == 1) {

			if (selectMode) {
				getMenuInflater().inflate(R.menu.main_for_notify_multi, menu);
			} else {
				if (hasUnreadNotify()) {
					getMenuInflater().inflate(R.menu.main_for_fav_not_readed, menu);
				} else {
					getMenuInflater().inflate(R.menu.main_for_notify, menu);
				}
			}
			AppUtils.tintMenuIcons(this, menu);
		} else {
			// Only a logged-in user gets the send-to-user menu.
			if(AppUtils.isLoggedIn(this)){
				getMenuInflater().inflate(R.menu.message_to_user, menu);
			}
			getMenuInflater().inflate(R.menu.chat_menu, menu);
			// The show-dialogs item appears only while hidden dialogs exist.
			if(ChatHelper.hasHiddenDialogs(prefs))	getMenuInflater().inflate(R.menu.chat_show_dialog, menu);
		}

	}


	/**
	 * True when any notification has mine == 1; decides between the unread and plain notification
	 * menus.
	 */
	private boolean hasUnreadNotify(){
		boolean b=false;
		for (int i=0; i<notifyItems.size(); i++){
			if (notifyItems.get(i).mine == 1){
				b = true;
				break;
			}
		}
		return b;
	}
	
	/**
	 * After this, buildSysNotifyItem sees an empty string and yields an empty list.
	 */
	private void clearNotifyCache(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("notify_1", "");
		editor.apply();		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				onBackPressed();
				return true;
			// Every notification action ends by reloading from preferences and copying notifyItems
			// into messages, since the helpers change stored data.
			case R.id.MarkAll:
				try {
					for (int i = 0; i < notifyItems.size(); i++) {
						DeviceItem itm = notifyItems.get(i);
						if (itm.mine == 1) AppUtils.markNotifyItemRead(this, itm);
					}
				} catch (Exception e){
					// Any exception while marking aborts the loop, but the list is still reloaded
					// below.
					AppUtils.logMessage("MessageActivity","json error on readAll");
				}

				buildSysNotifyItem();
				DeviceListParser.copyList(notifyItems, messages, true);
				adapter.updateItems(messages);
				return true;
			case R.id.DeleteNotify:

				clearNotifyCache();

				buildSysNotifyItem();
				DeviceListParser.copyList(notifyItems, messages, true);
				adapter.updateItems(messages);

				return true;
			case R.id.action_settings:
				buildSysNotifyItem();
				DeviceListParser.copyList(notifyItems, messages, true);
				adapter.updateItems(messages);
				return true;
			// Selected items come from the adapter; only mine == 1 items are marked read, and
			// select mode ends either way.
			case R.id.ReadCustom:
				for (DeviceItem itm: adapter.getSelectedItems()){
					if (itm.mine == 1) {
						AppUtils.markNotifyItemRead(this, itm);
					}
				}
				selectMode=false;
				adapter.clearSelection();
				invalidateOptionsMenu();
				buildSysNotifyItem();
				DeviceListParser.copyList(notifyItems, messages, true);
				adapter.updateItems(messages);
				return true;
			case R.id.DeleteCustom:
				for (DeviceItem itm: adapter.getSelectedItems()){
					AppUtils.removeNotifyItem(this, itm);
				}
				selectMode=false;
				adapter.clearSelection();
				invalidateOptionsMenu();
				buildSysNotifyItem();
				DeviceListParser.copyList(notifyItems, messages, true);
				adapter.updateItems(messages);
				return true;

			// Both menu ids open the same prompt, prefilled from "saved_user_mail"; empty input
			// sends nothing.
			case R.id.maSendMessage:
			case R.id.maSendMessageText: {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.maEnterUUID);
				dialog.setMessage(R.string.maNewMessage);
				final EditText edit = new EditText(this);
				edit.setInputType(InputType.TYPE_CLASS_TEXT);
				edit.setLongClickable(false);
				edit.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				edit.setText(prefs.getString("saved_user_mail",""));
				dialog.setView(edit);
				
				dialog.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String s = edit.getText().toString();
						if(!s.equals("")) {
							try {
								final Intent sendIntent = new Intent(MessageActivity.this, SendMessageActivity.class);
								sendIntent.putExtra("user_id", s);
								sendIntent.putExtra("subj", getResources().getString(R.string.mpMessageToUser));
								sendIntent.putExtra("mode", 3);
								// Started as request 0, so an OK result refetches the dialogs.
								startActivityForResult(sendIntent, 0);
							} catch (Exception e){
								AppUtils.logMessage("MessageActivity","error send message to user");
							}
						}
						dialog.dismiss();
					}
				});
				dialog.setNegativeButton(R.string.dlgNegative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				try{
					dialog.show();
				} catch (Exception e){
					AppUtils.logMessage("MessageActivity","mailDialog failed");
				}
				return true;
			}
			case R.id.chatEmail: {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.rpFieldEmail);
				final EditText edit = new EditText(this);
				edit.setInputType(InputType.TYPE_CLASS_TEXT);
				edit.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// A non-empty entry overwrites "saved_user_mail"; empty input keeps the old value.
				edit.setText(prefs.getString("saved_user_mail",""));
				dialog.setView(edit);
				
				dialog.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String s = edit.getText().toString();
						if(!s.equals("")) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("saved_user_mail",s);
							editor.apply();
						}
						dialog.dismiss();
					}
				});
				dialog.setNegativeButton(R.string.dlgNegative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				try{
					dialog.show();
				} catch (Exception e){
					AppUtils.logMessage("MessageActivity","mailDialog failed");
				}
				return true;
			}
			case R.id.chatName: {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.rpFieldName);
				final EditText edit = new EditText(this);
				edit.setInputType(InputType.TYPE_CLASS_TEXT);
				edit.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// Same pattern as the email prompt, stored under "saved_user_name".
				edit.setText(prefs.getString("saved_user_name",""));
				dialog.setView(edit);
				
				dialog.setPositiveButton(R.string.btnOK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String s = edit.getText().toString();
						if(!s.equals("")) {
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("saved_user_name",s);
							editor.apply();
						}
						dialog.dismiss();
					}
				});
				dialog.setNegativeButton(R.string.dlgNegative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				try{
					dialog.show();
				} catch (Exception e){
					AppUtils.logMessage("MessageActivity","nameDialog failed");
				}
				return true;
			}
			case R.id.chatShow:
				// Unhides dialogs, then refetches so they reappear in the list.
				ChatHelper.clearHiddenDialogs(prefs);
				refreshMessages(false);
				return true;
			case R.id.chatAvatar: {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.chatAvatarTitle);
				dialog.setMessage(R.string.chatAvatarMessage);
				
				dialog.setPositiveButton(R.string.btnOKreal, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AppUtils.openGravatar(MessageActivity.this);
						dialog.dismiss();
					}
				});
				dialog.setNegativeButton(R.string.dlgNegative, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				});
				try{
					dialog.show();
				} catch (Exception e){
					AppUtils.logMessage("MessageActivity","avatarDialog failed");
				}
				return true;
			}
			default:
				return false;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// The tag is the button's navigation id, set in rebuildBottomBar.
		final int  navPos = (int) v.getTag();

		AppUtils.vibrateShort(this);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.replaceNavDialog);
		dialog.setSingleChoiceItems(R.array.replaceNavItems, -1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// Replaces every slot holding the long-pressed id with the chosen index; stored
				// [0, 2, 5], long-press 2 and pick 4 gives [0, 4, 5].
				List<Integer> s = MainActivity.loadNavItems(prefs);
				List<Integer> ns = new ArrayList<Integer>();
				for (int i : s){
					if (i == navPos) ns.add(which);
					else ns.add(i);
				}

				MainActivity.saveNavItems(prefs, ns);

				rebuildBottomBar();

				dialogInterface.dismiss();
			}
		});
		dialog.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				dialogInterface.dismiss();
			}
		});
		dialog.setCancelable(true);

		try{
			dialog.show();
		} catch (Exception e){
			AppUtils.logMessage("MessageActivity","error show map dialog");
			// false tells the view the long press was not handled when the dialog fails to show.
			return false;
		}
		return true;
	}

	private void rebuildBottomBar(){
		if (bottomBar!=null) {
			// Removes all buttons first so repeated rebuilds do not duplicate them; an empty nav
			// list hides the bar entirely.
			bottomBar.removeAllViews();
			final int CLR = AppUtils.getThemeColor(this, R.attr.secondary);

			List<Integer> list = MainActivity.loadNavItems(prefs);

			if (list.size() > 0) {
				bottomBar.setVisibility(View.VISIBLE);
			} else {
				bottomBar.setVisibility(View.GONE);
				return;
			}
			for (int li = 0; li < list.size(); li++) {
				// Ids 0–7 map to buttons; any other id adds nothing.
				final int navId = list.get(li);
				switch (navId) {
					case 0:
						LayoutInflater.from(this).inflate(R.layout.btn_all, bottomBar);
						// The button is looked up by id across the activity after inflating it
						// into the bar.
						TextView tv = (TextView) findViewById(R.id.nvAll);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opened from a notification or pin, there is no caller to return
								// to, so MainActivity is started with the chosen tab saved as
								// "last_tab"; otherwise the id is returned via setResult.
								if (fromOutside) {
									final Intent intent = new Intent(MessageActivity.this, MainActivity.class);
									intent.putExtra("pin_or_notify", "notify");
									prefs.edit().putInt("last_tab", navId).apply();
									startActivity(intent);
								} else {
									setResult(navId);
								}
								finish();
							}
						});
						tv.setTag(0);
						tv.setOnLongClickListener(this);
						MainActivity.tintCompoundDrawables(tv, CLR);
						break;
					case 1:
						LayoutInflater.from(this).inflate(R.layout.btn_my, bottomBar);
						tv = (TextView) findViewById(R.id.nvMy);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (fromOutside) {
									final Intent intent = new Intent(MessageActivity.this, MainActivity.class);
									intent.putExtra("pin_or_notify", "notify");
									prefs.edit().putInt("last_tab", navId).apply();
									startActivity(intent);
								} else {
									setResult(navId);
								}
								finish();
							}
						});
						tv.setTag(1);
						tv.setOnLongClickListener(this);
						MainActivity.tintCompoundDrawables(tv, CLR);
						break;
					case 2:
						LayoutInflater.from(this).inflate(R.layout.btn_fav, bottomBar);
						tv = (TextView) findViewById(R.id.nvFav);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (fromOutside) {
									final Intent intent = new Intent(MessageActivity.this, MainActivity.class);
									intent.putExtra("pin_or_notify", "notify");
									prefs.edit().putInt("last_tab", navId).apply();
									startActivity(intent);
								} else {
									setResult(navId);
								}
								finish();
							}
						});
						tv.setTag(2);
						tv.setOnLongClickListener(this);
						MainActivity.tintCompoundDrawables(tv, CLR);
						break;
					case 3:
						LayoutInflater.from(this).inflate(R.layout.btn_control, bottomBar);
						tv = (TextView) findViewById(R.id.nvControl);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (fromOutside) {
									final Intent intent = new Intent(MessageActivity.this, MainActivity.class);
									intent.putExtra("pin_or_notify", "notify");
									prefs.edit().putInt("last_tab", navId).apply();
									startActivity(intent);
								} else {
									setResult(navId);
								}
								finish();
							}
						});
						tv.setTag(3);
						tv.setOnLongClickListener(this);
						MainActivity.tintCompoundDrawables(tv, CLR);
						break;
					case 4:
						LayoutInflater.from(this).inflate(R.layout.btn_cam, bottomBar);
						tv = (TextView) findViewById(R.id.nvCam);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (fromOutside) {
									final Intent intent = new Intent(MessageActivity.this, MainActivity.class);
									intent.putExtra("pin_or_notify", "notify");
									prefs.edit().putInt("last_tab", navId).apply();
									startActivity(intent);
								} else {
									setResult(navId);
								}
								finish();
							}
						});
						tv.setTag(4);
						tv.setOnLongClickListener(this);
						MainActivity.tintCompoundDrawables(tv, CLR);
						break;
					case 5:
						// Id 5 is this screen, so it gets the accent tint and refreshes and
						// scrolls to the top instead of finishing.
						LayoutInflater.from(this).inflate(R.layout.btn_message, bottomBar);
						tv = (TextView) findViewById(R.id.nvMessage);
						tv.setTag(5);
						tv.setOnLongClickListener(this);
						MainActivity.tintCompoundDrawables(tv, AppUtils.getThemeColor(this,R.attr.clrAccent));
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								refreshMessages(false);
								if (adapter.getCount() > 0) listView.setSelection(0);
							}
						});
						break;
					case 6:
						LayoutInflater.from(this).inflate(R.layout.btn_trigger, bottomBar);
						tv = (TextView) findViewById(R.id.nvTrig);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (fromOutside) {
									final Intent intent = new Intent(MessageActivity.this, MainActivity.class);
									intent.putExtra("pin_or_notify", "notify");
									prefs.edit().putInt("last_tab", navId).apply();
									startActivity(intent);
								} else {
									setResult(navId);
								}
								finish();
							}
						});
						tv.setTag(6);
						tv.setOnLongClickListener(this);
						MainActivity.tintCompoundDrawables(tv, CLR);
						break;
					case 7:
						LayoutInflater.from(this).inflate(R.layout.btn_map, bottomBar);
						tv = (TextView) findViewById(R.id.nvMap);
						tv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Opens the map only when both Play services and the maps app are
								// present; otherwise offers the store page.
								if (AppUtils.isPlayServicesAvailable(MessageActivity.this) && MapsChecker.isGoogleMapInstalled(MessageActivity.this)) {
									final Intent intent = new Intent(MessageActivity.this, MapsActivity.class);
									startActivity(intent);
								} else {
									AlertDialog.Builder dialog = new AlertDialog.Builder(MessageActivity.this);
									dialog.setTitle(R.string.apAuthFailTitle);
									dialog.setMessage(R.string.mpNoGoogleMaps);
									dialog.setPositiveButton(R.string.Download, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent i = new Intent("android.intent.action.VIEW", Uri
													.parse("market://details?id=com.google.android.apps.maps"));
											startActivity(i);
										}
									});
									dialog.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									dialog.setCancelable(true);
									try {
										dialog.show();
									} catch (Exception e) {
										AppUtils.logMessage("MessageActivity", "error show map dialog");
									}
									// The bar is rebuilt after the dialog is shown, on the failure
									// path only.
									rebuildBottomBar();
								}
							}
						});
						tv.setTag(7);
						tv.setOnLongClickListener(this);
						MainActivity.tintCompoundDrawables(tv, CLR);
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Registered here and removed in onStop, so broadcasts are handled only while the screen
		// is visible; missed messages are fetched by the next refresh.
		if(newMessageReceiver !=null) {
			IntentFilter d=new IntentFilter();
			d.addAction("new_message_received");
			d.addAction("HttpMessageActivity");
			LocalBroadcastManager.getInstance(this).registerReceiver(newMessageReceiver,d);
		}

	}

	@Override
	protected void onStop() {
		if(newMessageReceiver !=null)		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(newMessageReceiver);
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// In mode 1 back first leaves select mode, then returns to the main list with a refetch;
		// it never closes the screen from mode 1.
		if (mode != 0) {
			if (selectMode) {
				selectMode = false;
				adapter.clearSelection();
			} else {

				showMainMode();
				refreshMessages(false);
			}
			invalidateOptionsMenu();
		} else {
			if(fromOutside){
				super.onBackPressed();
			} else {
				// RESULT_OK (-1) cannot clash with the bottom-bar ids 0–7 also returned by
				// setResult.
				setResult(RESULT_OK);
				finish();
			}
		}
	}
}
