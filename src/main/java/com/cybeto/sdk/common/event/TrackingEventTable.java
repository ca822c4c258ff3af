/*
 * Stores tracking events in one SQLite table and reads them back. add checks that an event is new,
 * insert turns it into a ContentValues row, and the row id SQLite assigns is written back into the
 * event as its sequence number. loadAll turns every row back into a TrackingEvent carrying that
 * number, and deleteEvents removes rows by those numbers. createTable builds the full current
 * schema, while updateTable, updateTable1, updateTable2 and updateTable3 use ALTER TABLE to add
 * column groups to a table created before them. The class holds no state of its own; every method
 * works on the database handle passed in, and the shared column-name constants keep the schema,
 * the insert, the projection and the index lookups in step.
 */
package com.cybeto.sdk.common.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cybeto.sdk.common.util.Assert;
import com.cybeto.sdk.common.util.Logger;

import java.util.LinkedList;
import java.util.List;

public class TrackingEventTable {

	/**
	 * Log tag for Logger calls; it is the fully qualified class name.
	 */
	private static final String TAG = TrackingEventTable.class.getName();
	
	private static final String TABLE_NAME = "trackingevent";
	
	/**
	 * Row key filled by AUTOINCREMENT; it is also the sequence number held by each TrackingEvent
	 * and the value deleteEvents matches on.
	 */
	private static final String COLUMN_SEQUENCE_NUMBER = "seqnum";
	private static final String COLUMN_NETWORK = "network";
	private static final String COLUMN_ROOTED = "rooted";
	private static final String COLUMN_TIMESTAMP = "ts";
	private static final String COLUMN_GROUP_ID = "gid";
	private static final String COLUMN_TYPE = "type";
	private static final String COLUMN_PLATFORM = "platform"; 
	private static final String COLUMN_ADVERTISING_ID = "advertisingId";
	private static final String COLUMN_PUBLISHER_ID = "publisherId";
	private static final String COLUMN_ADVERTISER_ID = "advertiserId";
	private static final String COLUMN_PARAM_5 = "p5";
	private static final String COLUMN_DATA = "data";
	private static final String COLUMN_REPORTING_ID = "reportingId";
    private static final String COLUMN_APP_ID = "appId";
    private static final String COLUMN_APP_VERSION = "appV";
    private static final String COLUMN_LV = "lv";
    private static final String COLUMN_OSV = "osv";
    private static final String COLUMN_DM= "dm";
    private static final String COLUMN_PARAM_1 = "p1";
    private static final String COLUMN_PARAM_2 = "p2";
    private static final String COLUMN_PARAM_3 = "p3";
    private static final String COLUMN_PARAM_4 = "p4";
    private static final String COLUMN_PARAM_6 = "p6";
    private static final String COLUMN_SERVING_ID = "servingId";
    private static final String COLUMN_CAMPAIGN_ID = "campaignId";
    private static final String COLUMN_LO = "lo";
    private static final String COLUMN_LU = "lu";
    private static final String COLUMN_LX= "lx";
    private static final String COLUMN_LY= "ly";
    private static final String COLUMN_ADUNITID = "adUnitId";
    private static final String COLUMN_PT = "pt";
	
	/**
	 * Projection loadAll passes to query, built once in the static block and holding all 31 column
	 * names.
	 */
	private static final String[] COLUMNS;
	
