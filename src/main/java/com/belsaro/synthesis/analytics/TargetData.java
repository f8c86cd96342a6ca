/*
 * Base for event targets: the title and URL are fixed at construction, and EventData assigns
 * Context right after it creates a collection or entity target.
 */
package com.belsaro.synthesis.analytics;

public class TargetData
{
    private final String Title;
    private final String URL;
    public TargetContexts Context;

    TargetData(String Title, String URL)
    {
        this.Title = Title;
        this.URL = URL;
    }

    public enum TargetContexts
    {
        PostSubitem,
        PostLink,
        PostTag,
        CommentSubitem,
        CommentLink,
        CommentTag,
        PostAuthor
    }
}
