/*
 * Renders chat messages in a list, reusing row views through a ViewHolder. The constructor picks
 * time and date patterns from the app language, builds two 16:9 placeholder images for Picasso
 * loads, and copies the messages into a private list read by getCount, getItemViewType and
 * getView. setItems and setUserId replace that list or the viewer's id and then redraw. For each
 * message, getView builds a status and time label and lays the row out as incoming or outgoing. It
 * also loads the image named by the first entry of a JSON array in gpio, and the picture in image.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Chat list. Each message shows as incoming or outgoing according to ChatHelper.isAddressedTo
 * with the current user id. itemType -1 marks a loading row that shows only the progress view.
 */
class MessageAdapter extends ArrayAdapter<DeviceItem> {

    private final Context context;
    /**
     * This is a private copy of the messages. getCount is overridden so the row count follows this
     * copy rather than the list passed to the superclass.
     */
    private List<DeviceItem> items;
    /**
     * Changing this value through setUserId changes which messages count as incoming.
     */
    private int userId;
    private String timeFormat;
    private final String dateFormat;
    private final BitmapDrawable errorDrawable;
    private final BitmapDrawable downloadDrawable;
    private final Picasso picasso;

    MessageAdapter(Context context, List<DeviceItem> items, int userId) {
        super(context, R.layout.main_list, items);
        this.context = context;
        this.items = new ArrayList<>();
        this.userId = userId;

        // timeFormat briefly holds the language code. Dates here include a two-digit year:
        // "dd.MM.yy" for ru and uk, and "MM/dd/yy" otherwise.
        timeFormat = AppUtils.getAppLanguage(context);
        if (timeFormat.equals("ru") || timeFormat.equals("uk")) {
            timeFormat = "HH:mm";
            dateFormat = "dd.MM.yy";
        } else {
            timeFormat = "h:mm a";
            dateFormat = "MM/dd/yy";
        }

        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // Both drawables serve every Picasso request below: errorDrawable when a load fails, and
        // downloadDrawable while it runs.
        errorDrawable = new BitmapDrawable(context.getResources(),
                createIcon(context, R.drawable.ic_error_outline, paint));
        downloadDrawable = new BitmapDrawable(context.getResources(),
                createIcon(context, R.drawable.ic_file_download, paint));
        picasso = Picasso.get();

        DeviceListParser.copyList(items, this.items, true);
    }

    /**
     * Centres the resource icon on a black canvas that is three icon-widths tall, in a 16:9 ratio.
     * A 24 px square icon gives a 128×72 bitmap with the icon drawn at offset (52, 24). RGB_565
     * has no alpha, so the black fill covers the whole area.
     */
    private Bitmap createIcon(Context context, int resId, Paint paint) {
        Bitmap srcBmp = BitmapFactory.decodeResource(context.getResources(), resId);

        int width = 3 * srcBmp.getWidth();
        Bitmap dstBmp = Bitmap.createBitmap(16 * width / 9, width, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(dstBmp);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(srcBmp, (dstBmp.getWidth() - srcBmp.getWidth()) / 2,
                (dstBmp.getHeight() - srcBmp.getHeight()) / 2,
                paint);
        return dstBmp;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // An empty list reports type 0; otherwise the row's itemType is returned. -1 is the value
        // of AdapterView.ITEM_VIEW_TYPE_IGNORE, so loading rows are not kept for recycling.
        if (items == null || items.size() <= 0) return 0;

        return items.get(position).itemType;
    }

    void setUserId(int id) {
        userId = id;
        // A redraw is needed because the side, the alignment and the new/not-read label all depend
        // on the user id.
        notifyDataSetChanged();
    }

    void setItems(List<DeviceItem> newItems) {
        if (items == null) items = new ArrayList<>();

        // A null list empties the adapter; otherwise newItems fills items through copyList.
        if (newItems != null) {
            DeviceListParser.copyList(newItems, items, true);
        } else items.clear();
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == items.size()) {
            AppUtils.logMessage("MyListAdapter", "position out of size!");
        }

        DeviceItem item = items.get(position);
        // A null name or address is replaced on the message itself.
        if (item.name == null) item.name = "";
        if (item.address == null) item.address = "";

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater != null) {
            ViewHolder holder;
            // A row is inflated only when there is none to reuse. Its twelve views are looked up
            // once and kept in a ViewHolder stored as the view tag.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chat_message, parent, false);
                holder = new ViewHolder();
                holder.text = (TextView) convertView.findViewById(R.id.caText);
                holder.timeLeft = (TextView) convertView.findViewById(R.id.caTimeLeft);
                holder.timeRight = (TextView) convertView.findViewById(R.id.caTimeRight);
                holder.progress = (LinearLayout) convertView.findViewById(R.id.caProgress);
                holder.itemLayout = (RelativeLayout) convertView.findViewById(R.id.caItemLayout);
                holder.textOut = (TextView) convertView.findViewById(R.id.caTextOut);
                holder.imageIncome = (ImageView) convertView.findViewById(R.id.caImageIncome);
                holder.imageOutcome = (ImageView) convertView.findViewById(R.id.caImageOutcome);
                holder.vipTextIncome = (TextView) convertView.findViewById(R.id.caVipTextIncome);
                holder.vipTextOutcome = (TextView) convertView.findViewById(R.id.caVipTextOutcome);
                holder.screen = (ImageView) convertView.findViewById(R.id.caScreen);
                holder.screenOut = (ImageView) convertView.findViewById(R.id.caScreenOut);
                convertView.setTag(holder);
            } else holder = (ViewHolder) convertView.getTag();

