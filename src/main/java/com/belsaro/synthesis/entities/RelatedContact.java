/*
 * Holds a contact from a related-entity JSON snippet with its email and phone numbers, read
 * straight from the JSON rather than from the local database; it reports the Contact type and has
 * no image.
 */
package com.belsaro.synthesis.entities;

import com.belsaro.synthesis.common.Types;

import org.json.JSONObject;

public class RelatedContact extends RelatedEntity {

    public final String email;
    public final String mobilePhone;
    public final String workPhone;

    public RelatedContact(JSONObject relatedEntityJSONObject) {
        super(relatedEntityJSONObject);

        // Each missing key becomes an empty string, not null.
        this.email = relatedEntityJSONObject.optString("email");
        this.mobilePhone = relatedEntityJSONObject.optString("mobilePhone");
        this.workPhone = relatedEntityJSONObject.optString("workPhone");
    }

    @Override
    public Types.EntityTypes relatedEntityType() {
        return Types.EntityTypes.Contact;
    }

    @Override
    public String primaryImageID() {
        return null;
    }
}
