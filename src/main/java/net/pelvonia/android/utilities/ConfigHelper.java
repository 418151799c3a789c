/*
 * Keeps the app's local settings in one private SharedPreferences file and reads and writes them
 * through static getter and setter pairs, one pair per key. Each getter starts from a default,
 * asks the preferences for the key with that default, and swallows any exception, so callers
 * always get a value back. Each setter goes through an Editor and apply(), and any exception is
 * shown to the user through ToolHelper.showErrInfor. A few methods skip the file: the login status
 * lives on CurrentUser, the device id comes from system settings, and the version-type check reads
 * a string resource. The two init methods build default JSON query entries and store them through
 * the matching setters.
 */
package net.pelvonia.android.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import gov.melvono.dx.oa.demo.R;

import java.util.HashSet;
import java.util.Set;

import net.pelvonia.android.domain.CurrentUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so every caller in the process shares the same preference file and the
 * same public fields.
 */
public class ConfigHelper {
    /**
     * Name of the preference file every accessor reads and writes; changing it makes all stored
     * values look unset on the next read.
     */
    private static final String CONFIG_NAME = "DxAndroidGovOALocalProperty";

    /**
     * Public and not final, so any code can reassign it at runtime and later readers see the new
     * value.
     */
    public static String FILEPROVIDER_AUTHORITIES = "net.pelvonia.fileprovider";
    /**
     * Switch held only in memory, not in the preference file, so a value assigned at runtime is
     * lost when the process restarts.
     */
    public static boolean VIDEO_TALK_ENABLE = false;
    public static boolean SMALL_VIDEO_ENABLE = true;
    /**
     * The three folder names begin and end with a slash and, like the switches above, are mutable
     * static fields rather than stored settings.
     */
    public static String LOCAL_BANNER_CACHE_FOLDER_NAME = "/BannerCache/";
    public static String LOCAL_HEAD_CACHE_FOLDER_NAME = "/UserHeadPic/";
    public static String WORK_FLOW_ICON_FOLDER_NAME = "/WorkFlowIcon/";

