/*
 * Mutable data holder for one tracking record: device state, identifiers for app, publisher,
 * advertiser, advertising and reporting, campaign and serving ids, list and layout positions, and
 * six generic parameters. An instance is either filled all at once by the full constructor, which
 * insists on a non-empty type, or built empty and filled through setters, which check nothing. The
 * sequence number is in neither constructor and can only be set afterwards. toString prints every
 * field, using short labels for the abbreviated accessors.
 */
package com.cybeto.sdk.common.event;

import com.cybeto.sdk.common.util.Assert;

public class TrackingEvent {

    /**
     * Boxed Long so it can stay null until setSequenceNumber assigns a value; neither constructor
     * sets it.
     */
    private Long sequenceNumber;

    /**
     * Plain int; nothing here gives meaning to its values, and it is 0 after the no-argument
     * constructor.
     */
    private int network;

    // rooted device
    private boolean rooted;

    /**
     * Stored exactly as given; nothing here converts or checks its unit, and it defaults to 0.
     */
    private long timestamp;

    private String groupId;

    /**
     * The one field the full constructor validates; it can still end up empty or null through
     * setType or the no-argument constructor.
     */
    private String type;

    private String platform;

    private String advertisingId;

    // publisher id
    private String publisherId;

    private String advertiserId;
    /**
     * parameter5 is declared here among the identifiers, so in the full constructor it comes right
     * after advertiserId rather than with the other parameterN arguments.
     */
    private String parameter5;

    private String data;

    private String reportingId;
    private String appId;
    private String appVersion;

    // lv
    private String libVersion;

    // osv
    private String osVersion;

    // dm
    private String deviceModel;

    /**
     * With the no-argument constructor, String parameters 1, 2 and 6 start as null and long
     * parameters 3 and 4 start as 0.
     */
    private String parameter1;
    private String parameter2;
    private long parameter3;
    private long parameter4;
    private String parameter6;

    private String servingId;
    /**
     * Primitive long, so an unset campaign reads as 0 rather than null.
     */
    private long campaignId;

    /**
     * These four ints are exposed as getLo/getLu/getLx/getLy and labelled lo, lu, lx and ly in
     * toString.
     */
    private int listOffset;

    private int listUnit;

    private int layoutX;

    private int layoutY;

    private String adunitId;

    /**
     * Exposed through getPt and setPt and printed as pt.
     */
    private String payloadType;

    /**
     * Leaves every field at its Java default (null, 0 or false) and skips the type check, for
     * callers that fill the object through setters.
     */
    public TrackingEvent() {
        super();
    }

    /**
     * Thirty positional arguments whose order matches the field declarations with sequenceNumber
     * left out; neighbouring String arguments are told apart only by position.
     */
    public TrackingEvent(final int network, final boolean rooted, final long timestamp, final String groupId, final String type, final String platform, final String advertisingId, final String publisherId, final String advertiserId, final String parameter5, final String data, final String reportingId, final String appId, final String appVersion, final String libVersion, final String osVersion, final String deviceModel,
            final String parameter1, final String parameter2, final long parameter3, final long parameter4,final String parameter6, final String servingId , final long campaignId, final int listOffset, final int listUnit, final int layoutX, final int layoutY, final String adunitId, final String payloadType) {
        super();
        // Runs before any assignment, so a rejected type stops construction before fields are set;
        // only type is checked, and every other argument is stored as given, null included.
        Assert.hasText(type, "type must not be empty");

        this.network = network;
        this.rooted = rooted;
        this.timestamp = timestamp;
        this.groupId = groupId;
        this.type = type;
        this.platform = platform;
        this.advertisingId = advertisingId;
        this.publisherId = publisherId;
        this.advertiserId = advertiserId;
        this.parameter5 = parameter5;
        this.data = data;
        this.reportingId = reportingId;
        this.appId = appId;
        this.appVersion = appVersion;
        this.libVersion = libVersion;
        this.osVersion = osVersion;
        this.deviceModel = deviceModel;
        this.parameter1 = parameter1;
        this.parameter2 = parameter2;
        this.parameter3 = parameter3;
        this.parameter4 = parameter4;
        this.parameter6 = parameter6;
        this.servingId = servingId;
        this.campaignId = campaignId;

        this.listOffset = listOffset;
        this.listUnit = listUnit;
        this.layoutX = layoutX;
        this.layoutY = layoutY;
        this.adunitId = adunitId;
        this.payloadType = payloadType;
    }

