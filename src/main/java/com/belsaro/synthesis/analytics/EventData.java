/*
 * Nested event payload serialized inside AnalyticsData. The constructor copies client and user
 * from the application and wraps the user in CurrentEmployeeData. Target, Post and Location start
 * null. forCollection and forEntity replace Target and set its context to PostSubitem or
 * PostAuthor, ofPost sets Post, and AnalyticsData.in assigns Location directly.
 */
package com.belsaro.synthesis.analytics;

import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.common.Types;

public class EventData
{
    public final String Channel = "Mobile";
    final String Source = "Android";
    public final AnalyticsData.EventTypes EventType;

    public final String Client;
    public final String User;
    public final CurrentEmployeeData CurrentEmployee;

    public TargetData Target;

    public PostData Post;
    public LocationData Location;

    EventData (SynthesisApplication app, AnalyticsData.EventTypes evtType)
    {
        EventType = evtType;
        Client = app.clientId;
        User = app.getCurrentEmployeeId();

        CurrentEmployee = new CurrentEmployeeData(User);
    }


    void forCollection(CollectionTargetData.CollectionTypes collectionType, String itemID, String postID, String title, String url)
    {
        this.Target = new CollectionTargetData(collectionType, itemID, postID, title, url);
        this.Target.Context = TargetData.TargetContexts.PostSubitem;
    }


    void forEntity(Types.EntityTypes entityType, String entityID, String entityName)
    {
        this.Target = new EntityTargetData(entityType, entityID, entityName);
        this.Target.Context = TargetData.TargetContexts.PostAuthor;
    }


    void ofPost(int itemID, int promoted)
    {

        this.Post = new PostData(itemID, promoted);
    }
}
