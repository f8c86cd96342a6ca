/*
 * Downloads one document through the app's proxy endpoint into the download directory while a
 * progress dialog is shown, then opens the saved file in another app. The constructor builds the
 * final request URL, onPreExecute takes a partial wake lock and shows a cancellable dialog,
 * doInBackground streams the response to disk and reports percentages, and onPostExecute or
 * onCancelled releases the lock. The wake lock is created in onPreExecute, so every later callback
 * depends on that step having run. Failures come back as a DownloadResult carrying an error text
 * instead of being thrown.
 */
package com.belsaro.synthesis.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.SynthesisApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLDecoder;
import java.util.zip.GZIPInputStream;

public class FileDownloadTask extends AsyncTask<Void, Integer, FileDownloadTask.DownloadResult> {
    private final SynthesisApplication app;
    private final Activity activity;
    private final ProgressDialog progressDialog;
    private String url;
    private PowerManager.WakeLock wakeLock;
    private final Boolean skipAuth;

    /**
     * Carries either an error message or the saved file path to onPostExecute; on failure, path
     * holds the request URL so the toast can show what failed.
     */
    protected class DownloadResult {
        String error;
        String path;

        DownloadResult(String error, String path) {
            this.error = error;
            this.path = path;
        }
    }

    public FileDownloadTask(SynthesisApplication app, Activity activity, String url) {
        this.app = app;
        this.activity = activity;
        this.progressDialog = new ProgressDialog(activity);
        // bypassProxy is a field on the shared application object; it is reset here, so the proxy
        // wrapping at the end of this constructor runs for this task.
        this.app.bypassProxy = false;
        this.skipAuth = false;

        if (!TextUtils.isEmpty(app.documentBaseUrl)) {
            try {
                this.url = URLDecoder.decode(url, "UTF-8");

                // If the URL contains the scheme, strip scheme and host and keep only the path.
                if (this.url.contains("://")) {
                    this.url = this.url.substring(this.url.indexOf("://") + 3);
                    this.url = this.url.substring(this.url.indexOf("/"));
                }

                this.url = app.documentBaseUrl + this.url;
            } catch (UnsupportedEncodingException e) {
                // If decoding fails, this.url stays null and the proxy step below falls back to
                // the raw url argument.
                FirebaseCrashlytics.getInstance().log("Problem decoding document url: " + url);
            }
        }

        if (!this.app.bypassProxy) {
            Uri proxyUri = Uri.withAppendedPath(app.baseUri, "website/proxy/");
            // The target URL travels as the "url" query parameter of the proxy endpoint, which
            // doInBackground reads back to name the local file.
            this.url = Util.withQueryParam(proxyUri, "url", this.url != null ? this.url : url).toString();
        }
    }

