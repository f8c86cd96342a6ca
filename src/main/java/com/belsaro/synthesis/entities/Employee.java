/*
 * Holds one employee record as public string fields, filled from a database cursor, a JSON object
 * or an API lookup through NexusEntity's reflection helpers. toVCard delegates to makevCard, which
 * builds vCard 3.0 text including firm, office and department, writes it into the application
 * cache and returns the file.
 */
package com.belsaro.synthesis.entities;

import android.content.Context;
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

public class Employee extends NexusEntity implements Serializable {
	private static final String TAG = "Employee";
	public static final String basePath = "employees";
	/**
	 * Package-private rather than public; NexusEntity.TypeToMediaPath reads it from the same
	 * package.
	 */
	static final String mediaPath = "media/employees";
	public String employeeID;
	public String lastName;
	public String firstName;
	public String preferredName;
	public String fullName;
	public String streetAddress1;
	public String streetAddress2;
	public String streetAddress3;
	public String streetAddress4;
	public String city;
	public String state;
	public String zip;
	public String country;
	public String workPhone;
	public String workPhoneExtension;
	public String mobilePhone;
	public String email;
	public String following;
	public String org;
	public String office;
	public String department;
	public String title;
	public String yearsWithFirm;
	public String degreeInfo;
	public String registrationInfo;
	public String certificationInfo;
	public String affiliationInfo;
	public String professionalBio;
	public String personalBio;
	public String skills;
	public String projectRoles;
	public String showInCompanyDirectory;
	public String customInfo;
	public String modDate;
	public String projectTypes;
	public String resourceFor;
	public String status;
	public String firmName;
	public String projectCount;
	public String opportunityCount;
	public String deleted;
	public String primaryImageID;

	public Employee(Cursor cursor) {
		GetEntity_DB(cursor, this);
	}

	public Employee(JSONObject json) {
		BuildEntity_JSON(json, this);
	}

	/** Constructor that loads the employee's data from the API
	 * 
	 * @param employeeID Id of the employee to download data for
	 * @throws APIClient.NexusAPIException
	 */
	public Employee(String employeeID) throws APIClient.NexusAPIException {
		GetEntity_API(employeeID, this);
	}

	/**
	 * Same rule as Contact.simpleName: a non-empty preferredName wins, else firstName.
	 */
	public String simpleName(){
		if(! TextUtils.isEmpty(preferredName)) {
			return preferredName;
		} else {
			return firstName;
		}
	}

	@Override
	public String basePath() {
		return basePath;
	}

	@Override
	public EntityTypes entityType() {
		return EntityTypes.Employee;
	}

	@Override
	public String entityID() {
		return employeeID;
	}

	/**
	 * Maps the flag stored as showInCompanyDirectory onto the common showInDirectory accessor.
	 */
	@Override
	public String showInDirectory() {
		return showInCompanyDirectory;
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
	 * Creates a vCard for this employee and saves it to a file
	 * @throws IOException
	 */
	public File toVCard(Context context) throws IOException {
		// Passes null for the photo, so the card is built from the text fields.
		return makevCard(null);
	}

	/**
	 * photo is expected as base64 JPEG text, as the PHOTO line's parameters declare. ORG has three
	 * components: firmName, office and department. fullName feeds both FN and the file name, while
	 * lastName with the preferred or first name forms N.
	 */
	private File makevCard(String photo) throws IOException {
		String vcard;
		vcard = "BEGIN:VCARD\n" +
			"VERSION:3.0\n" +
			"FN:" + this.fullName + "\n" +
			"N:" + this.lastName + ";" + (
			TextUtils.isEmpty(this.preferredName)? this.firstName : this.preferredName
			) + "\n" +
			"ORG:" + Util.concatSimple(firmName) + ";" + Util.concatSimple(office) + ";" + Util.concatSimple(department) + "\n" +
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
			Util.concatNonEmpty("PHOTO;ENCODING=B;ENCODING=BASE64;TYPE=JPEG:", photo, "\n") +
			"END:VCARD";
		File cache = SynthesisApplication.getCacheDirectory();
		// The file is named from fullName, a slash in it made an underscore so that the file stays
		// in the cache directory itself.
		File vcardFile = fileInDirectory(cache, (fullName + ".vcf").replace(File.separatorChar, '_'));
		// FileWriter uses the platform default charset; the finally block closes the writer even
		// when write throws.
		FileWriter writer = new FileWriter(vcardFile);
		try {
			writer.write(vcard);
		} finally {
			writer.close();
		}
		// Removal is only requested for a normal VM exit, so the file stays in the cache until
		// then or until a same-named export overwrites it.
		vcardFile.deleteOnExit();
		return vcardFile;
	}

	/**
	 * Rejects any name whose canonical path leaves the cache directory. Because the slash is
	 * replaced first, a fullName of ../x becomes .._x.vcf, which resolves inside the cache and
	 * passes; this check is a second guard on top of that replacement.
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

	/**
	 * Callback pair for handing back either the written vCard file or the IOException that stopped
	 * it.
	 */
	interface VCardCallbackInterface {
		public void onFinished(File vcardFile);
		public void onError(IOException exception);
	}
}
