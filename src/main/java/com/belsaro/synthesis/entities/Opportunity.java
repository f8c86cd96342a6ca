/*
 * Holds one opportunity record as public string fields, filled by NexusEntity's reflection helpers
 * from a database cursor, a JSON object or an API lookup by id. Its id, directory flag and deleted
 * flag are exposed through the common accessors.
 */
package com.belsaro.synthesis.entities;

import android.database.Cursor;

import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Types.EntityTypes;

import java.io.Serializable;

import org.json.JSONObject;

public class Opportunity extends NexusEntity implements Serializable {
	private static final String TAG = "Opportunity";
	public static final String basePath = "opportunities";
	public static final String mediaPath = "media/opportunities";
	/**
	 * Field names double as JSON keys and database column names; a value reaches a field only when
	 * the names match exactly.
	 */
	public String opportunityID;
	public String opportunityName;
	public String opportunityNumber;
	public String opportunityDescription;
	public String opportunityType;
	public String opportunityRole;
	public String org;
	public String clientID;
	public String clientName;
	public String streetAddress1;
	public String streetAddress2;
	public String streetAddress3;
	public String streetAddress4;
	public String city;
	public String state;
	public String zip;
	public String country;
	public String status;
	public String stage;
	public String contactName;
	public String revenue;
	public String weightedRevenue;
	public String probability;
	public String modDate;
	public String following;
	public String followChanged;
	public String customInfo;
	public String showInOpportunityDirectory;
	public String deleted;
	public String primaryImageID;
	public String contactCount;
	public String companyCount;
	public String employeeCount;

	public Opportunity(Cursor cursor) {
		GetEntity_DB(cursor, this);
	}

	public Opportunity(JSONObject json) {
		BuildEntity_JSON(json, this);
	}

	/**
	 * Fetches by id through GetEntity_API; when the response holds no results, the fields remain
	 * null.
	 */
	public Opportunity(String opportunityID) throws APIClient.NexusAPIException {
		GetEntity_API(opportunityID, this);
	}

	@Override
	public String basePath() {
		return basePath;
	}

	@Override
	public EntityTypes entityType() {
		return EntityTypes.Opportunity;
	}

	@Override
	public String entityID() {
		return opportunityID;
	}

	/**
	 * The directory flag lives in showInOpportunityDirectory; this maps it onto the shared
	 * accessor.
	 */
	@Override
	public String showInDirectory() {
		return showInOpportunityDirectory;
	}

	@Override
	public String deleted() {
		return deleted;
	}

	@Override
	public String mediaPath() {
		return null;
	}
}
