/*
 * Binds a list of DeviceItem rows to one of three row layouts picked by itemType: webcam rows (1),
 * notification rows (2), and a general sensor/command row for every other type. The constructor,
 * reloadSettings and updateItems each read display settings from the default SharedPreferences,
 * including language-based time formats, rounding, alert and favorite ids, icon and device-name
 * flags and screen orientation, and then reload the webcam cache. getView reuses recycled views
 * through holder objects kept as view tags, and loads webcam images with Picasso. A webcam image
 * is invalidated when its camera reports a new time. Webcam last-seen times live in an in-memory
 * list, which a timer writes to preferences as JSON five seconds after the latest change, and only
 * in list mode 1.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getCount and getView work from the adapter's own items copy, not from the list handed to the
 * ArrayAdapter constructor, so only updateItems changes what is shown.
 */
class MainListAdapter extends ArrayAdapter<DeviceItem> implements OnClickListener {
	private final LayoutInflater inflater;
    private final Context context;
	/**
	 * Only value 1 lets loadCamCache and saveCamCache read or write the preference-stored webcam
	 * cache.
	 */
	private int listMode;
	/**
	 * Turned on by toggleSelection and off by clearSelection; while on, default rows show a
	 * checkbox wired to onClick.
	 */
	private boolean selectionMode;
	/**
	 * Used only for itemType 0 rows that are not stale, to color them by their liked value.
	 */
	private boolean showTrend;
	private boolean showIcons;
	private boolean showDevNames;
	private final String kilometerUnit;
    private String language;
	/**
	 * Rounding setting passed as a string to formatRoundedValue; defaults to "4".
	 */
	private String roundValue;
	private List<DeviceItem> items;
	/**
	 * Checked with a linear scan in containsId for itemType 0 rows only.
	 */
	private List<Integer> alertIds;
	private List<Integer> favoriteIds;
	private final SharedPreferences prefs;
	private final int timeoutColor;
	private final int goodColor;
	private final int badColor;
	private String timeFormat;
	private String dateTimeFormat;
	private final com.squareup.picasso.Picasso picasso;
	/**
	 * Built lazily by loadIcons together with downloadIcon, so rendering happens once and only if
	 * a webcam row is bound.
	 */
	private BitmapDrawable errorIcon;
	private final com.squareup.picasso.Transformation iconTransform;
	private BitmapDrawable downloadIcon;
	private FavoriteListener favoriteListener;
    private boolean iconsLoaded;
    /**
     * Captured when settings are (re)loaded; landscape enables the divider on even webcam
     * positions.
     */
    private int orientation;
	/**
	 * Pairs of station id and last image time; lookups are linear through findCamIndex.
	 */
	private List<CamCacheEntry> camCache = new ArrayList<>();
	private final CountDownTimer camTimer;
	private final Resources resources;

    MainListAdapter(Context ctx, List<DeviceItem> t, int lMode) {
		super(ctx, R.layout.main_list, t);
        context = ctx;
		items = new ArrayList<>();
		// Copies the element references so later clear and addAll calls change only the adapter's
		// list, not the caller's.
		items.addAll(t);
        listMode = lMode;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        selectionMode = false;
        showTrend = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        language = AppUtils.getAppLanguage(context);
		timeoutColor = AppUtils.getThemeColor(context, R.attr.timeout_item);
		// The themed getColor overload needs API 23, which is the first level above LOLLIPOP_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
    	    goodColor = context.getResources().getColor(R.color.good_color,context.getTheme());
    	    badColor = context.getResources().getColor(R.color.bad_color,context.getTheme());
		} else {
    	    goodColor = context.getResources().getColor(R.color.good_color);
    	    badColor = context.getResources().getColor(R.color.bad_color);
		}
		
		kilometerUnit = context.getResources().getString(R.string.kilometer);
		showIcons = prefs.getBoolean("show_icons", false);
		roundValue = prefs.getString("round_value_list", "4");
		showDevNames = prefs.getBoolean("show_dev_names", false);
		picasso = com.squareup.picasso.Picasso.get();
        resources = ctx.getResources();
        iconsLoaded = false;
		iconTransform = new Crop16x9Transformation();

