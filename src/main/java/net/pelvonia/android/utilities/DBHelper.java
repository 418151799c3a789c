/*
 * Manages the app's local SQLite database. The constructor fixes the file name and schema version
 * 3, and the framework then calls onCreate for a new file or onUpgrade for an older stored
 * version; both run the same createTable routine. createTable uses CREATE TABLE IF NOT EXISTS for
 * every table and then adds later columns through addColumnIfMissing, so it can run again on an
 * existing database without losing rows. The static deleteDateBase stands apart: it removes the
 * database file and wipes the cache folders for downloads, chat media, announcements and articles.
 */
package net.pelvonia.android.utilities;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;

public class DBHelper extends SQLiteOpenHelper {
	private static String TAG = "DBHelper Log";
	// 数据库名称常量
	public static final String DB_NAME = "KmebOaDb.db";
	// 数据库版本常量
	private static final int DB_VERSION = 3;
	
	// 部门表
	public static final String DB_TABLE_DEPARTMENT = "T_Department";
	
	// 群组表
	public static final String DB_TABLE_CUSTOMGROUP = "T_CustomGroup";
	// 群组人员表
	public static final String DB_TABLE_CUSTOMGROUPPEOPLE = "T_CustomGroupPeople";
	// 同事表
	public static final String DB_TABLE_COLLEAGUE = "T_Colleagues";
	
	// 临时表
	public static final String DB_TABLE_TEMP = "T_Temp";
	// 聊天记录表
	public static final String DB_TABLE_CHATHISTORY = "T_ChatHistory";
	
	//记事本表
	public static final String DB_TABLE_NOTES = "T_Notes";
	//记事本附件表
	public static final String DB_TABLE_NOTES_ATTACH = "T_NotesAttach";
		
	
	
