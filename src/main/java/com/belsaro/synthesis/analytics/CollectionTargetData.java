/*
 * Target for an item inside a post, adding its media kind and two IDs to the inherited title and
 * URL. EventData.forCollection passes its itemID as CollectionID and its postID as MemberID.
 */
package com.belsaro.synthesis.analytics;

public class CollectionTargetData extends TargetData {
    public final CollectionTypes CollectionType;
    public final String CollectionID;
    public final String MemberID;

    CollectionTargetData(CollectionTypes CollectionType, String CollectionID, String MemberID, String Title, String URL) {
        super(Title, URL);
        this.CollectionType = CollectionType;
        this.CollectionID = CollectionID;
        this.MemberID = MemberID;
    }

    public enum CollectionTypes {
        Image,
        Video,
        Document,
        CalendarEvent,
        Link,
        oEmbedContent
    }
}