    /**
     * MODE_PRIVATE keeps the file to this app's uid, and Android hands back the same cached
     * instance for the same name, so all accessors see each other's writes right away.
     */
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(CONFIG_NAME, Context.MODE_PRIVATE);
    }

    /********************************************************************
     * CurrentAppVersionName 为App的Version
     * appNeedFirstNav 判断App是否需要进入第一次启动截图
     **********************************************************************/
    public static String getCurrentAppVersionName(Context context) {
        // Starts with the same default the preference lookup uses, so a thrown exception gives the
        // caller the same result as a missing key.
        String value = "";
        try {
            SharedPreferences sp = ConfigHelper.getSharedPreferences(context);
            // An empty string means the version name has never been stored.
            value = sp.getString("CurrentAppVersionName", "");
        } catch (Exception e) {
        }

        return value;
    }

    public static void setCurrentAppVersionName(Context context, String value) {
        try {
            SharedPreferences.Editor editor = ConfigHelper.getSharedPreferences(context).edit();
            editor.putString("CurrentAppVersionName", value);
            // apply() updates the in-memory copy at once and writes to disk in the background, so
            // a following getter already sees the new value even before the write finishes.
            editor.apply();
        } catch (Exception e) {
            // Failures are reported to the user instead of thrown, so the caller cannot tell from
            // the return whether the write happened.
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static Boolean getAppNeedFirstNav(Context context) {
        // Defaults to true, so a fresh install, or a file where the key was never written, reports
        // that the first-start screens are needed until this is set to false.
        boolean value = true;
        try {
            value = getSharedPreferences(context).getBoolean("appNeedFirstNav", true);
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Takes a boxed Boolean; passing null fails when putBoolean unboxes it, and that exception
     * lands in the catch and is shown as an error.
     */
    public static void setAppNeedFirstNav(Context context, Boolean value) {
        try {
            SharedPreferences.Editor editor = ConfigHelper.getSharedPreferences(context).edit();
            editor.putBoolean("appNeedFirstNav", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    /******************************************************************
     * [savePwdSign] 保存密码标识
     * [autoLoginSign] 自动登录标识
     * ******************************************************/

    public static boolean getCurrentUserLoginStatus() {
        // Unlike the other getters this reads no preference and takes no Context; the status lives
        // only on CurrentUser, so it does not survive a process restart.
        boolean value = false;
        try {
            value = CurrentUser.getUserLogined();
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * The Context is used only to show an error; the status itself is stored on CurrentUser, not
     * in the preference file.
     */
    public static void setCurrentUserLoginStatus(Context context, boolean value) {
        try {
            CurrentUser.setUserLogined(value);
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static String getSavePwdSign(Context context) {
        // An empty string is returned both when the key is unset and when the read fails.
        String value = "";
        try {
            SharedPreferences sp = getSharedPreferences(context);
            value = sp.getString("savePwdSign", "");
        } catch (Exception e) {
        }

        return value;
    }

    public static void setSavePwdSign(Context context, String value) {
        try {
            // Stores the marker as a string, so callers compare against whatever string they wrote
            // rather than a boolean.
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("savePwdSign", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static String getAutoLoginSign(Context context) {
        // Same empty-string default as the saved-password marker; the two are stored under
        // separate keys.
        String value = "";
        try {
            SharedPreferences sp = getSharedPreferences(context);
            value = sp.getString("autoLoginSign", "");
        } catch (Exception e) {
        }

        return value;
    }

    public static void setAutoLoginSign(Context context, String value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("autoLoginSign", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static String getLastLoginUser(Context context) {
        // Returns an empty string until a login name has been saved.
        String value = "";
        try {
            SharedPreferences sp = getSharedPreferences(context);
            value = sp.getString("LastLoginUser", "");
        } catch (Exception e) {
        }

        return value;
    }

    public static void setLastLoginUser(Context context, String value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            // Overwrites the previous name; only one last user is kept.
            editor.putString("LastLoginUser", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    /*****************************************************************
     * Setting title
     *******************************************************************/
    public static boolean getSignalRStatus(Context context) {
        // Defaults to false, so the status reads as off until something sets it.
        boolean value = false;
        try {
            value = getSharedPreferences(context).getBoolean("SignalRStatus", false);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setSignalRStatus(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("SignalRStatus", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getMessageSoundNotify(Context context) {
        // Sound notification is on by default, and the local default and the lookup default agree.
        boolean value = true;
        try {
            value = getSharedPreferences(context).getBoolean("MessageSoundNotify", true);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setMessageSoundNotify(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("MessageSoundNotify", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static String getMessageSoundType(Context context) {
        // The literal "default" is returned when no sound type has been chosen and when the read
        // fails.
        String value = "default";
        try {
            value = getSharedPreferences(context).getString("MessageSoundType", "default");
        } catch (Exception e) {
        }

        return value;
    }

    public static void setMessageSoundType(Context context, String value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("MessageSoundType", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getMessageVibrateNotify(Context context) {
        // Vibration also defaults to on until the user turns it off.
        boolean value = true;
        try {
            value = getSharedPreferences(context).getBoolean("MessageVibrateNotify", true);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setMessageVibrateNotify(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("MessageVibrateNotify", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getAppAutoStart(Context context) {
        // Auto start reads as enabled on a fresh install.
        boolean value = true;
        try {
            value = getSharedPreferences(context).getBoolean("AppAutoStart", true);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setAppAutoStart(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("AppAutoStart", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getIsAutoPlayAudio(Context context) {
        // Automatic audio playback defaults to enabled.
        boolean value = true;
        try {
            value = getSharedPreferences(context).getBoolean("IsAutoPlayAudio", true);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setIsAutoPlayAudio(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("IsAutoPlayAudio", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getCollapseAddress(Context context) {
        // Defaults to false, so the address stays expanded until the flag is stored as true.
        boolean value = false;
        try {
            value = getSharedPreferences(context).getBoolean("CollapseAddress", false);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setCollapseAddress(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("CollapseAddress", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getNeedAlarmAttendence(Context context) {
        // The attendance reminder reads as wanted unless it has been switched off.
        boolean value = true;
        try {
            value = getSharedPreferences(context).getBoolean("NeedAlarmAttendence", true);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setNeedAlarmAttendence(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("NeedAlarmAttendence", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static String getUserGroupNotifyParam(Context context) {
        // Holds a single string parameter; an empty string means none has been stored.
        String value = "";
        try {
            value = getSharedPreferences(context).getString("UserGroupNotifyParam", "");
        } catch (Exception e) {
        }

        return value;
    }

    public static void setUserGroupNotifyParam(Context context, String value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("UserGroupNotifyParam", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getNeedAutoLogin(Context context) {
        // Defaults to false, independent of the auto-login marker string read by getAutoLoginSign.
        boolean value = false;
        try {
            value = getSharedPreferences(context).getBoolean("NeedAutoLogin", false);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setNeedAutoLogin(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("NeedAutoLogin", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static int getUserSignInWorkPlaceIndex(Context context) {
        // -1 is returned when no workplace index has been stored, so callers must check for it
        // before using the value as a list position.
        int value = -1;
        try {
            value = getSharedPreferences(context).getInt("UserSignInWorkPlaceIndex", -1);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setUserSignInWorkPlaceIndex(Context context, int value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putInt("UserSignInWorkPlaceIndex", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static int getOverWorkApprovePersonIndex(Context context) {
        // Uses the same -1 marker for no stored approver selection.
        int value = -1;
        try {
            value = getSharedPreferences(context).getInt("OverWorkApprovePersonIndex", -1);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setOverWorkApprovePersonIndex(Context context, int value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putInt("OverWorkApprovePersonIndex", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static Set<String> getUserSignInWorkPlaceClocks(Context context) {
        // A read failure yields a new empty set, matching the empty default given to getStringSet.
        Set<String> value = new HashSet<>();
        try {
            // The set from getStringSet belongs to the preferences, and Android requires callers
            // not to change it, so callers should copy it before adding or removing clocks.
            value = getSharedPreferences(context).getStringSet("UserSignInWorkPlaceClocks", new HashSet<String>());
        } catch (Exception e) {
        }

        return value;
    }

    public static void setUserSignInWorkPlaceClocks(Context context, Set<String> value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            // A set is stored as a whole, so callers write back the full collection of clocks
            // rather than one entry.
            editor.putStringSet("UserSignInWorkPlaceClocks", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static String getCurrentDeviceId(Context context) {
        String value = "";
        try {
            // "android_id" is the key behind Settings.Secure.ANDROID_ID; the application context
            // is used so the lookup does not hold on to an activity, and an empty string comes
            // back if the lookup throws.
            value = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), "android_id");
        } catch (Exception ignored) {
        }

        return value;
    }

    //工作计划查询组装底层数据格式处理
    public static void initWorkPlanParam(Context context) {
        // Only JSONException is caught here; a failure while saving is already handled inside
        // setUserWorkPlanParam.
        try {
            // A HashSet keeps no order, so the order the items are added is not the order readers
            // see.
            Set<String> set = new HashSet<>();

            // Each entry is a JSON object with a viewType, an unread-only flag set to false, and
            // an empty condition; the five entries differ only in viewType, so all five stay
            // distinct in the set.
            JSONObject item1 = new JSONObject();
            item1.put("viewType", "2");
            item1.put("onlyShowUnRead", false);
            item1.put("condition", "");

            JSONObject item2 = new JSONObject();
            item2.put("viewType", "4");
            item2.put("onlyShowUnRead", false);
            item2.put("condition", "");

            JSONObject item3 = new JSONObject();
            item3.put("viewType", "8");
            item3.put("onlyShowUnRead", false);
            item3.put("condition", "");

            JSONObject item4 = new JSONObject();
            item4.put("viewType", "1");
            item4.put("onlyShowUnRead", false);
            item4.put("condition", "");

            JSONObject item5 = new JSONObject();
            item5.put("viewType", "16");
            item5.put("onlyShowUnRead", false);
            item5.put("condition", "");

            // Entries are stored as JSON text because the preference set can only hold strings;
            // readers must parse each one back.
            set.add(item1.toString());
            set.add(item2.toString());
            set.add(item3.toString());
            set.add(item4.toString());
            set.add(item5.toString());
            // Replaces any stored plan parameters, so calling this resets earlier user choices to
            // these defaults.
            setUserWorkPlanParam(context, set);
        } catch (JSONException e) {
            // On a JSON error nothing is stored and the previous value stays as it was.
            e.printStackTrace();
        }
    }

    public static Set<String> getUserWorkPlanParam(Context context) {
        // Returns an empty set until initWorkPlanParam or the setter has stored entries.
        Set<String> value = new HashSet<>();
        try {
            value = getSharedPreferences(context).getStringSet("UserWorkPlanParam", new HashSet<String>());
        } catch (Exception ignored) {
        }

        return value;
    }

    public static void setUserWorkPlanParam(Context context, Set<String> value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            // Stores the set under its own key, separate from the audit parameters.
            editor.putStringSet("UserWorkPlanParam", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    //工作审阅查询组装底层数据格式处理
    public static void initWorkAuditParam(Context context) {
        // Same pattern as the plan defaults, with four entries and no unread-only flag.
        try {
            Set<String> set = new HashSet<>();

            // Each audit entry carries only a viewType and an empty condition; the four viewType
            // values differ, so the set keeps four strings.
            JSONObject item1 = new JSONObject();
            item1.put("viewType", "2");
            item1.put("condition", "");

            JSONObject item2 = new JSONObject();
            item2.put("viewType", "3");
            item2.put("condition", "");

            JSONObject item3 = new JSONObject();
            item3.put("viewType", "1");
            item3.put("condition", "");

            JSONObject item4 = new JSONObject();
            item4.put("viewType", "4");
            item4.put("condition", "");

            // The strings go into an unordered HashSet, so readers must not depend on entry order.
            set.add(item1.toString());
            set.add(item2.toString());
            set.add(item3.toString());
            set.add(item4.toString());
            // Overwrites any saved audit parameters with these defaults.
            setUserWorkAuditParam(context, set);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Set<String> getUserWorkAuditParam(Context context) {
        // An empty set means the audit defaults were never initialised or the read failed.
        Set<String> value = new HashSet<>();
        try {
            value = getSharedPreferences(context).getStringSet("UserWorkAuditParam", new HashSet<String>());
        } catch (Exception ignored) {
        }

        return value;
    }

    public static void setUserWorkAuditParam(Context context, Set<String> value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            // Stored separately from the single-string WorkAuditParam key further down.
            editor.putStringSet("UserWorkAuditParam", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static Set<String> getChatDataTopParam(Context context) {
        // Returns the stored set, or an empty one when nothing is saved; as with every set read
        // here, it must be copied before it is changed.
        Set<String> value = new HashSet<>();
        try {
            value = getSharedPreferences(context).getStringSet("ChatDataTopParam", new HashSet<String>());
        } catch (Exception e) {
        }

        return value;
    }

    public static void setChatDataTopParam(Context context, Set<String> value) {
        // Replaces the whole stored set with the one given.
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putStringSet("ChatDataTopParam", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static Set<String> getNotesTopParam(Context context) {
        // Pinned-note entries use their own key and the same empty-set default.
        Set<String> value = new HashSet<>();
        try {
            value = getSharedPreferences(context).getStringSet("NotesTopParam", new HashSet<String>());
        } catch (Exception e) {
        }

        return value;
    }

    public static void setNotesTopParam(Context context, Set<String> value) {
        // Writes the whole set back in one apply().
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putStringSet("NotesTopParam", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static int getNotesSkinColor(Context context) {
        // Set to -1 so that a failure, including one from loading the color resource, still
        // returns a value.
        int value = -1;
        try {
            // The fallback color is looked up before getInt runs, so a missing key yields the
            // color of R.color.nt_red, while an exception thrown by that lookup yields -1.
            value = getSharedPreferences(context).getInt("NotesSkinColor", context.getResources().getColor(R.color.nt_red));
        } catch (Exception e) {
        }

        return value;
    }

    public static void setNotesSkinColor(Context context, int value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putInt("NotesSkinColor", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getNotesSortDesc(Context context) {
        // Descending sort is the default order for notes.
        boolean value = true;
        try {
            value = getSharedPreferences(context).getBoolean("NotesSortDesc", true);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setNotesSortDesc(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("NotesSortDesc", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getNotesModeList(Context context) {
        // List mode is the default layout for notes.
        boolean value = true;
        try {
            value = getSharedPreferences(context).getBoolean("NotesModeList", true);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setNotesModeList(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("NotesModeList", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static String getServerWebRoot(Context context) {
        // An empty string means no server root has been stored yet.
        String value = "";
        try {
            value = getSharedPreferences(context).getString("ServerWebRoot", "");
        } catch (Exception e) {
        }

        return value;
    }

    public static void setServerWebRoot(Context context, String value) {
        // The value is stored exactly as given; no check is made on its format.
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("ServerWebRoot", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static String getWorkAuditParam(Context context) {
        // A single string, unrelated to the string set written by initWorkAuditParam.
        String value = "";
        try {
            value = getSharedPreferences(context).getString("WorkAuditParam", "");
        } catch (Exception e) {
        }

        return value;
    }

    public static void setWorkAuditParam(Context context, String value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putString("WorkAuditParam", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static String getCurrentSelectedFlow(Context context) {
        // Returns an empty string when no flow has been selected.
        String value = "";
        try {
            value = getSharedPreferences(context).getString("CurrentSelectedFlow", "");
        } catch (Exception e) {
        }
        return value;
    }

    public static void setCurrentSelectedFlow(Context context, String value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            // Overwrites the previous selection; only one flow is kept.
            editor.putString("CurrentSelectedFlow", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static int getCurrentSelectedFlowTypeIndex(Context context) {
        // Defaults to 0 rather than the -1 used by the other index getters, so a missing value
        // reads as the first position.
        int value = 0;
        try {
            value = getSharedPreferences(context).getInt("CurrentSelectedFlowTypeIndex", 0);
        } catch (Exception e) {
        }
        return value;
    }

    public static void setCurrentSelectedFlowTypeIndex(Context context, int value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putInt("CurrentSelectedFlowTypeIndex", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static Set<String> getAppBannerDownloadState(Context context) {
        // An empty set is returned when no download state has been stored.
        Set<String> value = new HashSet<>();
        try {
            value = getSharedPreferences(context).getStringSet("AppBannerDownloadState", new HashSet<String>());
        } catch (Exception e) {
        }

        return value;
    }


    public static void setAppBannerDownloadState(Context context, Set<String> value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            // Callers store the full state set each time; entries not in the given set are
            // dropped.
            editor.putStringSet("AppBannerDownloadState", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getNotesIsFDA(Context context) {
        // Reads no preference; the result comes from the R.string.ver_type resource, so it is
        // fixed for a given build.
        boolean value = false;
        try {
            // The resource string is lowercased before the exact comparison, so differences in
            // letter case do not change the result.
            value = context.getString(R.string.ver_type).toLowerCase().equals("ynfda");
        } catch (Exception e) {
        }

        return value;
    }

    public static boolean getIsNxOA(Context context) {
        // This and the other product flags below are separate booleans, each defaulting to false,
        // and no code here keeps them from being true at the same time.
        boolean value = false;
        try {
            value = getSharedPreferences(context).getBoolean("IsNxOA", false);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setIsNxOA(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("IsNxOA", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getIsFpOA(Context context) {
        // Defaults to false until the flag is stored.
        boolean value = false;
        try {
            value = getSharedPreferences(context).getBoolean("IsFpOA", false);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setIsFpOA(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("IsFpOA", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getIsYnUFEOA(Context context) {
        // Read by setCurrentUserChoosePersonRenderMethod to decide whether CurrentUser.showAll is
        // updated.
        boolean value = false;
        try {
            value = getSharedPreferences(context).getBoolean("IsYnUFEOA", false);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setIsYnUFEOA(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("IsYnUFEOA", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getIsSFOA(Context context) {
        // Defaults to false until the flag is stored.
        boolean value = false;
        try {
            value = getSharedPreferences(context).getBoolean("IsSFOA", false);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setIsSFOA(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("IsSFOA", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getIsOXBOA(Context context) {
        // Defaults to false until the flag is stored.
        boolean value = false;
        try {
            value = getSharedPreferences(context).getBoolean("IsOXBOA", false);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setIsOXBOA(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("IsOXBOA", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static boolean getIsFODOA(Context context) {
        // Defaults to false until the flag is stored.
        boolean value = false;
        try {
            value = getSharedPreferences(context).getBoolean("IsFODOA", false);
        } catch (Exception e) {
        }

        return value;
    }

    /**
     * Gives the same answer as getNotesIsFDA, so it depends only on the version-type resource and
     * not on any stored preference.
     */
    public static boolean showWorkFlowSearch(Context context) {
        return getNotesIsFDA(context);
    }

    /**
     * Sits apart from its getter, but writes the same IsFODOA key that getIsFODOA reads.
     */
    public static void setIsFODOA(Context context, boolean value) {
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("IsFODOA", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static void setCurrentUserChoosePersonRenderMethod(Context context) {
        // When the IsYnUFEOA flag is false this returns early and leaves CurrentUser.showAll as it
        // was.
        if (!getIsYnUFEOA(context)) {
            return;
        }
        // showAll becomes true only when getIsSpecial() returns exactly 1; for example 0 or 2 both
        // set it to false. Nothing is caught here, so an exception from CurrentUser reaches the
        // caller.
        CurrentUser.showAll = CurrentUser.getIsSpecial() == 1;
    }

    public static boolean getUseHttps(Context context) {
        // Defaults to false, so nothing reads as using HTTPS until the flag is stored as true.
        boolean value = false;
        try {
            value = getSharedPreferences(context).getBoolean("UseHttps", false);
        } catch (Exception e) {
        }

        return value;
    }

    public static void setUseHttps(Context context, boolean value) {
        // The flag only records the choice; nothing in this class builds addresses from it.
        try {
            SharedPreferences.Editor editor = getSharedPreferences(context).edit();
            editor.putBoolean("UseHttps", value);
            editor.apply();
        } catch (Exception e) {
            ToolHelper.showErrInfor(e.getMessage(), context);
        }
    }

    public static String getAppClientAccessServerKey() {
        // Returns a fixed string literal rather than a stored preference, so it cannot be changed
        // at runtime.
        return "YOUR_CLIENT_ACCESS_SERVER_KEY";
    }
}
