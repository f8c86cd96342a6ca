/*
 * Drives the profiles' contact buttons under Robolectric. Each test opens a detail activity by
 * record id with the helpers shared from EntityDetailFragmentTest, then presses a button through
 * tap(). It reads the confirmation dialog with title(), onlyButton() or dialogButton(), clicks the
 * action, and checks the Intent the activity started. Every test relies on the @Before sign-in and
 * sync, so the records exist locally, and on the @After finishAll(), so activities and queued
 * background tasks from one test can't reach the next. The vCard tests also resolve the shared URI
 * through its provider with read(), checking the cached file the provider describes.
 */
package com.belsaro.synthesis.dialogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.widget.Button;
import android.widget.TextView;


import com.belsaro.synthesis.R;
import com.belsaro.synthesis.Session;
import com.belsaro.synthesis.SynthesisApplication;
import com.belsaro.synthesis.activities.CompanyDetailActivity;
import com.belsaro.synthesis.activities.ContactDetailActivity;
import com.belsaro.synthesis.activities.EmployeeDetailActivity;
import com.belsaro.synthesis.activities.ProjectDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.nio.charset.StandardCharsets;

import host.Device;

import static com.belsaro.synthesis.fragments.EntityDetailFragmentTest.all;
import static com.belsaro.synthesis.fragments.EntityDetailFragmentTest.dialogButton;
import static com.belsaro.synthesis.fragments.EntityDetailFragmentTest.finishAll;
import static com.belsaro.synthesis.fragments.EntityDetailFragmentTest.open;
import static com.belsaro.synthesis.fragments.EntityDetailFragmentTest.section;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profiles' reach-out buttons, each through its dialog to the intent it fires. */
@RunWith(RobolectricTestRunner.class)
public class ReachOutDialogsTest {

    /**
     * A session and a finished sync are needed first, because open() waits for a record that only
     * the sync stores locally.
     */
    @Before
    public void signedInAndSynced() throws Exception {
        Session.signedIn();
        Session.sync();
    }

    /**
     * Reuses the other class's teardown, which destroys every activity recorded by its start() and
     * drains the serial AsyncTask executor and the main looper.
     */
    @After
    public void finishStarted() throws InterruptedException {
        finishAll();
    }

    /** Alice's profile, once the record refreshed from the server (with all its street lines) is bound. */
    private static ContactDetailActivity refreshedContact() {
        ContactDetailActivity activity = open(ContactDetailActivity.class, "C2001", R.id.contProf_name);
        // open() returns as soon as the name has text, which the synced record already gives. This
        // second poll waits until the preferred-contact section reads Email.
        Session.waitUntil(() -> "Email".equals(section(activity.findViewById(R.id.contProf_mainLayout), "PREFERRED CONTACT")));
        return activity;
    }

