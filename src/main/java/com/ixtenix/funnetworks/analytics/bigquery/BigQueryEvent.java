/*
 * Builds analytics events as flat JSON objects and wraps the serialized text, optionally with a
 * sequence number, in a BigQueryEvent. A Builder starts with a group id and an event id, and
 * optional parameters are added through chained setters. build(Context) then appends device and
 * app state read at that moment and turns the JSON into a string. getGroupID reads the group back
 * out of that string and re-parses it on every call.
 */
package com.ixtenix.funnetworks.analytics.bigquery;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.Util;

import java.util.SimpleTimeZone;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BigQuery event representation.
 *
 */
public class BigQueryEvent {
    /**
     * The event's sequence number.
     */
    public Long sequenceNumber;

    /**
     * Event data represented by JSON string
     */
    public String data;

    public BigQueryEvent(String data) {
        this.data = data;
    }
    
    /**
     * Pairs an already serialized event with its sequence number; events made by the Builder use
     * the one-argument constructor and leave the number null.
     */
    public BigQueryEvent(Long sequenceNumber, String data) {
        this.sequenceNumber = sequenceNumber;
        this.data = data;
    }
 
    /**
     * Re-parses data on every call and returns the gid value. Text that is not JSON, or that lacks
     * gid, raises a RuntimeException wrapping the JSONException instead of returning null.
     */
    public String getGroupID() {
        try {
            JSONObject jData = new JSONObject(this.data);
            String groupID = jData.getString(Builder.ParamKeys.GID);
            return groupID;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
    
    @Override
    public String toString() {
        return "BigQueryEvent [ sequenceNumber = " + sequenceNumber + ", data = '" + data + "' ]";
    }
    
    /**
     * Builder for Event POJO. Use {@link BigQueryEvent.Builder#createBuilder(String, String)} method
     * to create a builder for specific {@link BigQueryCommonEventParams.EventId}
     *
     */
    public static class Builder {
        
        private static final String TAG = "BigQueryEvent.Builder";

        /**
         * Validated rewardedPushRequest extra
         */
        private static final String REWARDED_PUSH_REQUEST = "rewardedPushRequest";
        
        /**
         * Holds all parameters until build serializes them, so setter calls after a build do not
         * change events already built; a second build re-stamps this same object.
         */
        private JSONObject data;
        
        public interface ParamKeys {
            
            String GID = "gid";
            String EID = "eid";
            String WIFI = "wifi";
            String JB = "jb";
            String RP = "rp";
            String RES = "res";
            String RTS = "rts";
            String APV = "appVersion";
            String RID = "reportingId";
            String P1 = "p1";
            String P2 = "p2";
            String P3 = "p3";
            String P4 = "p4";
            String P5 = "p5";
            String DATA = "data";
            String SEQ_NUM = "seqNum";
            String RTZO = "rtzo";
            String USID = "usid";
        }

        public static Builder createBuilder(String groupId, String eventId) {
            return new Builder(groupId, eventId);
        }
        
        /**
         * Both ids must be non-null, or the junit assertion fails before any JSON is created.
         */
        public Builder(String groupId, String eventId) {
            Assert.assertNotNull(groupId);
            Assert.assertNotNull(eventId);
            
            this.data = new JSONObject();
            
            setParam(ParamKeys.GID, groupId);
            setParam(ParamKeys.EID, eventId);
        }
        
        /**
         * Build method
         */
        public BigQueryEvent build(Context context) {
            SharedPreferences sp = Util.getAppSharedPreferences(context);

            // Encodes connectivity as 0 when offline, 1 when online but not on Wi-Fi, and 2 on
            // Wi-Fi; isWifi is only consulted after isOnline returned true.
            int wifi = 0; // default no connection
            if (Util.isOnline(context)) {
                wifi = 1; // default mobile
                if (Util.isWifi(context)) {
                    wifi = 2;
                }
            }

            boolean jb = Util.isPhoneRooted();
            // The flag is stored as text, so only the exact string "true" gives true; a missing
            // key or any other text gives false.
            boolean rp = sp.getString(REWARDED_PUSH_REQUEST, "false").equals("true");
            long rts = System.currentTimeMillis();
            // Raw offset of the default zone in milliseconds, without daylight saving; a zone at
            // UTC+2 gives 7200000.
            int rtzo = SimpleTimeZone.getDefault().getRawOffset();
            String apv = FunNetworks.getVersion();
            String rid = Util.getReportingID(context);
                            
            try {
                data.put(ParamKeys.WIFI, wifi);
                data.put(ParamKeys.JB, jb);
                data.put(ParamKeys.RP, rp);
                data.put(ParamKeys.RTS, rts);
                data.put(ParamKeys.APV, apv);
                data.put(ParamKeys.RID, rid);
                data.put(ParamKeys.RTZO, rtzo);

                // Place it at the end of the data JSONObject
                if (data.has(ParamKeys.USID)) {
                    // Removing the key and putting its value back makes usid the most recently
                    // inserted entry, after the fields written just above.
                    data.put(ParamKeys.USID, data.remove(ParamKeys.USID));    
                }
                
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage());
                throw new RuntimeException(e);
            }
            
            // The event gets a string snapshot of the JSON and no sequence number.
            return new BigQueryEvent(data.toString());
        }
        
        /**
         * Shared by the constructor and every setter. The key must be non-null and not blank, and
         * returning this lets the setters be chained.
         */
        private Builder setParam(String key, Object value) {
            Assert.assertNotNull("BQ event param must not null!", key);
            Assert.assertFalse("BQ event param must not be empty!", key.trim().isEmpty());
            
            try {
                data.put(key, value);
            } catch (JSONException e) {
                Logger.warning(TAG, "Can't put param: '" + key + "' with value: " + value);
                throw new RuntimeException(e);
            }
            
            return this;
        }
                
        /**
         * Event param setters
         */
        
        public Builder setElapsedTime(final Long res) {
            // res, p3 and p4 take Long values and serialize as JSON numbers, while p1, p2, p5 and
            // data are strings.
            return setParam(ParamKeys.RES, res);
        }
        
        public Builder setP1(final String p1Param) {
            return setParam(ParamKeys.P1, p1Param);
        }
        
        public Builder setP2(final String p2Param) {
            return setParam(ParamKeys.P2, p2Param);
        }
        
        public Builder setP3(final Long p3Param) {
            return setParam(ParamKeys.P3, p3Param);
        }
        
        public Builder setP4(final Long p4Param) {
            return setParam(ParamKeys.P4, p4Param);
        }
        
        public Builder setP5(final String p5Param) {
            return setParam(ParamKeys.P5, p5Param);
        }
        
        public Builder setCustomData(final String customData) {
            return setParam(ParamKeys.DATA, customData);
        }

        /**
         * Stored under usid, which build moves behind the other fields.
         */
        public Builder setSessionSequenceNumber(final Long userSessionID) {
            return setParam(ParamKeys.USID, userSessionID);
        }
    }
    
}
