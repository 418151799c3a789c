/*
 * Stores and reads the app's local SQLite data (colleagues, departments, custom groups and their
 * members, chat history, notes and note attachments), turning server JSON or domain objects into
 * rows and turning cursor rows back into domain objects. Calls that open the database first check
 * the boolean resource app_sql_aways_close. When it parses as true, they build a new DBHelper and
 * close that database when done; otherwise they reuse the cached handles from dbw() and dbr().
 * Bulk loads run inside one transaction, while single statements go through the two ExecSQL
 * helpers, which turn any exception into a false result. Chat queries split on the
 * app_public_message_id resource: ids below it are one-to-one conversations matched in both
 * directions, and ids at or above it are channels matched on SendToUserId alone.
 */
package net.pelvonia.android.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import gov.melvono.dx.oa.demo.R;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.pelvonia.android.chat.ChatMsgEntity;
import net.pelvonia.android.domain.ChatHistoryInfo;
import net.pelvonia.android.domain.ColleagueInfo;
import net.pelvonia.android.domain.CurrentUser;
import net.pelvonia.android.domain.CustomGroupInfo;
import net.pelvonia.android.domain.CustomGroupPeopleInfo;
import net.pelvonia.android.domain.DepartmentInfo;
import net.pelvonia.android.domain.NotesAttachInfo;
import net.pelvonia.android.domain.NotesInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Can be used as a shared instance through getInstance or constructed directly; either way it
 * keeps the context for resource lookups and a DBHelper for the cached handles.
 */
public class DBManager {
	private static String TAG = "DBManager Log";
	/**
	 * Shared instance, created lazily by getInstance and dropped by releaseInstance.
	 */
	private static DBManager instance;
	/**
	 * Cached readable handle; null until dbr() first runs, and replaced by dbr() whenever it has
	 * been closed.
	 */
	private SQLiteDatabase dbr;
	/**
	 * Cached writable handle; null until dbw() first runs, and replaced by dbw() whenever it has
	 * been closed.
	 */
	private SQLiteDatabase dbw;
	/**
	 * Supplies the cached handles only; the per-call mode builds its own DBHelper each time and
	 * never touches this one.
	 */
	private DBHelper helper;
	/**
	 * Used for resource lookups, the app cache directory and building per-call helpers, so its
	 * lifetime is tied to this manager.
	 */
	private Context ctx;

	/**
	 * Only stores the context and builds the helper; no database is opened until a method first
	 * needs one.
	 */
	public DBManager(Context context) {
		ctx = context;
		helper = new DBHelper(context);
	}

	/**
	 * Creates the instance on the first call only; later calls ignore their argument and return
	 * the same object, so the context passed first is the one kept.
	 */
	public static DBManager getInstance(Context ctx) {
		if (instance == null) {
			Log.v(TAG, "数据库instance被重新实例化");
			instance = new DBManager(ctx);
		}
		return instance;
	}

	/**
	 * Only drops the shared reference so the next getInstance builds a fresh manager; it leaves
	 * the cached handles as they are, and closeDB() is what closes them.
	 */
	public static void releaseInstance() {
		instance = null;
	}

	/**
	 * Returns the cached writable handle, fetching it on first use and again whenever it has been
	 * closed, for example after closeDB(), so shared-mode callers get an open database.
	 */
	private SQLiteDatabase dbw() {
		if (dbw == null) {
			dbw = helper.getWritableDatabase();
		}
		if (!dbw.isOpen()) {
			dbw = helper.getWritableDatabase();
		}
		return dbw;
	}

	/**
	 * Readable counterpart of dbw(): fetched on first use and fetched again after being closed.
	 */
	private SQLiteDatabase dbr() {
		if (dbr == null) {
			dbr = helper.getReadableDatabase();
		}
		if (!dbr.isOpen()) {
			dbr = helper.getReadableDatabase();
		}
		return dbr;
	}

	/**
	 * Inserts one row with a fixed Name value into T_Temp, following the same mode switch as the
	 * other writes.
	 */
	public void addEnternalTempTable() {
		Log.v(TAG, "------add data----------");
		ContentValues contentValues = new ContentValues();
		contentValues.put("Name", "I'm Hamlet");

		// Boolean.parseBoolean gives true only for the text "true" in any letter case, so any
		// other resource value selects the shared-handle branch.
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			SQLiteDatabase db = helper.getWritableDatabase();
			db.insert("T_Temp", null, contentValues);
			closeDB(db);
		} else {
			dbw().insert("T_Temp", null, contentValues);
		}

