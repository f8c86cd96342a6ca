/*
 * Employee block in the event JSON: the current employee ID and a fixed "Y" directory flag.
 */
package com.belsaro.synthesis.analytics;

public class CurrentEmployeeData
{
    private final String employeeID;
    public final String showInCompanyDirectory = "Y"; //always Y for Synthesis Mobile

    CurrentEmployeeData(String employeeID)
    {
        this.employeeID = employeeID;
    }
}
