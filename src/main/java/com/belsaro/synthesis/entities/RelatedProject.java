package com.belsaro.synthesis.entities;

import com.belsaro.synthesis.common.Types;

import org.json.JSONObject;

/**
 * Base fields come from the JSON; primaryImageID and projectNumberDisplay are filled from the
 * database only when the project is in the directory.
 */
public class RelatedProject extends RelatedEntity {

    //  this class will be populated dynamically through Java reflection, so we must declare the properties we want to fill
    public String primaryImageID;
    public String projectNumberDisplay;

    public RelatedProject(JSONObject relatedEntityJSONObject) {
        super(relatedEntityJSONObject);
        // Names must match both the provider's column names and the public fields above exactly.
        String[] propertiesINeed = {"primaryImageID", "projectNumberDisplay"};
        //  get all of this related project's details from the database, if they can be found
        PopulateMyDetailsFromDB(propertiesINeed);
    }

    @Override
    public String primaryImageID() {
        // Null if the project is not in the directory or has no database row.
        return primaryImageID;  //  populated from DB
    }

    @Override
    public Types.EntityTypes relatedEntityType() {
        return Types.EntityTypes.Project;
    }

}