    /** Taps a profile's button and waits for the dialog it shows (committed on the main looper). */
    private static void tap(Activity activity, int id) {
        // The previous latest dialog is kept so the final wait can tell a newly shown dialog from
        // one an earlier tap left. Comparing against null would pass at once on the second tap in
        // the call test.
        Dialog before = ShadowDialog.getLatestDialog();
        // The button acts once the refreshed record is bound.
        Session.waitUntil(() -> activity.findViewById(id).hasOnClickListeners());
        // performClick returns true only when a click listener ran, so this asserts the button is
        // live and not merely present.
        assertTrue(activity.findViewById(id).performClick());
        // The dialog is shown through the main looper, not synchronously, so this polls until a
        // different dialog is the latest and is showing.
        Session.waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    private static String title() {
        // Reads whichever dialog Robolectric recorded last, so it must follow tap().
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_title)).getText().toString();
    }

    /** The dialog's one action button (the one that isn't its cancel). */
    private static Button onlyButton() {
        // all() walks the dialog's layout depth-first, and the first Button that isn't cancel is
        // taken. get() throws if the dialog has no such button, which fails the test.
        return (Button) all(ShadowDialog.getLatestDialog().findViewById(R.id.plainDlg_mainLayout)).stream()
                .filter(v -> v instanceof Button && v.getId() != R.id.dialog_cancel).findFirst().get();
    }

    /** The vCard the provider serves under the URI: it names and measures the file, read from the cache. */
    private static String read(Activity activity, Uri uri) throws Exception {
        // Queries with no projection, and the cursor must have a row. Its display name is joined
        // to the app's cache directory, and its size must equal that file's length, so the
        // provider is shown to describe the very file that was written.
        try (Cursor c = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            File file = new File(SynthesisApplication.getCacheDirectory(), c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(file.length(), c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void callAsksForCallPhoneFirstThenDialsWithoutTheExtension() {
        // Opens the signed-in user's own employee profile.
        EmployeeDetailActivity activity = open(EmployeeDetailActivity.class, Session.EMPLOYEE_ID, R.id.empProf_name);
        tap(activity, R.id.empProf_phone);
        assertEquals("Call Jane?", title());
        // Work (with its extension shown) and mobile.
        List<String> numbers = all(ShadowDialog.getLatestDialog().findViewById(R.id.plainDlg_mainLayout)).stream()
                .filter(v -> v instanceof Button).map(v -> ((Button) v).getText().toString()).collect(Collectors.toList());
        // Exactly two number buttons: the work number first, with its extension suffix, then the
        // mobile.
        assertEquals(2, numbers.size());
        assertTrue(numbers.get(0).startsWith("(w) ") && numbers.get(0).endsWith(" x101"));
        assertTrue(numbers.get(1).startsWith("(m) "));
        // First tap while CALL_PHONE is not granted. The activity requests only that permission,
        // starts no ACTION_CALL and dismisses the dialog.
        dialogButton(numbers.get(0)).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, asked.requestedPermissions);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Passes when nothing was started or when something other than a call was started.
        assertTrue(next == null || !Intent.ACTION_CALL.equals(next.getAction()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // After the grant, the same tap and button give ACTION_CALL. Its tel: data holds digits
        // only, without the extension shown on the button.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        tap(activity, R.id.empProf_phone);
        dialogButton(numbers.get(0)).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:3125550101", call.getDataString());
    }

    @Test
    public void smsOpensTheMobileNumber() {
        EmployeeDetailActivity activity = open(EmployeeDetailActivity.class, "E1002", R.id.empProf_name);
        tap(activity, R.id.empProf_sms);
        assertEquals("Text John?", title());
        onlyButton().performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:3125550188", sms.getDataString());
    }

    @Test
    public void smsSendsAnInternationalNumberAsStored() {
        // The mobile number is changed on the stub server and synced, so the profile reads the new
        // value. The sms data keeps the leading plus and drops only the spaces.
        Device.server().store().updateEntity("acme", "Employee", "E1002", "mobilePhone", "+44 20 7946 0958");
        Session.sync();
        EmployeeDetailActivity activity = open(EmployeeDetailActivity.class, "E1002", R.id.empProf_name);
        tap(activity, R.id.empProf_sms);
        onlyButton().performClick();
        assertEquals("+442079460958", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
    }

    @Test
    public void emailComposesToTheAddress() {
        ContactDetailActivity activity = refreshedContact();
        tap(activity, R.id.contProf_email);
        assertEquals("Email Alice?", title());
        // The address itself labels the dialog's button.
        dialogButton("alice.brown@northwind.example").performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // The address comes back as the scheme-specific part of a mailto URI.
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("alice.brown@northwind.example", email.getData().getSchemeSpecificPart());
    }

    @Test
    public void websiteOpensTheCompanysSite() {
        CompanyDetailActivity activity = open(CompanyDetailActivity.class, "CO4001", R.id.compProf_name);
        tap(activity, R.id.compProf_website);
        assertEquals("Visit website for Northwind Construction?", title());
        // The button shows the bare domain, and the VIEW intent carries it with an https scheme
        // added.
        dialogButton("northwind.example").performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://northwind.example", web.getDataString());
    }

    @Test
    public void mapSearchesTheWholeAddressWithAllFourStreetLines() {
        ContactDetailActivity activity = refreshedContact();
        tap(activity, R.id.contProf_map);
        // The button label joins the four street lines with ", " and puts city, state and postal
        // code on a second line. The map query instead joins street, city, state, code and country
        // with bare commas.
        assertEquals("200 Lake Drive, Floor 3, Building B, Attn: Operations\nMilwaukee, WI 53202", onlyButton().getText().toString());
        onlyButton().performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertEquals("maps.google.com", map.getData().getHost());
        assertEquals("200 Lake Drive, Floor 3, Building B, Attn: Operations,Milwaukee,WI,53202,USA", map.getData().getQueryParameter("q"));
    }

    @Test
    public void vCardIsEmailedAsAFileThroughTheFileProvider() throws Exception {
        ContactDetailActivity activity = refreshedContact();
        tap(activity, R.id.contProf_shareContactInfo);
        assertEquals("Share Alice's vCard?", title());
        // The vCard goes as an RFC 822 attachment under the file provider's vcards path, with the
        // display name URL-encoded (a space becomes %20).
        dialogButton("Email vCard").performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("message/rfc822", send.getType());
        Uri vcard = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.belsaro.synthesis.fileProvider/vcards/Alice%20Brown.vcf", vcard.toString());
        // read() confirms the URI resolves to a cached file of the reported size. Each property
        // check includes the newline before and after it, so it matches a whole line.
        String text = read(activity, vcard);
        assertTrue(text.startsWith("BEGIN:VCARD\n"));
        assertTrue(text.contains("\nFN:Alice Brown\n"));
        assertTrue(text.contains("\nTEL;TYPE=CELL:4145550112\n"));
        // ADR leaves its first two components empty and puts all four street lines in the street
        // field.
        assertTrue(text.contains("\nADR;TYPE=WORK:;;200 Lake Drive, Floor 3, Building B, Attn: Operations;Milwaukee;WI;53202;USA\n"));
    }

    @Test
    public void vCardOfACompanyWithASlashInItsNameIsSharedAsOneFile() throws Exception {
        // The name changes on the server without a sync, so only the profile's refresh can bring
        // it. That is why the next step waits for the slash to appear in the name view.
        Device.server().store().updateEntity("acme", "Company", "CO4003", "companyName", "Fabrikam A/S");
        CompanyDetailActivity activity = open(CompanyDetailActivity.class, "CO4003", R.id.compProf_name);
        Session.waitUntil(() -> "Fabrikam A/S".contentEquals(((TextView) activity.findViewById(R.id.compProf_name)).getText()));
        tap(activity, R.id.compProf_shareVcard);
        dialogButton("Email vCard").performClick();
        Uri vcard = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
        // The slash becomes an underscore in the file name, keeping the vCard one file in the
        // vcards directory, while ORG keeps the name as written.
        assertEquals("content://com.belsaro.synthesis.fileProvider/vcards/Fabrikam%20A_S.vcf", vcard.toString());
        assertTrue(read(activity, vcard).contains("\nORG:Fabrikam A/S\n"));
    }

    @Test
    public void nfcPushesTheVCardOnlyWhereTheDeviceHasNfc() throws Exception {
        // Both the package-manager feature and the shadow adapter's hardware flag are set before
        // the profile opens, so the activity registers an NDEF push callback.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        EmployeeDetailActivity activity = open(EmployeeDetailActivity.class, "E1002", R.id.empProf_name);
        // The callback is called directly with a null event. Its first record's URI uses a
        // different authority from the file-provider share, yet read() still resolves it to the
        // cached vCard.
        NfcAdapter.CreateNdefMessageCallback callback = shadowOf(NfcAdapter.getDefaultAdapter(activity)).getNdefPushMessageCallback();
        NdefMessage message = callback.createNdefMessage(null);
        Uri vcard = message.getRecords()[0].toUri();
        assertEquals("com.belsaro.synthesis.providers.vcard", vcard.getAuthority());
        assertTrue(read(activity, vcard).contains("\nFN:John Smith\n"));

        // A project has no vCard: nothing is pushed, and the user is told.
        ProjectDetailActivity project = open(ProjectDetailActivity.class, "P3001", R.id.projProf_name);
        // For a project the callback returns null and raises a toast instead.
        assertNull(shadowOf(NfcAdapter.getDefaultAdapter(project)).getNdefPushMessageCallback().createNdefMessage(null));
        assertEquals("No NFC action for this page", ShadowToast.getTextOfLatestToast());
    }
}