	/**
	 * Opening is lazy: the file is created or upgraded only on the first getReadableDatabase or
	 * getWritableDatabase call, and raising DB_VERSION is what makes existing installs go through
	 * onUpgrade.
	 */
	public DBHelper(Context context) {
		// 默认使用系统版本的SQliteDatabase.CursorFactory
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	/**
	 * 删除数据库并且删除应用缓存目录中的下载、聊天、公告和文章文件 返回是否删除了数据库
	 */
	public static boolean deleteDateBase(Context context, String dbName) {
		// The result is false when no database of that name existed, but the cache folders below
		// are removed either way.
		boolean isDelete = context.deleteDatabase(dbName);
		String parentPath = ToolHelper.getAppCacheDirectoryPath(context);
		String downloadPath = parentPath +"/Download/";
		String imgCachePath = parentPath +"/MicroMsg/ImageCache/";
		String voiceCachePath = parentPath +"/MicroMsg/VoiceCache/";
		String videoCachePath = parentPath +"/MicroMsg/VideoCache/";
		String announcePath = parentPath +"/Announce/";
		String articlePath = parentPath +"/Article/";
		ToolHelper.deleteFolderAndAllFiles(new File(downloadPath));
		ToolHelper.deleteFolderAndAllFiles(new File(imgCachePath));
		ToolHelper.deleteFolderAndAllFiles(new File(voiceCachePath));
		ToolHelper.deleteFolderAndAllFiles(new File(videoCachePath));
		ToolHelper.deleteFolderAndAllFiles(new File(announcePath));
		ToolHelper.deleteFolderAndAllFiles(new File(articlePath));
		// The return value reports only the database deletion; folder deletion results are not
		// checked.
		if (isDelete) {
			Log.v(TAG, "成功删除了数据库");
		}
		return isDelete;
	}

	/**
	 * 当数据库被创建的时候创建表的操作，每次数据库创建完成的时候就会调用一次此方法
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 执行创建表的相关操作
		createTable(db);
	}

	/**
	 * 当数据库更新的时候执行此方法，oldVersion表示更新前的版本，newVersion表示更新之后的版本，创建新表
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 创建表
		createTable(db);
		// The createTable call above is the whole migration: it drops and copies nothing and only
		// adds missing tables and columns, so rows survive each version step, while changes to
		// existing column definitions are not applied this way.
		Log.v(TAG, "update sqlite " + oldVersion + "----" + ">" + newVersion);
	}

	private void addColumnIfMissing(SQLiteDatabase db, String table, String column, String type) {
		Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
		try {
			int nameIndex = cursor.getColumnIndex("name");
			while (cursor.moveToNext()) {
				if (column.equalsIgnoreCase(cursor.getString(nameIndex))) {
					return;
				}
			}
		} finally {
			// This also runs on the early return, so the cursor is closed whether or not the
			// column was found.
			cursor.close();
		}
		// No default is given, so rows that already exist read NULL in the new column.
		db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
	}

	/**
	 * 创建表的方法， 所有表的创建均在此类中进行
	 * 
	 * @param db
	 */
	private void createTable(SQLiteDatabase db) {
		// IF NOT EXISTS on each statement makes this routine rerunnable, and onUpgrade relies on
		// that.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_TEMP + "(_id INTEGER PRIMARY KEY AUTOINCREMENT, Name TEXT)");
		Log.v(TAG, "创建了临时表");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_DEPARTMENT 
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "GroupID INTEGER, "
				+ "ParentID INTEGER, "
				+ "GroupName TEXT, "
				+ "GroupFullName TEXT, "
				+ "ShowOrder INTEGER, "
				+ "GroupNum TEXT, "
				+ "ChildGroupCount INTEGER, "
				+ "NotifyId INTEGER, "
				+ "MapDepId TEXT)");
		Log.v(TAG, "创建了部门表");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_CUSTOMGROUP 
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "GroupID TEXT, "
				+ "GroupName TEXT, "
				+ "ManagerUserId INTEGER, "
				+ "ManagerUserName TEXT, "
				+ "CreateTime DATETIME, "
				+ "NotifyId INTEGER)");
		Log.v(TAG, "创建了群组表");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_CUSTOMGROUPPEOPLE
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "UserId INTEGER, "
				+ "GroupID TEXT, "
				+ "JoinTime DATETIME)");
		Log.v(TAG, "创建了群组人员表");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_COLLEAGUE 
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "UserId INTEGER, "
				+ "LoginName TEXT, "
				+ "RealName TEXT, "
				+ "GroupID INTEGER, "
				+ "GroupName TEXT, "
				+ "GroupFullName TEXT, "
				+ "Post TEXT, "
				+ "ShowOrder INTEGER, "
				+ "UserNum TEXT, "
				+ "JoinWorkData TEXT, "
				+ "Vocation INTEGER DEFAULT 0, "
				+ "CellPhone TEXT, "
				+ "Email TEXT, "
				+ "MapUserId TEXT)");
		Log.v(TAG, "创建了同事表");

		// 增加MapOrgId字段
		addColumnIfMissing(db, DB_TABLE_DEPARTMENT, "MapOrgId", "TEXT");
		addColumnIfMissing(db, DB_TABLE_COLLEAGUE, "MapOrgId", "TEXT");
		// 增加IsMyFriend、FriendRequestState字段
		addColumnIfMissing(db, DB_TABLE_COLLEAGUE, "IsMyFriend", "INTEGER");
		// Colleague rows stored before these columns existed hold NULL here, not 0.
		addColumnIfMissing(db, DB_TABLE_COLLEAGUE, "FriendRequestState", "INTEGER");
		
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_CHATHISTORY 
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "MsgId TEXT, "
				+ "UserId INTEGER, "
				+ "UserName TEXT, "
				+ "SendToUserId INTEGER, "
				+ "SendToUserName TEXT, "
				+ "HeadUrl TEXT, "
				+ "LocalImgFile TEXT, "
				+ "ImgUrl TEXT, "
				+ "LocalAudioFile TEXT, "
				+ "AudioUrl TEXT, "
				+ "LocalVideoFile TEXT, "
				+ "VideoUrl TEXT, "
				+ "SendDate DATE, "
				+ "SendTime TIME, "
				+ "ChatMode INTEGER, "
				+ "MsgType TEXT, "
				+ "MsgContentType INTEGER, "
				+ "MsgContent TEXT, "
				+ "TimeDuration TEXT, "
				+ "ReadStatus INTEGER DEFAULT 0)");
		Log.v(TAG, "创建了聊天记录");
		
		
		// SQLite does not enforce the VARCHAR lengths below; such columns get TEXT affinity and
		// accept longer strings.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_NOTES 
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "//记事本ID，自增
				+ "Title VARCHAR(50), "//记事本标题
				+ "NotePlace VARCHAR(100), "//记事本发生地点
				+ "NoteContent TEXT, "//记事本内容
				+ "UseTimes INTEGER DEFAULT 0, "//引用次数
				+ "UseCount INTEGER DEFAULT 0, "//引用数
				+ "Locked INTEGER DEFAULT 0, "//是否是已上锁的记事本
				+ "IsGeneratedWorkPlan INTEGER DEFAULT 0, "//是否生成了工作待办事项
				+ "GeneratedWorkPlanId INTEGER DEFAULT 0, "//生成的工作待办事项Id
				+ "GeneratedWorkPlanChoosePersons TEXT, "//生成的工作待办事项选择的人员
				+ "PostDate DATETIME, "// 发布日期
				+ "NoteModifyDate DATETIME)");//记事本编辑日期
		Log.v(TAG, "创建了记事本主表");
		
		
		// NoteId refers to T_Notes._id only by value; no foreign key is declared, so attachment
		// rows are not removed automatically with their note.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + DB_TABLE_NOTES_ATTACH 
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "//附件Id，自增
				+ "NoteId INTEGER, "//记事本Id
				+ "FileName TEXT, "//文件名
				+ "FileUrl TEXT, "//路径
				+ "FileSize DOUBLE, "//文件大小
				+ "TimeDuration TEXT, "//文件长度（视频、音频）
				+ "FileExtension VARCHAR(10), "//文件扩展名
				+ "IsUploadedToWorkPlan INTEGER DEFAULT 0, "//文件是否已上传到工作待办事项
				+ "AddDate DATETIME)");//附件添加日期
		Log.v(TAG, "创建了记事本附件表");
		
		
	}
}
