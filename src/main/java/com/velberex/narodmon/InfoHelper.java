/*
 * Keeps a per-language list of help topics as RemoteMessage objects. loadHelpBook and saveHelpBook
 * read and write that list as a JSON array in a private app file named after the app language, and
 * loadIndex parses a similar array from preferences. The find, search and upsert helpers work on a
 * list the caller holds in memory; upsertTopic changes that list in place, so the caller saves it
 * afterwards. requestHelp builds a getHelp JSON command and hands it to RequestSender, which
 * queues it for the background service.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class InfoHelper {

    /**
     * Reads the whole file in 100-char chunks into a builder, then turns each array element into a
     * RemoteMessage. A missing file, a read error or bad JSON is logged, and the method returns
     * whatever topics were parsed before the failure, so callers always get a list, possibly
     * empty.
     */
    static List<RemoteMessage>  loadHelpBook(Context context) {
        String language = AppUtils.getAppLanguage(context);
        StringBuilder stringBuilder = new StringBuilder();
        List<RemoteMessage> helpTopics = new ArrayList<>();
        try {
            try (FileInputStream inputStream = context.openFileInput(language + "_HelpBook.json");
                 InputStreamReader reader = new InputStreamReader(inputStream)) {
                char[] inputBuffer = new char[100];
                int charRead;
                while ((charRead = reader.read(inputBuffer)) > 0) {
                    String readString = String.copyValueOf(inputBuffer, 0, charRead);
                    stringBuilder.append(readString);
                }
            }

            // An empty file skips parsing, since an empty string is not a JSON array and would
            // only end in a logged error.
            if (stringBuilder.length() > 0) {
                JSONArray jsonarray = new JSONArray(stringBuilder.toString());
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    RemoteMessage helpTopic = new RemoteMessage(jsonobject);
                    helpTopics.add(helpTopic);
                }
            }
        }
        catch (Exception ex1) {
            AppUtils.logMessage("InfoHelper", "error in loadHelpBook: " + ex1.getMessage());
        }

        return helpTopics;
    }


    /**
     * Topics whose toJson returns null are left out. The file is opened with MODE_PRIVATE, so the
     * new array replaces the previous one for the current language, and a write failure is only
     * logged. getBytes uses the platform default charset, matching the default-charset
     * InputStreamReader in loadHelpBook.
     */
    static void saveHelpBook(Context context, List<RemoteMessage> helpTopics) {
        JSONArray jsonArray = new JSONArray();
        for (RemoteMessage topic : helpTopics) {
            JSONObject json = topic.toJson();
            if (json != null)
                jsonArray.put(json);
        }
        String language = AppUtils.getAppLanguage(context);
        String data = jsonArray.toString();

        try {
            try (FileOutputStream outputStream = context.openFileOutput(language + "_HelpBook.json", Context.MODE_PRIVATE )) {
                outputStream.write(data.getBytes());
            }
        }
        catch (Exception ex) {
            AppUtils.logMessage("InfoHelper", "error in saveHelpBook: " + ex.getMessage());
        }
    }


    /**
     * Returns the first topic whose title equals the given string, or null when none matches.
     */
    static RemoteMessage findByKey(List<RemoteMessage> helpTopics, String topic) {
        for (RemoteMessage helpTopic : helpTopics)
            if (helpTopic.title.equals(topic))
                return helpTopic;

        return null;
    }


    /**
     * Works like findByKey but compares the action field instead of the title.
     */
    static RemoteMessage findByCode(List<RemoteMessage> helpTopics, String topic) {
        for (RemoteMessage helpTopic : helpTopics)
            if (helpTopic.action.equals(topic))
                return helpTopic;

        return null;
    }


    /**
     * Matches a case-insensitive substring of the subtitle; with isDeep set, a topic that misses
     * on subtitle is also tried against its url. Results keep input order, and an empty query
     * matches every topic. Example: query "Wind" matches subtitle "wind speed".
     */
    static List<RemoteMessage> searchTopics(List<RemoteMessage> helpTopics, String query, boolean isDeep) {
        List<RemoteMessage> searchResults = new ArrayList<>();

        for (RemoteMessage message : helpTopics) {
            boolean skip = !message.subtitle.toLowerCase().contains(query.toLowerCase());
            if (skip && isDeep) {
                skip = !message.url.toLowerCase().contains(query.toLowerCase());
            }
            if (!skip)
                searchResults.add(message);
        }
        return searchResults;
    }


    /**
     * If any entry already has the same action, the list is left unchanged. Otherwise every entry
     * with the same title as the new topic is removed and the topic is appended at the end, so it
     * takes the place of a same-titled entry.
     */
    static void upsertTopic(List<RemoteMessage> helpTopics, RemoteMessage topic) {
        boolean addTopic = true; // Добавляем тему в список
        for (RemoteMessage rec : helpTopics) { // Ищем такую же тему в списке
            if (rec.action.equals(topic.action)) {
                addTopic = false;
                break;
            }
        }
        if (addTopic) {
            // The filtered copy is built first and copied back afterwards, so the list is not
            // modified while it is being iterated.
            List<RemoteMessage> tempList = new ArrayList<>();
            for (RemoteMessage rec : helpTopics) { // Оставляем все записи кроме этой
                if (!rec.title.equals(topic.title))
                    tempList.add(rec);
            }
            helpTopics.clear();
            helpTopics.addAll(tempList);
            helpTopics.add(topic);
        }
    }


    /**
     * The index is kept in SharedPreferences under help_book_index rather than in a file. An
     * absent key gives an empty list, and a parse error keeps the topics parsed before it.
     */
    static List<RemoteMessage> loadIndex(SharedPreferences sharedPref) {
        List<RemoteMessage> helpTopics = new ArrayList<>();
        String helpBook = sharedPref.getString("help_book_index", "");
        if (!helpBook.isEmpty()) {
            try {
                JSONArray jsonarray = new JSONArray(helpBook);
                for (int i = 0; i < jsonarray.length(); i++) {
                    JSONObject jsonobject = jsonarray.getJSONObject(i);
                    RemoteMessage helpTopic = new RemoteMessage(jsonobject);
                    helpTopics.add(helpTopic);
                }
            }
            catch (JSONException e) {
                AppUtils.logMessage("InfoHelper", "error in getIndexPage: " + e.getMessage());
            }
        }
        return helpTopics;
    }


    /**
     * Builds the getHelp command with the uuid hash, api key and app language. The topic field is
     * added only when topic is non-empty.
     */
    static void requestHelp(Context context, String topic) {
        try {
            JSONObject json = new JSONObject();
            json.put("cmd", "getHelp");
            json.put("uuid", AppUtils.getUuidHash(context));
            json.put("api_key", "YOUR_API_KEY");
            json.put("lang", AppUtils.getAppLanguage(context));
            if (!topic.isEmpty())
                json.put("topic", topic);

            // The target "HelpActivity" becomes the broadcast action when RequestSender.sendResult
            // delivers the answer; result type 28 and the topic travel with the message. Passing
            // background false makes the queued intent carry the ui flag.
            ServerMessage help = new ServerMessage(json.toString(), "HelpActivity", 28, 0, 0, topic);
            if (!help.request.isEmpty()) {
                RequestSender.sendRequest(context, help, false);
            }
        }
        catch (JSONException e) {
            AppUtils.logMessage("InfoHelper", "error in getHelp: " + e.getMessage());
        }
    }
}
