/*
 * Shows the help book: an index of topics from the server, a debounced text search over that
 * index, and the HTML body of one chosen topic. Requests go out through InfoHelper.requestHelp,
 * and replies come back as local broadcasts with action "HelpActivity". onResponse parses each
 * reply, clears the loading flag and calls refreshView. Screen state lives in static fields, so
 * the topic list, the stored book of fetched topics and the open topic outlive activity
 * recreation; an empty topicId means the index is shown. Fetched topics are stored with
 * InfoHelper.saveHelpBook, and the index is also written to preferences so a failed index request
 * can fall back to it.
 */
package com.velberex.narodmon;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HelpActivity extends AppCompatActivity {
	/**
	 * Topics whose bodies have been fetched. They are loaded from the saved book and pruned to
	 * those still in the server index; an item click looks a topic up here by code before asking
	 * the server.
	 */
	private static final List<RemoteMessage> indexTopics = new ArrayList<>();
	/**
	 * Index entries from the last index reply, or from preferences after a failed index request.
	 * This is the list shown when no search is active, and an empty list makes loadIndex request
	 * the index again.
	 */
	private static final List<RemoteMessage> topicList = new ArrayList<>();
	/**
	 * Filtered copy of topicList, shown only while seeking is set and the search box is not empty.
	 */
	private static final List<RemoteMessage> searchResults = new ArrayList<>();

	/**
	 * Key of the open topic, taken from its title; an empty string means the index is shown. It is
	 * saved across recreation under "topic".
	 */
	private static String topicId = "";
	private static RemoteMessage currentTopic = new RemoteMessage();
	/**
	 * Set when a request is sent and cleared only in onResponse; while it is set, refreshView
	 * shows the wait snackbar and changes nothing else on screen.
	 */
	private static boolean loading = false;
	/**
	 * True while the search bar is in use; together with a non-empty search box it switches both
	 * the adapter and the click handler to searchResults.
	 */
	private static boolean seeking = false;
	/**
	 * Asks refreshView to scroll the topic back to the top once, after a new topic is chosen.
	 */
	private static boolean scrollPending = false;

	private BroadcastReceiver receiver;
	private SharedPreferences prefs;

	private TextView titleView;
	private TextView bodyView;
	private ScrollView topicScroll;
	private ListView listView;
	private LinearLayout indexLayout;
	private LinearLayout searchBar;
	private EditText searchInput;
	private ImageButton searchButton;
	private RelativeLayout rootLayout;
	private HelpAdapter adapter;

	/**
	 * Code of the topic being fetched; onResponse copies it into the reply's action field so the
	 * stored topic can later be found by code.
	 */
	private String pendingTopicId = "";
	private Snackbar waitSnackbar;
	private CountDownTimer searchTimer;

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.applyTheme(this, false);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(getResources().getString(R.string.hlpTitle));
			AppUtils.applyToolbarColor(this, actionBar, null);
		}
		setContentView(R.layout.activity_help);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		titleView = findViewById(R.id.hlpTitle);
		bodyView = findViewById(R.id.hlpText);
		rootLayout = findViewById(R.id.hlpRoot);
		topicScroll = findViewById(R.id.hlpTopic);
		listView = findViewById(R.id.hlpList);
		indexLayout = findViewById(R.id.hlpIndex);
		searchBar = findViewById(R.id.hlpSearchBar);
		searchInput = findViewById(R.id.hlpSearchInput);
		searchButton = findViewById(R.id.hlpSearchButton);
		adapter = new HelpAdapter();
		listView.setAdapter(adapter);

		// Each compound drawable is mutated before tinting so the color filter is not shared with
		// other views that use the same drawable resource.
		for (Drawable d : searchInput.getCompoundDrawables())
			if (d != null) {
				d.mutate();
				d.setColorFilter(AppUtils.getThemeColor(this, R.attr.chart_axis), PorterDuff.Mode.SRC_ATOP);
			}

		// Created once and shown or dismissed by refreshView according to loading.
		waitSnackbar = Snackbar.make(rootLayout, R.string.hlpWait, Snackbar.LENGTH_INDEFINITE);

		// Each reply is read from the "extra_result" extra, wrapped in a ServerMessage and handed
		// to onResponse; intents with no action are ignored.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();
				if (action == null)
					return;
				if (action.equals("HelpActivity")) {
					onResponse(new ServerMessage(intent.getStringExtra("extra_result")));
				}
			}
		};
		final IntentFilter f = new IntentFilter();
		f.addAction("HelpActivity");
		LocalBroadcastManager.getInstance(this).registerReceiver(receiver, f);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.hideKeyboard(HelpActivity.this);
				seeking = true;
				runSearch();
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Same rule as HelpAdapter for choosing the list, so the clicked position indexes
				// the list that is on screen.
				RemoteMessage m = seeking && !searchInput.getText().toString().equals("") ? searchResults.get(position) : topicList.get(position);
				String t = m.title;
				// A topic already in indexTopics opens at once; otherwise the server is asked by
				// title, and topicId is set only when the reply arrives.
				RemoteMessage es = InfoHelper.findByCode(indexTopics, m.action);
				if (es == null) {
					pendingTopicId = m.action;
					InfoHelper.requestHelp(HelpActivity.this, t);
					loading = true;
				} else {
					currentTopic = es;
					topicId = es.title;
				}
				scrollPending = true;
				AppUtils.hideKeyboard(HelpActivity.this);
				refreshView();
			}
		});
		// A single 500 ms period with empty ticks acts as a debounce: each edit restarts it, so
		// the search runs only once typing pauses for half a second.
		searchTimer = new CountDownTimer(500, 500) {
			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {
				HelpActivity.seeking = true;
				runSearch();
			}
		};
		searchInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter only hides the keyboard; searching is left to the timer and the search
				// button.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					AppUtils.hideKeyboard(HelpActivity.this);
					return true;
				}
				return false;
			}
		});
		searchInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				// Clearing the box starts no search, but with empty input the adapter falls back
				// to topicList anyway.
				if (s.toString().length() > 0) {
					searchTimer.cancel();
					searchTimer.start();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
			                          int before, int count) {
			}
		});
		searchInput.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A release whose screen X is within the right drawable's width of the field's
				// right edge clears the text. With getRight at 1000 and a 48-wide icon the
				// threshold is 952, so a tap at 960 clears and one at 900 does not.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					float defDrawablePosition = searchInput.getRight() - searchInput.getCompoundDrawables()[2].getBounds().width();
					if (event.getRawX() >= defDrawablePosition) {
						searchInput.setText("");
						return true;
					}
					return false;
				}
				return false;
			}
		});
		AppUtils.hideKeyboard(this);
		// After recreation the open topic, search mode and search text come back from the bundle.
		// Setting the text fires the watcher, so a non-empty query is searched again once the
		// timer ends.
		if (savedInstanceState != null) {
			topicId = savedInstanceState.getString("topic", "");
			seeking = savedInstanceState.getBoolean("isSeek", false);
			searchInput.setText(savedInstanceState.getString("input", ""));
		} else {
			resetSearch();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Leaves search mode: stops a pending timed search, empties the results and the box, and hides
	 * the bar. Emptying the box does not restart the timer, because the watcher ignores empty
	 * text.
	 */
	private void resetSearch() {
		seeking = false;
		searchTimer.cancel();
		searchResults.clear();
		searchInput.setText("");
		AppUtils.hideKeyboard(this);
		searchBar.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so data that is still missing is fetched when the screen is shown
		// again.
		loadIndex();
	}

	/**
	 * Filters topicList by the box text through InfoHelper.searchTopics; with an empty box the
	 * results are the whole list.
	 */
	private void runSearch() {
		final String s = searchInput.getText().toString();
		searchResults.clear();
		if (s.length() > 0) {
			searchResults.addAll(InfoHelper.searchTopics(topicList, s, false));
		} else {
			searchResults.addAll(topicList);
		}
		adapter.notifyDataSetChanged();
		refreshView();
	}

	private void loadIndex() {
		// An empty topicList means no index has arrived yet or it was cleared on exit, so the
		// index is requested with an empty topic.
		if (topicList.size() == 0) {
			InfoHelper.requestHelp(HelpActivity.this, "");
			loading = true;
		}
		if (indexTopics.size() == 0) {
			// The stored book is read from storage only while indexTopics is empty.
			indexTopics.addAll(InfoHelper.loadHelpBook(HelpActivity.this));
		}
		// An open topic with no cached content is fetched again. A topic missing from the book
		// gets an empty placeholder that the reply fills.
		if (!topicId.isEmpty()) {
			currentTopic = InfoHelper.findByKey(indexTopics, topicId);
			if (currentTopic == null || !currentTopic.hasContent()) {
				if (currentTopic == null)
					currentTopic = new RemoteMessage();
				InfoHelper.requestHelp(HelpActivity.this, topicId);
				loading = true;
			}
		}
		refreshView();
	}

	/**
	 * Makes the views match the static state; invalidating the options menu first lets the search
	 * item follow topicId.
	 */
	private void refreshView() {
		invalidateOptionsMenu();
		if (loading) {
			waitSnackbar.show();
			return;
		}
		waitSnackbar.dismiss();
		// Index mode: the search bar is visible only while seeking.
		if (topicId.isEmpty()) {
			indexLayout.setVisibility(View.VISIBLE);
			topicScroll.setVisibility(View.GONE);
			if (seeking) {
				searchBar.setVisibility(View.VISIBLE);
			} else {
				searchBar.setVisibility(View.GONE);
			}
		} else {
			indexLayout.setVisibility(View.GONE);
			topicScroll.setVisibility(View.VISIBLE);
			// Topic mode: the subtitle is the heading, and the url field holds the HTML body taken
			// from the reply's "body" value.
			titleView.setText(currentTopic.subtitle);
			// FROM_HTML_MODE_COMPACT exists from API 24; older versions use the one-argument form.
			if (Build.VERSION.SDK_INT >= 24)
				bodyView.setText(Html.fromHtml(currentTopic.url, Html.FROM_HTML_MODE_COMPACT));
			else
				bodyView.setText(Html.fromHtml(currentTopic.url));
			// The link movement method makes links in the body clickable.
			bodyView.setMovementMethod(LinkMovementMethod.getInstance());
			if (scrollPending) {
				scrollPending = false;
				topicScroll.smoothScrollTo(0, 0);
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Static fields are lost if the process dies, so the open topic, search mode and search
		// text are also kept in the bundle.
		outState.putString("topic", topicId);
		outState.putBoolean("isSeek", seeking);
		outState.putString("input", searchInput.getText().toString());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			// Refresh re-requests the open topic, or the index when topicId is empty.
			// pendingTopicId is set to the topic's code so the reply keeps it.
			case R.id.btnRefresh:
				if (!topicId.isEmpty())
					pendingTopicId = currentTopic.action;
				InfoHelper.requestHelp(HelpActivity.this, topicId);
				loading = true;
				resetSearch();
				refreshView();
				return true;
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.hlpSearch:
				toggleSearchBar();
				AppUtils.hideKeyboard(this);
				return true;
		}
		return false;
	}

	private void toggleSearchBar() {
		// Opening the bar turns seeking on and, after 200 ms, sends a synthetic touch down and up
		// to the field; closing it goes through resetSearch.
		if ((searchBar.getVisibility() == View.GONE)) {
			seeking = true;
			searchInput.postDelayed(new Runnable() {
				@Override
				public void run() {
					// it's crutch
					searchInput.dispatchTouchEvent(MotionEvent.obtain(
							SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
							MotionEvent.ACTION_DOWN, 0, 0, 0));
					searchInput.dispatchTouchEvent(MotionEvent.obtain(
							SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
							MotionEvent.ACTION_UP, 0, 0, 0));
				}
			}, 200);
		} else {
			resetSearch();
		}
		refreshView();
	}

	@Override
	public void onBackPressed() {
		// Back steps out one level at a time: from a topic to the index, then out of search, then
		// a visible bar is hidden. Only then does the activity close, clearing both static lists
		// so the next visit loads them again.
		if (topicId.isEmpty()) {
			if (seeking) {
				resetSearch();
				refreshView();
			} else {
				if (searchBar.getVisibility() == View.VISIBLE) {
					searchBar.setVisibility(View.GONE);
					refreshView();
				} else {
					indexTopics.clear();
					topicList.clear();
					super.onBackPressed();
				}
			}
		} else {
			topicId = "";
			currentTopic = new RemoteMessage();
			refreshView();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		addMenuItems(menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		addMenuItems(menu);
		return true;
	}

	/**
	 * The menu is rebuilt from scratch each time; the search item is offered only in the index
	 * view.
	 */
	private void addMenuItems(Menu menu) {
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_refresh, menu);
		if ("".equals(topicId)) {
			getMenuInflater().inflate(R.menu.menu_search, menu);
		}
	}

	/**
	 * Result type 28 carries help data and type 0 an error; any other type only reaches the final
	 * refresh.
	 */
	private void onResponse(final ServerMessage answer) {
		switch (answer.resultType) {
			case 28:
				try {
					JSONObject answerJObj = new JSONObject(answer.answer);
					JSONArray data = answerJObj.getJSONArray("topics");
					if (data.length() > 0) {
						// An empty answer.topic marks an index reply; otherwise the first array
						// element is the requested topic.
						if (answer.topic.isEmpty()) {
							topicList.clear();
							// Each entry keeps the server topic as both title and imageUrl, its
							// heading as subtitle and its body as action. An entry is kept only if
							// hasContent returns true.
							for (int c = 0; c < data.length(); c++) {
								RemoteMessage m = new RemoteMessage();
								m.subtitle = data.getJSONObject(c).optString("title");
								m.imageUrl = data.getJSONObject(c).optString("topic");
								m.title = data.getJSONObject(c).optString("topic");
								m.action = data.getJSONObject(c).optString("body");
								// Any index reply with at least one entry sends the screen back to
								// the index.
								topicId = "";
								if (m.hasContent()) {
									topicList.add(m);
								}
							}
							// The index is serialized under "help_book_index" in preferences; the
							// error branch rebuilds topicList from preferences through
							// InfoHelper.loadIndex.
							JSONArray topicIndex = new JSONArray();
							for (RemoteMessage m : topicList) {
								JSONObject tim = m.toJson();
								if (tim != null) {
									topicIndex.put(tim);
								}
							}
							// Stored topics whose title matches no index entry's topic are
							// dropped, and the book is saved. Nothing is pruned while either list
							// is empty.
							if (topicList.size() > 0 && indexTopics.size() > 0) {
								List<RemoteMessage> srcBook = new ArrayList<>();
								for (RemoteMessage cm : indexTopics) {
									for (RemoteMessage tm : topicList) {
										if (tm.imageUrl.equals(cm.title)) {
											srcBook.add(cm);
											break;
										}
									}
								}
								indexTopics.clear();
								indexTopics.addAll(srcBook);
								InfoHelper.saveHelpBook(this, indexTopics);
							}
							prefs.edit().putString("help_book_index", topicIndex.toString()).apply();
						} else {
							// The reply's fields fill currentTopic, topicId switches to the
							// returned topic, and the topic is upserted into the book, which is
							// then saved.
							JSONObject elemJObj = data.getJSONObject(0);
							currentTopic.subtitle = elemJObj.optString("title", "");
							currentTopic.url = elemJObj.optString("body", "");
							currentTopic.title = elemJObj.optString("topic", "");
							currentTopic.action = pendingTopicId;
							topicId = currentTopic.title;
							InfoHelper.upsertTopic(indexTopics, currentTopic);
							InfoHelper.saveHelpBook(this, indexTopics);
						}
					}
				} catch (Exception e) {
					AppUtils.logMessage("HelpActivity", "error in proc wfGetHelp");
				}
				break;
			case 0:
				// On an error, an index request with nothing loaded falls back to the index saved
				// in preferences, and a topic request opens the stored copy if indexTopics has
				// one.
				if (answer.topic.equals("") && topicList.size() == 0) {
					topicList.addAll(InfoHelper.loadIndex(prefs));
				}
				if (!answer.topic.equals("")) {
					RemoteMessage es = InfoHelper.findByKey(indexTopics, answer.topic);
					if (es != null) {
						currentTopic = es;
						topicId = es.title;
					}
				}
				// The server's error text, when present, follows the generic loading-error message
				// in the toast.
				if (!answer.error.isEmpty())
					AppUtils.showToast(this, getResources().getString(R.string.hlpErrorLoading) + ": " + answer.error);
				else
					AppUtils.showToast(this, getResources().getString(R.string.hlpErrorLoading));
				break;
		}
		// Loading is cleared after every reply, whatever its type, so the following refresh
		// dismisses the wait snackbar.
		adapter.notifyDataSetChanged();
		loading = false;
		refreshView();
	}

	/**
	 * Registered in onCreate and removed in onDestroy, so replies that arrive while stopped are
	 * still handled here.
	 */
	@Override
	protected void onDestroy() {
		if (receiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Cancelling the timer keeps a pending search from running after the activity stops.
		searchTimer.cancel();
		super.onStop();
	}

	/**
	 * Index list adapter. It ignores the ArrayAdapter's own storage and reads the static lists
	 * directly, choosing between them by seeking and the box text.
	 */
	class HelpAdapter extends ArrayAdapter<RemoteMessage> {
		final LayoutInflater inflater;

		HelpAdapter() {
			super(HelpActivity.this, R.layout.help_index_item);
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if (seeking && !searchInput.getText().toString().equals("")) {
				return searchResults.size();
			} else {
				return topicList.size();
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (inflater != null) {
				ViewHolder holder;
				// Rows are recycled with a ViewHolder, so findViewById runs once per row view
				// rather than once per bind.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.help_index_item, parent, false);
					holder = new ViewHolder();
					holder.titleView = convertView.findViewById(R.id.hiText);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}
				if (seeking && !searchInput.getText().toString().equals("")) {
					holder.titleView.setText(searchResults.get(position).subtitle);
				} else {
					holder.titleView.setText(topicList.get(position).subtitle);
				}
			}
			return convertView;
		}

		class ViewHolder {
			private TextView titleView;
		}
	}
}
