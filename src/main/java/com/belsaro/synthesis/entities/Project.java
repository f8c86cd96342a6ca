/*
 * Holds one project record as public fields, filled by NexusEntity's reflection helpers from a
 * database cursor, a JSON object or an API lookup. Besides strings it keeps a JSON array of
 * descriptions and a list of related media. It turns that media into content rows for the media
 * table and for links from each media item to this project.
 */
package com.belsaro.synthesis.entities;

import android.content.ContentValues;
import android.database.Cursor;

import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Types.EntityTypes;
import com.belsaro.synthesis.objects.Media;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Project extends NexusEntity implements Serializable {
	private static final String TAG = "Project";
	public static final String basePath = "projects";
	public static final String mediaPath = "media/projects";
	public String projectID;
	public String projectName;
	public String marketingName;
	public String projectNumberDisplay;
	public String constructionCost;
	public String contractDate;
	public String constructionCompletionDate;
	public String projectType;
	public String projectDeliveryMethod;
	public String leedCertificationStatus;
	public String leedCertificationLevel;
	public String squareFootage;
	public String leedProgram;
	public String awardInfo;
	public String city;
	public String state;
	public String zip;
	public String country;
	public String modDate;
	public String customInfo;
	public String totalProjectCost;
	public String contractor;
	public String following;
	public String followChanged;
	public String clientID;
	public String clientName;
	public String primaryImageID;
	public String status;
	public String org;
	public String showInProjectDirectory;
	/**
	 * When read from a cursor, the column text is parsed back into a JSONArray.
	 */
	public JSONArray descriptions;
	/**
	 * Set by BuildEntity_JSON through Media.BuildMediaList; an empty array from the API leaves it
	 * null.
	 */
	public ArrayList<Media> relatedMedia;
	public String deleted;
	public String streetAddress1;
	public String streetAddress2;
	public String streetAddress3;
	public String streetAddress4;
	public String employeeCount;
	public String companyCount;
	public String contactCount;


	public Project(Cursor cursor) {
		GetEntity_DB(cursor, this);
	}

	public Project(JSONObject json) {
		BuildEntity_JSON(json, this);
	}

	public Project(String projectID) throws APIClient.NexusAPIException {
		GetEntity_API(projectID, this);
	}

	/**
	 * Returns null when relatedMedia is null or empty, so callers must check before inserting.
	 */
	public ArrayList<ContentValues> MediaAsContentValues(){
		return getMediaContentValues(this.relatedMedia);
	}

	/**
	 * Link rows carry the Project type name and projectID next to each media id; the result is
	 * null when there is no media.
	 */
	public ArrayList<ContentValues> MediaRefsAsContentValues(){
		return getMediaRefContentValues(this.relatedMedia, this.projectID);
	}

	@Override
	public String basePath() {
		return basePath;
	}

	@Override
	public EntityTypes entityType() {
		return EntityTypes.Project;
	}

	@Override
	public String entityID() {
		return projectID;
	}

	@Override
	public String showInDirectory() {
		return showInProjectDirectory;
	}

	@Override
	public String deleted() {
		return deleted;
	}

	@Override
	public String mediaPath() {
		return mediaPath;
	}
}