		// Russian and Ukrainian use 24-hour formats; any other language gets 12-hour formats with
		// AM/PM and month-first dates.
		if(language.equals("ru") || language.equals("uk")){
			timeFormat = "HH:mm"; dateTimeFormat = "dd.MM HH:mm";
		} else {
			timeFormat = "h:mm a"; dateTimeFormat = "MM/dd h:mm a";
		}
        alertIds = AlertHelper.getAlertSensorIds(prefs);
        favoriteIds = AppUtils.getFavorites(prefs);
		orientation = resources.getConfiguration().orientation;

		// Must run after listMode and prefs are assigned, because it reads both.
		loadCamCache();

		// Persists the webcam cache a few seconds after its last change
		camTimer = new CountDownTimer(5000, 5000) {
			// Interval equals the duration, so ticks do no work and only onFinish matters.
			public void onTick(long millisUntilFinished) { }
			public void onFinish() {
				saveCamCache();
			}
		};

	}
	@Override
	public void onClick(View v) {
		// Only default-row checkboxes get an Integer tag (their position) and this listener, and
		// the selectionMode check ignores clicks once selection has been cleared.
		if (v.getTag() instanceof Integer && selectionMode){
			toggleSelection((int) v.getTag());
		}
	}
	/**
	 * Renders the error and placeholder drawables on first use; the iconsLoaded flag keeps later
	 * binds from decoding and drawing the bitmaps again.
	 */
	private void loadIcons() {
        if (!iconsLoaded) {
            Paint ip = new Paint();
            ip.setColor(Color.WHITE);
            errorIcon=new BitmapDrawable(context.getResources(), renderIcon(context, R.drawable.ic_error_outline, ip));
            downloadIcon=new BitmapDrawable(context.getResources(), renderIcon(context, R.drawable.ic_file_download, ip));
            iconsLoaded=true;
        }
	}
	void setFavoriteListener(FavoriteListener listener) {
		this.favoriteListener = listener;
	}

	private boolean containsId(List<Integer> list, int id){
	    for (int n : list){
	        if (n == id) return true;
	    }
	    return false;
	}
	@Override
	public int getCount() {
		return this.items.size();
	}
	@Override
	public long getItemId(int item) {
		return item;
	}
	@Override
	public int getItemViewType(int item) {
	    if (items != null && items.size() > 0) 
	    	return this.items.get(item).itemType;
	    else return 0;
    }
    /**
     * Empties items as well as rereading settings, so the list shows nothing until updateItems
     * supplies new rows.
     */
    void reloadSettings() {
        if (items == null) {
            items = new ArrayList<>();
        }
        items.clear();
        language = AppUtils.getAppLanguage(context);
        roundValue = prefs.getString("round_value_list", "4");
        if(language.equals("ru") || language.equals("uk")){
            timeFormat = "HH:mm"; dateTimeFormat = "dd.MM HH:mm";
        } else {
            timeFormat = "h:mm a"; dateTimeFormat = "MM/dd h:mm a";
        }
        alertIds = AlertHelper.getAlertSensorIds(prefs);
        favoriteIds = AppUtils.getFavorites(prefs);
        showIcons = prefs.getBoolean("show_icons", false);
        showDevNames = prefs.getBoolean("show_dev_names", false);
        orientation = resources.getConfiguration().orientation;
        loadCamCache();
        notifyDataSetChanged();
    }
    /**
     * listMode is set before loadCamCache, so the cache is reloaded only when the new mode is 1;
     * in other modes the in-memory cache is left as it was. A null list yields an empty adapter.
     */
    void updateItems(List<DeviceItem> t, int lMode) {
        if (items == null) {
            items = new ArrayList<>();
        }
        listMode = lMode;
        items.clear();
        if (t != null) {
            items.addAll(t);
        } else {
            items.clear();
        }
        language = AppUtils.getAppLanguage(context);
        roundValue = prefs.getString("round_value_list", "4");
        if(language.equals("ru") || language.equals("uk")){
            timeFormat = "HH:mm"; dateTimeFormat = "dd.MM HH:mm";
        } else {
            timeFormat = "h:mm a"; dateTimeFormat = "MM/dd h:mm a";
        }
        alertIds = AlertHelper.getAlertSensorIds(prefs);
        favoriteIds = AppUtils.getFavorites(prefs);
        showIcons = prefs.getBoolean("show_icons", false);
        showDevNames = prefs.getBoolean("show_dev_names", false);
        orientation = resources.getConfiguration().orientation;
        loadCamCache();
        notifyDataSetChanged();
    }
	private void toggleSelection(int pos) {
		// An out-of-range position toggles nothing but still turns selection mode on and
		// refreshes, which shows the checkboxes.
		if (pos < items.size() && pos >= 0) items.get(pos).checked = !items.get(pos).checked;
		selectionMode = true;
		this.notifyDataSetChanged();
	}
	void clearSelection() {
		// Does nothing when selection mode is already off, so checked flags set earlier are
		// cleared only while the mode is on.
		if (selectionMode){
			selectionMode = false;
			for (DeviceItem i: items) {
				i.checked = false;
			}
			this.notifyDataSetChanged();
		}
	}
	void setShowTrend(boolean b) {
		// Does not notify; the new value takes effect on the next bind.
		showTrend = b;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        if(position == items.size()) {
            AppUtils.logMessage("MyListAdapter","position out of size!");
        }
		final DeviceItem item = items.get(position);
		// Null name and address become empty strings so the concatenations and isEmpty calls below
		// work on every row.
		if (item.name == null) item.name = "";
		if (item.address == null) item.address = "";
		// Seconds since the epoch, the same unit as item.time in the age checks below.
		long curTime = System.currentTimeMillis()/1000;

		// With no inflater the passed convertView is returned unchanged.
		if (inflater != null) {
			switch (item.itemType) {
                case 1:
                	final WebcamViewHolder cHolder;
                    // A recycled view may come from another layout, so it is reused only when its
                    // tag holds the matching holder type.
                    if (convertView==null || !(convertView.getTag() instanceof WebcamViewHolder)) {
                        convertView = inflater.inflate(R.layout.main_list_webcams, parent, false);

                        cHolder = new WebcamViewHolder();
                        cHolder.image = (ImageView) convertView.findViewById(R.id.ilCamImage);
                        cHolder.name = (TextView) convertView.findViewById(R.id.ilCamName);
                        cHolder.time = (TextView) convertView.findViewById(R.id.ilCamTime);
                        cHolder.favIcon = (ImageView) convertView.findViewById(R.id.ilFavIcon);
                        cHolder.divider = convertView.findViewById(R.id.ilDiv);
						cHolder.likeIcon = (ImageView) convertView.findViewById(R.id.ilLikeIcon);
                        convertView.setTag(cHolder);

                    } else {
                        cHolder = (WebcamViewHolder) convertView.getTag();
                    }

					// Must run before the Picasso calls, which use errorIcon and downloadIcon.
					loadIcons();

					try {
						// A true result means the camera is new or its time changed, so Picasso's
						// cached image for the same path is dropped and refetched. Cameras with
						// mine 2 or more always return true, so their images are invalidated on
						// every bind.
						if(updateCamCache(item)){
							picasso.invalidate(item.image);
						}
						// Rows with mine below 2 show the like toggle and use request tag 1; the
						// others use tag 3 and hide it.
						if (item.mine < 2) {
                            cHolder.likeIcon.setVisibility(View.VISIBLE);
							picasso.load(item.image).error(errorIcon).placeholder(downloadIcon).transform(iconTransform).tag(1).into(cHolder.image);
							// Like state and the favorite action both use the negated itemId, for
							// example itemId 57 is passed as -57 with list type 1.
							if (LikeHelper.isLiked(prefs,-item.itemId)) cHolder.likeIcon.setImageResource(R.drawable.ic_favorite_white_24dp);
							else cHolder.likeIcon.setImageResource(R.drawable.ic_favorite_border_white_24dp);
							if (favoriteListener != null) {
								cHolder.likeIcon.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										AppUtils.vibrateShort(context);
										favoriteListener.onFavoriteAction(1, -item.itemId);
									}
								});
							}

						} else {
							picasso.load(item.image).error(errorIcon).placeholder(downloadIcon).transform(iconTransform).tag(3).into(cHolder.image);
                            cHolder.likeIcon.setVisibility(View.GONE);
						}
					} catch(Exception e) {
						// Any exception from the image request is only logged; the rest of the row
						// is still filled in.
						AppUtils.logMessage("listAdapter","error then download image");
					}
					// When show_dist is on (its default), the name is followed by "; " and the
					// distance formatted with the kilometer unit.
					if(prefs.getBoolean("show_dist", true)) {
						String tempName = item.name + "; " + AppUtils.formatValueWithUnit(kilometerUnit, item.distance);
							cHolder.name.setText(tempName);
					} else {
						cHolder.name.setText(item.name);
					}
					// Rows with mine 2 show the current time instead of the item's time.
					if (item.mine != 2) {
						cHolder.time.setText(AppUtils.formatTimestamp(item.time, timeFormat));
					}
					else {
						cHolder.time.setText(AppUtils.formatTimestamp(System.currentTimeMillis() / 1000, timeFormat));
					}
					// Outside portrait, only even positions show the divider, for example
					// positions 0, 2 and 4.
					if (position%2 == 0 && orientation != Configuration.ORIENTATION_PORTRAIT) {
						cHolder.divider.setVisibility(View.VISIBLE);
					} else {
						cHolder.divider.setVisibility(View.GONE);
					}
					if (item.favorite == 1) cHolder.favIcon.setVisibility(View.VISIBLE);
					else cHolder.favIcon.setVisibility(View.GONE);

					break;
			    case 2:
			    	final NotifyViewHolder nHolder;
			        if (convertView==null || !(convertView.getTag() instanceof  NotifyViewHolder)) {
			            convertView = inflater.inflate(R.layout.main_list_notify, parent, false);
		
			            nHolder = new NotifyViewHolder();
			            nHolder.name = (TextView) convertView.findViewById(R.id.idName);
			            nHolder.address = (TextView) convertView.findViewById(R.id.idAddress);
			            nHolder.image = (ImageView) convertView.findViewById(R.id.idImageMy);
			            nHolder.summary = (TextView) convertView.findViewById(R.id.idSummary);
			            convertView.setTag(nHolder);
		
			        } else {
			            nHolder = (NotifyViewHolder) convertView.getTag();
			        }
			        
			        nHolder.name.setText(item.name);
			        if(prefs.getBoolean("show_dist", true)) {
			        	String tempName = item.address+"; " + AppUtils.formatValueWithUnit(kilometerUnit, item.distance);
			        	nHolder.address.setText(tempName);
			        } else {
			        	nHolder.address.setText(item.address);
			        }
			        // Summary is the localized owner label, a space, then the owner value.
			        String newSummary = context.getResources().getString(R.string.stOwner) + " " + item.owner;
			        nHolder.summary.setText(newSummary);
			        // A positive mine value shows the marker image.
			        if (item.mine>0) nHolder.image.setVisibility(View.VISIBLE);
			        else nHolder.image.setVisibility(View.GONE);

					break;
			    default:
			    	// Handles itemType 0, itemType 4 and every other type that is not 1 or 2.
			    	final ItemViewHolder vHolder;
			        if (convertView==null || !(convertView.getTag() instanceof ItemViewHolder)) {
			            convertView = inflater.inflate(R.layout.main_list, parent, false);

			            vHolder = new ItemViewHolder();
			            vHolder.address = (TextView) convertView.findViewById(R.id.idAddress);
			            vHolder.image = (ImageView) convertView.findViewById(R.id.mpImageMy);
			            vHolder.name = (TextView) convertView.findViewById(R.id.idName);
			            vHolder.value = (TextView) convertView.findViewById(R.id.idValue);
			            vHolder.itemLayout = (LinearLayout) convertView.findViewById(R.id.idItem);
			            vHolder.iconLayout = (LinearLayout) convertView.findViewById(R.id.idIconLayout);
			            vHolder.favIcon = (ImageView) convertView.findViewById(R.id.idFavIcon);
			            vHolder.sensorIcon = (ImageView) convertView.findViewById(R.id.idSensorIcon);
			            vHolder.devName = (TextView) convertView.findViewById(R.id.idDevName);
			            vHolder.alertIcon = (ImageView) convertView.findViewById(R.id.idAlertIcon);
			            vHolder.itemTime = (TextView) convertView.findViewById(R.id.idItemTime);
			            vHolder.checkBox = (CheckBox) convertView.findViewById(R.id.idCheckItem);
			            vHolder.divider = convertView.findViewById(R.id.idDiv);
			            convertView.setTag(vHolder);
		
			        } else {
			            vHolder = (ItemViewHolder) convertView.getTag();
			        }

					// Width and height are reset on each bind because command rows with deviceId 1
					// stretch the value to match the parent; a recycled view would otherwise keep
					// that size.
					ViewGroup.LayoutParams lp = vHolder.value.getLayoutParams();

					vHolder.value.setGravity(Gravity.CENTER_VERTICAL);
					lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					lp.height=0;

                    // Hidden by default; shown again below for itemType 0 rows with device names
                    // enabled, and for itemType 4 rows.
                    vHolder.devName.setVisibility(View.GONE);
			        vHolder.name.setText(item.name);
        	        if (!item.address.isEmpty()) {
        	        	vHolder.address.setVisibility(View.VISIBLE);
        		        if (prefs.getBoolean("show_dist", true)) {
        					String tempName = item.address + "; " + AppUtils.formatValueWithUnit(kilometerUnit, item.distance);
        					vHolder.address.setText(tempName);
        		        } else {
        		        	vHolder.address.setText(item.address);
        		        }
        	        } else if (item.itemType != 0) {
        				vHolder.address.setVisibility(View.GONE);
        	        } else {
        	        	vHolder.address.setVisibility(View.VISIBLE);
        	        	vHolder.address.setText("");
        	        }
			        if (selectionMode) {
			        	vHolder.checkBox.setVisibility(View.VISIBLE);
			        	// The position tag is what onClick reads to know which item to toggle.
			        	vHolder.checkBox.setTag(position);
			        	vHolder.checkBox.setOnClickListener(this);
			        	vHolder.checkBox.setChecked(item.checked);
			        } else {
			        	vHolder.checkBox.setVisibility(View.GONE);
			        }
			    	if (item.itemType == 2) {
			    		vHolder.divider.setVisibility(View.GONE);
			    	} else {
			    		vHolder.divider.setVisibility(View.VISIBLE);
			    	}

					// The sensor icon is shown again further down only for itemType 0 rows when
					// icons are enabled.
					if (!showIcons || item.itemType != 0) {
						vHolder.sensorIcon.setVisibility(View.GONE);
					}
			    	if (item.itemType != 0 && item.itemType != 1){
			    		// INVISIBLE keeps the icon area's space in the layout, whereas the time
			    		// field is removed entirely.
			    		vHolder.iconLayout.setVisibility(View.INVISIBLE);
			    		vHolder.itemTime.setVisibility(View.GONE);
			    	} else {
						vHolder.itemTime.setVisibility(View.VISIBLE);
			    		// Readings older than 86400 seconds (one day) include the date, for
			    		// example an age of 90000 s uses dateTimeFormat and an age of 600 s uses
			    		// timeFormat.
			    		if (curTime - item.time > 86400) {
							vHolder.itemTime.setText(AppUtils.formatTimestamp(item.time,dateTimeFormat));
						}
		    			else {
							vHolder.itemTime.setText(AppUtils.formatTimestamp(item.time,timeFormat));
		    			}
			    		vHolder.iconLayout.setVisibility(View.VISIBLE);
						if (item.itemType == 0 && containsId(alertIds,item.itemId)) vHolder.alertIcon.setVisibility(View.VISIBLE);
			    		else vHolder.alertIcon.setVisibility(View.GONE);
						if (	(item.itemType == 0 && containsId(favoriteIds,item.itemId)) ||
									(item.itemType == 1 && item.favorite == 1)) vHolder.favIcon.setVisibility(View.VISIBLE);
						else vHolder.favIcon.setVisibility(View.GONE);
	
			    	}
		    		// Reset first because a recycled row may still carry the timeout or trend
		    		// color of another item.
		    		vHolder.itemLayout.setBackgroundColor(Color.TRANSPARENT);
			    	if (item.itemType == 0) {
                        // Type 10 shows on/off text, with exactly 0.0 meaning off; type 18 treats
                        // the value as seconds and formats it as a duration.
                        if(item.type == 10) {
                        	if(item.value == 0.0) vHolder.value.setText(R.string.swOff);
                        	else vHolder.value.setText(R.string.swOn);
						} else if (item.type == 18) {
							vHolder.value.setText(formatDuration((long) item.value));
                        } else {
                            String st = AppUtils.formatRoundedValue(item.value, roundValue, false);
							// Type 5 always gets a degree sign and its unit, even when sensor
							// icons are shown.
							if(item.type == 5) st+= "\u00b0 " + item.unit;
							else {
                            	if(!showIcons) {
                                	// Other units appear only when icons are hidden; a
                                	// one-character unit is attached directly, longer ones after a
                                	// space.
                                	if (item.unit.length() > 1) st += " " + item.unit;
									else st += item.unit;
								}
							}
                            vHolder.value.setText(st);
                        }
						// Stale readings get the timeout background
						if (curTime - item.time >= 3900){
							vHolder.itemLayout.setBackgroundColor(timeoutColor);
						} else if (showTrend) {
							if (item.liked > 0) vHolder.itemLayout.setBackgroundColor(goodColor);
							else if (item.liked < 0) vHolder.itemLayout.setBackgroundColor(badColor);
						}
						if (showIcons) {
							vHolder.sensorIcon.setVisibility(View.VISIBLE);
							vHolder.sensorIcon.setImageResource(AppUtils.getSensorIcon(item.type));
						}
						if (showDevNames) {
							vHolder.devName.setVisibility(View.VISIBLE);
							vHolder.devName.setText(item.deviceName);
						}

                    } else if (item.itemType == 4) {
						// Command rows show their status text in the device-name field; deviceId 1
						// is shown as an on/off value centered across the whole row.
						vHolder.devName.setVisibility(View.VISIBLE);
			    		vHolder.devName.setText(CommandHelper.getCommandStatusText(context, item));
						if (item.deviceId == 1) {
							vHolder.iconLayout.setVisibility(View.GONE);
							vHolder.value.setGravity(Gravity.CENTER);
							lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
							lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
							if (item.value == 0.0) vHolder.value.setText(R.string.swOff);
							else vHolder.value.setText(R.string.swOn);
						} else {
							vHolder.value.setText("");
						}
					}else{
                        vHolder.value.setText("");
                    }

					// Applies the width, height and gravity changes made above so the recycled
					// view is laid out again.
					vHolder.value.setLayoutParams(lp);

					// For a mine-2 row with this fixed itemId, a zero value shows the off text,
					// overriding whatever the branches above set.
					if (item.mine == 2 && item.itemId == 2147483644 && item.value==0.0) {
                        vHolder.value.setText(R.string.swOff);
                    }
                    // A positive mine value shows the marker image on any default row.
                    if (item.mine>0) {
                    	vHolder.image.setVisibility(View.VISIBLE);
                    } else {
                    	vHolder.image.setVisibility(View.GONE);
                    }
				break;
			}
		}
		return convertView;
	}

	static String formatDuration(long seconds) {
		// Splits the seconds into days, hours, minutes and seconds and prints only the largest
		// units needed: 45 gives "45s", 125 gives "02:05", 3725 gives "01:02:05" and 90061 gives
		// "1d 01:01:01".
		int sec = (int) (seconds % 60);
		seconds = seconds / 60;
		int min = (int) (seconds % 60);
		seconds = seconds / 60;
		int hrs = (int) (seconds % 24);
		int days = (int) (seconds / 24);
		Locale locale = Locale.getDefault();
		if (days == 0) {
			if (hrs == 0) {
				if (min == 0) {
					return String.format(locale, "%02d",sec)+"s";
				}
				return String.format(locale, "%02d:%02d", min, sec);
			}
			return String.format(locale, "%02d:%02d:%02d", hrs, min, sec);
		}
		return String.format(locale, "%d",days) + "d " + String.format(locale, "%02d:%02d:%02d", hrs, min, sec);
	}

	// Draws the icon centered on a black 16:9 bitmap three times its width
    private Bitmap renderIcon(Context context, int resId, Paint paint) {
		Bitmap b=BitmapFactory.decodeResource(context.getResources(), resId);
		// The height is three times the icon width and the width is 16/9 of that, with integer
		// division; a 24-pixel icon gives a 128 by 72 bitmap.
		int size = b.getWidth()*3;
        // RGB_565 has no alpha channel, so the black fill below is the backdrop behind the icon.
        Bitmap result=Bitmap.createBitmap(size*16/9, size, Bitmap.Config.RGB_565);
        Canvas canvas=new Canvas(result);

        canvas.drawColor(Color.BLACK);
        // Offsets are half the size difference, rounded down, which centers the icon.
        canvas.drawBitmap(b, (result.getWidth()-b.getWidth())/2, (result.getHeight()-b.getHeight())/2, paint);
        return(result);
	}

	/**
	 * Linear search by station id; returns -1 when the id is absent or the cache is null.
	 */
	private int findCamIndex(int id){
		if (camCache != null) {
			for (int i=0; i<camCache.size(); i++) {
				if (camCache.get(i).stationId == id) return i;
			}
		}
		return -1;
	}
	// Returns true when the webcam's image time is new, so the cached image is outdated
	private boolean updateCamCache(final DeviceItem item){
		boolean needUpdate = true;
		// Only rows with mine below 2 are tracked; others skip the cache and keep the true result.
		if (item.mine < 2) {
			if (camCache == null) {
				camCache = new ArrayList<>();
			}
			int index = findCamIndex(item.itemId);
			if (index >= 0) {
				CamCacheEntry c;
				c = camCache.get(index);
				// The same time means nothing changed, so false is returned; for example, a cached
				// 1000 and an item time of 1060 store 1060 and return true.
				if (item.time != c.lastSeen) {
					c.lastSeen = item.time;
					camCache.set(index, c);
				} else needUpdate = false;
			} else {
				// A camera seen for the first time is recorded and reported as needing a refresh.
				CamCacheEntry c = new CamCacheEntry();
				c.lastSeen = item.time;
				c.stationId = item.itemId;
				camCache.add(c);
			}
			if (needUpdate) {
				// Restarting the countdown on each change means several changes within five
				// seconds lead to one save.
				camTimer.cancel();
				camTimer.start();
			}
		}

		return needUpdate;
	}
	private void loadCamCache(){
		// Rebuilds the list from the "cam_cache" JSON array of objects with "i" (station id) and
		// "t" (time). Entries with either value zero or missing are dropped. A JSON error is
		// logged and keeps any entries parsed before it.
		if (listMode == 1) {
			camCache.clear();
			String json = prefs.getString("cam_cache", "");
			if (!json.isEmpty()) {
				try {
					JSONArray ca = new JSONArray(json);
					for (int n = 0; n < ca.length(); n++) {
						JSONObject co = ca.getJSONObject(n);
						CamCacheEntry c = new CamCacheEntry();
						c.stationId = co.optInt("i", 0);
						c.lastSeen = co.optLong("t", 0);
						if (c.lastSeen != 0 && c.stationId != 0) camCache.add(c);
					}
				} catch (JSONException ex) {
					AppUtils.logMessage("ListAdapter", "json error in loadCache");
				}
			}
		}
	}
	private void saveCamCache(){
		// Writes an empty string when the cache is empty, which loadCamCache reads as nothing to
		// load; apply stores the value without waiting for the disk write.
		if (listMode == 1) {
			String json = "";
			if (camCache != null && camCache.size() > 0) {
				JSONArray jsonArray = new JSONArray();
				for (CamCacheEntry c : camCache) {
					try {
						JSONObject jsonObj = new JSONObject();
						jsonObj.put("i", c.stationId);
						jsonObj.put("t", c.lastSeen);
						jsonArray.put(jsonObj);
					} catch (JSONException ex) {
						AppUtils.logMessage("ListAdapter", "json error in saveCache");
					}
				}
				if (jsonArray.length() > 0) json = jsonArray.toString();
			}
			prefs.edit().putString("cam_cache", json).apply();
		}
	}
	void clearCamCache(){
		// Clears only memory; the stored JSON stays until the timer next saves, and loadCamCache
		// would restore it in list mode 1.
		camCache.clear();
	}
	/**
	 * lastSeen uses the same seconds value as the item's time field and is compared with it for
	 * exact equality.
	 */
	private class CamCacheEntry {
		int stationId;
		long lastSeen;
	}
    /**
     * Called from the webcam like icon with list type 1 and the negated itemId.
     */
    interface FavoriteListener {
		void onFavoriteAction(int listType, int deviceId);
    }
	/**
	 * Holds the looked-up child views of a default row so a recycled view skips findViewById; it
	 * is stored as the row's tag.
	 */
	private static class ItemViewHolder {
		private TextView value;
		private TextView name;
		private TextView address;
		private LinearLayout itemLayout;
		private LinearLayout iconLayout;
		private ImageView sensorIcon;
		private TextView itemTime;
		private ImageView image;
		private ImageView favIcon;
		private ImageView alertIcon;
		private TextView devName;
		private CheckBox checkBox;
		private View divider;
	}
	/**
	 * Child views of a notification row, stored as that row's tag.
	 */
	private static class NotifyViewHolder {
		private TextView name;
		private TextView address;
		private TextView summary;
		private ImageView image;
	}
	/**
	 * Child views of a webcam row, stored as that row's tag.
	 */
	private static class WebcamViewHolder {
		private TextView name;
		private TextView time;
		private ImageView image;
		private ImageView favIcon;
		private View divider;
		private ImageView likeIcon;
	}
}
