/*
 * Keeps only the base related-entity fields for an opportunity, reports the Opportunity type, and
 * never supplies an image.
 */
package com.belsaro.synthesis.entities;

import com.belsaro.synthesis.common.Types;

import org.json.JSONObject;

public class RelatedOpportunity extends RelatedEntity {

    public RelatedOpportunity(JSONObject relatedEntityJSONObject) {
        super(relatedEntityJSONObject);
    }

    @Override
    public Types.EntityTypes relatedEntityType() {
        return Types.EntityTypes.Opportunity;
    }

    @Override
    public String primaryImageID() {
        return null;
    }
}
