package com.belsaro.synthesis.common;

/**
 * Same as Types$SubscriptionTypes without StreamItem. The first five match Types$EntityTypes.
 */
public enum Types$TagTypes {
    Employee,
    Contact,
    Project,
    Company,
    Opportunity,
    Community,
    Topic,
}
