/*
 * Target naming an entity. Its URL has the ka-synthesis scheme, the entity type as authority, the
 * ID as a path used without encoding, and the name as an encoded "name" query parameter.
 */
package com.belsaro.synthesis.analytics;

import android.net.Uri;

import com.belsaro.synthesis.common.Types;

class EntityTargetData extends TargetData {
    public final Types.EntityTypes EntityType;
    public final String EntityID;

    EntityTargetData(Types.EntityTypes EntityType, String entityID, String entityName) {
        super(entityName, new Uri.Builder().scheme("ka-synthesis").authority(EntityType.toString()).encodedPath(entityID).appendQueryParameter("name", entityName).build().toString());
        this.EntityType = EntityType;
        this.EntityID = entityID;
    }
}
