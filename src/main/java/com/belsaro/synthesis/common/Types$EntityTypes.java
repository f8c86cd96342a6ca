package com.belsaro.synthesis.common;

/**
 * Constant order fixes ordinal() and values() order. Append new constants at the end.
 */
public enum Types$EntityTypes {
    Employee,
    Contact,
    Project,
    Company,
    Opportunity,
}
