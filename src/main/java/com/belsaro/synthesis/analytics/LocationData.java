/*
 * Describes where an event happened and builds its ka-synthesis URL from the location type, ID and
 * title.
 */
package com.belsaro.synthesis.analytics;

import android.net.Uri;
import android.text.TextUtils;

public class LocationData {
    public String EntityID;
    public LocationTypes EntityType;
    public String Community;
    public String Title;
    public String Url;

    public LocationData(LocationTypes type, String id, String title) {
        Uri.Builder uriBuilder = new Uri.Builder().scheme("ka-synthesis").authority(type.toString()).encodedPath(id);
        this.EntityType = type;
        this.EntityID = id;
        this.Title = title;

        // Example: SearchResults with id "7" and title "sales" moves "7" into Community, clears
        // EntityID, and switches the URL authority to Community with searchStr=sales. Any other
        // case adds a "name" parameter only when the title is non-empty.
        if (type == LocationTypes.SearchResults && !TextUtils.isEmpty(id)) {
            this.Community = id;
            this.EntityID = null;
            uriBuilder.authority("Community").appendQueryParameter("searchStr", title);
        } else if (!TextUtils.isEmpty(title)) {
            uriBuilder.appendQueryParameter("name", title);
        }

        this.Url = uriBuilder.build().toString();
    }

    public enum LocationTypes {
        Community,
        Hashtag,
        Post,
        SearchResults,
        Employee,
        Contact,
        Company,
        Project,
        Opportunity
    }
}