		Log.v(TAG, "创建了临时表");
	}

	// JSON字符串同事信息表
	public boolean addColleaguesFromJsonString(String jsonStr) {
		// Converts every array element before writing anything. A missing or mistyped key in any
		// element raises JSONException, skips the insert entirely and returns false. Database
		// errors from addColleagues are not JSONException and propagate to the caller.
		boolean flag = true;
		try {
			JSONArray jsonArray = new JSONArray(jsonStr);
			List<ColleagueInfo> colleagues = new ArrayList<ColleagueInfo>();
			JSONObject jsonTemp;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonTemp = jsonArray.getJSONObject(i);
				ColleagueInfo colleague = new ColleagueInfo();
				colleague.userLoginName = jsonTemp.getString("U_LOGINNAME");
				colleague.userId = jsonTemp.getInt("USERID");
				colleague.groupID = jsonTemp.getInt("U_GROUPID");
				colleague.realName = jsonTemp.getString("U_CNAME");
				colleague.groupName = jsonTemp.getString("G_CNAME");
				colleague.groupFullName = jsonTemp.getString("G_CFULLNAME");
				colleague.post = jsonTemp.getString("U_TITLE");
				colleague.userNum = jsonTemp.getString("U_USERNO");
				// Only the date parse is guarded here. An unparseable U_WORKSTARTDATE stores an
				// empty string, while a missing key still throws JSONException and fails the whole
				// batch. A parsable yyyy-MM-dd HH:mm:ss value is rewritten with
				// ToolHelper.dayFormater.
				try {
					SimpleDateFormat sdf = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
					Date job = sdf.parse(jsonTemp.getString("U_WORKSTARTDATE"));
					DateFormat df = ToolHelper.dayFormater.get();
					colleague.joinWorkData = df.format(job);
				} catch (ParseException e) {
					colleague.joinWorkData = "";
				}
				colleague.vocation = jsonTemp.getInt("U_ANNUALLEAVE");
				// Spaces are stripped from the mobile number, so "12 34 56" is stored as "123456".
				colleague.cellPhone = jsonTemp.getString("U_MOBILENO").replace(
						" ", "");
				colleague.email = jsonTemp.getString("U_EMAIL");
				colleague.showOrder = jsonTemp.getInt("U_ORDER");
				colleague.mapUserId = jsonTemp.getString("MAPUSERID");
				// These three fields are read from JSON only when ConfigHelper.getIsYnUFEOA is on.
				// Otherwise they get an empty org id, IsMyFriend 1 and FriendRequestState 0, so
				// such rows pass any IsMyFriend = 1 filter.
				colleague.mapOrgId = ConfigHelper.getIsYnUFEOA(ctx) ? jsonTemp.getString("MAPORGID") : "";
				colleague.isMyFriend = ConfigHelper.getIsYnUFEOA(ctx) ? jsonTemp.getInt("ISMYFRIEND") : 1;
				colleague.friendRequestState = ConfigHelper.getIsYnUFEOA(ctx) ? jsonTemp.getInt("FRIENDREQUESTSTATE") : 0;
				colleagues.add(colleague);
			}
			// Reached only after every element converted, so a parse failure never leaves a
			// partial batch in the table.
			addColleagues(colleagues);
		} catch (JSONException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Writes the list in one transaction. The positional INSERT has a leading null for the first
	 * column and then seventeen values whose order must match the T_Colleagues column order in
	 * DBHelper, so a schema change needs this list reordered as well.
	 */
	public void addColleagues(List<ColleagueInfo> colleagues) {
		SQLiteDatabase db;
		// In per-call mode the database comes from a new helper and is closed in the finally
		// block; otherwise the shared writable handle is reused and left open.
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getWritableDatabase();
		} else {
			db = dbw();
		}
		db.beginTransaction(); // 手动设置开始事务
		try {
			// An exception from any insert skips setTransactionSuccessful, so endTransaction rolls
			// back every row already inserted in this call and the exception continues to the
			// caller.
			for (ColleagueInfo colleague : colleagues) {
				Log.v(TAG, "------add colleagueInfo----------");
				db.execSQL(
						"INSERT INTO T_Colleagues VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { colleague.userId,
								colleague.userLoginName, colleague.realName,
								colleague.groupID, colleague.groupName,
								colleague.groupFullName, colleague.post,
								colleague.showOrder, colleague.userNum,
								colleague.joinWorkData, colleague.vocation,
								colleague.cellPhone, colleague.email, colleague.mapUserId,
								colleague.mapOrgId, colleague.isMyFriend, colleague.friendRequestState});
				Log.v(TAG, colleague.userId + "/" + colleague.userLoginName
						+ "/" + colleague.realName + "/" + colleague.groupID
						+ "/" + colleague.groupName + "/"
						+ colleague.groupFullName + "/" + colleague.post + "/"
						+ colleague.showOrder + "/" + colleague.userNum + "/"
						+ colleague.joinWorkData + "/" + colleague.vocation
						+ "/" + colleague.cellPhone + "/" + colleague.email);
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			db.endTransaction(); // 处理完成
			if (Boolean.parseBoolean(ctx
					.getString(R.string.app_sql_aways_close))) {
				closeDB(db);
			}
		}
	}

	/**
	 * Single-row variant using named columns through ContentValues, so it does not depend on
	 * column order; the row id returned by insert is discarded.
	 */
	public void addColleagues(ColleagueInfo colleague) {
		Log.v(TAG, "------add data----------");
		ContentValues contentValues = new ContentValues();
		contentValues.put("UserId", colleague.userId);
		contentValues.put("LoginName", colleague.userLoginName);
		contentValues.put("RealName", colleague.realName);
		contentValues.put("GroupID", colleague.groupID);
		contentValues.put("GroupName", colleague.groupName);
		contentValues.put("GroupFullName", colleague.groupFullName);
		contentValues.put("Post", colleague.post);
		contentValues.put("ShowOrder", colleague.showOrder);
		contentValues.put("UserNum", colleague.userNum);
		contentValues.put("JoinWorkData", colleague.joinWorkData);
		contentValues.put("Vocation", colleague.vocation);
		contentValues.put("CellPhone", colleague.cellPhone);
		contentValues.put("Email", colleague.email);
		contentValues.put("MapUserId", colleague.mapUserId);
		contentValues.put("MapOrgId", colleague.mapOrgId);
		contentValues.put("IsMyFriend", colleague.isMyFriend);
		contentValues.put("FriendRequestState", colleague.friendRequestState);

		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			SQLiteDatabase db = helper.getWritableDatabase();
			db.insert("T_Colleagues", null, contentValues);
			closeDB(db);
		} else {
			dbw().insert("T_Colleagues", null, contentValues);
		}

		Log.v(TAG, colleague.userId + "/" + colleague.userLoginName + "/"
				+ colleague.realName + "/" + colleague.groupID + "/"
				+ colleague.groupName + "/" + colleague.groupFullName + "/"
				+ colleague.post + "/" + colleague.showOrder + "/"
				+ colleague.userNum + "/" + colleague.joinWorkData + "/"
				+ colleague.vocation + "/" + colleague.cellPhone + "/"
				+ colleague.email);
	}

	/**
	 * Deletes every row with the given UserId, not just one. Any exception, including one from
	 * opening the database, is logged and turns the result into false; a call that matches no row
	 * still returns true.
	 */
	public boolean delColleagueByUserId(int userId) {
		boolean returnValue = true;
		try {
			String[] params = new String[] { String.valueOf(userId) };
			if (Boolean.parseBoolean(ctx
					.getString(R.string.app_sql_aways_close))) {
				DBHelper helper = new DBHelper(ctx);
				SQLiteDatabase db = helper.getWritableDatabase();
				db.delete("T_Colleagues", "UserId=?", params);
				closeDB(db);
			} else {
				dbw().delete("T_Colleagues", "UserId=?", params);
			}
			Log.v(TAG, "删除了用户:" + userId);
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			returnValue = false;
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Removes all colleague rows through ExecSQL and returns its success flag; the log line runs
	 * whatever the outcome.
	 */
	public boolean clearColleagueTable() {
		boolean returnValue = ExecSQL("DELETE FROM T_Colleagues");
		Log.v(TAG, "清空了同事表信息");
		return returnValue;
	}

	/**
	 * The name is bound as an argument, so it needs no quoting and must match RealName exactly;
	 * all colleagues with that name are returned in ShowOrder.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByName(String name) {
		String sql = "SELECT * FROM T_Colleagues WHERE RealName = ? order by ShowOrder";
		return ExecSQLForColleagueInfo(sql, new String[] { name });
	}

	/**
	 * COUNT yields exactly one row, so the loop assigns once and an empty group gives 0. The
	 * cursor is closed before the per-call database because it reads from that database.
	 */
	public int queryColleagueCountByGroupId(int groupID) {
		String sql = "SELECT COUNT(UserId) AS UserCount FROM T_Colleagues WHERE GroupID = "
				+ groupID;
		Cursor cursor = null;
		int userCount = 0;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			userCount = cursor.getInt(cursor.getColumnIndex("UserCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return userCount;
	}

	/**
	 * Lists one department's colleagues other than the current user, in ShowOrder.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByGroupId(int groupID) {
		String userId = CurrentUser.getUserId();
		// When app_telebook_show_self is true, the excluded id becomes the literal 999999, so the
		// current user's own row is no longer filtered out and appears in the list.
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_telebook_show_self))) {
			userId = "999999";
		}
		String sql = "SELECT * FROM T_Colleagues WHERE GroupID = " + groupID
				+ " AND UserId <> " + userId + " order by ShowOrder";
		// Under the getIsYnUFEOA configuration, unless CurrentUser.showAll is set, only rows with
		// IsMyFriend = 1 are kept.
		if (ConfigHelper.getIsYnUFEOA(ctx)) {
			if (!CurrentUser.showAll) {
				sql = "SELECT * FROM T_Colleagues WHERE GroupID = " + groupID
						+ " AND IsMyFriend = 1 AND UserId <> " + userId + " order by ShowOrder";
			}
		}
		return ExecSQLForColleagueInfo(sql);
	}

	/**
	 * Includes the current user. Without getIsYnUFEOA every row of the group is returned. With it,
	 * the IsMyFriend = 1 filter applies in every case except showAll true with isPassSelf false,
	 * because the isPassSelf branch builds the same query as the not-showAll branch.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByGroupIdContainSelf(int groupID, boolean isPassSelf) {
		String sql = "SELECT * FROM T_Colleagues WHERE GroupID = " + groupID
				+ " order by ShowOrder";
		if (ConfigHelper.getIsYnUFEOA(ctx)) {
			if (!CurrentUser.showAll) {
				sql = "SELECT * FROM T_Colleagues WHERE GroupID = " + groupID
						+ " AND IsMyFriend = 1 order by ShowOrder";
			} else {
				if (isPassSelf) {
					sql = "SELECT * FROM T_Colleagues WHERE GroupID = " + groupID
							+ " AND IsMyFriend = 1 order by ShowOrder";
				}
			}
		}
		return ExecSQLForColleagueInfo(sql);
	}

	/**
	 * onlineUsers is placed verbatim inside IN(...), so it must already be a comma-separated id
	 * list such as "3,7,12". Under getIsYnUFEOA the friend filter applies regardless of showAll.
	 */
	public ArrayList<ColleagueInfo> queryOnlineColleagues(int groupID, String onlineUsers) {
		String sql = "SELECT * FROM T_Colleagues WHERE GroupID = " + groupID
				+ " AND UserId IN(" + onlineUsers + ") order by ShowOrder";
		if (ConfigHelper.getIsYnUFEOA(ctx)) {
			sql = "SELECT * FROM T_Colleagues WHERE GroupID = " + groupID
					+ " AND IsMyFriend = 1 AND UserId IN(" + onlineUsers + ") order by ShowOrder";
		}
		return ExecSQLForColleagueInfo(sql);
	}

	/**
	 * Returns colleagues of the department who are neither the current user nor already members of
	 * custom group customGroupId. Only customGroupId is bound; groupID and the user id are
	 * inlined.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByGroupIdForChooseMore(int groupID, String customGroupId) {
		String userId = CurrentUser.getUserId();
		String sql = "SELECT * FROM T_Colleagues WHERE GroupID = " + groupID
				+ " AND UserId <> " + userId
				+ " AND UserId NOT IN(SELECT UserId FROM T_CustomGroupPeople WHERE GroupID = ?) order by ShowOrder";
		if (ConfigHelper.getIsYnUFEOA(ctx)) {
			sql = "SELECT * FROM T_Colleagues WHERE GroupID = " + groupID
					+ " AND UserId <> " + userId + " AND IsMyFriend = 1 " +
					"AND UserId NOT IN(SELECT UserId FROM T_CustomGroupPeople WHERE GroupID = ?) order by ShowOrder";
		}
		return ExecSQLForColleagueInfo(sql, new String[] { customGroupId });
	}

	/**
	 * Picks one of four base queries depending on whether noteUserIds and taskUserIds are empty.
	 * taskUserIds removes matching MapUserId values, noteUserIds restricts the result to matching
	 * MapUserId values, and an empty string skips that filter. For example, a non-empty
	 * noteUserIds with an empty taskUserIds applies only the IN filter. Under getIsYnUFEOA without
	 * showAll the chosen query gains IsMyFriend = 1.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByGroupIdForSendWork(int groupID, String taskUserIds, String noteUserIds) {
		String userId = CurrentUser.getUserId();
		String sql = "";
		// Both lists go verbatim into IN(...), so they must be valid SQL list text for MapUserId;
		// a null noteUserIds or taskUserIds throws at equals.
		if (noteUserIds.equals("")) {
			if (taskUserIds.equals("")) {
				sql = "SELECT * FROM T_Colleagues WHERE GroupID = " + groupID
						+ " AND UserId <> " + userId + " order by ShowOrder";
			} else {
				sql = "SELECT * FROM T_Colleagues WHERE GroupID = " + groupID
						+ " AND UserId <> " + userId + " AND MapUserId NOT IN(" + taskUserIds + ") order by ShowOrder";
			}
			if (ConfigHelper.getIsYnUFEOA(ctx)) {
				if (!CurrentUser.showAll) {
					if (taskUserIds.equals("")) {
						sql = "SELECT * FROM T_Colleagues WHERE IsMyFriend = 1 AND GroupID = " + groupID
								+ " AND UserId <> " + userId + " order by ShowOrder";
					} else {
						sql = "SELECT * FROM T_Colleagues WHERE IsMyFriend = 1 AND GroupID = " + groupID
								+ " AND UserId <> " + userId + " AND MapUserId NOT IN(" + taskUserIds + ") order by ShowOrder";
					}
				}
			}
		} else {
			if (taskUserIds.equals("")) {
				sql = "SELECT * FROM T_Colleagues WHERE GroupID = " + groupID
						+ " AND UserId <> " + userId + " AND MapUserId IN(" + noteUserIds + ") order by ShowOrder";
			} else {
				sql = "SELECT * FROM T_Colleagues WHERE GroupID = " + groupID
						+ " AND UserId <> " + userId + " AND MapUserId NOT IN(" + taskUserIds + ") AND MapUserId IN(" + noteUserIds + ") order by ShowOrder";
			}
			if (ConfigHelper.getIsYnUFEOA(ctx)) {
				if (!CurrentUser.showAll) {
					if (taskUserIds.equals("")) {
						sql = "SELECT * FROM T_Colleagues WHERE IsMyFriend = 1 AND GroupID = " + groupID
								+ " AND UserId <> " + userId + " AND MapUserId IN(" + noteUserIds + ") order by ShowOrder";
					} else {
						sql = "SELECT * FROM T_Colleagues WHERE IsMyFriend = 1 AND GroupID = " + groupID
								+ " AND UserId <> " + userId + " AND MapUserId NOT IN(" + taskUserIds + ") AND MapUserId IN(" + noteUserIds + ") order by ShowOrder";
					}
				}
			}
		}
		return ExecSQLForColleagueInfo(sql);
	}

	/**
	 * Matches any of the comma-separated department ids in strId, minus the current user; this
	 * query has no ORDER BY, so rows come back in whatever order SQLite produces.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByGroupIds(String strId) {
		String sql = "SELECT * FROM T_Colleagues WHERE GroupID IN ("
				+ strId + ") AND UserId <> " + CurrentUser.getUserId();
		return ExecSQLForColleagueInfo(sql);
	}

	/**
	 * The current-user exclusion sits inside the membership subquery, so the result is the group's
	 * members other than the caller, in ShowOrder.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByCustomGroupId(
			String groupID) {
		String sql = "SELECT * FROM T_Colleagues WHERE UserId IN (SELECT UserId FROM T_CustomGroupPeople WHERE GroupID = ?"
				+ " AND UserId <> "
				+ CurrentUser.getUserId()
				+ ") order by ShowOrder";
		return ExecSQLForColleagueInfo(sql, new String[] { groupID });
	}

	/**
	 * Same membership lookup as queryColleagueByCustomGroupId, without excluding the current user.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByCustomGroupIdContainSelf(
			String groupID) {
		String sql = "SELECT * FROM T_Colleagues WHERE UserId IN (SELECT UserId FROM T_CustomGroupPeople WHERE GroupID = ?"
				+ ") order by ShowOrder";
		return ExecSQLForColleagueInfo(sql, new String[] { groupID });
	}

	/**
	 * strId is a comma-separated UserId list inserted verbatim; no ordering is applied.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByUserIds(String strId) {
		String sql = "SELECT * FROM T_Colleagues WHERE UserId IN (" + strId
				+ ")";
		return ExecSQLForColleagueInfo(sql);
	}

	/**
	 * Returns null rather than an empty object when no row has that UserId; LIMIT 1 picks a single
	 * row if several share the id.
	 */
	public ColleagueInfo queryColleagueByUserId(int userId) {
		String sql = "SELECT * FROM T_Colleagues WHERE UserId =" + userId
				+ " LIMIT 1";
		ArrayList<ColleagueInfo> list = ExecSQLForColleagueInfo(sql);
		if (list.size() == 0) {
			return null;
		}
		return list.get(0);
	}

	public ArrayList<ColleagueInfo> queryAllColleague() {
		String sql = "SELECT * FROM T_Colleagues order by ShowOrder";
		return ExecSQLForColleagueInfo(sql);
	}

	/**
	 * Produces every UserId except the current user's as one comma-separated string, in the form
	 * built by ExecSQLForColleagueId.
	 */
	public String queryAllColleagueIdExceptSelf() {
		String sql = "SELECT UserId FROM T_Colleagues WHERE UserId <> "
				+ CurrentUser.getUserId();
		return ExecSQLForColleagueId(sql);
	}

	/**
	 * strMapId goes verbatim inside IN(...), so it must already be valid SQL list text for
	 * MapUserId.
	 */
	public ArrayList<ColleagueInfo> queryColleagueByMapUserIds(String strMapId) {
		String sql = "SELECT * FROM T_Colleagues WHERE MapUserId IN (" + strMapId + ") order by ShowOrder";
		return ExecSQLForColleagueInfo(sql);
	}

	/**
	 * Counts rows whose FriendRequestState is 2; COUNT returns one row, so the result is 0 when
	 * none match.
	 */
	public int queryMyFriendRequest() {
		Cursor cursor = null;
		int count = 0;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("SELECT COUNT(UserId) AS UserCount FROM T_Colleagues WHERE FriendRequestState = 2", null);
		} else {
			cursor = ExecSQLForCursor("SELECT COUNT(UserId) AS UserCount FROM T_Colleagues WHERE FriendRequestState = 2");
		}
		while (cursor.moveToNext()) {
			count = cursor.getInt(cursor.getColumnIndex("UserCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return count;
	}

	/**
	 * Returns every colleague whose FriendRequestState is any value other than 0 and 3, for
	 * example 1 or 2, in ShowOrder.
	 */
	public ArrayList<ColleagueInfo> queryRequestedFriends() {
		String sql = "SELECT * FROM T_Colleagues WHERE FriendRequestState <> 0 AND FriendRequestState <> 3 order by ShowOrder";
		return ExecSQLForColleagueInfo(sql);
	}

	/**
	 * Does a contains-match on the text RealName`Post`GroupName, excluding the current user.
	 * Single quotes are doubled, so a'b becomes a''b inside the literal, while % and _ in
	 * condition still act as LIKE wildcards. If any of the three columns is NULL, the
	 * concatenation is NULL and that row never matches.
	 */
	public ArrayList<ColleagueInfo> queryFriends(final String condition) {
		String sql = "SELECT * FROM T_Colleagues WHERE UserID <> " +
				CurrentUser.getUserId() + " AND (RealName||'`'||Post||'`'||GroupName) like '%"
				+ condition.replace("'", "''") + "%' order by ShowOrder";
		return ExecSQLForColleagueInfo(sql);
	}

	/**
	 * Binds only the value. fieldName and condition are pasted into the SQL, so fieldName must be
	 * a real T_Colleagues column and condition a UserId expression such as 42.
	 */
	public boolean updateColleague(String fieldName, String value, String condition) {
		String sql = "UPDATE T_Colleagues SET " + fieldName + " = ? WHERE UserId =" + condition;
		return ExecSQL(sql, new Object[] { value });
	}

	/**
	 * Integer variant writes the value inline instead of binding it; fieldName and condition
	 * follow the same rules as the string overload.
	 */
	public boolean updateColleague(String fieldName, int value, String condition) {
		String sql = "UPDATE T_Colleagues SET " + fieldName + " = " + value + " WHERE UserId =" + condition;
		return ExecSQL(sql);
	}

	private ArrayList<ColleagueInfo> ExecSQLForColleagueInfo(String sql) {
		return ExecSQLForColleagueInfo(sql, null);
	}

	/**
	 * Shared row mapper for colleague queries. Any query passed in must select the full
	 * T_Colleagues column set, since getColumnIndex returns -1 for a missing column and the getter
	 * then fails. The per-call database is closed only after the cursor has been drained and
	 * closed.
	 */
	private ArrayList<ColleagueInfo> ExecSQLForColleagueInfo(String sql, String[] selectionArgs) {
		ArrayList<ColleagueInfo> colleagues = new ArrayList<ColleagueInfo>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, selectionArgs);
		} else {
			cursor = ExecSQLForCursor(sql, selectionArgs);
		}
		while (cursor.moveToNext()) {
			ColleagueInfo colleague = new ColleagueInfo();
			colleague._id = cursor.getInt(cursor.getColumnIndex("_id"));
			colleague.userId = cursor.getInt(cursor.getColumnIndex("UserId"));
			colleague.userLoginName = cursor.getString(cursor
					.getColumnIndex("LoginName"));
			colleague.realName = cursor.getString(cursor
					.getColumnIndex("RealName"));
			colleague.groupID = cursor
					.getInt(cursor.getColumnIndex("GroupID"));
			colleague.groupName = cursor.getString(cursor
					.getColumnIndex("GroupName"));
			colleague.groupFullName = cursor.getString(cursor
					.getColumnIndex("GroupFullName"));
			colleague.showOrder = cursor.getInt(cursor
					.getColumnIndex("ShowOrder"));
			colleague.post = cursor.getString(cursor.getColumnIndex("Post"));
			colleague.userNum = cursor.getString(cursor
					.getColumnIndex("UserNum"));
			colleague.joinWorkData = cursor.getString(cursor
					.getColumnIndex("JoinWorkData"));
			colleague.vocation = cursor.getInt(cursor
					.getColumnIndex("Vocation"));
			colleague.cellPhone = cursor.getString(cursor
					.getColumnIndex("CellPhone"));
			colleague.email = cursor.getString(cursor.getColumnIndex("Email"));
			colleague.mapUserId = cursor.getString(cursor.getColumnIndex("MapUserId"));
			colleague.mapOrgId = cursor.getString(cursor.getColumnIndex("MapOrgId"));
			colleague.isMyFriend = cursor.getInt(cursor.getColumnIndex("IsMyFriend"));
			colleague.friendRequestState = cursor.getInt(cursor.getColumnIndex("FriendRequestState"));
			colleagues.add(colleague);
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return colleagues;
	}

	/**
	 * Appends each UserId followed by a comma while reading, then strips the final comma: rows 5,
	 * 9 and 12 build "5,9,12," and return "5,9,12". No rows returns an empty string rather than a
	 * lone comma.
	 */
	private String ExecSQLForColleagueId(String sql) {
		StringBuilder strUserId = new StringBuilder();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			strUserId.append(cursor.getInt(cursor.getColumnIndex("UserId")));
			strUserId.append(",");
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		if (strUserId.length() == 0) {
			return "";
		}
		// 去掉末尾的逗号
		return strUserId.substring(0, strUserId.length() - 1);
	}

	// JSON字符串部门信息表
	public boolean addDepartmentFromJsonString(String jsonStr) {
		// Uses the same all-or-nothing parsing as the colleague import: any JSONException skips
		// the insert and returns false. ORGID is read into mapOrgId only under getIsYnUFEOA and is
		// left empty otherwise.
		boolean flag = true;
		try {
			JSONArray jsonArray = new JSONArray(jsonStr);
			List<DepartmentInfo> departments = new ArrayList<DepartmentInfo>();
			JSONObject jsonTemp;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonTemp = jsonArray.getJSONObject(i);
				DepartmentInfo department = new DepartmentInfo();
				department.groupId = jsonTemp.getInt("GROUPID");
				department.parentId = jsonTemp.getInt("G_PARENTID");
				department.groupName = jsonTemp.getString("G_CNAME");
				department.groupFullName = jsonTemp.getString("G_CFULLNAME");
				department.groupNum = jsonTemp.getString("G_NUMBER");
				department.showOrder = jsonTemp.getInt("G_SHOWORDER");
				department.childGroupCount = jsonTemp.getInt("G_CHILDCOUNT");
				department.notifyId = jsonTemp.getInt("NOTIFYID");
				department.mapDepId = jsonTemp.getString("MAPDEPID");
				department.mapOrgId = ConfigHelper.getIsYnUFEOA(ctx) ? jsonTemp.getString("ORGID") : "";
				departments.add(department);
			}
			addDepartment(departments);
		} catch (JSONException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Inserts ten positional values after the leading null, in one transaction that rolls back if
	 * any insert throws. The order puts showOrder before groupNum, and it must match
	 * T_Department's column order.
	 */
	public void addDepartment(List<DepartmentInfo> departments) {
		SQLiteDatabase db;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getWritableDatabase();
		} else {
			db = dbw();
		}
		db.beginTransaction(); // 手动设置开始事务
		try {
			for (DepartmentInfo department : departments) {
				Log.v(TAG, "------add departmentInfo----------");
				db.execSQL(
						"INSERT INTO T_Department VALUES(null,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { department.groupId,
								department.parentId, department.groupName,
								department.groupFullName,
								department.showOrder, department.groupNum,
								department.childGroupCount,
								department.notifyId,
								department.mapDepId,
								department.mapOrgId});
				Log.v(TAG, department.groupId + "/" + department.parentId + "/"
						+ department.groupName + "/"
						+ department.groupFullName + "/"
						+ department.showOrder + "/" + department.groupNum
						+ "/" + department.childGroupCount + "/"
						+ department.notifyId);
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			db.endTransaction(); // 处理完成
			if (Boolean.parseBoolean(ctx
					.getString(R.string.app_sql_aways_close))) {
				closeDB(db);
			}
		}
	}

	/**
	 * Named-column single insert, so unlike the batch insert it does not depend on T_Department's
	 * column order.
	 */
	public void addDepartment(DepartmentInfo department) {
		Log.v(TAG, "------add data----------");
		ContentValues contentValues = new ContentValues();
		contentValues.put("GroupID", department.groupId);
		contentValues.put("ParentID", department.parentId);
		contentValues.put("GroupName", department.groupName);
		contentValues.put("GroupFullName", department.groupFullName);
		contentValues.put("ShowOrder", department.showOrder);
		contentValues.put("GroupNum", department.groupNum);
		contentValues.put("ChildGroupCount", department.childGroupCount);
		contentValues.put("NotifyId", department.notifyId);
		contentValues.put("MapDepId", department.mapDepId);
		contentValues.put("MapOrgId", department.mapOrgId);

		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			SQLiteDatabase db = helper.getWritableDatabase();
			db.insert("T_Department", null, contentValues);
			closeDB(db);
		} else {
			dbw().insert("T_Department", null, contentValues);
		}

		Log.v(TAG, department.groupId + "/" + department.parentId + "/"
				+ department.groupName + "/" + department.groupFullName + "/"
				+ department.showOrder + "/" + department.groupNum + "/"
				+ department.notifyId);
	}

	/**
	 * Deletes all department rows and returns ExecSQL's success flag.
	 */
	public boolean clearDepartmentTable() {
		boolean returnValue = ExecSQL("DELETE FROM T_Department");
		Log.v(TAG, "清空了部门表信息");
		return returnValue;
	}

	/**
	 * Exact-match lookup on GroupName with the name bound, in ShowOrder.
	 */
	public ArrayList<DepartmentInfo> queryDepartmentByName(String name) {
		String sql = "SELECT * FROM T_Department WHERE GroupName = ? order by ShowOrder";
		return ExecSQLForDepartmentInfo(sql, new String[] { name });
	}

	/**
	 * Returns the first matching GroupName, or an empty string when no department has that
	 * NotifyId.
	 */
	public String queryDepartmentNameByNotifyId(int notifyID) {
		String sql = "SELECT GroupName FROM T_Department WHERE NotifyId = "
				+ notifyID + " LIMIT 1";
		Cursor cursor = null;
		String GroupName = "";
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			GroupName = cursor.getString(cursor.getColumnIndex("GroupName"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return GroupName;
	}

	/**
	 * Returns null when no department has that GroupID.
	 */
	public DepartmentInfo queryDepartmentByGroupId(int id) {
		String sql = "SELECT * FROM T_Department WHERE GroupID =" + id
				+ " LIMIT 1";
		ArrayList<DepartmentInfo> list = ExecSQLForDepartmentInfo(sql);
		if (list.size() == 0) {
			return null;
		}
		return list.get(0);
	}

	/**
	 * Returns null when no department has that NotifyId.
	 */
	public DepartmentInfo queryDepartmentByNotifyId(int notifyId) {
		String sql = "SELECT * FROM T_Department WHERE NotifyId =" + notifyId
				+ " LIMIT 1";
		ArrayList<DepartmentInfo> list = ExecSQLForDepartmentInfo(sql);
		if (list.size() == 0) {
			return null;
		}
		return list.get(0);
	}

	/**
	 * Returns only direct children of parentID, not deeper descendants.
	 */
	public ArrayList<DepartmentInfo> queryDepartmentByParentId(int parentID) {
		String strSql = "SELECT * FROM T_Department WHERE ParentID = "
				+ parentID + " order by ShowOrder";
		return ExecSQLForDepartmentInfo(strSql);
	}

	/**
	 * mapDepIds is a verbatim comma list for IN(...) that narrows the children of parentID to
	 * those departments.
	 */
	public ArrayList<DepartmentInfo> queryConditionDepartmentByParentId(
			int parentID, String mapDepIds) {
		String strSql = "SELECT * FROM T_Department WHERE ParentID = "
				+ parentID + " AND MapDepId IN (" + mapDepIds + ") order by ShowOrder";
		return ExecSQLForDepartmentInfo(strSql);
	}

	public ArrayList<DepartmentInfo> queryAllDepartment() {
		String strSql = "SELECT * FROM T_Department order by ShowOrder";
		return ExecSQLForDepartmentInfo(strSql);
	}

	/**
	 * Returns departments with ParentID = 1. Under getIsYnUFEOA, unless showAll is true and
	 * isPassSelf is false, it returns two lists joined together. The first holds departments in
	 * the current user's org; the second holds departments of any other org that appears among
	 * friends' MapOrgId values.
	 */
	public ArrayList<DepartmentInfo> queryCompanyDepartment(boolean isPassSelf) {
		String strSql = "SELECT * FROM T_Department WHERE ParentID = 1 order by ShowOrder";
		if (ConfigHelper.getIsYnUFEOA(ctx)) {
			if (!CurrentUser.showAll) {
				// The org id is bound as text for both queries. The second query uses it to
				// exclude the user's own org, so no department appears in both halves.
				String[] mapOrgIdArgs = new String[] { String.valueOf(CurrentUser.getMapOrgId()) };
				ArrayList<DepartmentInfo> departmentInfos =
						ExecSQLForDepartmentInfo("SELECT * FROM T_Department " +
								"WHERE ParentID = 1 AND MapOrgId = ? order by ShowOrder", mapOrgIdArgs);
				departmentInfos.addAll(ExecSQLForDepartmentInfo("SELECT * FROM T_Department " +
						"WHERE ParentID = 1 AND MapOrgId IN " +
						"(SELECT DISTINCT MapOrgId FROM T_Colleagues " +
						"WHERE IsMyFriend = 1 AND MapOrgId <> ?) order by GroupID, ShowOrder", mapOrgIdArgs));
				return departmentInfos;
			} else {
				if (isPassSelf) {
					String[] mapOrgIdArgs = new String[] { String.valueOf(CurrentUser.getMapOrgId()) };
					ArrayList<DepartmentInfo> departmentInfos =
							ExecSQLForDepartmentInfo("SELECT * FROM T_Department " +
									"WHERE ParentID = 1 AND MapOrgId = ? order by ShowOrder", mapOrgIdArgs);
					departmentInfos.addAll(ExecSQLForDepartmentInfo("SELECT * FROM T_Department " +
							"WHERE ParentID = 1 AND MapOrgId IN " +
							"(SELECT DISTINCT MapOrgId FROM T_Colleagues " +
							"WHERE IsMyFriend = 1 AND MapOrgId <> ?) order by GroupID, ShowOrder", mapOrgIdArgs));
					return departmentInfos;
				}
			}
		}
		return ExecSQLForDepartmentInfo(strSql);
	}

	/**
	 * Three variants. Under getIsYnUFEOA without showAll, it returns top-level departments in
	 * mapDepIds limited to friends' orgs. Under getNotesIsFDA, checked only when getIsYnUFEOA is
	 * off, it returns departments of any level in mapDepIds. Otherwise it returns top-level
	 * departments in mapDepIds.
	 */
	public ArrayList<DepartmentInfo> queryConditionDepartment(String mapDepIds) {
		String sql = "SELECT * FROM T_Department WHERE ParentID = 1 AND MapDepId IN (" + mapDepIds + ") order by ShowOrder";
		if (ConfigHelper.getIsYnUFEOA(ctx)) {
			if (!CurrentUser.showAll) {
				sql = "SELECT * FROM T_Department WHERE ParentID = 1 AND MapDepId IN (" + mapDepIds +
						") AND MapOrgId IN (SELECT DISTINCT MapOrgId FROM T_Colleagues WHERE IsMyFriend = 1) " +
						"order by GroupID, ShowOrder";
			}
		} else {
			if (ConfigHelper.getNotesIsFDA(ctx)) {
				sql = "SELECT * FROM T_Department WHERE MapDepId IN (" + mapDepIds + ") " +
						"order by ShowOrder";
			}
		}
		return ExecSQLForDepartmentInfo(sql);
	}

	private ArrayList<DepartmentInfo> ExecSQLForDepartmentInfo(String sql) {
		return ExecSQLForDepartmentInfo(sql, null);
	}

	/**
	 * Copies every T_Department column into a DepartmentInfo; each query handed in must select all
	 * of these columns.
	 */
	private ArrayList<DepartmentInfo> ExecSQLForDepartmentInfo(String sql, String[] selectionArgs) {
		ArrayList<DepartmentInfo> departments = new ArrayList<DepartmentInfo>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, selectionArgs);
		} else {
			cursor = ExecSQLForCursor(sql, selectionArgs);
		}
		DepartmentInfo department;
		while (cursor.moveToNext()) {
			department = new DepartmentInfo();
			department._id = cursor.getInt(cursor.getColumnIndex("_id"));
			department.groupId = cursor.getInt(cursor
					.getColumnIndex("GroupID"));
			department.parentId = cursor.getInt(cursor
					.getColumnIndex("ParentID"));
			department.groupName = cursor.getString(cursor
					.getColumnIndex("GroupName"));
			department.groupFullName = cursor.getString(cursor
					.getColumnIndex("GroupFullName"));
			department.showOrder = cursor.getInt(cursor
					.getColumnIndex("ShowOrder"));
			department.groupNum = cursor.getString(cursor
					.getColumnIndex("GroupNum"));
			department.childGroupCount = cursor.getInt(cursor
					.getColumnIndex("ChildGroupCount"));
			department.notifyId = cursor.getInt(cursor
					.getColumnIndex("NotifyId"));
			department.mapDepId = cursor.getString(cursor
					.getColumnIndex("MapDepId"));
			department.mapOrgId = cursor.getString(cursor
					.getColumnIndex("MapOrgId"));
			departments.add(department);
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return departments;
	}

	// JSON字符串自定义组信息表
	public boolean addCustomGroupFromJsonString(String jsonStr) {
		// A fixed marker text in place of JSON means there is nothing to store, so the method
		// returns true without touching the database. A null jsonStr throws NullPointerException
		// at equals, which the JSONException handler does not catch.
		boolean flag = true;
		try {
			if (jsonStr.equals("没有数据")) {
				return flag;
			}
			JSONArray jsonArray = new JSONArray(jsonStr);
			List<CustomGroupInfo> customGroups = new ArrayList<CustomGroupInfo>();
			JSONObject jsonTemp;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonTemp = jsonArray.getJSONObject(i);
				CustomGroupInfo customGroup = new CustomGroupInfo();
				// The group id is kept as a string here, and it is bound as text in the lookups
				// that use it.
				customGroup.groupId = jsonTemp.getString("ID");
				customGroup.groupName = jsonTemp.getString("GROUPNAME");
				customGroup.managerUserId = jsonTemp.getInt("MANAGERUSERID");
				customGroup.managerUserName = jsonTemp
						.getString("MANAGERUSERNAME");
				customGroup.createTime = jsonTemp.getString("CREATETIME");
				customGroup.notifyId = jsonTemp.getInt("NOTIFYID");
				customGroups.add(customGroup);
			}
			addCustomGroup(customGroups);
		} catch (JSONException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Inserts six positional values after the leading null, in one transaction that rolls back
	 * entirely if any insert throws.
	 */
	public void addCustomGroup(List<CustomGroupInfo> customGroups) {
		SQLiteDatabase db;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getWritableDatabase();
		} else {
			db = dbw();
		}

		db.beginTransaction(); // 手动设置开始事务
		try {
			for (CustomGroupInfo customGroup : customGroups) {
				Log.v(TAG, "------add customGroupInfo----------");
				db.execSQL(
						"INSERT INTO T_CustomGroup VALUES(null,?,?,?,?,?,?)",
						new Object[] { customGroup.groupId,
								customGroup.groupName,
								customGroup.managerUserId,
								customGroup.managerUserName,
								customGroup.createTime, customGroup.notifyId });
				Log.v(TAG, customGroup.groupId + "/" + customGroup.groupName
						+ "/" + customGroup.managerUserId + "/"
						+ customGroup.managerUserName + "/"
						+ customGroup.createTime + "/" + customGroup.notifyId);
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			db.endTransaction(); // 处理完成
			if (Boolean.parseBoolean(ctx
					.getString(R.string.app_sql_aways_close))) {
				closeDB(db);
			}
		}
	}

	/**
	 * Returns an empty string when no custom group has that NotifyId.
	 */
	public String queryCustomGroupNameByNotifyId(int notifyID) {
		String sql = "SELECT GroupName FROM T_CustomGroup WHERE NotifyId = "
				+ notifyID + " LIMIT 1";
		Cursor cursor = null;
		String GroupName = "";
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			GroupName = cursor.getString(cursor.getColumnIndex("GroupName"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return GroupName;
	}

	/**
	 * Returns null when no custom group has that NotifyId.
	 */
	public CustomGroupInfo queryCustomGroupByNotifyId(int notifyId) {
		String sql = "SELECT * FROM T_CustomGroup WHERE NotifyId =" + notifyId
				+ " LIMIT 1";
		ArrayList<CustomGroupInfo> list = ExecSQLForCustomGroupInfo(sql);
		if (list.size() == 0) {
			return null;
		}
		return list.get(0);
	}

	/**
	 * The id is bound as text, matching how group ids are stored as strings.
	 */
	public CustomGroupInfo queryCustomGroupById(String id) {
		String sql = "SELECT * FROM T_CustomGroup WHERE GroupID = ? LIMIT 1";
		ArrayList<CustomGroupInfo> list = ExecSQLForCustomGroupInfo(sql, new String[] { id });
		if (list.size() == 0) {
			return null;
		}
		return list.get(0);
	}

	/**
	 * Returns all custom groups, ordered by CreateTime descending.
	 */
	public ArrayList<CustomGroupInfo> queryMyCustomGroup() {
		String sql = "SELECT * FROM T_CustomGroup order by CreateTime DESC";
		return ExecSQLForCustomGroupInfo(sql);
	}

	/**
	 * Counts all custom-group rows; the GpCount alias must match the column name read below.
	 */
	public int queryMyCustomGroupCount() {
		Cursor cursor = null;
		int count = 0;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery("SELECT COUNT(_id) AS GpCount FROM T_CustomGroup", null);
		} else {
			cursor = ExecSQLForCursor("SELECT COUNT(_id) AS GpCount FROM T_CustomGroup");
		}
		while (cursor.moveToNext()) {
			count = cursor.getInt(cursor.getColumnIndex("GpCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return count;
	}

	/**
	 * Returns true when at least one custom group has the NotifyId. The count is over GroupID, so
	 * rows whose GroupID is NULL are not counted.
	 */
	public boolean customGroupExist(int notifyId) {
		String sql = "SELECT COUNT(GroupID) AS UserCount FROM T_CustomGroup WHERE NotifyId = "
				+ notifyId;
		Cursor cursor = null;
		int count = 0;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			count = cursor.getInt(cursor.getColumnIndex("UserCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return count != 0;
	}

	/**
	 * Same existence check keyed by the text group id, which is bound as an argument.
	 */
	public boolean customGroupExist(String groupID) {
		String sql = "SELECT COUNT(GroupID) AS UserCount FROM T_CustomGroup WHERE GroupID = ?";
		String[] selectionArgs = new String[] { groupID };
		Cursor cursor = null;
		int count = 0;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, selectionArgs);
		} else {
			cursor = ExecSQLForCursor(sql, selectionArgs);
		}
		while (cursor.moveToNext()) {
			count = cursor.getInt(cursor.getColumnIndex("UserCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return count != 0;
	}

	/**
	 * The new name is inlined with its single quotes doubled, so a'b is written as 'a''b';
	 * notifyId is inlined as given.
	 */
	public boolean updateCustomGroupName(String value, String notifyId) {
		String sql = "UPDATE T_CustomGroup SET GroupName = '" + value.replace("'", "''")
				+ "' WHERE NotifyId = " + notifyId;
		return ExecSQL(sql);
	}

	/**
	 * Removes the group rows with that NotifyId only. Member rows in T_CustomGroupPeople are
	 * untouched here; delCustomGroupPeopleByGroupId removes those.
	 */
	public boolean delCustomGroupByNotifyId(String notifyId) {
		boolean returnValue = true;
		try {
			String sql = "DELETE FROM T_CustomGroup WHERE NotifyId = "
					+ notifyId;
			returnValue = ExecSQL(sql);
			Log.v(TAG, "删除了自定义群组");
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			returnValue = false;
			e.printStackTrace();
		}
		return returnValue;
	}

	public boolean clearCustomGroupTable() {
		boolean returnValue = ExecSQL("DELETE FROM T_CustomGroup");
		Log.v(TAG, "清空了群组表信息");
		return returnValue;
	}

	private ArrayList<CustomGroupInfo> ExecSQLForCustomGroupInfo(String sql) {
		return ExecSQLForCustomGroupInfo(sql, null);
	}

	/**
	 * Copies each T_CustomGroup column into a CustomGroupInfo, reading GroupID as text.
	 */
	private ArrayList<CustomGroupInfo> ExecSQLForCustomGroupInfo(String sql, String[] selectionArgs) {
		ArrayList<CustomGroupInfo> customGroups = new ArrayList<CustomGroupInfo>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, selectionArgs);
		} else {
			cursor = ExecSQLForCursor(sql, selectionArgs);
		}
		CustomGroupInfo customGroup;
		while (cursor.moveToNext()) {
			customGroup = new CustomGroupInfo();
			customGroup._id = cursor.getInt(cursor.getColumnIndex("_id"));
			customGroup.groupId = cursor.getString(cursor
					.getColumnIndex("GroupID"));
			customGroup.groupName = cursor.getString(cursor
					.getColumnIndex("GroupName"));
			customGroup.managerUserId = cursor.getInt(cursor
					.getColumnIndex("ManagerUserId"));
			customGroup.managerUserName = cursor.getString(cursor
					.getColumnIndex("ManagerUserName"));
			customGroup.createTime = cursor.getString(cursor
					.getColumnIndex("CreateTime"));
			customGroup.notifyId = cursor.getInt(cursor
					.getColumnIndex("NotifyId"));
			customGroups.add(customGroup);
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return customGroups;
	}

	// JSON字符串自定义组人员信息表
	public boolean addCustomGroupPeopleFromJsonString(String jsonStr) {
		// Uses the same marker check and all-or-nothing parsing as the custom group import.
		boolean flag = true;
		try {
			if (jsonStr.equals("没有数据")) {
				return flag;
			}
			JSONArray jsonArray = new JSONArray(jsonStr);
			List<CustomGroupPeopleInfo> customGroupPeoples = new ArrayList<CustomGroupPeopleInfo>();
			JSONObject jsonTemp;
			for (int i = 0; i < jsonArray.length(); i++) {
				jsonTemp = jsonArray.getJSONObject(i);
				CustomGroupPeopleInfo customGroupPeople = new CustomGroupPeopleInfo();
				customGroupPeople.userId = jsonTemp.getInt("USERID");
				customGroupPeople.groupId = jsonTemp.getString("GROUPID");
				customGroupPeople.joinTime = jsonTemp.getString("JOINTIME");
				customGroupPeoples.add(customGroupPeople);
			}
			addCustomGroupPeople(customGroupPeoples);
		} catch (JSONException e) {
			flag = false;
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * Inserts three positional values (user id, group id, join time) after the leading null, in
	 * one transaction.
	 */
	public void addCustomGroupPeople(List<CustomGroupPeopleInfo> customGroupPeoples) {
		SQLiteDatabase db;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getWritableDatabase();
		} else {
			db = dbw();
		}

		db.beginTransaction(); // 手动设置开始事务
		try {
			for (CustomGroupPeopleInfo customGroupPeople : customGroupPeoples) {
				Log.v(TAG, "------add customGroupPeopleInfo----------");
				db.execSQL("INSERT INTO T_CustomGroupPeople VALUES(null,?,?,?)",
						new Object[] { customGroupPeople.userId,
								customGroupPeople.groupId,
								customGroupPeople.joinTime });
				Log.v(TAG, customGroupPeople.userId + "/"
						+ customGroupPeople.groupId + "/"
						+ customGroupPeople.joinTime);
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			db.endTransaction(); // 处理完成
			if (Boolean.parseBoolean(ctx
					.getString(R.string.app_sql_aways_close))) {
				closeDB(db);
			}
		}
	}

	/**
	 * Returns the members of one group, most recently joined first by the JoinTime column.
	 */
	public ArrayList<CustomGroupPeopleInfo> queryCustomGroupPeopleByGroupId(String groupId) {
		String sql = "SELECT * FROM T_CustomGroupPeople WHERE GroupID = ? order by JoinTime DESC";
		return ExecSQLForCustomGroupPeopleInfo(sql, new String[] { groupId });
	}

	/**
	 * Removes every member row of the group, with the group id bound.
	 */
	public boolean delCustomGroupPeopleByGroupId(String groupId) {
		boolean returnValue = true;
		try {
			String sql = "DELETE FROM T_CustomGroupPeople WHERE GroupID = ?";
			returnValue = ExecSQL(sql, new Object[] { groupId });
			Log.v(TAG, "删除了自定义群组人员");
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			returnValue = false;
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Removes one user from one group; both values are bound.
	 */
	public boolean delCustomGroupPeople(String groupId, int userId) {
		boolean returnValue = true;
		try {
			String sql = "DELETE FROM T_CustomGroupPeople WHERE GroupID = ?"
					+ " AND UserId = ?";
			returnValue = ExecSQL(sql, new Object[] { groupId, userId });
			Log.v(TAG, "删除了自定义群组人员");
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			returnValue = false;
			e.printStackTrace();
		}
		return returnValue;
	}

	public boolean clearCustomGroupPeopleTable() {
		boolean returnValue = ExecSQL("DELETE FROM T_CustomGroupPeople");
		Log.v(TAG, "清空了群组人员表信息");
		return returnValue;
	}

	private ArrayList<CustomGroupPeopleInfo> ExecSQLForCustomGroupPeopleInfo(
			String sql) {
		return ExecSQLForCustomGroupPeopleInfo(sql, null);
	}

	/**
	 * Copies each T_CustomGroupPeople row into a CustomGroupPeopleInfo.
	 */
	private ArrayList<CustomGroupPeopleInfo> ExecSQLForCustomGroupPeopleInfo(
			String sql, String[] selectionArgs) {
		ArrayList<CustomGroupPeopleInfo> customGroupPeoples = new ArrayList<CustomGroupPeopleInfo>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, selectionArgs);
		} else {
			cursor = ExecSQLForCursor(sql, selectionArgs);
		}
		CustomGroupPeopleInfo customGroupPeople;
		while (cursor.moveToNext()) {
			customGroupPeople = new CustomGroupPeopleInfo();
			customGroupPeople._id = cursor.getInt(cursor.getColumnIndex("_id"));
			customGroupPeople.userId = cursor.getInt(cursor
					.getColumnIndex("UserId"));
			customGroupPeople.groupId = cursor.getString(cursor
					.getColumnIndex("GroupID"));
			customGroupPeople.joinTime = cursor.getString(cursor
					.getColumnIndex("JoinTime"));
			customGroupPeoples.add(customGroupPeople);
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return customGroupPeoples;
	}

	// 聊天对话
	public void addChatHistory(List<ChatHistoryInfo> chatHistoryList) {
		// Inserts twenty positional values after the leading null, in one transaction. Their
		// order, from msgId to readStatus, must match T_ChatHistory's column order.
		SQLiteDatabase db;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getWritableDatabase();
		} else {
			db = dbw();
		}

		db.beginTransaction(); // 手动设置开始事务
		try {
			for (ChatHistoryInfo chatHistory : chatHistoryList) {
				Log.v(TAG, "------add chatHistoryInfo----------");
				db.execSQL(
						"INSERT INTO T_ChatHistory VALUES(null,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
						new Object[] { chatHistory.msgId,
								chatHistory.userId, chatHistory.userName,
								chatHistory.sendToUserId,
								chatHistory.sendToUserName,
								chatHistory.headUrl,
								chatHistory.localImgFile, chatHistory.imgUrl,
								chatHistory.localAudioFile,
								chatHistory.audioUrl,
								chatHistory.localVideoFile,
								chatHistory.videoUrl, chatHistory.sendDate,
								chatHistory.sendTime, chatHistory.chatMode,
								chatHistory.msgType,
								chatHistory.msgContentType,
								chatHistory.msgContent,
								chatHistory.timeDuration,
								chatHistory.readStatus });
				Log.v(TAG, chatHistory.msgId + "/" + chatHistory.userId + "/"
						+ chatHistory.userName + "/"
						+ chatHistory.sendToUserId + "/"
						+ chatHistory.sendToUserName + "/"
						+ chatHistory.headUrl + "/"
						+ chatHistory.localImgFile + "/" + chatHistory.imgUrl
						+ "/" + chatHistory.localAudioFile + "/"
						+ chatHistory.audioUrl + "/"
						+ chatHistory.localVideoFile + "/"
						+ chatHistory.videoUrl + "/" + chatHistory.sendDate
						+ "/" + chatHistory.sendTime + "/"
						+ chatHistory.chatMode + "/" + chatHistory.msgType
						+ "/" + chatHistory.msgContentType + "/"
						+ chatHistory.msgContent + "/"
						+ chatHistory.timeDuration + "/"
						+ chatHistory.readStatus);
			}
			db.setTransactionSuccessful(); // 设置事务处理成功，不设置会自动回滚不提交
		} finally {
			db.endTransaction(); // 处理完成
			if (Boolean.parseBoolean(ctx
					.getString(R.string.app_sql_aways_close))) {
				closeDB(db);
			}
		}
	}

	/**
	 * Named-column single insert; the returned row id is discarded.
	 */
	public void addChatHistory(ChatHistoryInfo chatHistory) {
		Log.v(TAG, "------add data----------");
		ContentValues contentValues = new ContentValues();
		contentValues.put("MsgId", chatHistory.msgId);
		contentValues.put("UserId", chatHistory.userId);
		contentValues.put("UserName", chatHistory.userName);
		contentValues.put("SendToUserId", chatHistory.sendToUserId);
		contentValues.put("SendToUserName", chatHistory.sendToUserName);
		contentValues.put("HeadUrl", chatHistory.headUrl);
		contentValues.put("LocalImgFile", chatHistory.localImgFile);
		contentValues.put("ImgUrl", chatHistory.imgUrl);
		contentValues.put("LocalAudioFile", chatHistory.localAudioFile);
		contentValues.put("AudioUrl", chatHistory.audioUrl);
		contentValues.put("LocalVideoFile", chatHistory.localVideoFile);
		contentValues.put("VideoUrl", chatHistory.videoUrl);
		contentValues.put("SendDate", chatHistory.sendDate);
		contentValues.put("SendTime", chatHistory.sendTime);
		contentValues.put("ChatMode", chatHistory.chatMode);
		contentValues.put("MsgType", chatHistory.msgType);
		contentValues.put("MsgContentType", chatHistory.msgContentType);
		contentValues.put("MsgContent", chatHistory.msgContent);
		contentValues.put("TimeDuration", chatHistory.timeDuration);
		contentValues.put("ReadStatus", chatHistory.readStatus);

		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			SQLiteDatabase db = helper.getWritableDatabase();
			db.insert("T_ChatHistory", null, contentValues);
			closeDB(db);
		} else {
			dbw().insert("T_ChatHistory", null, contentValues);
		}

		Log.v(TAG, "添加了一条聊天记录");
	}

	/**
	 * Sets ReadStatus to 1 on every row with that MsgId, whether or not it was already read.
	 */
	public boolean updateChatHistoryReadStatusById(String msgId) {
		boolean returnValue = true;
		String sql = "UPDATE T_ChatHistory SET ReadStatus = 1 WHERE MsgId = ?";
		returnValue = ExecSQL(sql, new Object[] { msgId });
		return returnValue;
	}

	/**
	 * For an id below app_public_message_id, marks as read the unread messages that user sent to
	 * the current user. For an id at or above it, marks every unread message in that channel,
	 * whoever sent it. A non-numeric id throws NumberFormatException out of this method.
	 */
	public boolean updateChatHistoryReadStatusOnSpecifyUser(String sendToUserId) {
		String sql;
		if (Integer.parseInt(sendToUserId) < Integer.parseInt(ctx
				.getString(R.string.app_public_message_id))) {
			sql = "UPDATE T_ChatHistory SET ReadStatus = 1 WHERE SendToUserId = "
					+ CurrentUser.getUserId()
					+ " AND UserId = "
					+ sendToUserId
					+ " AND ReadStatus = 0";
		} else {
			sql = "UPDATE T_ChatHistory SET ReadStatus = 1 WHERE SendToUserId = "
					+ sendToUserId + " AND ReadStatus = 0";
		}
		return ExecSQL(sql);
	}

	/**
	 * Returns true when at least one row carries the bound MsgId.
	 */
	public boolean existMsg(String msgId) {
		String sql = "SELECT COUNT(MsgId) AS existMsg FROM T_ChatHistory WHERE MsgId = ?";
		String[] selectionArgs = new String[] { msgId };
		Cursor cursor = null;
		int existMsg = 0;
		boolean existMsgB = false;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, selectionArgs);
		} else {
			cursor = ExecSQLForCursor(sql, selectionArgs);
		}
		while (cursor.moveToNext()) {
			existMsg = cursor.getInt(cursor.getColumnIndex("existMsg"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		if (existMsg != 0) {
			existMsgB = true;
		}
		return existMsgB;
	}

	/**
	 * The branch depends on chatInfoType, not sendToUserId. Below the threshold it counts unread
	 * messages from sendToUserId to the current user; otherwise it counts unread messages in
	 * channel chatInfoType, and sendToUserId is not used.
	 */
	public int queryMyUnReadMsgCountOnSpecifyUser(String sendToUserId, int chatInfoType) {
		String sql;
		if (chatInfoType < Integer.parseInt(ctx
				.getString(R.string.app_public_message_id))) {
			sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE SendToUserId = "
					+ CurrentUser.getUserId()
					+ " AND UserId = "
					+ sendToUserId
					+ " AND ReadStatus = 0";
		} else {
			sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE SendToUserId = "
					+ chatInfoType + " AND ReadStatus = 0";
		}
		Cursor cursor = null;
		int MyUnReadCount = 0;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			MyUnReadCount = cursor
					.getInt(cursor.getColumnIndex("MyUnReadCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return MyUnReadCount;
	}

	/**
	 * Counts all messages, read or not, despite the MyUnReadCount alias. Below the threshold it
	 * counts both directions between the current user and sendToUserId; at or above it, every
	 * message in channel chatInfoType.
	 */
	public int queryMyMsgCountOnSpecifyUser(String sendToUserId, int chatInfoType) {
		String sql;
		if (chatInfoType < Integer.parseInt(ctx
				.getString(R.string.app_public_message_id))) {
			sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE (SendToUserId = "
					+ CurrentUser.getUserId()
					+ " AND UserId = "
					+ sendToUserId
					+ ") OR (SendtoUserId = "
					+ sendToUserId
					+ " AND UserId = "
					+ CurrentUser.getUserId() + ")";
		} else {
			sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE SendToUserId = "
					+ chatInfoType;
		}
		Cursor cursor = null;
		int MyUnReadCount = 0;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			MyUnReadCount = cursor
					.getInt(cursor.getColumnIndex("MyUnReadCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return MyUnReadCount;
	}

	/**
	 * Total unread across the current user's inbox and every channel whose id is at or above the
	 * threshold, since channel rows are matched by SendToUserId alone.
	 */
	public int queryMyAllUnReadMsgCount() {
		String sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE (SendToUserId = "
				+ CurrentUser.getUserId()
				+ " OR SendToUserId >= "
				+ Integer.parseInt(ctx
						.getString(R.string.app_public_message_id))
				+ ") AND ReadStatus = 0";
		Cursor cursor = null;
		int MyUnReadCount = 0;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			MyUnReadCount = cursor
					.getInt(cursor.getColumnIndex("MyUnReadCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return MyUnReadCount;
	}

	/**
	 * Counts unread messages for one ChatMode value, across all conversations.
	 */
	public int queryAllUnReadMsgCountByChatMode(int chatMode) {
		String sql = "SELECT COUNT(MsgId) AS MyUnReadCount FROM T_ChatHistory WHERE ChatMode = "
				+ chatMode + " AND ReadStatus = 0";
		Cursor cursor = null;
		int MyUnReadCount = 0;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			MyUnReadCount = cursor
					.getInt(cursor.getColumnIndex("MyUnReadCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return MyUnReadCount;
	}

	/**
	 * Finds the current user's own newest message in the conversation chatHistory belongs to, sent
	 * at or after chatHistory's date and time. Returns null when there is none.
	 */
	public ChatHistoryInfo queryMyLatestChatOnSpecifyUser(ChatHistoryInfo chatHistory) {
		// 小于公众消息id时，以对话人作为SendToUserId
		int chatInfoType = chatHistory.sendToUserId;
		if (chatHistory.sendToUserId < Integer.parseInt(ctx.getString(R.string.app_public_message_id))) {
			chatInfoType = chatHistory.userId;
		}
		// The stored SendDate and SendTime columns are combined through strftime and compared with
		// the bound "sendDate sendTime" string, so both must be in a form SQLite's date functions
		// accept.
		String strSql = "SELECT * FROM T_ChatHistory WHERE UserId ="
				+ CurrentUser.getUserId() + " AND SendToUserId = "
				+ chatInfoType + " AND DATETIME(strftime('%Y-%m-%d %H:%M:%S', SendDate, SendTime)) >= DATETIME(?) "
				+ " order by SendDate DESC, SendTime DESC LIMIT 1";
		ArrayList<ChatHistoryInfo> chatHistorys = ExecSQLForChatHistoryInfo(strSql,
				new String[] { chatHistory.sendDate + " " + chatHistory.sendTime });
		if (chatHistorys.size() == 0) {
			return null;
		}
		return chatHistorys.get(0);
	}

	/**
	 * Builds the conversation list. For one-to-one chats it takes the highest-_id row per sender
	 * among messages addressed to the current user; for channels, the highest-_id row per channel
	 * id at or above the threshold. Highest _id means most recently inserted, not latest SendDate;
	 * the combined list is then sorted by SendDate and SendTime, newest first.
	 */
	public ArrayList<ChatHistoryInfo> queryAllMyChatList() {
		String strSql = "SELECT * FROM T_ChatHistory WHERE (SendToUserId = "
				+ CurrentUser.getUserId()
				+ " AND _id in (SELECT MAX(_id) FROM T_ChatHistory WHERE SendToUserId = "
				+ CurrentUser.getUserId()
				+ " GROUP BY UserId))"
				+ " OR (_id in (SELECT MAX(_id) FROM T_ChatHistory WHERE SendToUserId >= "
				+ Integer.parseInt(ctx
						.getString(R.string.app_public_message_id))
				+ " GROUP BY SendToUserId))"
				+ " order by SendDate DESC, SendTime Desc";
		return ExecSQLForChatHistoryInfo(strSql);
	}

	/**
	 * One row per recipient: the highest-_id message the current user sent to each SendToUserId,
	 * newest first.
	 */
	public ArrayList<ChatHistoryInfo> queryAllMySendChatList() {
		String strSql = "SELECT * FROM T_ChatHistory WHERE UserId = "
				+ CurrentUser.getUserId()
				+ " AND _id in (SELECT MAX(_id) FROM T_ChatHistory WHERE UserId = "
				+ CurrentUser.getUserId()
				+ " GROUP BY SendToUserId)"
				+ " order by SendDate DESC, SendTime DESC";
		return ExecSQLForChatHistoryInfo(strSql);
	}

	/**
	 * Same as queryAllMySendChatList but drops recipients listed in arrayUserId, a verbatim
	 * comma-separated id list.
	 */
	public ArrayList<ChatHistoryInfo> queryAllMySendChatListExceptUserIds(String arrayUserId) {
		String strSql = "SELECT * FROM T_ChatHistory WHERE UserId = "
				+ CurrentUser.getUserId()
				+ " AND _id in (SELECT MAX(_id) FROM T_ChatHistory WHERE UserId = "
				+ CurrentUser.getUserId()
				+ " GROUP BY SendToUserId)"
				+ " AND SendToUserId NOT IN (" + arrayUserId + ")"
				+ " order by SendDate DESC, SendTime DESC";
		return ExecSQLForChatHistoryInfo(strSql);
	}

	/**
	 * First page of a conversation: the 15 newest messages, newest first. For a user id below the
	 * threshold it covers both directions; otherwise, all messages in the channel.
	 */
	public ArrayList<ChatHistoryInfo> queryAllChatListOnSpecifyUser(String sendToUserId) {
		String strSql;
		if (Integer.parseInt(sendToUserId) < Integer.parseInt(ctx
				.getString(R.string.app_public_message_id))) {
			strSql = "SELECT * FROM T_ChatHistory WHERE (UserId = "
					+ CurrentUser.getUserId() + " AND SendToUserId = "
					+ sendToUserId + ") OR (SendToUserId = "
					+ CurrentUser.getUserId() + " AND UserId = "
					+ sendToUserId
					+ ") order by SendDate DESC, SendTime DESC LIMIT 15";
		} else {
			strSql = "SELECT * FROM T_ChatHistory WHERE SendToUserId = " + sendToUserId
					+ " ORDER BY  SendDate DESC, SendTime DESC LIMIT 15";
		}

		return ExecSQLForChatHistoryInfo(strSql);
	}

	/**
	 * Next page: the 15 newest messages strictly older than the bound sendDateTime. Passing the
	 * oldest returned message's date and time each time walks back through the history 15 messages
	 * at a time.
	 */
	public ArrayList<ChatHistoryInfo> queryMoreChatListOnSpecifyUser(String sendToUserId, String sendDateTime) {
		String strSql;
		if (Integer.parseInt(sendToUserId) < Integer.parseInt(ctx
				.getString(R.string.app_public_message_id))) {
			strSql = "SELECT * FROM T_ChatHistory WHERE ((UserId = "
					+ CurrentUser.getUserId() + " AND SendToUserId = "+sendToUserId+") OR (SendToUserId = "
					+ CurrentUser.getUserId() + " AND UserId = "
					+ sendToUserId
					+ ")) AND DATETIME(strftime('%Y-%m-%d %H:%M:%S', SendDate, SendTime)) < DATETIME(?"
					+ ") order by SendDate DESC, SendTime DESC LIMIT 15";
		} else {
			strSql = "SELECT * FROM T_ChatHistory WHERE SendToUserId = " + sendToUserId
					+ " AND DATETIME(strftime('%Y-%m-%d %H:%M:%S', SendDate, SendTime)) < DATETIME(?"
					+ ") ORDER BY  SendDate DESC, SendTime DESC LIMIT 15";
		}

		return ExecSQLForChatHistoryInfo(strSql, new String[] { sendDateTime });
	}

	/**
	 * For a channel id at or above the threshold, deletes all channel messages; for a user id,
	 * deletes both directions with that user, but only rows with ChatMode 0. The media cache
	 * folders are removed afterwards even if the SQL step returned false, since ExecSQL reports
	 * failure without throwing. A non-numeric id throws NumberFormatException, which is caught and
	 * returns false before anything is deleted.
	 */
	public boolean delChatByUserId(String sendToUserId) {
		boolean returnValue = true;
		try {
			String sql;
			if (Integer.parseInt(sendToUserId) >= Integer.parseInt(ctx
					.getString(R.string.app_public_message_id))) {
				sql = "DELETE FROM T_ChatHistory WHERE SendToUserId = " + sendToUserId;
			} else {
				sql = "DELETE FROM T_ChatHistory WHERE ((SendToUserId = "
						+ CurrentUser.getUserId() + " AND UserId = "
						+ sendToUserId + ") OR (SendToUserId = "
						+ sendToUserId + " AND UserId = "
						+ CurrentUser.getUserId()
						+ ")) AND ChatMode = 0";
			}
			returnValue = ExecSQL(sql);
			// 删除多媒体缓存
			String AppCachePath = ToolHelper.getAppCacheDirectoryPath(ctx);
			// Each folder is named after the conversation id, so id 42 gives
			// AppCache/MicroMsg/ImageCache/42/ and the matching VoiceCache and VideoCache folders.
			String CacheDirectoryImg = AppCachePath + "/MicroMsg/ImageCache/" + sendToUserId + "/";
			String CacheDirectoryAudio = AppCachePath + "/MicroMsg/VoiceCache/" + sendToUserId + "/";
			String CacheDirectoryVideo = AppCachePath + "/MicroMsg/VideoCache/" + sendToUserId + "/";
			ToolHelper.deleteFolderAndAllFiles(new File(CacheDirectoryImg));
			ToolHelper.deleteFolderAndAllFiles(new File(CacheDirectoryAudio));
			ToolHelper.deleteFolderAndAllFiles(new File(CacheDirectoryVideo));
			Log.v(TAG, "删除了用户聊天记录");
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			returnValue = false;
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Deletes only the messages userId posted to conversation sendToUserId; both ids are inlined
	 * as given.
	 */
	public boolean delCustomGroupUserChat(String userId, String sendToUserId) {
		boolean returnValue = true;
		try {
			String sql = "DELETE FROM T_ChatHistory WHERE SendToUserId = " + sendToUserId + " AND UserId = " + userId;
			returnValue = ExecSQL(sql);
			Log.v(TAG, "删除了用户聊天记录");
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			returnValue = false;
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Deletes the row by bound MsgId, then the one local media file that matches the content type:
	 * 1 uses the image path, 2 the audio path and 3 the video path. Any other type removes only
	 * the row. A null path for the chosen type makes new File throw, which is caught and reported
	 * as false after the row is already gone.
	 */
	public boolean delChatByMsgId(ChatMsgEntity chatMsgInfo) {
		boolean returnValue = true;
		try {
			String sql = "DELETE FROM T_ChatHistory WHERE MsgId = ?";
			returnValue = ExecSQL(sql, new Object[] { chatMsgInfo.getMsgId() });
			// 删除后缓存文件
			if (chatMsgInfo.getMsgContentType() == 1) {
				File fileImg = new File(chatMsgInfo.getLocalImgFile());
				if (fileImg.exists()) {
					fileImg.delete();
				}
			} else if (chatMsgInfo.getMsgContentType() == 2) {
				File fileAudio = new File(chatMsgInfo.getLocalAudioFile());
				if (fileAudio.exists()) {
					fileAudio.delete();
				}
			} else if (chatMsgInfo.getMsgContentType() == 3) {
				File fileVideo = new File(chatMsgInfo.getLocalVideoFile());
				if (fileVideo.exists()) {
					fileVideo.delete();
				}
			}
			Log.v(TAG, "删除了用户聊天记录");
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			returnValue = false;
			e.printStackTrace();
		}
		return returnValue;
	}

	private ArrayList<ChatHistoryInfo> ExecSQLForChatHistoryInfo(String sql) {
		return ExecSQLForChatHistoryInfo(sql, null);
	}

	/**
	 * Besides copying columns, parses "SendDate SendTime" with ToolHelper.dateTimeFormater into
	 * sendDateTime. A parse failure is only printed and leaves sendDateTime at its initial value,
	 * and the row is still returned.
	 */
	private ArrayList<ChatHistoryInfo> ExecSQLForChatHistoryInfo(String sql, String[] selectionArgs) {
		ArrayList<ChatHistoryInfo> chatHistorys = new ArrayList<ChatHistoryInfo>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, selectionArgs);
		} else {
			cursor = ExecSQLForCursor(sql, selectionArgs);
		}
		ChatHistoryInfo chatHistory;
		while (cursor.moveToNext()) {
			chatHistory = new ChatHistoryInfo();
			chatHistory._id = cursor.getInt(cursor.getColumnIndex("_id"));
			chatHistory.msgId = cursor.getString(cursor.getColumnIndex("MsgId"));
			chatHistory.userId = cursor.getInt(cursor
					.getColumnIndex("UserId"));
			chatHistory.userName = cursor.getString(cursor
					.getColumnIndex("UserName"));
			chatHistory.sendToUserId = cursor.getInt(cursor
					.getColumnIndex("SendToUserId"));
			chatHistory.sendToUserName = cursor.getString(cursor
					.getColumnIndex("SendToUserName"));
			chatHistory.headUrl = cursor.getString(cursor
					.getColumnIndex("HeadUrl"));
			chatHistory.localImgFile = cursor.getString(cursor
					.getColumnIndex("LocalImgFile"));
			chatHistory.imgUrl = cursor
					.getString(cursor.getColumnIndex("ImgUrl"));
			chatHistory.localAudioFile = cursor.getString(cursor
					.getColumnIndex("LocalAudioFile"));
			chatHistory.audioUrl = cursor.getString(cursor
					.getColumnIndex("AudioUrl"));
			chatHistory.localVideoFile = cursor.getString(cursor
					.getColumnIndex("LocalVideoFile"));
			chatHistory.videoUrl = cursor.getString(cursor
					.getColumnIndex("VideoUrl"));
			chatHistory.sendDate = cursor.getString(cursor
					.getColumnIndex("SendDate"));
			chatHistory.sendTime = cursor.getString(cursor
					.getColumnIndex("SendTime"));
			try {
				DateFormat df = ToolHelper.dateTimeFormater.get();
				chatHistory.sendDateTime = df.parse(chatHistory.sendDate + " " + chatHistory.sendTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			chatHistory.chatMode = cursor.getInt(cursor
					.getColumnIndex("ChatMode"));
			chatHistory.msgType = cursor.getString(cursor
					.getColumnIndex("MsgType"));
			chatHistory.msgContentType = cursor.getInt(cursor
					.getColumnIndex("MsgContentType"));
			chatHistory.msgContent = cursor.getString(cursor
					.getColumnIndex("MsgContent"));
			chatHistory.timeDuration = cursor.getString(cursor
					.getColumnIndex("TimeDuration"));
			chatHistory.readStatus = cursor.getInt(cursor.getColumnIndex("ReadStatus"));
			chatHistorys.add(chatHistory);
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return chatHistorys;
	}

	// 手机端记事本
	public long addNotes(NotesInfo notesInfo) {
		// Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails.
		// GeneratedWorkPlanId is not set here and is left to the table default.
		Log.v(TAG, "------add data----------");
		ContentValues contentValues = new ContentValues();
		contentValues.put("Title", notesInfo.title);
		contentValues.put("NotePlace", notesInfo.place);
		contentValues.put("NoteContent", notesInfo.noteContent);
		contentValues.put("UseTimes", notesInfo.useTimes);
		contentValues.put("UseCount", notesInfo.useCount);
		contentValues.put("Locked", notesInfo.locked);
		contentValues.put("PostDate", notesInfo.postDate);
		contentValues.put("IsGeneratedWorkPlan", notesInfo.isGeneratedWorkPlan);
		contentValues.put("GeneratedWorkPlanChoosePersons",
				notesInfo.generatedWorkPlanChoosePersons);
		contentValues.put("NoteModifyDate", notesInfo.modifyDate);
		long result;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			SQLiteDatabase db = helper.getWritableDatabase();
			result = db.insert("T_Notes", null, contentValues);
			closeDB(db);
		} else {
			result = dbw().insert("T_Notes", null, contentValues);
		}
		Log.v(TAG, notesInfo.title + "/" + notesInfo.place
				+ notesInfo.noteContent + "/" + notesInfo.useTimes + "/"
				+ notesInfo.useCount + "/" + notesInfo.locked + "/"
				+ notesInfo.postDate + "/" + notesInfo.modifyDate);
		return result;
	}

	/**
	 * Returns all notes, newest PostDate first, including those that getNotesData filters out.
	 */
	public ArrayList<NotesInfo> queryAllNotes() {
		String sql = "SELECT * FROM T_Notes order by PostDate DESC";
		return ExecSQLForNotesInfo(sql);
	}

	/**
	 * Decrements UseCount by one but never below zero: 3 becomes 2, and a row already at 0 is left
	 * unchanged because the WHERE clause excludes it. The call still returns true when nothing
	 * changed.
	 */
	public boolean updateNotesUseCount(int id) {
		String sql = "UPDATE T_Notes SET UseCount = UseCount - 1 WHERE UseCount > 0 AND _id = "
				+ id;
		return ExecSQL(sql);
	}

	/**
	 * Updates the editable fields of the row identified by notesInfo._id, leaving usage counters
	 * and work-plan fields as they were.
	 */
	public boolean updateNotes(NotesInfo notesInfo) {
		String sql = "UPDATE T_Notes SET Title = ?, NotePlace = ?, NoteContent = ?, Locked = ?, NoteModifyDate = ? WHERE _id = ?";
		return ExecSQL(sql, new Object[] { notesInfo.title, notesInfo.place,
				notesInfo.noteContent, notesInfo.locked, notesInfo.modifyDate,
				notesInfo._id });
	}

	/**
	 * Records a generated work plan on note noteId together with a new title, content and modify
	 * date. The bind order differs from the parameter order, so keep both lists in step.
	 */
	public boolean updateNotes(int isGeneratedWorkPlan, String choisePersons, int noteId, int generatedWorkPlanId,
							   String title, String noteContent, String modifyDate) {
		String sql = "UPDATE T_Notes SET IsGeneratedWorkPlan = ?, Title = ?, NoteContent = ?, " +
				"NoteModifyDate = ?, GeneratedWorkPlanChoosePersons = ?, GeneratedWorkPlanId = ? WHERE _id = ?";
		return ExecSQL(sql, new Object[] { isGeneratedWorkPlan, title, noteContent, modifyDate,
				choisePersons, generatedWorkPlanId, noteId });
	}

	/**
	 * Deletes the note row, then its cache folder under /Notes/<id>/, then its attachment rows.
	 * The result reflects only the attachment delete, because the first ExecSQL result is not
	 * kept.
	 */
	public boolean deleteNotes(int id) {
		String sql = "DELETE FROM T_Notes WHERE _id = ?";
		ExecSQL(sql, new Object[] { id });
		// 删除附件
		String cacheFolderPath = ToolHelper.getAppCacheDirectoryPath(ctx);
		String notesPath = cacheFolderPath + "/Notes/" + id + "/";
		File notesFile = new File(notesPath);
		ToolHelper.deleteFolderAndAllFiles(notesFile);
		sql = "DELETE FROM T_NotesAttach WHERE NoteId = ?";
		return ExecSQL(sql, new Object[] { id });
	}

	/**
	 * Builds the query in three steps, and later checks override earlier ones. By default it
	 * returns notes with non-zero UseTimes and UseCount; a non-empty condition adds a
	 * contains-match on Title`NoteContent`PostDate with quotes doubled; the exact text "#all"
	 * replaces both with every note. A descSort of false leaves the direction empty, which sorts
	 * ascending.
	 */
	public ArrayList<NotesInfo> getNotesData(Boolean descSort, String condition) {
		String sql = "SELECT * FROM T_Notes WHERE UseTimes != 0 AND UseCount != 0 order by"
				+ " NoteModifyDate " + (descSort?"DESC":"") + ", PostDate " + (descSort?"DESC":"");
		if (condition.length() > 0) {
			sql = "SELECT * FROM T_Notes WHERE UseTimes != 0 AND UseCount != 0 AND" +
					" (Title||'`'||NoteContent||'`'||PostDate) like '%" + condition.replace("'", "''") + "%' order by" +
					" NoteModifyDate " + (descSort?"DESC":"") + ", PostDate " + (descSort?"DESC":"");
		}
		if (condition.equals("#all")) {
			sql = "SELECT * FROM T_Notes order by"
					+ " NoteModifyDate " + (descSort?"DESC":"") + ", PostDate " + (descSort?"DESC":"");
		}
		return ExecSQLForNotesInfo(sql);
	}

	/**
	 * For each note, also runs queryNoteAttachesCount (one extra query per row) and turns PostDate
	 * and NoteModifyDate into display text through ToolHelper.friendly_time.
	 */
	private ArrayList<NotesInfo> ExecSQLForNotesInfo(String sql) {
		ArrayList<NotesInfo> notesArrayList = new ArrayList<NotesInfo>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		NotesInfo note;
		while (cursor.moveToNext()) {
			note = new NotesInfo();
			note._id = cursor.getInt(cursor.getColumnIndex("_id"));
			note.title = cursor.getString(cursor.getColumnIndex("Title"));
			note.place = cursor.getString(cursor.getColumnIndex("NotePlace"));
			note.noteContent = cursor.getString(cursor
					.getColumnIndex("NoteContent"));
			note.useTimes = cursor.getInt(cursor.getColumnIndex("UseTimes"));
			note.useCount = cursor.getInt(cursor.getColumnIndex("UseCount"));
			note.locked = cursor.getInt(cursor.getColumnIndex("Locked"));
			note.isGeneratedWorkPlan = cursor.getInt(cursor
					.getColumnIndex("IsGeneratedWorkPlan"));
			note.generatedWorkPlanId = cursor.getInt(cursor
					.getColumnIndex("GeneratedWorkPlanId"));
			note.generatedWorkPlanChoosePersons = cursor.getString(cursor
					.getColumnIndex("GeneratedWorkPlanChoosePersons"));
			note.postDate = cursor.getString(cursor.getColumnIndex("PostDate"));
			note.modifyDate = cursor.getString(cursor.getColumnIndex("NoteModifyDate"));
			note.attachCount = queryNoteAttachesCount(note._id);
			// formattedDate stays empty if PostDate cannot be parsed, and friendly_time then
			// receives an empty string.
			String formattedDate = "";
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				Date job = sdf.parse(note.postDate);
				DateFormat df = ToolHelper.dateTimeFormater.get();
				formattedDate = df.format(job);
			} catch (ParseException e) {
			}
			note.friendlyPostDate = ToolHelper.friendly_time(formattedDate, false);
			// This catch is wider than the PostDate one, so a null NoteModifyDate, which makes
			// parse throw NullPointerException, also keeps the earlier value.
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.CHINA);
				Date job = sdf.parse(note.modifyDate);
				DateFormat df = ToolHelper.dateTimeFormater.get();
				formattedDate = df.format(job);
			} catch (Exception e) {
				// 修改时间无法解析时沿用发布时间
			}
			note.friendlyModifyDate = ToolHelper.friendly_time(formattedDate, false);
			notesArrayList.add(note);
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return notesArrayList;
	}

	// 手机端记事本附件
	public void addNotesAttach(NotesAttachInfo notesAttachInfo) {
		// Named-column insert of one attachment row; the returned row id is discarded.
		Log.v(TAG, "------add data----------");
		ContentValues contentValues = new ContentValues();
		contentValues.put("NoteId", notesAttachInfo.noteId);
		contentValues.put("FileName", notesAttachInfo.fileName);
		contentValues.put("FileUrl", notesAttachInfo.fileUrl);
		contentValues.put("FileSize", notesAttachInfo.fileSize);
		contentValues.put("TimeDuration", notesAttachInfo.timeDuration);
		contentValues.put("FileExtension", notesAttachInfo.fileExtension);
		contentValues.put("IsUploadedToWorkPlan", notesAttachInfo.isUploadedToWorkPlan);
		contentValues.put("AddDate", notesAttachInfo.addDate);

		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			SQLiteDatabase db = helper.getWritableDatabase();
			db.insert("T_NotesAttach", null, contentValues);
			closeDB(db);
		} else {
			dbw().insert("T_NotesAttach", null, contentValues);
		}

		Log.v(TAG, notesAttachInfo.noteId + "/" + notesAttachInfo.fileName
				+ "/" + notesAttachInfo.fileUrl + "/" + notesAttachInfo.timeDuration + "/"
                + notesAttachInfo.fileExtension + "/" + notesAttachInfo.addDate);
	}

	/**
	 * COUNT yields one row, so a note with no attachments gives 0. ExecSQLForNotesInfo calls this
	 * once per note row.
	 */
	public int queryNoteAttachesCount(int noteId) {
		String sql = "SELECT COUNT(_id) AS AttCount FROM T_NotesAttach WHERE NoteId = " + noteId;
		Cursor cursor = null;
		int attCount = 0;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		while (cursor.moveToNext()) {
			attCount = cursor.getInt(cursor.getColumnIndex("AttCount"));
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return attCount;
	}

	/**
	 * Returns the attachments of one note, newest AddDate first.
	 */
	public ArrayList<NotesAttachInfo> queryAllNoteAttaches(int id) {
		String sql = "SELECT * FROM T_NotesAttach WHERE NoteId = " + id + " order by AddDate DESC";
		return ExecSQLForNotesAttachInfo(sql);
	}

	/**
	 * Does a contains-match on FileName`FileExtension`AddDate across the attachments of all notes,
	 * with single quotes doubled.
	 */
	public ArrayList<NotesAttachInfo> queryNoteAttaches(String condition) {
		String sql = "SELECT * FROM T_NotesAttach WHERE (FileName||'`'||FileExtension||'`'||AddDate) " +
				"like '%" + condition.replace("'", "''") + "%' order by AddDate DESC";
		return ExecSQLForNotesAttachInfo(sql);
	}

	/**
	 * Marks one attachment, identified by its own _id, as uploaded.
	 */
	public boolean updateNoteAttach(int id) {
		String sql = "UPDATE T_NotesAttach SET IsUploadedToWorkPlan = 1 WHERE _id = ?";
		return ExecSQL(sql, new Object[] { id });
	}

	/**
	 * Clears the uploaded flag on every attachment of the given note, so the parameter here is a
	 * NoteId, not an attachment _id.
	 */
	public boolean refreshNoteAttach(int id) {
		String sql = "UPDATE T_NotesAttach SET IsUploadedToWorkPlan = 0 WHERE NoteId = ?";
		return ExecSQL(sql, new Object[] { id });
	}

	/**
	 * Removes the file at fileUrl first, then the row; if the row delete fails, the file is
	 * already gone.
	 */
	public boolean deleteAttach(NotesAttachInfo notesAttachInfo) {
		// 删除文件
		File file = new File(notesAttachInfo.fileUrl);
		ToolHelper.deleteFolderAndAllFiles(file);
		String sql = "DELETE FROM T_NotesAttach WHERE _id = ?";
		return ExecSQL(sql, new Object[] { notesAttachInfo._id });
	}

	/**
	 * countIndex numbers rows from 1 in cursor order, so the first row gets 1 and the next 2.
	 * fileSize is read as a double and cut to a long before formatting, so 1536.9 is formatted as
	 * 1536. isChecked starts false on every row.
	 */
	private ArrayList<NotesAttachInfo> ExecSQLForNotesAttachInfo(String sql) {
		ArrayList<NotesAttachInfo> notesAttachs = new ArrayList<NotesAttachInfo>();
		Cursor cursor = null;
		SQLiteDatabase db = null;
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			DBHelper helper = new DBHelper(ctx);
			db = helper.getReadableDatabase();
			cursor = db.rawQuery(sql, null);
		} else {
			cursor = ExecSQLForCursor(sql);
		}
		NotesAttachInfo attachInfo;
		int countIndex = 1;
		while (cursor.moveToNext()) {
			attachInfo = new NotesAttachInfo();
			attachInfo._id = cursor.getInt(cursor.getColumnIndex("_id"));
			attachInfo.countIndex = countIndex++;
			attachInfo.noteId = cursor.getInt(cursor.getColumnIndex("NoteId"));
			attachInfo.fileName = cursor.getString(cursor.getColumnIndex("FileName"));
			attachInfo.fileUrl = cursor.getString(cursor.getColumnIndex("FileUrl"));
			attachInfo.isChecked = false;
			attachInfo.fileSize = cursor.getDouble(cursor.getColumnIndex("FileSize"));
			attachInfo.fileSizeString = FileSizeUtil.FormatFileSize((long)attachInfo.fileSize);
			attachInfo.timeDuration = cursor.getString(cursor.getColumnIndex("TimeDuration"));
			attachInfo.fileExtension = cursor.getString(cursor.getColumnIndex("FileExtension"));
			attachInfo.isUploadedToWorkPlan = cursor.getInt(cursor.getColumnIndex("IsUploadedToWorkPlan"));
			attachInfo.addDate = cursor.getString(cursor.getColumnIndex("AddDate"));
			notesAttachs.add(attachInfo);
		}
		cursor.close();
		if (Boolean.parseBoolean(ctx
				.getString(R.string.app_sql_aways_close))) {
			closeDB(db);
		}
		return notesAttachs;
	}

	/**
	 * Runs one statement with no bound arguments. Any exception, including a failure to open, is
	 * logged and returns false instead of propagating. In per-call mode the database is closed in
	 * finally, and closeDB(SQLiteDatabase) skips the null left when opening failed.
	 */
	private boolean ExecSQL(String sql) {
		boolean returnValue;
		SQLiteDatabase db = null;
		try {
			if (Boolean.parseBoolean(ctx
					.getString(R.string.app_sql_aways_close))) {
				DBHelper helper = new DBHelper(ctx);
				db = helper.getWritableDatabase();
			} else {
				db = dbw();
			}
			db.execSQL(sql);
			Log.v("execSql: ", sql);
			returnValue = true;
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			returnValue = false;
			e.printStackTrace();
		} finally {
			if (Boolean.parseBoolean(ctx
					.getString(R.string.app_sql_aways_close))) {
				closeDB(db);
			}
		}
		return returnValue;
	}

	/**
	 * Bound-argument variant with the same error handling; bindArgs fill the ? placeholders in
	 * order.
	 */
	private boolean ExecSQL(String sql, Object[] bindArgs) {
		boolean returnValue;
		SQLiteDatabase db = null;
		try {
			if (Boolean.parseBoolean(ctx
					.getString(R.string.app_sql_aways_close))) {
				DBHelper helper = new DBHelper(ctx);
				db = helper.getWritableDatabase();
			} else {
				db = dbw();
			}
			db.execSQL(sql, bindArgs);
			Log.v("execSql: ", sql);
			returnValue = true;
		} catch (Exception e) {
			Log.e("ExecSQL Exception", e.getMessage());
			returnValue = false;
			e.printStackTrace();
		} finally {
			if (Boolean.parseBoolean(ctx
					.getString(R.string.app_sql_aways_close))) {
				closeDB(db);
			}
		}
		return returnValue;
	}

	private Cursor ExecSQLForCursor(String sql) {
		return ExecSQLForCursor(sql, null);
	}

	/**
	 * Reads through the shared readable handle regardless of the mode flag, so callers reach it
	 * only in shared-handle mode and must close the returned cursor themselves.
	 */
	private Cursor ExecSQLForCursor(String sql, String[] selectionArgs) {
		Cursor cursor = dbr().rawQuery(sql, selectionArgs);
		return cursor;
	}

	/**
	 * Closes the cached handles but keeps the fields, so the next dbw() or dbr() call finds them
	 * closed and reopens. Databases opened in per-call mode are not affected.
	 */
	public void closeDB() {
		if (dbr != null) {
			dbr.close();
		}
		if (dbw != null) {
			dbw.close();
		}
		Log.v(TAG, "关闭了数据库");
	}

	/**
	 * Closes a per-call database; a null argument, left when opening failed, is skipped and only
	 * the log line runs.
	 */
	private void closeDB(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
		Log.v(TAG, "及时关闭了数据库");
	}
}