	static {
		// A column added to the schema must also be added here, otherwise loadAll's
		// getColumnIndexOrThrow for it throws because the cursor lacks that column.
		List<String> columns = new LinkedList<String>();
		columns.add(COLUMN_SEQUENCE_NUMBER);
		columns.add(COLUMN_NETWORK);
		columns.add(COLUMN_ROOTED);
		columns.add(COLUMN_TIMESTAMP);
		columns.add(COLUMN_GROUP_ID);
		columns.add(COLUMN_TYPE);
		columns.add(COLUMN_PLATFORM);
		
		columns.add(COLUMN_ADVERTISING_ID);
		columns.add(COLUMN_PUBLISHER_ID);
		columns.add(COLUMN_ADVERTISER_ID);
		columns.add(COLUMN_PARAM_5);
		columns.add(COLUMN_DATA);
		columns.add(COLUMN_REPORTING_ID);
        columns.add(COLUMN_APP_ID);
        columns.add(COLUMN_APP_VERSION);
        columns.add(COLUMN_LV);
        columns.add(COLUMN_OSV);
        columns.add(COLUMN_DM);
        columns.add(COLUMN_PARAM_1);
        columns.add(COLUMN_PARAM_2);
        columns.add(COLUMN_PARAM_3);
        columns.add(COLUMN_PARAM_4);
        columns.add(COLUMN_PARAM_6);
        columns.add(COLUMN_SERVING_ID);
        columns.add(COLUMN_CAMPAIGN_ID);
        columns.add(COLUMN_LO);
        columns.add(COLUMN_LU);
        columns.add(COLUMN_LX);
        columns.add(COLUMN_LY);
        columns.add(COLUMN_ADUNITID);
        columns.add(COLUMN_PT);

		COLUMNS = columns.toArray(new String[columns.size()]);
	}
	
	/**
	 * Stores a new event and, on success, gives it the new row id as its sequence number. The
	 * event is checked with Assert to be non-null and to have no sequence number yet, so an event
	 * returned by loadAll cannot be added again as it is. A failed insert is only logged: the
	 * event keeps its null sequence number and the method still returns normally.
	 */
	public void add(SQLiteDatabase db, TrackingEvent e) {
		Assert.notNull(e, "event must not be null");
		Assert.isTrue(e.getSequenceNumber() == null, "event.sequenceNumber must be null");
		
		long seqNum = insert(db, e);
		
		// SQLiteDatabase.insert returns -1 when the row cannot be written, for example when a NOT
		// NULL column such as type receives null.
		if (seqNum == -1) {
			Logger.debug(TAG, "New event cannot be added; {0}", e);
		} else {
			e.setSequenceNumber(seqNum);
			Logger.debug(TAG, "New event added; {0}", e);
		}
	}
	
