/*
 * Holds one company record as public fields and can write it out as a vCard file. The three
 * constructors fill those fields from a database cursor, a JSON object or an API lookup by id, all
 * through the reflection helpers in NexusEntity, so a value reaches a field only when its key or
 * column name matches the field name exactly. toVCard builds the card text from the fields and
 * writes it into the application cache directory via fileInDirectory.
 */
package com.belsaro.synthesis.entities;

import android.database.Cursor;
import android.telephony.PhoneNumberUtils;

import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Types.EntityTypes;
import com.belsaro.synthesis.common.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
* Represents a company
*/
public class Company extends NexusEntity implements Serializable{
	private static final String TAG = "Company";
	public static final String basePath = "companies";
	public static final String mediaPath = "media/companies";
	/**
	 * Every scalar field is a String, even counts and flags such as deleted or following, because
	 * BuildEntity_JSON sets only String, JSONArray and ArrayList<Media> fields.
	 */
	public String companyID;
	public String companyName;
	public String companyType;
	public String streetAddress1;
	public String streetAddress2;
	public String streetAddress3;
	public String streetAddress4;
	public String city;
	public String state;
	public String zip;
	public String country;
	public String phone;
	public String website;
	public String email;
	public String disadvBusiness;
	public String minorityBusiness;
	public String womanOwned;
	public String smallBusiness;
	public String disabledVetOwnedSmallBusiness;
	public String vetOwnedSmallBusiness;
	public String hbcu;
	public String notes;
	public String priorWork;
	public String projectRoles;
	public String primaryDiscipline;
	public String employeeCount;
	public String projectCount;
	public String opportunityCount;
	public String contactCount;
	public String modDate;
	public String customInfo;
	public String following;
	public String recommend;
	public String deleted;
	public String relationshipStatus;
	public String status;
	public String followChanged;
	public String showInDirectory;
	/**
	 * From JSON it takes the raw array; from a cursor the column text is parsed into a JSONArray.
	 */
	public JSONArray addresses;

	public Company(Cursor cursor) {
		GetEntity_DB(cursor, this);
	}

	public Company(JSONObject json) {
		BuildEntity_JSON(json, this);
	}

	public Company(String companyID) throws APIClient.NexusAPIException {
		GetEntity_API(companyID, this);
	}

	@Override
	public String basePath() {
		return basePath;
	}

	@Override
	public EntityTypes entityType() {
		return EntityTypes.Company;
	}

	@Override
	public String entityID() {
		return companyID;
	}

	@Override
	public String showInDirectory() {
		return showInDirectory;
	}

	@Override
	public String deleted() {
		return deleted;
	}

	@Override
	public String mediaPath() {
		return mediaPath;
	}

	public File toVCard() throws IOException {
		String vcard;
		// Card text follows vCard 3.0, and a company gets no FN or N line, only ORG. In ADR the
		// two leading empty components are the post office box and extended address, so the joined
		// street lines land in the street slot, followed by city, state, zip and country. LABEL
		// separates address parts with the two characters backslash and n, the vCard escape for a
		// line break. stripSeparators removes formatting characters such as spaces and dashes from
		// the phone number.
		vcard = "BEGIN:VCARD\n" +
			"VERSION:3.0\n" +
			"ORG:" + Util.concatSimple(companyName) + "\n" +
			Util.concatNonEmpty("TEL;TYPE=WORK,VOICE:", PhoneNumberUtils.stripSeparators(phone), "\n") +
			"ADR;TYPE=WORK:;;" + Util.concatSimple(streetAddress1) + Util.concatNonEmpty(", ", streetAddress2, null) +
			Util.concatNonEmpty(", ", streetAddress3, null) + Util.concatNonEmpty(", ", streetAddress4, null) + ";" + Util.concatSimple(city) +
			";" + Util.concatSimple(state) + ";" + Util.concatSimple(zip) + ";" + Util.concatSimple(country) + "\n" +
			"LABEL;TYPE=WORK:" + Util.concatSimple(streetAddress1) + Util.concatNonEmpty(", ", streetAddress2, null) +
			Util.concatNonEmpty(", ", streetAddress3, null) + Util.concatNonEmpty(", ", streetAddress4, null) + Util.concatNonEmpty("\\n", city, null)
			+ Util.concatNonEmpty(", ", state, null) +	Util.concatNonEmpty(" ", zip, null) + Util.concatNonEmpty("\\n", country, null) + "\n" +
			Util.concatNonEmpty("EMAIL;TYPE=PREF,WORK:", email, "\n") +
			"END:VCARD"
		;
		File cache = SynthesisApplication.getCacheDirectory();
		// The file is named after the company, a slash in the name made an underscore so that the
		// file stays in the cache itself. Exporting the same name again overwrites the earlier file.
		File vcardFile = fileInDirectory(cache, (companyName + ".vcf").replace(File.separatorChar, '_'));
		FileWriter writer = new FileWriter(vcardFile);
		try {
			writer.write(vcard);
		} finally {
			writer.close();
		}
		vcardFile.deleteOnExit();
		return vcardFile;
	}

	/**
	 * Resolves name inside directory and checks that the canonical result still lies under it,
	 * with symlinks and .. resolved. The prefix gets a trailing separator so that a sibling such
	 * as /data/cache2 does not pass as inside /data/cache. For example, with the cache at
	 * /data/cache, the name ../x.vcf resolves to /data/x.vcf, fails the check and raises
	 * IOException.
	 */
	private static File fileInDirectory(File directory, String name) throws IOException {
		File file = new File(directory, name);
		String base = directory.getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if (!file.getCanonicalPath().startsWith(prefix)) {
			throw new IOException("Invalid file name: " + name);
		}
		return file;
	}
}
