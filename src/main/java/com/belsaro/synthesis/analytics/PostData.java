/*
 * Post item ID and promoted value, set through EventData.ofPost for the event JSON.
 */
package com.belsaro.synthesis.analytics;

public class PostData
{
    private final int ItemID;
    private final int Promoted;

    PostData(int itemID, int promoted)
    {
        this.Promoted = promoted;
        this.ItemID = itemID;
    }
}