            // Loading rows show only the progress view. The message layout is hidden, so stale
            // contents left from a reused row are not seen.
            if (item.itemType == -1) {
                holder.progress.setVisibility(View.VISIBLE);
                holder.itemLayout.setVisibility(View.GONE);
            } else {
                holder.progress.setVisibility(View.GONE);
                holder.itemLayout.setVisibility(View.VISIBLE);
                // This is true when the message is addressed to userId. It decides the side, the
                // new/not-read label, and which text, time and image views are used.
                boolean income = ChatHelper.isAddressedTo(item, userId);
                long now;
                String itemTime = "";
                // The status label comes from publicFlag: 0 deleted, 1 read, 2 new when incoming
                // or not read when outgoing, 3 scam, 4 spam. Any other value adds no label.
                switch (item.publicFlag) {
                    case 0:
                        itemTime = context.getResources().getString(R.string.caMsgDelete) + "\n";
                        break;
                    case 1:
                        itemTime = context.getResources().getString(R.string.caMsgRead) + "\n";
                        break;
                    case 2:
                        if (income)
                            itemTime = context.getResources().getString(R.string.caMsgNew) + "\n";
                        else
                            itemTime = context.getResources().getString(R.string.caMsgNotRead) + "\n";
                        break;
                    case 3:
                        itemTime = context.getResources().getString(R.string.caMsgScam) + "\n";
                        break;
                    case 4:
                        itemTime = context.getResources().getString(R.string.caMsgSpam) + "\n";
                        break;
                }
                // item.time is in seconds. A value of 0 means no timestamp and leaves only the
                // status label.
                if (item.time != 0) {
                    now = System.currentTimeMillis() / 1000;
                    // Messages older than 86340 s, a day minus a minute, show a date line above
                    // the time; newer ones show only the time.
                    if ((now - item.time) > 86400 - 60)
                        itemTime += AppUtils.formatTimestamp(item.time, dateFormat) + "\n" +
                                AppUtils.formatTimestamp(item.time, timeFormat);
                    else
                        itemTime += AppUtils.formatTimestamp(item.time, timeFormat);
                }

                // A nonzero liked value shows the badge on the message's own side and hides the
                // other badge.
                if (item.liked == 0) {
                    holder.vipTextIncome.setVisibility(View.GONE);
                    holder.vipTextOutcome.setVisibility(View.GONE);
                } else if (income) {
                    holder.vipTextOutcome.setVisibility(View.GONE);
                    holder.vipTextIncome.setVisibility(View.VISIBLE);
                } else {
                    holder.vipTextIncome.setVisibility(View.GONE);
                    holder.vipTextOutcome.setVisibility(View.VISIBLE);
                }

                // Both attachment views start hidden on every bind, so a reused row does not keep
                // the previous message's attachment.
                holder.screen.setVisibility(View.GONE);
                holder.screenOut.setVisibility(View.GONE);

                if (income) {
                    holder.imageIncome.setVisibility(View.VISIBLE);
                    holder.imageOutcome.setVisibility(View.GONE);
                    holder.text.setVisibility(View.VISIBLE);

                    // gpio holds a JSON array of image addresses, and only element 0 is loaded.
                    // Invalid JSON or an empty first element leaves the view hidden.
                    if (item.gpio != null && !item.gpio.isEmpty()) {
                        try {
                            JSONArray screens = new JSONArray(item.gpio);
                            if (screens.length() > 0) {
                                String imageId = screens.optString(0, "");
                                if (!imageId.isEmpty()) {
                                    holder.screen.setVisibility(View.VISIBLE);
                                    // Every Picasso request here carries tag 10, so all of this
                                    // adapter's loads can be paused or cancelled together through
                                    // Picasso's tag calls.
                                    picasso.load(imageId)
                                            .error(errorDrawable)
                                            .placeholder(downloadDrawable)
                                            .tag(Integer.valueOf(10))
                                            .into(holder.screen);
                                }
                            }
                        } catch (JSONException ignored) {
                        }
                    }
                    holder.textOut.setVisibility(View.GONE);
                    holder.timeLeft.setVisibility(View.GONE);
                    holder.timeRight.setVisibility(View.VISIBLE);

                    holder.timeRight.setText(itemTime);
                    // Incoming rows align to the start with the time on the right. Outgoing rows
                    // align to the end with the time on the left.
                    holder.itemLayout.setGravity(Gravity.START);
                    holder.text.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    holder.textOut.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

                    // Without an image string, the picture view is hidden again after having been
                    // made visible above.
                    if (item.image != null && !item.image.isEmpty()) {
                        picasso.load(item.image)
                                .error(errorDrawable)
                                .placeholder(downloadDrawable)
                                .tag(Integer.valueOf(10))
                                .into(holder.imageIncome);
                    } else
                        holder.imageIncome.setVisibility(View.GONE);
                } else {
                    // The outgoing branch mirrors the incoming one, using textOut, timeLeft,
                    // imageOutcome and screenOut instead.
                    holder.imageIncome.setVisibility(View.GONE);
                    holder.imageOutcome.setVisibility(View.VISIBLE);
                    holder.text.setVisibility(View.GONE);
                    holder.textOut.setVisibility(View.VISIBLE);
                    holder.timeLeft.setVisibility(View.VISIBLE);
                    holder.timeRight.setVisibility(View.GONE);

                    holder.timeLeft.setText(itemTime);
                    holder.itemLayout.setGravity(Gravity.END);
                    holder.textOut.setGravity(Gravity.CENTER_VERTICAL);
                    holder.text.setGravity(Gravity.CENTER_VERTICAL);

                    if (item.gpio != null && !item.gpio.isEmpty()) {
                        try {
                            JSONArray screens = new JSONArray(item.gpio);
                            if (screens.length() > 0) {
                                String imageId = screens.optString(0, "");
                                if (!imageId.isEmpty()) {
                                    holder.screenOut.setVisibility(View.VISIBLE);
                                    picasso.load(imageId)
                                            .error(errorDrawable)
                                            .placeholder(downloadDrawable)
                                            .tag(Integer.valueOf(10))
                                            .into(holder.screenOut);
                                }
                            }
                        } catch (JSONException ignored) {
                        }
                    }

                    if (item.image != null && !item.image.isEmpty()) {
                        picasso.load(item.image)
                                .error(errorDrawable)
                                .placeholder(downloadDrawable)
                                .tag(Integer.valueOf(10))
                                .into(holder.imageOutcome);
                    } else
                        holder.imageOutcome.setVisibility(View.GONE);
                }

                // Both text views get the body, and the visibility set above decides which one
                // shows.
                holder.text.setText(item.body);
                holder.textOut.setText(item.body);
            }
        }

        // When no inflater is available, convertView is returned unchanged.
        return convertView;
    }

    /**
     * Holds a row's views so that rebinding a reused row skips findViewById. Each field matches
     * one id looked up in chat_message.
     */
    private static class ViewHolder {
        private TextView timeLeft;
        private TextView timeRight;
        private TextView text;
        private TextView textOut;
        private RelativeLayout itemLayout;
        private LinearLayout progress;
        private ImageView imageIncome;
        private ImageView imageOutcome;
        private TextView vipTextIncome;
        private TextView vipTextOutcome;
        private ImageView screen;
        private ImageView screenOut;
    }
}
