/*
 * Holds one contact person as public string fields, filled from a database cursor, a JSON object
 * or an API lookup through the NexusEntity reflection helpers. simpleName picks a short display
 * name. toVCard turns the fields into a vCard 3.0 file in the application cache, using
 * fileInDirectory to keep the file inside that directory.
 */
package com.belsaro.synthesis.entities;

import android.database.Cursor;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.common.APIClient;
import com.belsaro.synthesis.common.Types.EntityTypes;
import com.belsaro.synthesis.common.Util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

import org.json.JSONObject;

public class Contact extends NexusEntity implements Serializable {
	private static final String TAG = "Contact";
	public static final String basePath = "contacts";
	public static final String mediaPath = "media/contacts";
	public String contactID;
	public String contactName;
	public String contactFirstName;
	public String contactPreferredName;
	public String contactLastName;
	public String companyID;
	public String companyName;
	public String department;
	public String title;
	public String email;
	public String workPhone;
	public String mobilePhone;
	public String streetAddress1;
	public String streetAddress2;
	public String streetAddress3;
	public String streetAddress4;
	public String city;
	public String state;
	public String zip;
	public String country;
	public String following;
	public String customInfo;
	public String modDate;
	public String followChanged;
	/**
	 * Returned by showInDirectory, since each entity type keeps its directory flag under its own
	 * field name.
	 */
	public String showInContactDirectory;
	public String status;
	public String deleted;
	public String primaryImageID;
	public String employeeCount;
	public String projectCount;
	public String opportunityCount;

	public Contact(Cursor cursor) {
		GetEntity_DB(cursor, this);
	}

	public Contact(JSONObject json) {
		BuildEntity_JSON(json, this);
	}

	public Contact(String contactID) throws APIClient.NexusAPIException {
		GetEntity_API(contactID, this);
	}

	@Override
	public String basePath() {
		return basePath;
	}

	@Override
	public EntityTypes entityType() {
		return EntityTypes.Contact;
	}

	@Override
	public String entityID() {
		return contactID;
	}

	@Override
	public String showInDirectory() {
		return showInContactDirectory;
	}

	@Override
	public String deleted() {
		return deleted;
	}

	@Override
	public String mediaPath() {
		return mediaPath;
	}

	/**
	 * Prefers contactPreferredName when it is neither null nor empty, otherwise falls back to
	 * contactFirstName, which may itself be null. For example, first name Robert with preferred
	 * name Bob gives Bob.
	 */
	public String simpleName() {
		if(!TextUtils.isEmpty(contactPreferredName)) {
			return contactPreferredName;
		} else {
			return contactFirstName;
		}
	}


	public File toVCard() throws IOException {
		// N holds family name then given name, with the preferred name standing in for the first
		// name just as in simpleName. ORG carries company and department as its two components. FN
		// and N use plain string concatenation rather than the Util helpers, so a null value there
		// is written as the text null.
		String vcard = "BEGIN:VCARD\n" +
			"VERSION:3.0\n" +
			"FN:" + this.contactName + "\n" +
			"N:" + this.contactLastName + ";" + (
			TextUtils.isEmpty(this.contactPreferredName)? this.contactFirstName : this.contactPreferredName
			) + "\n" +
			"ORG:" + Util.concatSimple(companyName) + ";" + Util.concatSimple(department) + "\n" +
			Util.concatNonEmpty("TITLE:", title, "\n") +
			Util.concatNonEmpty("TEL;TYPE=CELL:", PhoneNumberUtils.stripSeparators(mobilePhone), "\n") +
			Util.concatNonEmpty("TEL;TYPE=WORK,VOICE:", PhoneNumberUtils.stripSeparators(workPhone), "\n") +
			"ADR;TYPE=WORK:;;" + Util.concatSimple(streetAddress1) + Util.concatNonEmpty(", ", streetAddress2, null) +
			Util.concatNonEmpty(", ", streetAddress3, null) + Util.concatNonEmpty(", ", streetAddress4, null) + ";" + Util.concatSimple(city) + ";"
			+ Util.concatSimple(state) + ";" + Util.concatSimple(zip) + ";" + Util.concatSimple(country) + "\n" +
			"LABEL;TYPE=WORK:" + Util.concatSimple(streetAddress1) + Util.concatNonEmpty(", ", streetAddress2, null) +
			Util.concatNonEmpty(", ", streetAddress3, null) + Util.concatNonEmpty(", ", streetAddress4, null) + Util.concatNonEmpty("\\n", city, null)
			+ Util.concatNonEmpty(", ", state, null) + Util.concatNonEmpty(" ", zip, null) + Util.concatNonEmpty("\\n", country, null) +
			"\n" +
			Util.concatNonEmpty("EMAIL;TYPE=PREF,WORK:", email, "\n") +
			"END:VCARD";
		File cache = SynthesisApplication.getCacheDirectory();
		// A null contactName makes the file "null.vcf". A slash in the name becomes an underscore,
		// so the file stays in the cache itself.
		File vcardFile = fileInDirectory(cache, (contactName + ".vcf").replace(File.separatorChar, '_'));
		FileWriter writer = new FileWriter(vcardFile);
		try {
			writer.write(vcard);
		} finally {
			writer.close();
		}
		// Removal is only requested for a normal VM exit. Until then the file stays in the cache,
		// and a later export of a contact with the same name overwrites it.
		vcardFile.deleteOnExit();
		return vcardFile;
	}

	/**
	 * Same canonical-path check as in Company: the resolved file must start with the cache path
	 * plus a separator, otherwise IOException is thrown before anything is written.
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
