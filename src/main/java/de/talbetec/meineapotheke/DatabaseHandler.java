/*
 * Stores notification reminders in one SQLite table so they survive restarts. addNotification
 * writes one row per TNotification, getAllNotifications reads every row back into TNotification
 * objects, and the delete methods remove rows by number or all at once. The read side maps columns
 * by position, so the column order in CREATE_DB and the index order in getAllNotifications must
 * stay in step. The table has no key, so the same Nr can occur more than once.
 */
package de.talbetec.meineapotheke;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandler extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "ptnotif.db";
        private static final int DATABASE_VERSION = 1;

        // TABLE, DB-Version 1
        private static final String TABLE_NOTIFICATIONS = "TNotification";
        /**
         * The column order here fixes positions 0 to 16 that getAllNotifications reads through
         * select *. Inserting or reordering a column shifts every index after it.
         */
        private static final String CREATE_DB = "CREATE TABLE "+TABLE_NOTIFICATIONS+" (Nr INTEGER, TitleText TEXT, MessageText TEXT, Priority INTEGER, PlaySound INTEGER, StartAfter INTEGER, StopAfter INTEGER, AlarmType INTEGER, AlarmFunction INTEGER, Interval INTEGER, AlarmYear INTEGER, AlarmMonth INTEGER, AlarmDay INTEGER, AlarmHour INTEGER, AlarmMinute INTEGER, AlarmSecond INTEGER, StartPtApp INTEGER);";

        private static final String TABLE_PERSIS = "TPersis";

        // Felder der TABLE_NOTIFICATIONS:
        private static final String COL_NR = "Nr";
        private static final String COL_TITLETEXT = "TitleText";
        private static final String COL_MESSAGETEXT = "MessageText";
        private static final String COL_PRIORITY = "Priority";
        private static final String COL_PLAYSOUND = "PlaySound";
        private static final String COL_STARTAFTER = "StartAfter";
        private static final String COL_STOPAFTER = "StopAfter";
        private static final String COL_ALARMTYPE = "AlarmType";
        private static final String COL_ALARMFUNCTION = "AlarmFunction";
        private static final String COL_INTERVAL = "Interval";
        private static final String COL_ALARMYEAR = "AlarmYear";
        private static final String COL_ALARMMONTH = "AlarmMonth";
        private static final String COL_ALARMDAY = "AlarmDay";
        private static final String COL_ALARMHOUR = "AlarmHour";
        private static final String COL_ALARMMINUTE = "AlarmMinute";
        private static final String COL_ALARMSECOND = "AlarmSecond";
        private static final String COL_STARTPTAPP = "StartPtApp";


        public DatabaseHandler(Context context) {
            // No cursor factory is passed. The database file is opened lazily, on the first
            // getReadableDatabase or getWritableDatabase call.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not exist yet.
            db.execSQL(CREATE_DB);
        }

        // benötigt man erst bei Datenbank-Strukturänderung
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Runs when DATABASE_VERSION is raised above the stored version. Dropping and
                // recreating the table discards every stored notification instead of migrating it.
                db.execSQL("DROP TABLE " + TABLE_NOTIFICATIONS + ";");
                onCreate(db);
        }

        /**
         * Numeric fields are concatenated into the SQL text as int values. Title and message are
         * bound to the two placeholders, in that order, through execSQL's argument array.
         */
        public void addNotification(TNotification n) {
            SQLiteDatabase db = this.getReadableDatabase();

            // Titel und Nachricht werden als Parameter gebunden
            String insertStatement = "INSERT INTO " + TABLE_NOTIFICATIONS +
                    " (" + COL_NR + ", " + COL_TITLETEXT + ", " + COL_MESSAGETEXT + ", " + COL_PRIORITY + ", " + COL_PLAYSOUND + ", " +
                    COL_STARTAFTER + ", " + COL_STOPAFTER + ", " + COL_ALARMTYPE + ", " + COL_ALARMFUNCTION + ", " +
                    COL_INTERVAL + ", " + COL_ALARMYEAR + ", " + COL_ALARMMONTH + ", " + COL_ALARMDAY + ", " +
                    COL_ALARMHOUR + ", " + COL_ALARMMINUTE + ", " + COL_ALARMSECOND + ", " + COL_STARTPTAPP +
                    ") VALUES (" + n.get_Nr() + ", ?, ?, " + n.get_Priority() + ", " + n.get_PlaySound() + ", " +
                    n.get_StartAfter() + ", " + n.get_StopAfter() + ", " + n.get_AlarmType() + ", " + n.get_AlarmFunction() + ", " +
                    n.get_Interval() + ", " + n.get_AlarmYear() + ", " + n.get_AlarmMonth() + ", " + n.get_AlarmDay() + ", " +
                    n.get_AlarmHour() + ", " + n.get_AlarmMinute() + ", " + n.get_AlarmSecond() + ", " + n.get_StartPtApp() + ");";
            // The logged statement shows the ? placeholders, not the title and message texts.
            Log.i("databasehandler", "addNotification " + insertStatement);
            db.execSQL(insertStatement, new Object[]{n.get_TitleText(), n.get_MessageText()});
        }

        public List<TNotification> getAllNotifications() {
            List<TNotification> AllUserAlarmsList = new ArrayList<>();
            SQLiteDatabase db = this.getReadableDatabase();
            // select * returns columns in table order, and the positional getInt and getString
            // calls below rely on that order.
            Cursor cursor = db.rawQuery("select * from " + TABLE_NOTIFICATIONS, null);

            // On an empty table moveToFirst returns false, so the loop and the log are skipped and
            // an empty list is returned.
            if (cursor.moveToFirst()) {
                do {
                    TNotification tn = new TNotification();
                    tn.set_Nr(cursor.getInt(0));
                    tn.set_TitleText(cursor.getString(1));
                    tn.set_MessageText(cursor.getString(2));
                    tn.set_Priority(cursor.getInt(3));
                    tn.set_PlaySound(cursor.getInt(4));
                    tn.set_StartAfter(cursor.getInt(5));
                    tn.set_StopAfter(cursor.getInt(6));
                    tn.set_AlarmType(cursor.getInt(7));
                    tn.set_AlarmFunction(cursor.getInt(8));
                    tn.set_Interval(cursor.getInt(9));
                    tn.set_AlarmYear(cursor.getInt(10));
                    tn.set_AlarmMonth(cursor.getInt(11));
                    tn.set_AlarmDay(cursor.getInt(12));
                    tn.set_AlarmHour(cursor.getInt(13));
                    tn.set_AlarmMinute(cursor.getInt(14));
                    tn.set_AlarmSecond(cursor.getInt(15));
                    tn.set_StartPtApp(cursor.getInt(16));
                    // Adding notification to list
                    AllUserAlarmsList.add(tn);
                } while (cursor.moveToNext());

                Log.i("PTAPP","elements in my notification-list: "+AllUserAlarmsList.size());

            }
            cursor.close();
            // return the list of all notifications
            return AllUserAlarmsList;
        }

        public TNotification getNotification(int nr) {
        // Todo evtl. spaeter
        return null;
        }

    // returns the number of notifications in SQL-Memory
    public int getNotificationsCount(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor =  db.rawQuery("select * from " + TABLE_NOTIFICATIONS, null);
        // getCount runs the query over all rows to count them, and the count includes rows that
        // repeat an Nr value.
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    public void deleteNotification(int nr) {
            SQLiteDatabase db = this.getWritableDatabase();
            // Deletes every row whose Nr matches, which can be several rows because Nr is not
            // unique; if nothing matches, nothing is deleted.
            db.delete(TABLE_NOTIFICATIONS, "Nr = " + nr, null);
        }

    public void clearNotifications() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes all rows but keeps the table.
        db.delete(TABLE_NOTIFICATIONS, null, null);
    }
}