    @Override
    protected DownloadResult doInBackground(Void... params) {
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        String path = null;
        String basePath = SynthesisApplication.getDownloadDirectory() + "/";

        if (skipAuth) {
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(app.authenticatorUsername, app.password.toCharArray());
                }
            });
        }

        try {
            URL requestUrl = new URL(url);
            connection = (HttpURLConnection) requestUrl.openConnection();
            connection.setReadTimeout(30 * 1000);
            // Because Accept-Encoding is set by hand, HttpURLConnection does not decompress the
            // body itself, so a gzip response is unwrapped below with GZIPInputStream.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            if (!skipAuth) {
                connection.setRequestProperty("Authorization", APIClient.buildBasicAuth(app.username, app.password));
            }
            connection.connect();

            // Any status other than 200, including redirects, ends the task with an error result
            // rather than reading the body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new DownloadResult(
                        "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage(), url);
            }

            // getContentLength returns -1 when the server sends no length, which is why progress
            // is only published for a positive size.
            int size = connection.getContentLength();

            String encoding = connection.getContentEncoding();
            if (!TextUtils.isEmpty(encoding) && encoding.equals("gzip")) {
                inputStream = new GZIPInputStream(connection.getInputStream());
            } else {
                inputStream = new BufferedInputStream(connection.getInputStream());
            }

            // Build the local file name from the URL
            Uri parsedUrl = Uri.parse(url);

            // If the URL is from the proxy server do not use the proxy for file name generation
            String queryUrl = parsedUrl.getQueryParameter("url");
            if (queryUrl != null) {
                parsedUrl = Uri.parse(queryUrl);
            }

            // If the URL was proxied, use the query param of name value for the filename
            if ("proxy.ashx".equals(parsedUrl.getLastPathSegment()) &&
                    !TextUtils.isEmpty(parsedUrl.getQueryParameter("name"))) {
                path = basePath + parsedUrl.getQueryParameter("name").replace('_', ' ');
            } else {
                path = basePath + parsedUrl.getLastPathSegment();
            }

            // A name such as "../x" resolves outside the download directory; the IOException is
            // caught below and returned as an error result, so nothing is written.
            if (!isInsideDirectory(basePath, path)) {
                throw new IOException("Invalid file name: " + path);
            }

            outputStream = new FileOutputStream(path);

            byte[] buffer = new byte[4096];
            int count;
            long total = 0;

            while ((count = inputStream.read(buffer)) != -1) {
                if (isCancelled()) {
                    inputStream.close();
                    wakeLock.release();
                    // AsyncTask calls onCancelled instead of onPostExecute after cancel, so the
                    // wake lock is released here; a cancel outside this loop ends in onCancelled.
                    return null;
                }
                total += count;
                if (size > 0) {
                    // The product is computed as a long before dividing; for example 2048 bytes
                    // read of 8192 gives 25 percent.
                    publishProgress((int) ((total * 100) / size));
                }
                outputStream.write(buffer, 0, count);
            }

            return new DownloadResult(null, path);

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("File download error.");
            FirebaseCrashlytics.getInstance().recordException(e);
            return new DownloadResult(e.toString(), url);

        } finally {
            // Both streams are closed and the connection dropped on every exit path, including the
            // cancel branch and early returns; close failures are ignored.
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Compares canonical paths so ".." and symbolic links are resolved first; the trailing
     * separator stops a sibling such as "/dl2/file" from matching a base of "/dl".
     */
    private static boolean isInsideDirectory(String basePath, String path) throws IOException {
        String base = new File(basePath).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return new File(path).getCanonicalPath().startsWith(prefix);
    }

    @Override
    protected void onPostExecute(DownloadResult downloadResult) {
        // Runs on the UI thread only when the task was not cancelled, so the lock from
        // onPreExecute is still held here.
        wakeLock.release();
        if (progressDialog.isShowing())
            progressDialog.dismiss();

        if (downloadResult.error != null ) {
            Toast.makeText(app, "Download error: " + downloadResult.error + "\n" + downloadResult.path, Toast.LENGTH_LONG).show();
        } else {
            String ext = Util.getFileExtension(downloadResult.path);

            if (ext != null) {
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                // substring(1) drops the first character, so the extension is expected with its
                // leading dot, for example ".pdf" becomes "pdf".
                String type = mime.getMimeTypeFromExtension(ext.substring(1));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The authority is the package name plus ".fileProvider" and must match a
                // FileProvider declared for the app, or getUriForFile fails.
                Uri fileUri = FileProvider.getUriForFile(app, activity.getPackageName() + ".fileProvider", new File(downloadResult.path));
                intent.setDataAndType(fileUri, type);

                // Grants the receiving app read access to the content URI, since it cannot read
                // the app's own files directly.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(app, "No app found to open file.", Toast.LENGTH_LONG).show();
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("DownloadTask: No app found to open " + downloadResult.path));
                }
            } else {
                Toast.makeText(app, "Unknown file type", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCancelled() {
        // The isHeld check is needed because the cancel branch inside the download loop may
        // already have released the lock.
        if (wakeLock.isHeld())
            wakeLock.release();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        // The dialog starts indeterminate and switches to a percentage bar on the first update.
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        PowerManager powerManager = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off. It is released in
        // onPostExecute, in the cancel branch or in onCancelled.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, FileDownloadTask.class.getName());
        wakeLock.acquire();

        progressDialog.setMessage("Downloading");
        progressDialog.setIndeterminate(true);
        // A null format hides the "current/max" count so only the percentage is shown.
        progressDialog.setProgressNumberFormat(null);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) may interrupt the background thread; the read loop also polls
                // isCancelled so the download stops at the next buffer.
                cancel(true);
            }
        });

        progressDialog.show();
    }
}
