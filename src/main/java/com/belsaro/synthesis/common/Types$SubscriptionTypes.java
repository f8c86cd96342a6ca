package com.belsaro.synthesis.common;

/**
 * The first five constants match Types$EntityTypes in the same order.
 */
public enum Types$SubscriptionTypes {
    Employee,
    Contact,
    Project,
    Company,
    Opportunity,
    Community,
    Topic,
    StreamItem,
}