	/**
	 * Builds one row without the sequence number column, so SQLite picks the key. Most optional
	 * values are put only when non-null, which leaves their columns NULL. Network, timestamp,
	 * group id, type, the third and fourth parameters, campaign id and lo, lu, lx and ly are put
	 * in every case.
	 */
	private long insert(SQLiteDatabase db, TrackingEvent e) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_NETWORK, e.getNetwork());
		// SQLite has no boolean type, so rooted is stored as 1 or 0; loadAll reads only 1 back as
		// true.
		values.put(COLUMN_ROOTED, e.isRooted() ? 1 : 0);
		values.put(COLUMN_TIMESTAMP, e.getTimestamp());
		values.put(COLUMN_GROUP_ID, e.getGroupId());
		values.put(COLUMN_TYPE, e.getType());
		if(e.getPlatform() != null) {
			values.put(COLUMN_PLATFORM, e.getPlatform());
		}
		if(e.getAdvertisingId() != null) {
			values.put(COLUMN_ADVERTISING_ID, e.getAdvertisingId());
		}
		if(e.getPublisherId() != null) {
			values.put(COLUMN_PUBLISHER_ID, e.getPublisherId());
		}
		if(e.getAdvertiserId() != null) {
			values.put(COLUMN_ADVERTISER_ID, e.getAdvertiserId());
		}
		if(e.getParameter5() != null) {
			values.put(COLUMN_PARAM_5, e.getParameter5());
		}
		if(e.getData() != null) {
			values.put(COLUMN_DATA, e.getData());
		}
		if(e.getReportingId() != null) {
			values.put(COLUMN_REPORTING_ID, e.getReportingId());
		}
        if(e.getAppId() != null){
            values.put(COLUMN_APP_ID, e.getAppId());
        }
        if(e.getAppVersion() != null){
            values.put(COLUMN_APP_VERSION, e.getAppVersion());
        }
        if(e.getLv() != null){
            values.put(COLUMN_LV, e.getLv());
        }
        if(e.getOsv() != null){
            values.put(COLUMN_OSV, e.getOsv());
        }
        if(e.getDm() != null){
            values.put(COLUMN_DM, e.getDm());
        }
        if(e.getParameter1() != null){
            values.put(COLUMN_PARAM_1, e.getParameter1());
        }
        if(e.getParameter2() != null){
            values.put(COLUMN_PARAM_2, e.getParameter2());
        }
        values.put(COLUMN_PARAM_3, e.getParameter3());
        values.put(COLUMN_PARAM_4, e.getParameter4());
        if(e.getParameter6() != null){
            values.put(COLUMN_PARAM_6, e.getParameter6());
        }
        if(e.getServingId() != null){
            values.put(COLUMN_SERVING_ID, e.getServingId());
        }
        values.put(COLUMN_CAMPAIGN_ID, e.getCampaignId());
        values.put(COLUMN_LO, e.getLo());
        values.put(COLUMN_LU, e.getLu());
        values.put(COLUMN_LX, e.getLx());
        values.put(COLUMN_LY, e.getLy());
        if(e.getAdunitId()!=null){
            values.put(COLUMN_ADUNITID, e.getAdunitId());
        }
        if(e.getPt()!=null){
            values.put(COLUMN_PT, e.getPt());
        }
		// Returns the new row id, or -1 if the insert failed.
		return db.insert(TABLE_NAME, null, values);
	}

	/**
	 * Reads all rows with no where or order clause and rebuilds one TrackingEvent per row. It
	 * returns null, not an empty list, both when the table has no rows and when the query gives no
	 * cursor. Column indexes are looked up once, before the loop.
	 */
	public List<TrackingEvent> loadAll(SQLiteDatabase db) {
		Cursor cursor = db.query(TABLE_NAME, COLUMNS, null, null, null,
				null, null);

		List<TrackingEvent> results = null;
		if (cursor != null) {
			try {
				// An empty table returns null at this point; the finally block still closes the
				// cursor.
				if (!cursor.moveToFirst()) {
					return null;
				}

				int idxSeqNum = cursor.getColumnIndexOrThrow(COLUMN_SEQUENCE_NUMBER);
				int idxNetwork = cursor.getColumnIndexOrThrow(COLUMN_NETWORK);
				int idxRooted = cursor.getColumnIndexOrThrow(COLUMN_ROOTED);
				int idxTimestamp = cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP);
				int idxGroupId = cursor.getColumnIndexOrThrow(COLUMN_GROUP_ID);
				int idxType = cursor.getColumnIndexOrThrow(COLUMN_TYPE);
				int idxPlatform = cursor.getColumnIndexOrThrow(COLUMN_PLATFORM);
				int idxAdvertisingId = cursor.getColumnIndexOrThrow(COLUMN_ADVERTISING_ID);
				int idxPublisherId = cursor.getColumnIndexOrThrow(COLUMN_PUBLISHER_ID);
				int idxAdvertiserId = cursor.getColumnIndexOrThrow(COLUMN_ADVERTISER_ID);
				int idxParameter5 = cursor.getColumnIndexOrThrow(COLUMN_PARAM_5);
				int idxData = cursor.getColumnIndexOrThrow(COLUMN_DATA);
				int idxReportingId = cursor.getColumnIndexOrThrow(COLUMN_REPORTING_ID);
                int idxAppId = cursor.getColumnIndexOrThrow(COLUMN_APP_ID);
                int idxAppV = cursor.getColumnIndexOrThrow(COLUMN_APP_VERSION);
                int idxLv = cursor.getColumnIndexOrThrow(COLUMN_LV);
                int idxOsv = cursor.getColumnIndexOrThrow(COLUMN_OSV);
                int idxDm = cursor.getColumnIndexOrThrow(COLUMN_DM);
                int idxP1 = cursor.getColumnIndexOrThrow(COLUMN_PARAM_1);
                int idxP2 = cursor.getColumnIndexOrThrow(COLUMN_PARAM_2);
                int idxP3 = cursor.getColumnIndexOrThrow(COLUMN_PARAM_3);
                int idxP4 = cursor.getColumnIndexOrThrow(COLUMN_PARAM_4);
                int idxP6 = cursor.getColumnIndexOrThrow(COLUMN_PARAM_6);
                int idxServingId = cursor.getColumnIndexOrThrow(COLUMN_SERVING_ID);
                int idxCampaignId = cursor.getColumnIndexOrThrow(COLUMN_CAMPAIGN_ID);
                int idxLoId = cursor.getColumnIndexOrThrow(COLUMN_LO);
                int idxLuId = cursor.getColumnIndexOrThrow(COLUMN_LU);
                int idxLxId = cursor.getColumnIndexOrThrow(COLUMN_LX);
                int idxLyId = cursor.getColumnIndexOrThrow(COLUMN_LY);
                int idxAdunitId = cursor.getColumnIndexOrThrow(COLUMN_ADUNITID);
                int idxPt = cursor.getColumnIndexOrThrow(COLUMN_PT);

				results = new LinkedList<TrackingEvent>();
				do {
					long seqNum = cursor.getLong(idxSeqNum);
					int network = cursor.getInt(idxNetwork);
					// Any stored value other than 1 reads as false.
					boolean rooted = cursor.getInt(idxRooted) == 1;
					long timestamp = cursor.getLong(idxTimestamp);
					String groupId = cursor.getString(idxGroupId);
					String type = cursor.getString(idxType);
					// NULL columns get different defaults. Platform through data come back as
					// null, and the later text columns come back as "". The third and fourth
					// parameters and the campaign id come back as 0, and lo, lu, lx and ly come
					// back as -1. For example, an event saved with a null app id loads with an app
					// id of "", not null.
					String platform = cursor.isNull(idxPlatform) ? null : cursor.getString(idxPlatform);
					String advertisingId = cursor.isNull(idxAdvertisingId) ? null : cursor.getString(idxAdvertisingId);
					String publisherId = cursor.isNull(idxPublisherId) ? null : cursor.getString(idxPublisherId);
					String advertiserId = cursor.isNull(idxAdvertiserId) ? null : cursor.getString(idxAdvertiserId);
					String p5 = cursor.isNull(idxParameter5) ? null : cursor.getString(idxParameter5);
					String data = cursor.isNull(idxData) ? null : cursor.getString(idxData);
					String reportingId = cursor.isNull(idxReportingId) ? "" : cursor.getString(idxReportingId);
                    String appId =cursor.isNull(idxAppId) ? "" : cursor.getString(idxAppId);
                    String appV = cursor.isNull(idxAppV) ? "" : cursor.getString(idxAppV);
                    String lv = cursor.isNull(idxLv) ? "" : cursor.getString(idxLv);
                    String osv = cursor.isNull(idxOsv) ? "" : cursor.getString(idxOsv);
                    String dm = cursor.isNull(idxDm) ? "" : cursor.getString(idxDm);
                    String p1 = cursor.isNull(idxP1) ? "" : cursor.getString(idxP1);
                    String p2 = cursor.isNull(idxP2) ? "" : cursor.getString(idxP2);
                    long p3 = cursor.isNull(idxP3) ? 0 : cursor.getLong(idxP3);
                    long p4 = cursor.isNull(idxP4) ? 0 : cursor.getLong(idxP4);
                    String p6 = cursor.isNull(idxP6) ? "" : cursor.getString(idxP6);
                    String servingId = cursor.isNull(idxServingId) ? "" : cursor.getString(idxServingId);
                    long campaignId = cursor.isNull(idxCampaignId) ? 0 : cursor.getLong(idxCampaignId);
                    int lo = cursor.isNull(idxLoId) ? -1 : cursor.getInt(idxLoId);
                    int lu = cursor.isNull(idxLuId) ? -1 : cursor.getInt(idxLuId);
                    int lx = cursor.isNull(idxLxId) ? -1 : cursor.getInt(idxLxId);
                    int ly = cursor.isNull(idxLyId) ? -1 : cursor.getInt(idxLyId);
                    String adunitId = cursor.isNull(idxAdunitId) ? "" : cursor.getString(idxAdunitId);
                    String pt = cursor.isNull(idxPt) ? "" : cursor.getString(idxPt);
					// The arguments are positional, so swapping two of the same type, such as p3
					// and p4, would compile and silently move the values.
					TrackingEvent e = new TrackingEvent(network, rooted,
							timestamp, groupId, type, platform,
							advertisingId, publisherId, advertiserId , p5, data,reportingId,
                            appId,appV,lv,osv, dm, p1, p2, p3,
                            p4, p6, servingId, campaignId, lo, lu, lx, ly, adunitId, pt);
					// Restores the row key so that deleteEvents can later target this row.
					e.setSequenceNumber(seqNum);
					results.add(e);
				} while (cursor.moveToNext());
			} finally {
				// Closing in finally releases the cursor on the early empty-table return and also
				// when getColumnIndexOrThrow or a getter throws.
				cursor.close();
			}
		}

		return results;
	}

	/**
	 * A null where clause makes SQLiteDatabase.delete remove every row in the table.
	 */
	public void deleteAll(SQLiteDatabase db) {
		db.delete(TABLE_NAME, null, null);
	}

	/**
	 * Deletes, with one IN clause, the rows whose keys equal the given events' sequence numbers. A
	 * null or empty list returns before the database is touched.
	 */
	public void deleteEvents(SQLiteDatabase db,
			List<TrackingEvent> eventsToDelete) {
		if (eventsToDelete == null || eventsToDelete.size() == 0) {
			return;
		}

		// Events numbered 4, 7 and 9 produce "4,7,9", so the clause becomes "seqnum IN (4,7,9)".
		// An event that was never stored adds the text null, and that entry matches no row.
		StringBuffer whereEventsStr = new StringBuffer();
		for (int i = 0; i < eventsToDelete.size(); i++) {
			whereEventsStr.append((i == 0 ? "" : ",")
					+ eventsToDelete.get(i).getSequenceNumber());
		}

		String where = COLUMN_SEQUENCE_NUMBER + " IN ("
				+ whereEventsStr.toString() + ")";
		db.delete(TABLE_NAME, where, null);
	}
	
	/**
	 * Creates the table with every column for a new database. Network, rooted, ts and type are NOT
	 * NULL, and seqnum is the autoincrementing key. All other columns accept NULL, which is why
	 * loadAll checks them with isNull.
	 */
	public void createTable(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
						+ COLUMN_SEQUENCE_NUMBER + " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ COLUMN_NETWORK + " INTEGER NOT NULL, "
						+ COLUMN_ROOTED + " INTEGER NOT NULL, "
						+ COLUMN_TIMESTAMP + " INTEGER NOT NULL, "
						+ COLUMN_GROUP_ID + " TEXT, "
						+ COLUMN_TYPE + " TEXT NOT NULL, "
						+ COLUMN_PLATFORM + " TEXT, "
						+ COLUMN_ADVERTISING_ID + " TEXT, "
						+ COLUMN_PUBLISHER_ID + " TEXT, "
						+ COLUMN_ADVERTISER_ID + " TEXT, "
						+ COLUMN_PARAM_5 + " TEXT, " + 
						COLUMN_DATA + " TEXT" +
                        "," + COLUMN_REPORTING_ID + " TEXT" +
                        "," + COLUMN_APP_ID + " TEXT" +
                        "," + COLUMN_APP_VERSION + " TEXT" +
                        "," + COLUMN_LV + " TEXT" +
                        "," + COLUMN_OSV + " TEXT" +
                        "," + COLUMN_DM +" TEXT" +
                        "," + COLUMN_PARAM_1 + " TEXT" +
                        "," + COLUMN_PARAM_2 + " TEXT" +
                        "," + COLUMN_PARAM_3 + " INTEGER" +
                        "," + COLUMN_PARAM_4 + " INTEGER" +
                        "," + COLUMN_PARAM_6 + " TEXT" +
                        "," + COLUMN_SERVING_ID + " TEXT" +
                        "," + COLUMN_CAMPAIGN_ID + " INTEGER" +
                        "," + COLUMN_LO + " INTEGER" +
                        "," + COLUMN_LU + " INTEGER" +
                        "," + COLUMN_LX + " INTEGER" +
                        "," + COLUMN_LY + " INTEGER" +
                        ", " + COLUMN_ADUNITID + " TEXT" +
                        ", " + COLUMN_PT + " TEXT" +
                        ")");
	}

    /**
     * Adds the thirteen columns from reportingId through campaignId to a table that lacks them.
     * SQLite refuses to add a column that already exists, so this must run at most once, and only
     * on a table created without these columns. The same holds for updateTable1, updateTable2 and
     * updateTable3, which together bring an older table up to what createTable builds.
     */
    public void updateTable(SQLiteDatabase db){
        String newColumns = COLUMN_REPORTING_ID + " TEXT" +
                "," + COLUMN_APP_ID + " TEXT" +
                "," + COLUMN_APP_VERSION + " TEXT" +
                "," + COLUMN_LV + " TEXT" +
                "," + COLUMN_OSV + " TEXT" +
                "," + COLUMN_DM +" TEXT" +
                "," + COLUMN_PARAM_1 + " TEXT" +
                "," + COLUMN_PARAM_2 + " TEXT" +
                "," + COLUMN_PARAM_3 + " INTEGER" +
                "," + COLUMN_PARAM_4 + " INTEGER" +
                "," + COLUMN_PARAM_6 + " TEXT" +
                "," + COLUMN_SERVING_ID + " TEXT" +
                "," + COLUMN_CAMPAIGN_ID + " INTEGER";

        // Splitting on commas works because no single definition contains a comma: "reportingId
        // TEXT,appId TEXT" splits into "reportingId TEXT" and "appId TEXT". Each piece becomes its
        // own ALTER TABLE ADD statement, because each such statement adds one column.
        String[] newColumnsArray = newColumns.split(",");
        for (String newColumn : newColumnsArray) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + newColumn);
        }
    }

    /**
     * Adds lo, lu, lx and ly as INTEGER columns in the same way. Existing rows hold NULL in them,
     * which loadAll reads as -1.
     */
    public void updateTable1(SQLiteDatabase db){
        String newColumns = COLUMN_LO + " INTEGER" +
                "," + COLUMN_LU + " INTEGER" +
                "," + COLUMN_LX + " INTEGER" +
                "," + COLUMN_LY + " INTEGER";

        String[] newColumnsArray = newColumns.split(",");
        for (String newColumn : newColumnsArray) {
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + newColumn);
        }
    }

    /**
     * Adds the adUnitId column. Existing rows hold NULL there, which loadAll reads as "".
     */
    public void updateTable2(SQLiteDatabase db){
        String newColumns = COLUMN_ADUNITID + " TEXT";
         db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + newColumns);
    }

    /**
     * Adds the pt column. Rows stored before this step load with pt set to "".
     */
    public void updateTable3(SQLiteDatabase db){
        String newColumns = COLUMN_PT + " TEXT";
        db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD " + newColumns);
    }
}
