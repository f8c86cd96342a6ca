package com.belsaro.synthesis.entities;

import com.belsaro.synthesis.common.Types;

import org.json.JSONObject;

/**
 * Base fields come from the JSON; the fields below stay null unless the employee is in the
 * directory and has a matching database row.
 */
public class RelatedEmployee extends RelatedEntity {

    //  this class will be populated dynamically through Java reflection, so we must declare the properties we want to fill
    public String email;
    public String mobilePhone;
    public String primaryImageID;
    public String workPhone, workPhoneExtension;

    private static final String TAG = "RelatedEmployee";

    public RelatedEmployee(JSONObject relatedEntityJSONObject) {

        super(relatedEntityJSONObject);
        // Each name must equal both a provider column and a public field below, or that value is
        // logged and skipped.
        String[] propertiesINeed = {"email", "mobilePhone", "primaryImageID", "workPhone", "workPhoneExtension"};

        //  get all of this related employee's details from the database, if they can be found
        PopulateMyDetailsFromDB(propertiesINeed);
    }

    @Override
    public String primaryImageID() {
        // Null when the employee is not in the directory or no row was found.
        return primaryImageID;  //  populated from DB
    }

    @Override
    public Types.EntityTypes relatedEntityType() {
        return Types.EntityTypes.Employee;
    }
}
