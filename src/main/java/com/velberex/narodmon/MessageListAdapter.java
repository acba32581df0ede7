/*
 * Turns a list of DeviceItem entries into message-list rows. The constructor and updateItems copy
 * the entries into the adapter's own items list through DeviceListParser.copyList, and getCount,
 * getItemViewType and getView all read that list. Selection is stored on the items themselves,
 * which toggleSelection and clearSelection update while switching selectionMode on and off.
 * getView fills each row and uses getRelation and matchesRelation, together with the uid read from
 * preferences at construction, to decide whether a row is bold and highlighted.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class MessageListAdapter extends ArrayAdapter<DeviceItem> {
    private final Context context;
    /**
     * Rows the adapter actually shows; getCount and getView index into this list, so new data must
     * arrive through updateItems.
     */
    private List<DeviceItem> items;
    /**
     * Turned on by toggleSelection and off by clearSelection; while false, getSelectedItems
     * returns nothing and checkboxes are hidden.
     */
    private boolean selectionMode;
    /**
     * Read once at construction with a default of 0, so later changes to the "my_uid" preference
     * are not seen by this adapter.
     */
    private final int myUid;
    private String timeFormat;
    private final String dateFormat;
    private int highlightColor;
    private final SharedPreferences prefs;

    MessageListAdapter(Context context, List<DeviceItem> objects) {
        super(context, R.layout.main_list, objects);
        this.context = context;
        items = new ArrayList<>();
        selectionMode = false;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        myUid = prefs.getInt("my_uid", 0);
        // timeFormat briefly holds the language code: "ru" or "uk" then gives "HH:mm" and
        // "dd.MM.yy", and any other code gives "h:mm a" and "MM/dd/yy".
        timeFormat = AppUtils.getAppLanguage(context);

        if (timeFormat.equals("ru") || timeFormat.equals("uk")) {
            timeFormat = "HH:mm";
            dateFormat = "dd.MM.yy";
        } else {
            timeFormat = "h:mm a";
            dateFormat = "MM/dd/yy";
        }

        highlightColor = AppUtils.getThemeColor(context, R.attr.new_message);

        // Fills items from objects; from here on the adapter reads items rather than objects.
        DeviceListParser.copyList(objects, items, true);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * The id is the row index, so a row's id changes when rows before it are added or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The row's itemType doubles as its view type; an empty list reports 0.
     */
    @Override
    public int getItemViewType(int position) {
        if (items != null && items.size() > 0) {
            return items.get(position).itemType;
        } else {
            return 0;
        }
    }

    /**
     * A null list clears every row; both paths end with a refresh of the view.
     */
    void updateItems(List<DeviceItem> newItems) {
        if (items == null) {
            items = new ArrayList<>();
        }
        if (newItems != null) {
            DeviceListParser.copyList(newItems, items, true);
        } else {
            items.clear();
        }
        notifyDataSetChanged();
    }

    // a value of 10 in uptime marks a selected item
    List<DeviceItem> getSelectedItems() {
        List<DeviceItem> selectedItems = new ArrayList<>();
        selectedItems.clear();
        // Outside selection mode the result is empty even if some uptime values are still 10.
        if (selectionMode) {
            for (DeviceItem item : items) {
                if (item.uptime == 10) {
                    selectedItems.add(item);
                }
            }
        }
        return selectedItems;
    }

    /**
     * An out-of-range pos changes no item but still enters selection mode, so toggleSelection(-1)
     * shows checkboxes with none checked.
     */
    void toggleSelection(int pos) {
        if (pos < items.size() && pos >= 0) {
            if (items.get(pos).uptime == 10) {
                items.get(pos).uptime = 0;
            } else {
                items.get(pos).uptime = 10;
            }
        }
        selectionMode = true;
        notifyDataSetChanged();
    }

    void clearSelection() {
        // Does nothing unless selection mode is on; otherwise resets uptime to 0 on every row, not
        // only the checked ones.
        if (selectionMode) {
            for (DeviceItem item : items) {
                item.uptime = 0;
            }
            selectionMode = false;
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (position == items.size()) {
            AppUtils.logMessage("MyListAdapter", "position out of size!");
        }
        DeviceItem item = items.get(position);
        // Null name and address are replaced by "" on the item itself, so setText and the caption
        // concatenation below never receive null.
        if (item.name == null) {
            item.name = "";
        }
        if (item.address == null) {
            item.address = "";
        }
        LayoutInflater inflater;
        ViewHolder holder;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return view;
        }
        // New views look up their children once and keep them in the tag; recycled views take the
        // holder from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.message_main_item, viewGroup, false);
            holder = new ViewHolder();
            holder.captionView = view.findViewById(R.id.maNotifiesCaption);
            holder.summaryView = view.findViewById(R.id.maNotifiesSummary);
            holder.notifiesLayout = view.findViewById(R.id.maNotifiesLayout);
            holder.progressLayout = view.findViewById(R.id.maProgressBar);
            holder.checkBox = view.findViewById(R.id.maCheck);
            holder.timeView = view.findViewById(R.id.maTime);
            holder.rootLayout = view.findViewById(R.id.maRoot);
            holder.vipView = view.findViewById(R.id.maVip);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Every visibility, line count and style is set on both sides of each branch, because a
        // recycled view keeps whatever the previous row set.
        if (item.itemType != 3) {
            holder.summaryView.setVisibility(View.VISIBLE);
            holder.captionView.setMaxLines(1);
            holder.captionView.setMinLines(1);
        } else {
            holder.summaryView.setVisibility(View.GONE);
            holder.captionView.setMaxLines(2);
            holder.captionView.setMinLines(2);
        }

        // A row with itemType -1 shows only the progress layout; none of its text, checkbox or
        // colours are filled in.
        if (item.itemType == -1) {
            holder.notifiesLayout.setVisibility(View.GONE);
            holder.progressLayout.setVisibility(View.VISIBLE);
        } else {
            holder.notifiesLayout.setVisibility(View.VISIBLE);
            holder.progressLayout.setVisibility(View.GONE);
            // owner is compared without a null check, so it must be set; "sys" or "adm" owners and
            // itemType 3 show the address alone, others get the caDialogTitle string, a space and
            // the address.
            String captionText = (item.owner.equals("sys") || item.owner.equals("adm") || item.itemType == 3
                    ? item.address
                    : (context.getResources().getString(R.string.caDialogTitle) + " " + item.address));
            holder.captionView.setText(captionText);
            holder.summaryView.setText(item.name);
            if (selectionMode)
                holder.checkBox.setVisibility(View.VISIBLE);
            else
                holder.checkBox.setVisibility(View.GONE);
            String timeText = "";
            // A time of 0 leaves the time blank; otherwise the date goes on the first line and the
            // clock time on the second.
            if (item.time != 0) {
                timeText = AppUtils.formatTimestamp(item.time, dateFormat) + "\n" + AppUtils.formatTimestamp(item.time, timeFormat);
            }
            holder.timeView.setText(timeText);
            holder.checkBox.setChecked(item.uptime == 10);
            // itemType 5 rows are bold and highlighted only when ChatHelper says the dialog is
            // unread, deviceId passes matchesRelation and publicFlag is 2; failing any one gives
            // the plain style, while other types only need publicFlag 2.
            if (item.itemType == 5) {
                if (ChatHelper.isDialogRead(prefs, item) || !matchesRelation(item, getRelation(item)) || item.publicFlag != 2) {
                    holder.rootLayout.setBackgroundColor(Color.TRANSPARENT); // очищаем фон
                    holder.captionView.setTypeface(null, Typeface.NORMAL);   // убираем жирность
                } else {
                    holder.captionView.setTypeface(null, Typeface.BOLD);     // делаем жирным
                    holder.rootLayout.setBackgroundColor(highlightColor);
                }
            } else if (item.publicFlag == 2) {
                holder.captionView.setTypeface(null, Typeface.BOLD);         // делаем жирным
                holder.rootLayout.setBackgroundColor(highlightColor);
            } else {
                holder.rootLayout.setBackgroundColor(Color.TRANSPARENT); // очищаем фон
                holder.captionView.setTypeface(null, Typeface.NORMAL);   // убираем жирность
            }
            if (item.liked == 0)
                holder.vipView.setVisibility(View.GONE);
            else
                holder.vipView.setVisibility(View.VISIBLE);
        }
        return view;
    }

    // picks the uid the item is compared against, depending on the current user's uid
    private int getRelation(DeviceItem item) {
        int relation;

        // Example: with myUid 7, itemId 1 and deviceId 3, neither id is 7 and itemId is 1, so
        // relation is 1; with myUid 0 and itemId -5, relation is -5.
        if (myUid < 0) {
            relation = myUid;
        } else {
            if (item.itemId != myUid && item.deviceId != myUid) {
                if (myUid == 0) {
                    if (item.itemId < 0)
                        relation = item.itemId;
                    else
                        relation = item.deviceId;
                } else if (item.itemId == 1 || item.deviceId == 1) {
                    relation = 1;
                } else {
                    relation = myUid;
                }
            } else
                relation = myUid;
        }
        return relation;
    }

    private static boolean matchesRelation(DeviceItem item, int relation) {
        // A positive relation needs deviceId to equal it; zero or a negative relation only needs
        // deviceId below zero, so relation -5 matches deviceId -1.
        if (relation > 0) {
            return item.deviceId == relation;
        } else {
            return item.deviceId < 0;
        }
    }


    /**
     * Child views found once per inflated row and kept in its tag by getView.
     */
    private static class ViewHolder {
        private TextView captionView;
        private TextView summaryView;
        private LinearLayout notifiesLayout;
        private LinearLayout progressLayout;
        private CheckBox checkBox;
        private TextView timeView;
        private LinearLayout rootLayout;
        private TextView vipView;
    }

}
