/*
 * Turns the server's JSON "messages" array into DeviceItem lists and keeps chat state in
 * SharedPreferences as JSON strings. The dialog list is stored under "pref_dialogs", read times
 * per id under "pref_dialog_read", and hidden dialog ids under "hide_dialogs". loadDialogs drops
 * hidden dialogs through isDialogShown, so hideDialog and clearHiddenDialogs change what the next
 * load returns. markDialogRead stores the current time in milliseconds, which isDialogRead
 * compares with an item's time in seconds times 1000.
 */
package com.velberex.narodmon;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ChatHelper {
    // определение диалога для сообщения
    static int resolveDialogPartner(DeviceItem item, int remoteUserId) {
        // With no remote user, a nonzero result needs one of the two ids to be 1; if both are
        // negative, deviceId wins over itemId.
        int ret = 0;
        if (remoteUserId == 0) {
            if (item.deviceId == 1 || item.itemId == 1) {
                // берем отрицательный ид, если он есть
                if (item.deviceId < 0)
                    ret = item.deviceId;
                else if (item.itemId < 0)
                    ret = item.itemId;
            }
        } else {
            // With a remote user, returns the other id of the pair: itemId 7, deviceId 42 and
            // remoteUserId 7 give 42; if neither id matches, the result is 1.
            if (item.itemId == remoteUserId)
                ret = item.deviceId;
            else if (item.deviceId == remoteUserId)
                ret = item.itemId;
            else
                ret = 1;
        }
        return ret;
    }

    // преобразование ответа от сервера в список
    // all - сообщения диалога или список диалогов
    static List<DeviceItem> loadDialogs(SharedPreferences prefs,
                                               String jsonStr, boolean all) {
        final List<DeviceItem> ret = new ArrayList<>();
        ret.clear();
        if (jsonStr != null && !jsonStr.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                JSONArray messages = jsonObject.getJSONArray("messages");
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject obj = messages.getJSONObject(i);

                    DeviceItem item;
                    // The all flag picks the DeviceItem constructor argument.
                    if (all)
                        item = new DeviceItem(6);
                    else
                        item = new DeviceItem(5);

                    // Server keys map onto DeviceItem fields: name into address, subj into name,
                    // chat into favorite, uto into deviceId, state into publicFlag, vip into
                    // liked, images into gpio. Missing keys become empty strings or 0.
                    item.address = obj.optString("name", "");
                    item.name = obj.optString("subj", "");
                    item.body = obj.optString("body", "");
                    item.time = obj.optLong("time", 0);
                    item.itemId = obj.optInt("uid", 0);
                    item.favorite = obj.optInt("chat", 0);
                    item.deviceId = obj.optInt("uto", 0);
                    item.publicFlag = obj.optInt("state", 0);
                    item.image = obj.optString("avatar", "");
                    item.liked = obj.optInt("vip", 0);
                    item.gpio = obj.optString("images", "");

                    // favorite holds the "chat" value, which is the id checked against the hidden
                    // list.
                    if (isDialogShown(prefs, item.favorite))
                        ret.add(item);
                }

            } catch (JSONException ex) {
                // A parse error keeps the items read before it, and that partial list still goes
                // through the storing step below.
                AppUtils.logMessage("ChatHelper", "json error in getDialogsFromJson");
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        // The first item's uid and uto key the message group; an empty result skips this step.
        if (all) { // список подчиненных сообщений
            if (ret.size() > 0)
                saveMessages(prefs, ret, ret.get(0).itemId, ret.get(0).deviceId);
        } else {// список диалогов
            // The dialog list is written even when empty, replacing any earlier list.
            JSONArray list = DeviceListParser.toJsonArray(ret);
            editor.putString("pref_dialogs", list.toString());
        }

        editor.apply();

        return ret;
    }


    // сохранение списка подчиненных сообщений
    private static void saveMessages(SharedPreferences prefs, List<DeviceItem> list, int itemId, int to_itemId) {
        // The stored value is an array of objects with keys uid, uto and m, where m is the
        // serialized message list.
        String jsonArrayStr = prefs.getString("pref_messages", "");
        JSONArray newJa = new JSONArray(); // новый массив
        try {
            JSONObject jso = new JSONObject(); // обект, который надо вставить в массив
            jso.put("uid", itemId);
            jso.put("uto", to_itemId);
            jso.put("m", DeviceListParser.toJsonArray(list));
            // An old entry is copied over only when both its uid and its uto differ from the new
            // pair, and the new entry goes last. For a new pair 3/8, an old 3/9 is dropped because
            // uid matches, and an old 4/9 is kept.
            if (!jsonArrayStr.isEmpty()) { // в хранилище уже что-то есть
                JSONArray ja = new JSONArray(jsonArrayStr);
                for (int i = 0; i < ja.length(); i++) { // перепаковываем старые данные
                    JSONObject jo = ja.getJSONObject(i);
                    int uid = jo.optInt("uid");
                    int uto = jo.optInt("uto");

                    if (uid != itemId && uto != to_itemId) // нет совпадений с новыми данными
                        newJa.put(jo);
                }
                newJa.put(jso);
            } else
                newJa.put(jso);

        } catch (JSONException ex) {
            AppUtils.logMessage("ChatHelper", "json error in addORReplaceMessages");
        }
    }


    // определяет, кому адресовано сообщение
    static boolean isAddressedTo(DeviceItem item, int userId) {
        // A positive userId needs an exact deviceId match; a zero or negative userId accepts any
        // negative deviceId.
        boolean ret = true;

        if (userId > 0)
            ret = item.deviceId == userId;
        else
            ret = item.deviceId < 0;

        return ret;
    }


// support functions
    // пометить сообщение в списке диалогов прочитанным
    static void markDialogRead(SharedPreferences prefs, int uid) {
        // Keeps one entry per uid: any earlier entry for this uid is dropped, and a new {i, t}
        // with the current time in milliseconds is appended.
        String s = prefs.getString("pref_dialog_read", "");
        try {
            JSONArray ja = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("i", uid);
            jsonObject.put("t", System.currentTimeMillis());

            // Both an empty string and "[]" count as nothing stored.
            if (!s.equals("") && !s.equals("[]")) {
                JSONArray jsonArray = new JSONArray(s);
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    if (obj.optInt("i", 0) != uid)
                        ja.put(obj);
                }
            }

            ja.put(jsonObject);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pref_dialog_read", ja.toString());
            editor.apply();
        } catch (JSONException e) {
            AppUtils.logMessage("ChatHelper", "json error in setReadTime");
        }
    }


    // определение, было ли сообщение прочитано
    static boolean isDialogRead(SharedPreferences prefs, DeviceItem item) {
        int uid = item.favorite;
        // Item time is in seconds and stored times are in milliseconds, so a time of 100 becomes
        // 100000 and needs a stored t of at least that.
        long time = item.time * 1000L;

        String s = prefs.getString("pref_dialog_read", "");
        if (!s.equals("") && !s.equals("[]")) {
            try {
            JSONArray jsonArray = new JSONArray(s);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject obj = jsonArray.getJSONObject(i);
                // Any matching entry that is late enough returns true; no match or a parse error
                // gives false.
                if (obj.optInt("i") == uid) {
                    long rt = obj.optLong("t", 0);
                    if (rt >= time)
                        return true;
                }
            }
            } catch (JSONException e) {
                AppUtils.logMessage("ChatHelper", "json error in isDialogRead");
            }
        }

        return false;
    }

    // скрыть диалог из списка
    static void hideDialog(SharedPreferences prefs, int uid) {
        // Rebuilds the array without uid and then appends uid, so repeated hides leave one copy.
        String hide_dialogs = prefs.getString("hide_dialogs", "");
        JSONArray ja = new JSONArray();
        if (!hide_dialogs.isEmpty()) {
            try {
                JSONArray array = new JSONArray(hide_dialogs);
                for (int i = 0; i < array.length(); i++) {
                    int id = array.optInt(i, 0);
                    if (id != uid) // не включаем этот диалог в список
                        ja.put(id);
                }
            } catch (Exception ex) {
                // An unreadable stored value is dropped, so only the new id remains.
                AppUtils.logMessage("ChatHelper", "json error in hideDialogs");
            }
        }
        // добавим диалог в список
        ja.put(uid);

        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("hide_dialogs", ja.toString());
        edit.apply();
    }

    // очистить список скрытых диалогов
    static void clearHiddenDialogs(SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        // Writes an empty string rather than removing the key; every reader of "hide_dialogs" here
        // treats an empty string as nothing hidden.
        edit.putString("hide_dialogs", "");
        edit.apply();
    }


    // определение, отображать ли диалог или нет
    private static boolean isDialogShown(SharedPreferences prefs, int uid) {
        // A missing or unparsable list shows every dialog.
        String hide_dialogs = prefs.getString("hide_dialogs", "");
        if (!hide_dialogs.isEmpty()) {
            try {
                JSONArray array = new JSONArray(hide_dialogs);
                for (int i = 0; i < array.length(); i++) {
                    int id = array.optInt(i, 0);
                    if (id == uid) // диалог скрыт
                        return false;
                }
            } catch (Exception ex) {
                AppUtils.logMessage("ChatHelper", "json error in isShowDialog");
            }
        }
        return true;
    }

    // определение, были ли скрыты диалоги
    static boolean hasHiddenDialogs (SharedPreferences prefs) {
        String hide_dialogs = prefs.getString("hide_dialogs", "");
        if (!hide_dialogs.isEmpty()) {
            try {
                JSONArray array = new JSONArray(hide_dialogs);
                // A stored "[]" counts as nothing hidden.
                return array.length() > 0;
            } catch (Exception ex) {
                AppUtils.logMessage("ChatHelper", "json error in hasHideDialog");
            }
        }

        return false;
    }
}
