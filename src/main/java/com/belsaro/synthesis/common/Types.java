/*
 * Groups the kinds of entities, tags and subscriptions. The three enums share their first five
 * constants in the same order, so those constants have the same ordinals in each enum.
 */
package com.belsaro.synthesis.common;

public class Types {

    /**
     * Constant order fixes ordinal() and values() order. Append new constants at the end.
     */
    public enum EntityTypes {
        /**
         * Employee has ordinal 0 here and in both other enums.
         */
        Employee,
        Contact,
        Project,
        Company,
        Opportunity,
    }

    /**
     * Same as SubscriptionTypes without StreamItem. The first five match EntityTypes.
     */
    public enum TagTypes {
        Employee,
        Contact,
        Project,
        Company,
        Opportunity,
        Community,
        Topic,
    }

    /**
     * The first five constants match EntityTypes in the same order.
     */
    public enum SubscriptionTypes {
        Employee,
        Contact,
        Project,
        Company,
        Opportunity,
        Community,
        Topic,
        StreamItem,
    }
}
