/*
 * Handles donation purchases and store products. Purchase lists go to and from SharedPreferences
 * as a JSON array under "donate_query". addPurchase and removePurchase edit a caller-owned list by
 * order, and buildDonateRequest packs one purchase into a "donateNotify" ServerMessage.
 * applySkuDetails trims a product's title and description and sets its amount and rank by product
 * id, and sortByRank orders products by ascending rank.
 */
package com.velberex.narodmon;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DonateHelper {
    // записать данные покупок в хранилище
    static void savePurchases (SharedPreferences prefs, List<Purchase>list) {
        // Only entries whose toJson is non-null are stored; if none remain, or the list is null or
        // empty, the key is overwritten with an empty string.
        if (list != null && list.size() > 0) {
            JSONArray ja = new JSONArray ();
            for (Purchase p: list) {
                JSONObject jo = p.toJson();
                if (jo != null) // успешно смаршалилось
                    ja.put(jo);
            }
            if (ja.length() > 0) { // в массиве что-то есть
                prefs.edit().putString("donate_query", ja.toString()).apply();
                return;
            }
        }
        // надо тереть
        prefs.edit().putString("donate_query", "").apply();
    }

    // прочитать данные покупок из хранилища
    static List<Purchase> loadPurchases (SharedPreferences prefs) {
        // Entries that fail isValid are skipped; a parse error keeps the purchases read so far.
        String s = prefs.getString("donate_query", "");
        List<Purchase> list = new ArrayList<>();

        if (!s.isEmpty())
            try {
                JSONArray ja = new JSONArray (s);
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);
                    Purchase p = new Purchase (jo);
                    if (p.isValid())        // проверяем только корректные данные
                        list.add(p);
                }
            } catch (JSONException e) {
                AppUtils.logMessage("DonateHelper", "json error in purchasesFromJson: " + e.getMessage());
            }

        return list;
    }

    // добавить покупку в список (если такой покупки там еще нет)
    static void addPurchase (List<Purchase>list, com.android.billingclient.api.Purchase details, String orderId, String user, int priority) {
        // The store purchase is wrapped first so that validity and order checks use the local
        // Purchase type; an invalid purchase or a null list changes nothing.
        Purchase np = new Purchase (details, orderId, user, priority);
        if (!np.isValid () || list == null)
            return;

        boolean addable = true; // считаем что в списке такой покупки нет
        for (Purchase p: list) {
            // Duplicates are found by isSameOrder, so adding the same order twice leaves one
            // entry.
            if (p.isValid() && p.isSameOrder(np)) {
                addable = false;    // покупка уже присутствует
                break;
            }
        }
        if (addable)
            list.add(np);
    }

    // удалить покупку
    static void removePurchase (List<Purchase>list, Purchase donate) {
        // Refills the caller's list in place; invalid entries are dropped along with the matching
        // order.
        List<Purchase> nl = new ArrayList<>();
        for (Purchase p:list) {
            if (p.isValid() && !p.isSameOrder(donate))
                nl.add(p);
        }
        list.clear();
        list.addAll(nl);
    }

    // подготовка запроса для сервера
    static ServerMessage buildDonateRequest(Context ctx,  Purchase newItem) {
        ServerMessage sm;
        try {
            JSONObject jo = new JSONObject
                ();
            jo.put("cmd", "donateNotify");
            jo.put("uuid", AppUtils.getUuidHash(ctx));
            jo.put("api_key", "YOUR_API_KEY");
            jo.put("lang", AppUtils.getAppLanguage(ctx));
            jo.put("token", newItem.token);
            // Purchase time is in milliseconds and is sent in seconds: 1,500,000 becomes 1500.
            jo.put("time", newItem.time / 1000L);
            jo.put("orderId", newItem.orderId);
            jo.put("productId", newItem.sku);
            jo.put("packageName", newItem.packageName);
            jo.put("price", newItem.price);
            jo.put("message", newItem.user);

            sm = new ServerMessage(jo.toString(), "DonatService",
                24, 0, 0L, "");
        } catch (JSONException e) {
            // On a JSON error the result is null, so callers must check it before sending.
            sm = null;
            AppUtils.logMessage("DonateHelper", "json error in prepareReq: " + e.getMessage());
        }

        return sm;
    }

    // возвращаем первую запись
    static Purchase firstPurchase (List<Purchase> list) {
        // Returns null for a null or empty list.
        if (list != null && list.size() > 0)
            return list.get(0);
        else
            return null;
    }

    // приводим данные товара к нужному виду и задаем ранг и сумму
    static void applySkuDetails (SkuItem item) {
        if (item != null && item.isValid()) {
            // Cuts the title at the first "(" and also drops the character just before it: "Coffee
            // (App)" becomes "Coffee".
            if (item.title.contains("(")) {
                int ix = item.title.indexOf('(');
                item.title = item.title.substring(0, ix - 1);
            }

            if (item.description.contains("\n")) {
                // Removes every line break; replaceAll takes a regex, and "\n" in it matches a
                // literal newline.
                item.description = item.description.replaceAll("\n", "");
            }

            // Ids not listed keep their amount and rank. rate_item, consume_item and the
            // android.test ids change only rank, and the test ids also get a fixed title and
            // description.
            switch (item.sku)
            {
                case "how_more_help" :
                    item.amount = 1000;
                    item.rank = 996;
                    break;
                case "rate_item":
                    item.rank = 1;
                    break;
                case "donate_coffee":
                    item.amount = 100;
                    item.rank = 2;
                    break;
                case "sku_1":
                    item.amount = 50;
                    item.rank = 3;
                    break;
                case "sku_2":
                    item.amount = 100;
                    item.rank = 4;
                    break;
                case "sku_3":
                    item.amount = 200;
                    item.rank = 5;
                    break;
                case "sku_4":
                    item.amount = 300;
                    item.rank = 6;
                    break;
                case "sku_5":
                    item.amount = 400;
                    item.rank = 7;
                    break;
                case "sku_6":
                    item.amount = 500;
                    item.rank = 8;
                    break;
                case "sku_7":
                    item.amount = 600;
                    item.rank = 9;
                    break;
                case "sku_8":
                    item.amount = 700;
                    item.rank = 10;
                    break;
                case "sku_9":
                    item.amount = 800;
                    item.rank = 11;
                    break;
                case "sku_10":
                    item.amount = 900;
                    item.rank = 12;
                    break;
                case "sku_11":
                    item.amount = 1000;
                    item.rank = 13;
                    break;
                case "sku_12":
                    item.amount = 1000;
                    item.rank = 14;
                    break;
                case "sku_13" :
                    item.amount = 1000;
                    item.rank = 15;
                    break;
                case "sku_14" :
                    item.amount = 1000;
                    item.rank = 16;
                    break;
                case "sku_15" :
                    item.amount = 1000;
                    item.rank = 16;
                    break;

                // тестовые штуки
                case "android.test.item_unavailable":
                    item.title = "TEST_UNAVAILABLE";
                    item.description = "Недоступно";
                    item.rank = 999;
                    break;
                case "android.test.canceled":
                    item.title = "TEST_CANCELED";
                    item.description = "Отменено";
                    item.rank = 998;
                    break;
                case "android.test.purchased":
                    item.title = "TEST_PURCHASED";
                    item.description = "Уже переведено";
                    item.rank = 997;
                    break;
                case "consume_item":
                    item.rank = 1000;
                    break;
            }
        }
    }

    // сортировка по рангу
    static void sortByRank (List<SkuItem> _list) {
        // Sorts ascending by rank through a raw Comparator; equal ranks compare as 0, and
        // Collections.sort is stable, so ties keep their input order.
        Collections.sort(_list, new Comparator(){
            public int compare(Object o1, Object o2) {
                return compareRanks ((SkuItem) o1, (SkuItem) o2);
            }
            int compareRanks (SkuItem s1, SkuItem s2) {
                int ret = 0;
                if (s2.rank < s1.rank)
                    ret = 1;
                else if (s2.rank > s1.rank)
                    ret = -1;

                return ret;
            }});
    }
}