    public Long getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Accepts null, which returns the record to its unnumbered state.
     */
    public void setSequenceNumber(Long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public int getNetwork() {
        return network;
    }

    public void setNetwork(final int network) {
        this.network = network;
    }

    public boolean isRooted() {
        return rooted;
    }

    public void setRooted(final boolean rooted) {
        this.rooted = rooted;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    public String getType() {
        return type;
    }

    /**
     * Unlike the constructor, this setter does not check for text, so it can store null or an
     * empty string.
     */
    public void setType(final String type) {
        this.type = type;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(final String platform) {
        this.platform = platform;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public void setAdvertisingId(final String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(final String publisherId) {
        this.publisherId = publisherId;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public void setAdvertiserId(final String advertiserId) {
        this.advertiserId = advertiserId;
    }

    public String getParameter5() {
        return parameter5;
    }

    public void setParameter5(final String parameter5) {
        this.parameter5 = parameter5;
    }

    public String getData() {
        return data;
    }

    public void setData(final String data) {
        this.data = data;
    }

    public String getReportingId() {
        return reportingId;
    }

    public void setReportingId(final String reportingId) {
        this.reportingId = reportingId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(final String appId) {
        this.appId = appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(final String appVersion) {
        this.appVersion = appVersion;
    }

    /**
     * The lv, osv and dm accessors read and write libVersion, osVersion and deviceModel; only the
     * method names are abbreviated.
     */
    public String getLv() {
        return libVersion;
    }

    public void setLv(final String libVersion) {
        this.libVersion = libVersion;
    }

    public String getOsv() {
        return osVersion;
    }

    public void setOsv(final String osVersion) {
        this.osVersion = osVersion;
    }

    public String getDm() {
        return deviceModel;
    }

    public void setDm(final String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getParameter1() {
        return parameter1;
    }

    public void setParameter1(final String parameter1) {
        this.parameter1 = parameter1;
    }

    public String getParameter2() {
        return parameter2;
    }

    public void setParameter2(final String parameter2) {
        this.parameter2 = parameter2;
    }

    public long getParameter3() {
        return parameter3;
    }

    public void setParameter3(final long parameter3) {
        this.parameter3 = parameter3;
    }

    public long getParameter4() {
        return parameter4;
    }

    public void setParameter4(final long parameter4) {
        this.parameter4 = parameter4;
    }

    public String getParameter6() {
        return parameter6;
    }

    public void setParameter6(String parameter6) {
        this.parameter6 = parameter6;
    }

    public String getServingId() {
        return servingId;
    }

    public void setServingId(final String servingId) {
        this.servingId = servingId;
    }

    public long getCampaignId() {
        return campaignId;
    }

    public void setCampaignId(final long campaignId) {
        this.campaignId = campaignId;
    }

    /**
     * Accessor names are abbreviated while the fields keep full names, so a search for listOffset
     * finds only the field and these two method bodies.
     */
    public int getLo() {
        return listOffset;
    }

    public void setLo(int listOffset) {
        this.listOffset = listOffset;
    }

    public int getLu() {
        return listUnit;
    }

    public void setLu(int listUnit) {
        this.listUnit = listUnit;
    }

    public int getLx() {
        return layoutX;
    }

    public void setLx(int layoutX) {
        this.layoutX = layoutX;
    }

    public int getLy() {
        return layoutY;
    }

    public void setLy(int layoutY) {
        this.layoutY = layoutY;
    }

    public String getAdunitId() {
        return adunitId;
    }

    public void setAdunitId(String adunitId) {
        this.adunitId = adunitId;
    }

    public String getPt() {
        return payloadType;
    }

    public void setPt(String payloadType) {
        this.payloadType = payloadType;
    }

    @Override
    public String toString() {
        // Concatenation prints null fields as the text null and uses the abbreviated names (lv,
        // osv, dm, lo, lu, lx, ly, pt) as labels, matching the accessors rather than the fields;
        // the output includes every identifier field.
        return "TrackingEvent [sequenceNumber=" + sequenceNumber + ", network=" + network + ", rooted=" + rooted + ", timestamp=" + timestamp + ", groupId=" + groupId + ", type=" + type + ", platform=" + platform + ", advertisingId=" + advertisingId + ", publisherId=" + publisherId + ", advertiserId=" + advertiserId + ", parameter5=" + parameter5 + ", data=" + data + ", reportingId=" + reportingId + ", appId=" + appId + ", appVersion=" + appVersion + ", lv=" + libVersion + ", osv=" + osVersion + ", dm=" + deviceModel + ", parameter1=" + parameter1 + ", parameter2=" + parameter2 + ", parameter3=" + parameter3 + ", parameter4=" + parameter4 + ", parameter6=" + parameter6 + ", servingId=" + servingId+ ", campaignId=" + campaignId + ", lo=" + listOffset + ", lu=" + listUnit + ", lx=" + layoutX + ", ly=" + layoutY + ", adunitId=" + adunitId + ", pt=" + payloadType +  "]";
    }

}
