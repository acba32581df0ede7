/*
 * Shows one notification message at a time (subject, body and time) and lets the user step through
 * a list with swipes or arrow menu items. Each message shown is marked read, and the current one
 * can be deleted. The list arrives as a JSON string in the "sl" extra, with a single fallback item
 * in "sli". The index and the last requested id are static, so they carry over between launches.
 * Swipes and menu arrows both go through previousNotify and nextNotify, which move the index,
 * rebuild the menu and refresh the views.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyViewActivity extends AppCompatActivity {
	/**
	 * Static, so the item and list outlive this activity instance. The fallback item is used only
	 * while the list is empty.
	 */
	private static DeviceItem notifyItem;
	private static List<DeviceItem> notifyList = new ArrayList<>();
	/**
	 * lastId holds the "id" extra seen last, and position is the index into notifyList shown now.
	 */
	private static int lastId = 0, position = 0;
	private GestureDetector gestureDetector;
	private TextView subjView, bodyView, timeView;
	
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleContextWrapper.wrap(newBase));
	}

	private final class FlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			boolean result;
			try {
				float diffY = e2.getY() - e1.getY();
				float diffX = e2.getX() - e1.getX();
				// Only mostly horizontal flings count, and both the distance and the horizontal
				// speed must exceed 150. A finger moving right (positive diffX) goes back, and
				// moving left goes forward.
				if (Math.abs(diffX) > Math.abs(diffY)) {
					if (Math.abs(diffX) > 150.0F && Math.abs(velocityX) > 150.0F) {
						if (diffX > 0) {
							showPrevious();
						} else {
							showNext();
						}
					}
				}
				// Reports the fling handled whenever no exception occurs, even when it was too
				// short to act on.
				result = true;
			} catch (Exception exception) {
				result = false;
				AppUtils.logMessage("NotifyViewActivity", "exception onFling");
			}
			return result;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true for the down event lets the detector keep the gesture and report the
			// fling later.
			return true;
		}
	}
	
	private void showPrevious() {
		previousNotify();
	}
	
	private void showNext() {
		nextNotify();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		AppUtils.applyTheme(this, false);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true); // set home arrow ||<
			AppUtils.applyToolbarColor(this, actionBar, null);
		}
		
		setContentView(R.layout.activity_notify_view);
		
		Bundle extras = getIntent().getExtras();
		LinearLayout vpNotifyLayout = (LinearLayout) findViewById(R.id.vpNotifyLayout);
		subjView = (TextView) findViewById(R.id.vpNotifySubj);
		bodyView = (TextView) findViewById(R.id.vpNotifyBody);
		timeView = (TextView) findViewById(R.id.vpNotifyTime);
		
		// we use gestures for moving forward and backward
		gestureDetector = new GestureDetector(this, new FlingListener());
		
		// The layout and the body text both feed the same detector, so a swipe over the text also
		// moves between messages.
		vpNotifyLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		bodyView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		
		if (extras != null) {
			if (extras.containsKey("sli")) {
				// filling object from intent
				try {
					notifyItem = DeviceListParser.fromJson(new JSONObject(extras.getString("sli")));
				} catch (JSONException e) {
					AppUtils.logMessage("NotifyViewActivity", "json error when get sli from extras");
				}
			}
			
			if (extras.containsKey("id")) {
				int nNotifyId = extras.getInt("id");
				// The id sets the starting position only when it differs from the id seen last.
				// For example, opening with id 2, swiping to 4 and relaunching with id 2 shows
				// index 4.
				if (nNotifyId != lastId) {
					lastId = nNotifyId;
					position = nNotifyId;
				}
			}
			
			notifyList.clear();
			// json string to the item list
			notifyList = DeviceListParser.listFromJson(extras.getString("sl", ""));
			// Clamps a stale position to the last index: position 7 with 5 items becomes 4. An
			// empty list leaves position alone and the fallback item is used.
			if (notifyList.size() > 0 && position >= notifyList.size()) {
				position = notifyList.size() - 1;
			}
			
			// set title to activity
			if (actionBar != null)
				actionBar.setTitle(R.string.nvaTitle);
			
			updateViews();
			
			// immediately mark current notify as read
			if (notifyList.size() == 0) {
				// With an empty list, the item parsed from "sli" is the one marked read.
				AppUtils.markNotifyItemRead(this, notifyItem);
			} else {
				AppUtils.markNotifyItemRead(this, notifyList.get(position));
			}

			// set listener for delete button
			Button vpBtnNotifyDelete = (Button) findViewById(R.id.vpBtnNotifyDelete);
			vpBtnNotifyDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Removes whichever message is on screen, then closes with RESULT_OK.
					if (notifyList.size() == 0) {
						AppUtils.removeNotifyItem(NotifyViewActivity.this, notifyItem);
					} else {
						AppUtils.removeNotifyItem(NotifyViewActivity.this, notifyList.get(position));
					}
					setResult(RESULT_OK);
					
					AppUtils.logMessage("NotifyViewActivity", "notify deleted");
					closeNotify();
				}
			});
		}

		// Runs whether or not extras were present.
		AppUtils.saveActiveTime(PreferenceManager.getDefaultSharedPreferences(this));
	}
	
	private void updateViews() {
		// The views are null until onCreate has looked them up; in that case nothing is shown and
		// a line is logged.
		if ((bodyView != null) && (subjView != null) && (timeView != null)) {
			if (notifyList.size() == 0) {
				bodyView.setText(notifyItem.body);
				subjView.setText(notifyItem.name);
				timeView.setText(notifyItem.address);
			} else {
				bodyView.setText(notifyList.get(position).body);
				subjView.setText(notifyList.get(position).name);
				timeView.setText(notifyList.get(position).address);
				// Because marking happens here, every message reached by swiping or arrows is
				// marked read as soon as it appears.
				AppUtils.markNotifyItemRead(this, notifyList.get(position));
			}
		} else {
			AppUtils.logMessage("NotifyViewActivity", "activity not ready");
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		updateMenu(menu);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		updateMenu(menu);
		return true;
	}
	
	/**
	 * Called from both create and prepare, so each invalidateOptionsMenu after a move rebuilds the
	 * arrows for the new position.
	 */
	private void updateMenu(Menu menu) {
		// show "Previous" and "Next" items only where there is a message to move to
		menu.clear();
		
		if (notifyList.size() != 0) {
			// With 3 messages, index 0 gets only the right arrow and index 2 only the left one.
			if (position != 0) {
				getMenuInflater().inflate(R.menu.notify_left, menu);
			}
			
			if (position < (notifyList.size() - 1)) {
				getMenuInflater().inflate(R.menu.notify_right, menu);
			}
		}
		AppUtils.tintMenuIcons(this, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
			case R.id.npRightArrow:
				nextNotify();
				return true;
			case R.id.npLeftArrow:
				previousNotify();
				return true;
			case android.R.id.home:
				closeNotify();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void previousNotify() {
		// Does nothing at the first message or with an empty list, and nextNotify likewise stops
		// at the last index.
		if ((notifyList.size() != 0) && (position > 0)) {
			AppUtils.logMessage("NotifyViewActivity", "previous notify");
			position--;
			invalidateOptionsMenu(); // recreate system menu
			updateViews(); // clear view and mark current as read
		}
	}
	
	private void nextNotify() {
		if ((notifyList.size() != 0) && (position < (notifyList.size() - 1))) {
			AppUtils.logMessage("NotifyViewActivity", "next notify");
			position++;
			invalidateOptionsMenu(); // recreate system menu
			updateViews(); // clear view and mark current as read
		}
	}
	
	/**
	 * Returns RESULT_OK whether or not anything was deleted.
	 */
	private void closeNotify() {
		setResult(RESULT_OK);
		AppUtils.logMessage("NotifyViewActivity", "NotifyActivity finish");
		finish();
	}
	
	@Override
	public void onBackPressed() {
		closeNotify();
		super.onBackPressed();
	}
}
