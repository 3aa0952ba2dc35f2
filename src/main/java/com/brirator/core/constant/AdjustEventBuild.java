/*
 * Turns a game analytics event (a key plus a string map of parameters) into one or more Adjust
 * event names, then resolves those names to tokens through AdjustEventToken.
 * createAdjustEventNames picks a naming rule for each event key, and the getAdjustTokens and
 * getAdjustMap methods drop empty or unknown names. Daily quest events are handled separately:
 * dailyEventNames keeps per-threshold flags in SharedPreferences, together with the current local
 * day, so each threshold is reported once per day.
 */
package com.brirator.core.constant;

import android.text.TextUtils;

import com.brirator.core.log.LyLog;
import com.brirator.core.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdjustEventBuild {

    /**
     * These are the event keys that createAdjustEventNames recognizes. Any other key yields null.
     */
    public static final String ENAME_LOGIN_DATA = "login_data";
    public static final String ENAME_PURCHASE_DATA = "purchase_data";
    public static final String ENAME_BREAK_PAY = "break_pay";
    public static final String ENAME_CREATE_SDK = "create_sdk";
    public static final String ENAME_CREATE_ROLE = "create_role";
    public static final String ENAME_JOIN_GUILD = "join_guild";
    public static final String ENAME_ROLE_LV = "role_lv";
    public static final String ENAME_PASS_LV = "pass_lv";
    public static final String ENAME_DAILY_QUEST = "daily_quest";
    public static final String ENAME_PVP_PLAY = "pvp_play";
    public static final String ENAME_PULL = "pull";

    /**
     * EKEY_LOGIN_STEP and EKEY_NUMBER are keys read from the parameter map, not event names.
     */
    public static final String EKEY_LOGIN_STEP = "login_step";
    public static final String EKEY_NUMBER = "number";

    //登陆跟购买
    private static final String EKEY_PURCHASE_STATUS = "delivery_status";
    //购买
    private static final String EKEY_BREAK_ITEM = "break_packid";   // 购买的礼包名
    private static final String EKEY_BREAK_LEVEL = "break_level";   // 购买的礼包等级
    /**
     * ENAME_BREAK_TYPE and ENAME_BREAK_TYPESUB are used as keys of the parameter map. Type "2"
     * maps to MonthCard, and type "4" with sub type "4" maps to WeekCard.
     */
    private static final String ENAME_BREAK_TYPE = "recharge_type"; // 充值类型
    private static final String ENAME_BREAK_TYPESUB = "recharge_sub_type_id";
    // 角色等级
    private static final String EKEY_LEVEL = "level";
    // 通关界面
    private static final String EKEY_TYPE = "type";
    /**
     * Read together with EKEY_TYPE for pass_lv events. EKEY_TYPE is also used by the pvp_play and
     * pull events.
     */
    private static final String EKEY_STAGE = "pass_stage";
    // 每日任务
    private static final String EKEY_DAILY_VALUE = "activeness";


    /**
     * A null result from createAdjustEventNames becomes an empty list in the overload below.
     */
    public static List<String> getAdjustTokens(String eventKey, Map<String, String> eventValue) {
        String[] adjustEventNames = createAdjustEventNames(eventKey, eventValue);
        return getAdjustTokens(adjustEventNames);
    }

    /**
     * Empty entries are skipped on purpose, because break_pay, pull and daily_quest fill unused
     * positions with "". Order is kept, and duplicate names give duplicate tokens.
     */
    public static List<String> getAdjustTokens(String[] adjustEventNames) {
        List<String> list = new ArrayList<>();
        if (adjustEventNames == null || adjustEventNames.length == 0) {
            return list;
        }
        for (int i = 0; i < adjustEventNames.length; i++) {
            String name = adjustEventNames[i];
            if (!TextUtils.isEmpty(name) && AdjustEventToken.hasEvent(name)) {
                String token = AdjustEventToken.getEventToken(name);
                if (!TextUtils.isEmpty(token)) {
                    LyLog.v("getAdjustTokens adjust EventName:" + name);
                    list.add(token);
                }
            }
        }
        return list;
    }

    /**
     * Same filtering as getAdjustTokens, but keyed by event name, so duplicate names collapse into
     * one entry.
     */
    public static Map<String, String> getAdjustMap(String[] adjustEventNames) {
        Map<String, String> tokenMap = new HashMap<>();
        if (adjustEventNames == null || adjustEventNames.length == 0) {
            return tokenMap;
        }
        for (String name : adjustEventNames) {
            if (!TextUtils.isEmpty(name) && AdjustEventToken.hasEvent(name)) {
                String token = AdjustEventToken.getEventToken(name);
                if (!TextUtils.isEmpty(token)) {
                    LyLog.v("getAdjustTokens adjust EventName:" + name);
                    tokenMap.put(name, token);
                }
            }
        }
        return tokenMap;
    }

    /**
     * Returns null for an empty or unknown key, or when a required parameter is missing. For every
     * key except create_sdk, create_role and join_guild, eventValue must be non-null because
     * size() is called on it.
     */
    public static String[] createAdjustEventNames(String eventKey, Map<String, String> eventValue) {
        if (TextUtils.isEmpty(eventKey)) {
            return null;
        }
        String ename = "";

        // The login_step value is used as the event name itself with no prefix, e.g. {login_step:
        // "x"} gives ["x"].
        if (eventKey.equals(ENAME_LOGIN_DATA)) {
            if (eventValue.size() > 0 && eventValue.containsKey(EKEY_LOGIN_STEP)) {
                ename = eventValue.get(EKEY_LOGIN_STEP);
                return new String[]{ename};
            }
        } else if (eventKey.equals(ENAME_PURCHASE_DATA)) {
            // For example, delivery_status "ok" gives "purchase_data_ok".
            if (eventValue.size() > 0 && eventValue.containsKey(EKEY_PURCHASE_STATUS)) {
                ename = eventValue.get(EKEY_PURCHASE_STATUS);
                return new String[]{ENAME_PURCHASE_DATA + "_" + ename};
            }
        } else if (eventKey.equals(ENAME_BREAK_PAY)) {
            // Example: break_level "3", break_packid "gift_01" and recharge_type "2" give
            // ["break_pay_3", "break_pay_gift", "MonthCard"]. A missing level or pack id leaves ""
            // in its slot.
            if (eventValue.size() > 0) {
                ename = "";
                if (eventValue.containsKey(EKEY_BREAK_LEVEL)) {
                    ename += ENAME_BREAK_PAY + "_" + eventValue.get(EKEY_BREAK_LEVEL);
                }
                String end = "";
                if (eventValue.containsKey(EKEY_BREAK_ITEM)) {
                    String key = eventValue.get(EKEY_BREAK_ITEM);
                    // Only the part of the pack id before the first underscore is kept, so "a_b_c"
                    // becomes "a".
                    if (!TextUtils.isEmpty(key) && key.contains("_")) {
                        key = key.substring(0, key.indexOf("_"));
                    }
                    end = ENAME_BREAK_PAY + "_" + key;
                }
                String card = "";
                if (eventValue.containsKey(ENAME_BREAK_TYPE)) {
                    String type = eventValue.get(ENAME_BREAK_TYPE).toString();
                    if (type.equals("2")) {
                        card = "MonthCard";
                    } else if (type.equals("4") && eventValue.containsKey(ENAME_BREAK_TYPESUB)) {
                        if (eventValue.get(ENAME_BREAK_TYPESUB).toString().equals("4")) {
                            card = "WeekCard";

                        }
                    }

                }

                // The card slot is added only when a card type matched, so the array has two or
                // three entries.
                if (card.equals("")) {
                    return new String[]{ename, end};
                } else {
                    return new String[]{ename, end, card};
                }
            }
        } else if (eventKey.equals(ENAME_CREATE_SDK)
                || eventKey.equals(ENAME_CREATE_ROLE)
                || eventKey.equals(ENAME_JOIN_GUILD)
                ) {
            // These three keys need no parameters, and the key itself is the event name.
            return new String[]{eventKey};
        } else if (eventKey.equals(ENAME_ROLE_LV)) {
            // For example, level "10" gives "role_lv_10".
            if (eventValue.size() > 0 && eventValue.containsKey(EKEY_LEVEL)) {
                ename = eventValue.get(EKEY_LEVEL);
                return new String[]{ENAME_ROLE_LV + "_" + ename};
            }
        } else if (eventKey.equals(ENAME_PASS_LV)) {
            // pass_lv needs a non-empty type. Without one, nothing is reported.
            if (eventValue.size() > 0 && eventValue.containsKey(EKEY_TYPE)) {
                ename = eventValue.get(EKEY_TYPE);
                if (TextUtils.isEmpty(ename)) {
                    return null;
                }
            } else {
                return null;
            }

            // The stage name is added only when it differs from the type. Type "5" with pass_stage
            // "7" gives ["pass_lv_5", "pass_lv_7"], while pass_stage "5" gives only "pass_lv_5".
            if (eventValue.containsKey(EKEY_STAGE) && !ename.equals(eventValue.get(EKEY_STAGE))) {


                return new String[]{
                        ENAME_PASS_LV + "_" + eventValue.get(EKEY_TYPE),
                        ENAME_PASS_LV + "_" + eventValue.get(EKEY_STAGE)
                };
            }


            return new String[]{ENAME_PASS_LV + "_" + eventValue.get(EKEY_TYPE)};
        } else if (eventKey.equals(ENAME_DAILY_QUEST)) {
            if (eventValue.size() > 0 && eventValue.containsKey(EKEY_DAILY_VALUE)) {


                String value = eventValue.get(EKEY_DAILY_VALUE);
                return dailyEventNames(ENAME_DAILY_QUEST, value);
            }

        } else if (eventKey.equals(ENAME_PVP_PLAY)) {
            // For example, type "2" gives "pvp_play_2".
            if (eventValue.size() > 0 && eventValue.containsKey(EKEY_TYPE)) {
                ename = eventValue.get(EKEY_TYPE);
                return new String[]{ENAME_PVP_PLAY + "_" + ename};
            }

        } else if (eventKey.equals(ENAME_PULL)) {
            if (eventValue.size() > 0) {
                // Type "1" gives "pull_first", and number "10" gives "pull_10". A missing part
                // becomes "", which the token lookup skips.
                boolean pullTypeFirst = eventValue.containsKey(EKEY_TYPE) && "1".equals(eventValue.get(EKEY_TYPE));
                ename = pullTypeFirst ? ENAME_PULL + "_" + "first" : "";
                return new String[]{
                        ename,
                        eventValue.containsKey(EKEY_NUMBER) ? ENAME_PULL + "_" + eventValue.get(EKEY_NUMBER) : ""
                };
            }

        }


        // Reached by an unknown key or a known key whose required parameter is missing.
        return null;
    }

    // 每日任务单独处理
    private static String[] dailyEventNames(String ename, String value) {

        // The stored day is compared with today's local date string. When it differs, all three
        // threshold flags are cleared, so each threshold can fire once per calendar day.
        String currentDay = getMobileDay();
        String save = SharedPreferencesUtils.getString("event_daily_day");
        // 保存的和现在的不一样  清理标记 然后添加对应的事件
        if (TextUtils.isEmpty(save) || !save.equals(currentDay)) {
            SharedPreferencesUtils.remove("EVENT_DAILY_40");
            SharedPreferencesUtils.remove("EVENT_DAILY_80");
            SharedPreferencesUtils.remove("EVENT_DAILY_100");
            SharedPreferencesUtils.setString("event_daily_day", currentDay);
        }


        int dailyValue = 0;
        // A non-numeric value leaves dailyValue at 0, which returns null below.
        try {
            dailyValue = Integer.parseInt(value);
        } catch (Throwable t) {
        }

        // Below the lowest threshold nothing is reported, and no flag changes.
        if (dailyValue < 40) {
            return null;
        }
        String ename40 = "";
        // Each flag is set as soon as its name is built, before any token lookup. Example: 85 as
        // the first report today gives ["daily_quest_40", "daily_quest_80", ""], and a later 100
        // the same day gives ["", "", "daily_quest_100"].
        if (dailyValue >= 40 && !SharedPreferencesUtils.getBoolean("EVENT_DAILY_40")) {
            ename40 = ename + "_40";
            SharedPreferencesUtils.setBoolean("EVENT_DAILY_40", true);
        }
        String ename80 = "";
        if (dailyValue >= 80 && !SharedPreferencesUtils.getBoolean("EVENT_DAILY_80")) {
            ename80 = ename + "_80";
            SharedPreferencesUtils.setBoolean("EVENT_DAILY_80", true);
        }
        String ename100 = "";
        if (dailyValue >= 100 && !SharedPreferencesUtils.getBoolean("EVENT_DAILY_100")) {
            ename100 = ename + "_100";
            SharedPreferencesUtils.setBoolean("EVENT_DAILY_100", true);
        }


        return new String[]{ename40, ename80, ename100};
    }

    /**
     * Builds year-month-day from the device's local calendar without zero padding. One is added to
     * the month because Calendar.MONTH counts from zero.
     */
    private static String getMobileDay() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) + "-" + (calendar.get(Calendar.MONTH) + 1) + "-" + calendar.get(Calendar.DAY_OF_MONTH);
    }

}
