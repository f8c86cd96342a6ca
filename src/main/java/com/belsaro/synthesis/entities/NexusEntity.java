/*
 * Base for the entity classes, moving data between the API, the local database and entity objects
 * by reflection on each subclass's public fields. Subclass constructors call BuildEntity_JSON,
 * GetEntity_DB or GetEntity_API, which match a JSON key or column name to a declared field of the
 * same name and set it. GetContentValues goes the other way, turning chosen fields into a database
 * row. The media helpers build rows for media and media links, and the static lookups map between
 * base paths, entity types and media paths.
 */
package com.belsaro.synthesis.entities;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Types.EntityTypes;
import com.belsaro.synthesis.common.Util;
import com.belsaro.synthesis.data.NexusDatabaseHelper;
import com.belsaro.synthesis.objects.Media;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NexusEntity implements Serializable {
	final private static String TAG = "NexusEntity";

	protected abstract String basePath();
	protected abstract EntityTypes entityType();
	public abstract String entityID();
	public abstract String showInDirectory();
	public abstract String deleted();
	public abstract String mediaPath();

	/**
	 * Compares against each subclass's basePath constant; an unknown path gives null, and a null
	 * path throws NullPointerException on equals. For example, projects maps to
	 * EntityTypes.Project.
	 */
	public static EntityTypes PathToType(String basePath) {
		if(basePath.equals(Employee.basePath)) {
			return EntityTypes.Employee;
		} else if (basePath.equals(Contact.basePath)) {
			return EntityTypes.Contact;
		} else if (basePath.equals(Project.basePath)) {
			return EntityTypes.Project;
		} else if (basePath.equals(Company.basePath)) {
			return EntityTypes.Company;
		} else if (basePath.equals(Opportunity.basePath)) {
			return EntityTypes.Opportunity;
		} else {
			return null;
		}
	}

	/**
	 * A null type throws NullPointerException when the switch reads it; any type not listed is
	 * logged and gives null.
	 */
	public static String TypeToMediaPath(EntityTypes type) {
		switch (type) {
			case Employee:
				return Employee.mediaPath;
			case Contact:
				return Contact.mediaPath;
			case Project:
				return Project.mediaPath;
			case Company:
				return Company.mediaPath;
			case Opportunity:
				return Opportunity.mediaPath;
			default:
				Log.e(TAG, "EntityType not recognized: " + type);
				return null;
		}
	}

	/** Fills the entity's fields from the downloaded API data
	 */
	static void BuildEntity_JSON(JSONObject json, NexusEntity entity) {
		// getDeclaredField looks only at the concrete subclass, so fields declared in NexusEntity
		// are never matched. ArrayList<Media> fields get a list from Media.BuildMediaList, and
		// only a non-empty list is set. JSONArray fields get the raw array, or null if the value
		// is not an array. String fields get optString, which turns a number such as 42 into the
		// text 42.
		for(Iterator<String> i = json.keys(); i.hasNext();) {
			String key = i.next();
			try {
				Field field = entity.getClass().getDeclaredField(key);
				if (ArrayList.class.isAssignableFrom(field.getType()) &&
				 	(
						(ParameterizedType) field.getGenericType()
					).getActualTypeArguments()[0] == Media.class) {
					ArrayList<Media> mediaList = Media.BuildMediaList(json.optJSONArray(key));
					if(mediaList.size() > 0) {
						try {
							field.set(entity, mediaList);
						} catch (IllegalAccessException e) {
							Log.e(TAG, null, e);
						}
					}
				} else if(field.getType() == JSONArray.class){
					field.set(entity, json.optJSONArray(key));
				} else if(field.getType() == String.class){
					field.set(entity, json.optString(key));
				} else if(field.getType() == JSONArray.class){
					field.set(entity, json.optJSONArray(key));
				}
			} catch (NoSuchFieldException e) {
				// Keys starting with $ or ending in Count that have no matching field are passed
				// over silently; other unknown keys are logged at verbose level.
				if(!key.startsWith("$") && !key.endsWith("Count")) {
					Log.v(TAG, "New field from API (" + key + ")");
				}
			} catch (IllegalAccessException e) {
				Log.e(TAG, null, e);
			}
		}
	}

	/** Loads the entity's data from the API
	 *
	 * @param entityID Id of the entity to download data for
	 * @throws APIClient.NexusAPIException
	 */
	static void GetEntity_API(String entityID, NexusEntity entity) throws APIClient.NexusAPIException {
		// Asks only for the columns the database keeps for this type. The id is URI-encoded, so a
		// value like A/1 goes out as A%2F1 and stays one path segment.
		JSONObject json = new APIClient().getJSON(entity.basePath() + "/" + Uri.encode(entityID) +
			"?$select=" + Util.joinWithCommas(NexusDatabaseHelper.getColumns(entity.entityType())));
		if(json != null) {
			try {
				// Only the first element of results is used; a missing results array is logged and
				// the entity keeps its null fields.
				if (json.getJSONArray("results").length() > 0) {
					BuildEntity_JSON(json.getJSONArray("results").getJSONObject(0), entity);
				}
			} catch (JSONException e) {
				Log.e(TAG, entity.basePath() + "/" + entityID + " not found in API.", e);
			}
		}
	}

	/** Fills the entity from the first row of data saved in the database
	 *
	 * @param c Cursor pointing to the entity's data
	 */
	static void GetEntity_DB(Cursor c, NexusEntity entity) {
		// Reads only the first row, skipping _id, the cursor's row id column, which has no
		// matching field. Null or empty values leave the field untouched, and a JSONArray field is
		// parsed from its stored text. A failing column is logged and the loop moves on.
		if (c.getCount() > 0) {
			c.moveToFirst();
			for(int i=0; i < c.getColumnCount(); i++) {
				try {
					if(! c.getColumnName(i).equals("_id")) {
						Field field = entity.getClass().getDeclaredField(c.getColumnName(i));
						String value = c.getString(i);
						if(!TextUtils.isEmpty(value)) {
							if(JSONArray.class.isAssignableFrom(field.getType())) {
								field.set(entity, new JSONArray(value));
							} else {
								field.set(entity, value);
							}
						}
					}
				} catch (JSONException e) {
					Log.e(TAG, e.toString());
				} catch (IllegalAccessException e) {
					Log.e(TAG, e.toString());
				} catch (NoSuchFieldException e) {
					Log.e(TAG, null, e);
				}
			}
		} else {
			Log.w(TAG, "Employee not in local DB.");
		}
	}

	/**
	 * Creates a ContentValues object of the entity's data
	 * @return ContentValues object of the entity's data
	 */
	public ContentValues GetContentValues(String[] columns) {
		ContentValues data = new ContentValues();
		Field field;
		for (String column : columns) {
			try {
				field = this.getClass().getDeclaredField(column);
				// Null fields are left out of the result rather than put as null. A column with no
				// matching field is logged and skipped, and other values are stored through
				// toString.
				if(field.get(this) != null) {
					if (field.getType() == JSONArray.class) {
						Util.putJsonArrayLimited(data, field.getName(), (JSONArray) field.get(this));
					} else {
						data.put(field.getName(), field.get(this).toString());
					}
				}
			} catch (Exception e) {
				Log.e(TAG, null, e);
			}
		}
		return data;
	}

	static ArrayList<ContentValues> getMediaContentValues(ArrayList<Media> mediaList){
		// Returns null, not an empty list, when there is no media, so callers must check for null.
		// Each Media yields one row holding only its non-empty MEDIA_COLUMNS values.
		if(mediaList != null && mediaList.size() > 0) {
			ArrayList<ContentValues> data = new ArrayList<ContentValues>();
			for (Media media : mediaList) {
				ContentValues mediaData = new ContentValues();
				for (String column : NexusDatabaseHelper.MEDIA_COLUMNS) {
					Field field;
					try {
						field = Media.class.getDeclaredField(column);
						if (! TextUtils.isEmpty((String) field.get(media))) {
							mediaData.put(field.getName(), (String) field.get(media));
						}
					} catch (Exception e) {
						Log.e(TAG, null, e);
					}
				}
				data.add(mediaData);
			}
			return data;
		} else {
			return null;
		}
	}

	/**
	 * One link row per media item, holding the entity type name, the given entity id and the media
	 * id; again null for an absent or empty list.
	 */
	ArrayList<ContentValues> getMediaRefContentValues(ArrayList<Media> mediaList, String entityID){
		if(mediaList != null && mediaList.size() > 0) {
			ArrayList<ContentValues> data = new ArrayList<ContentValues>();
			for (Media media : mediaList) {
				ContentValues mediaRefData = new ContentValues();
				mediaRefData.put("objectType", this.entityType().toString());
				mediaRefData.put("objectID", entityID);
				mediaRefData.put("mediaID", media.mediaID);
				data.add(mediaRefData);
			}
			return data;
		} else {
			return null;
		}
	}
}
