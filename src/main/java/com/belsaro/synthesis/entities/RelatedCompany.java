/*
 * Holds a company found in a related-entity JSON snippet, adding work phone and address to the
 * base fields; it reports the Company type and has no primary image.
 */
package com.belsaro.synthesis.entities;

import com.belsaro.synthesis.common.Types;

import org.json.JSONObject;

public class RelatedCompany extends RelatedEntity {

    public final String workPhone, address;

    public RelatedCompany(JSONObject relatedEntityJSONObject) {
        super(relatedEntityJSONObject);

        // optString gives an empty string rather than null when a key is absent, so both fields
        // are always non-null.
        workPhone = relatedEntityJSONObject.optString("workPhone");
        address = relatedEntityJSONObject.optString("address");
    }

    @Override
    public Types.EntityTypes relatedEntityType() {
        return Types.EntityTypes.Company;
    }

    @Override
    public String primaryImageID() {
        return null;
    }
}
