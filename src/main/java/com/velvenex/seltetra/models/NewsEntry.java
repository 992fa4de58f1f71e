/*
 * Holds one news-feed entry that is built from a JSON object and afterwards read only through
 * getters. fromJSON maps each key constant to a constructor argument, and the constructor turns
 * the posted-date string into a Date through ConverterHelper.
 */
package com.velvenex.seltetra.models;

import com.velvenex.seltetra.utils.ConverterHelper;

import java.util.Date;

import org.json.JSONObject;

public class NewsEntry {
    private int position;
    private String authorName;
    private boolean isSelf;
    private String message;
   	private String feedType;
   	private String authorGuid;
    private boolean fbShare;
    private Date datePosted;
    private int newsId;

    /**
     * JSON keys for the fields. fromJSON reads them with opt calls, so a missing key yields 0,
     * false or an empty string instead of throwing.
     */
    private final static String ITEM_POSITION = "Pos";
    private final static String AUTHOR_NAME = "AuthorFullName";
    private final static String IS_SELF = "IsSelf";
    private final static String ITEM_MESSAGE = "Message";
    private final static String FEED_TYPE = "FeedType";
    private final static String AUTHOR_GUID = "AuthorProfileGuid";
    private final static String FB_SHARE = "FBShare";
    private final static String DATE_POSTED = "JSONPostedDate";
    private final static String NEWS_ID = "NewsId";

    public NewsEntry(int position, String authorName, boolean isSelf, String message,
                     String feedType, String authorGuid, boolean fbShare, String datePostedString, int newsId) {
        this.position = position;
        this.authorName = authorName;
        this.isSelf = isSelf;
        this.message = message;
        this.feedType = feedType;
        this.authorGuid = authorGuid;
        this.fbShare = fbShare;
        // Only a null string leaves datePosted null. fromJSON never passes null, because optString
        // gives an empty string for a missing key.
        if(datePostedString != null)
            this.datePosted = ConverterHelper.dateFromServerDate(datePostedString);
        this.newsId = newsId;
    }

    public static NewsEntry fromJSON(JSONObject jsonObject) {
        // Arguments follow the constructor order: position, author name, self flag, message, feed
        // type, author guid, share flag, date string, news id.
        return new NewsEntry(jsonObject.optInt(ITEM_POSITION), jsonObject.optString(AUTHOR_NAME), jsonObject.optBoolean(IS_SELF), jsonObject.optString(ITEM_MESSAGE), jsonObject.optString(FEED_TYPE), jsonObject.optString(AUTHOR_GUID), jsonObject.optBoolean(FB_SHARE), jsonObject.optString(DATE_POSTED),jsonObject.optInt(NEWS_ID));
    }

    public int getPosition() {
        return this.position;
    }

    public String getAuthorName() {
        return this.authorName;
    }

    public boolean getIsSelf() {
        return this.isSelf;
    }

    public String getMessage() {
        return this.message;
    }

    public String getFeedType() {
        return this.feedType;
    }

    public String getAuthorGuid() {
        return this.authorGuid;
    }

    public boolean getFBShare() {
        return this.fbShare;
    }

    public Date getDatePosted() {
        return this.datePosted;
    }

    public int getNewsId() {
        return this.newsId;
    }
}
