/*
 * Sends HTTPS requests to a REST API rooted at a base URI and turns the replies into JSON,
 * booleans, saved files or WebView responses. Each instance holds a fixed username, password and
 * base URI, given directly or copied from the application object. When both credentials are set,
 * every request carries a Basic Authorization header. requestJSON throws NexusAPIException on HTTP
 * or hard network failure, while the other calls report failure through their return value and
 * Crashlytics. The static lastResponse is written by requestJSON, read in the delete and postMedia
 * error logs, and shared by all instances.
 */
package com.belsaro.synthesis.common;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebResourceResponse;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.belsaro.synthesis.SynthesisApplication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIClient {

    /**
     * The directory service's address: the system property synthesis.directoryUrl where it is
     * set, else the service's own address.
     */
    public static String getDirectoryUrl() {
        // The property is read on each call, so a value set at run time applies from the next call
        // on.
        return System.getProperty("synthesis.directoryUrl", "https://apidirectory.example");
    }

    /**
     * Builds "username:password" in the platform default charset and encodes it as Base64 without
     * line breaks, keeping the header on one line. For example, "ann" and "pw" give "Basic
     * YW5uOnB3". A null argument would be concatenated as the text "null"; callers in this class
     * check both for null first.
     */
    public static String buildBasicAuth(String username, String password) {
        String basicString = username + ":" + password;
        return "Basic " + Base64.encodeToString(basicString.getBytes(), Base64.NO_WRAP);
    }

    /**
     * These are fixed for the instance's life. If either credential is null, no Authorization
     * header is sent. A null baseUri makes requestJSON and postMedia return null at once.
     */
    private final String username;
	private final String password;
	private final Uri baseUri;

	public APIClient(String username, String password, Uri baseUrl) {
		this.username = username;
		this.password = password;
		this.baseUri = baseUrl;
	}

    /**
     * Copies the application's current credentials and base URI, so a client built earlier does
     * not see a later change there.
     */
    public APIClient() {
        SynthesisApplication app = SynthesisApplication.getAppContext();
        this.username = app.username;
        this.password = app.password;
        this.baseUri = app.baseUri;
    }
	
	/**
	 * Holds the body of the most recent successful requestJSON read, shared by every instance. The
	 * delete and postMedia error logs print it, so it may come from an unrelated earlier call.
	 */
	private static String lastResponse = "";
    /**
     * The \A delimiter matches only at the start of input, so next() returns the whole stream as
     * one token. An empty stream has no token and yields "".
     */
    private static String readStream(InputStream is) {
        try {
            return new Scanner(is).useDelimiter("\\A").next();
        } catch (java.util.NoSuchElementException e) {
            return "";
        }
    }

    /**
     * onProgress receives the running total of bytes sent, not the chunk size. isCancelled is
     * polled before every chunk and once more after the copy loop.
     */
    public interface ProgressCallback {
		public void onProgress(int bytes);
		public boolean isCancelled();
	}

    @SuppressWarnings("serial")
    public static class NexusAPIException extends Exception {

        /**
         * The wrapped exception is stored only here and is not passed to the superclass, so
         * getCause() returns null.
         */
        public Exception cause;
		public final int responseCode;

		/**
		 * Every construction logs an API_Error analytics event, including instances built only for
		 * Crashlytics reports. The client id in that event is the base URI's last path segment. If
		 * the application, base URI or analytics is unavailable, that failure is recorded in
		 * Crashlytics and the exception is still built.
		 */
		public NexusAPIException(int responseCode, String message, Exception ex) {
			super(message);
			this.responseCode = responseCode;
			this.cause = ex;

            // Collect analytics for API Failures
            try {
                SynthesisApplication app = SynthesisApplication.getAppContext();
                Bundle bundle = new Bundle();
                bundle.putString("Client_ID", app.baseUri.getLastPathSegment());
                bundle.putInt("Response_Code", responseCode);
                bundle.putString("Response_Message", message);
                app.firebaseAnalytics.logEvent("API_Error", bundle);
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
		}

        @Override
        public String toString() {
            // Prefixes the status, so a 404 prints "(404) " followed by the class name and
            // message.
            return "(" + this.responseCode + ") " + super.toString();
        }

		/**
		 * Picks the subtype from the status so callers can catch specific failures: 401 gives
		 * UnauthorizedException and 503 gives ServiceUnavailableException. Any other value gives
		 * the base type, including 0 for network errors.
		 */
		public static NexusAPIException create(int responseCode, String message, Exception ex) {
			switch (responseCode) {
			case HttpURLConnection.HTTP_UNAUTHORIZED:
				return new UnauthorizedException(responseCode, message, ex);
			case HttpsURLConnection.HTTP_UNAVAILABLE:
				return new ServiceUnavailableException(responseCode, message, ex);
			default:
				return new NexusAPIException(responseCode, message, ex);
			}
		}
	}

	public static class UnauthorizedException extends NexusAPIException {
		public UnauthorizedException(int responseCode, String message,
				Exception ex) {
			super(responseCode, message, ex);
		}

	}

	public static class ServiceUnavailableException extends NexusAPIException {
		public ServiceUnavailableException(int responseCode, String message,
				Exception ex) {
			super(responseCode, message, ex);
		}
	}

	/**
	 * getResponseCode sends the request if it has not gone yet and waits for the reply. Any status
	 * outside 200 to 299 throws; a 404, for example, gives the message "\n(404) Not Found" or
	 * whatever reason phrase the server sent.
	 */
	private void checkResponse(HttpsURLConnection connection, Uri uri) throws NexusAPIException, IOException {
		int responseCode = connection.getResponseCode();

		if (responseCode < 200 || responseCode > 299) {
            FirebaseCrashlytics.getInstance().log("Failed call to: " + uri);
			throw NexusAPIException.create(responseCode, "\n(" + responseCode + ") " + connection.getResponseMessage(), null);
		}
	}

	public JSONObject getJSON(String path) throws NexusAPIException {
		return requestJSON(path, null);
	}

	/**
	 * A null json sends a GET; otherwise json is POSTed as UTF-8 JSON. The result is null when
	 * baseUri or path is null, on a transient network error, or when the body cannot be read or
	 * parsed as a JSON object. A non-2xx status or any other IOException throws NexusAPIException.
	 */
	public JSONObject requestJSON(String path, JSONObject json) throws NexusAPIException {
		if (baseUri == null || path == null) {
			return null;
		}

		// path is appended as already-encoded text, so slashes inside it add segments: a base
		// ending in /api/c1 plus "items/7" gives /api/c1/items/7.
		Uri uri = Uri.withAppendedPath(baseUri, path);
        HttpsURLConnection connection = null;
        InputStream is = null;
        try {

            if (uri != null) {

                // The base URI must use https, since the connection is cast to HttpsURLConnection.
                connection = (HttpsURLConnection) new URL(uri.toString()).openConnection();
                connection.setConnectTimeout(15 * 1000);
                connection.setReadTimeout(30 * 1000);
                // Because gzip is requested explicitly, the connection does not decompress the
                // body itself. The stream is therefore wrapped in a GZIPInputStream below when
                // Content-Encoding says gzip.
                connection.setRequestProperty("Accept-Encoding", "gzip");

                if (username != null && password != null) {
                    connection.setRequestProperty("Authorization", buildBasicAuth(username, password));
                }

                if (json != null) {
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);

                    byte[] outputInBytes = json.toString().getBytes("UTF-8");
                    // The buffer is sized to the whole body, so it is sent in a single write when
                    // the stream is closed.
                    OutputStream os = new BufferedOutputStream(connection.getOutputStream(), outputInBytes.length);
                    os.write(outputInBytes);
                    os.close();
                }

                // The status is checked before any body is read, so error bodies are never parsed
                // here.
                checkResponse(connection, uri);

                String encoding = connection.getContentEncoding();
                if (!TextUtils.isEmpty(encoding) && encoding.equals("gzip")) {
                    is = new GZIPInputStream(connection.getInputStream());

                } else {
                    is = new BufferedInputStream(connection.getInputStream());
                }

            } else {
                Log.e("APIClient", "URI is null in APIClient.getJSON(" + path + ")");
            }
        } catch (IOException e) {
            if (connection != null) {
                connection.disconnect();
            }
            FirebaseCrashlytics.getInstance().log("Error in NexusAPI client: " + path);
            // Matching uses the exact exception class, so a subclass of a listed transient type
            // still throws. A transient error falls through with is still null, and the method
            // then returns null.
            if (!Util.transientNetworkErrors.contains(e.getClass())) {
                throw NexusAPIException.create(0, e.getMessage(), e);
            }
            // Transient network errors are only logged, not reported
            Log.w("APIClient", e);
            FirebaseCrashlytics.getInstance().log(e.toString());
        }
        if (is != null) {
            String response = "";
            try {
                // readLine drops line endings and the loop adds "\n" after each line, so CRLF
                // bodies come out with LF and a trailing newline, which JSONObject ignores. Bytes
                // are decoded with the platform default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8);
                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                is.close();
                response = sb.toString();
                lastResponse = response;
            } catch (Exception e) {
                Log.e("Buffer Error", "Error converting result " + e.toString());
                FirebaseCrashlytics.getInstance().log("Buffer Error: Error converting result " + e.toString());
            } finally {
                // The connection is released only after the body is fully read, because the stream
                // depends on it.
                if (connection != null)
                    connection.disconnect();
            }
            try {
                return new JSONObject(response);
            } catch (JSONException e) {
                FirebaseCrashlytics.getInstance().log("JSON Parser: Error parsing data " + e.toString());
            }

        }

		return null;
	}
	
	/**
	 * Sends DELETE to path under the base URI and returns true for any 2xx status. Otherwise it
	 * reads the error body and logs it, with lastResponse, to logcat and Crashlytics. It then
	 * records a NexusAPIException, which also logs the analytics event, and returns false.
	 * Connection failures propagate as IOException.
	 */
	public boolean delete(String path) throws IOException {
		
		Log.d("APIClient", "Deleting - /" + path);
		Uri uri = Uri.withAppendedPath(baseUri, path);
		
		HttpsURLConnection connection = (HttpsURLConnection)new URL(uri.toString()).openConnection();
		connection.setConnectTimeout(15 * 1000);
		connection.setReadTimeout(30 * 1000);
		connection.setRequestMethod("DELETE");
		
		if (username != null && password != null) {
			connection.setRequestProperty("Authorization", buildBasicAuth(username, password));
		}
		
		if (connection.getResponseCode() >= 200 && connection.getResponseCode() <= 299) {
			return true;
		}
		else {
			
			InputStream is = new BufferedInputStream(connection.getErrorStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();
            // Reading stops at end of stream or at the first empty line, so anything after a blank
            // line is left out of the log.
            while (((line = reader.readLine()) != null) && line.length() != 0){
                sb.append(line);
            }
            reader.close();
            is.close();
            
            // The replace turns literal backslash-r-backslash-n text in the body into real line
            // breaks. Actual CR LF pairs were already removed by readLine.
            Log.e("APIClient", "Error running deleting on API: " + connection.getResponseMessage() + "\nURL - " + uri + "\nJSON - " + lastResponse + "\nRESPONSE - " + sb.toString().replace("\\r\\n", "\n"));
            FirebaseCrashlytics.getInstance().log("Error running deleting on API: " + connection.getResponseMessage() + "\nURL - " + uri + "\nJSON - " + lastResponse + "\nRESPONSE - " + sb.toString().replace("\\r\\n", "\n"));
            FirebaseCrashlytics.getInstance().recordException(NexusAPIException.create(connection.getResponseCode(), connection.getResponseMessage(), null));
			return false;
		}
	}
	
	/**
	 * Posts json to path and returns true for any 2xx status, after logging the reply body. json
	 * must be non-null, since it is printed first. Other statuses are logged and recorded as in
	 * delete and return false; IOException propagates.
	 */
	public boolean postJSON(String path, JSONObject json) throws IOException {
			
		Log.d("APIClient", "Posting - /" + path + " - " + json.toString());
		Uri uri = Uri.withAppendedPath(baseUri, path);
		
		HttpsURLConnection connection = (HttpsURLConnection)new URL(uri.toString()).openConnection();
		connection.setConnectTimeout(15 * 1000);
		connection.setReadTimeout(30 * 1000);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		connection.setRequestMethod("POST");
		
		if (username != null && password != null) {
			connection.setRequestProperty("Authorization", buildBasicAuth(username, password));
		}
		
		byte[] outputInBytes = json.toString().getBytes("UTF-8");
        OutputStream os = new BufferedOutputStream(connection.getOutputStream(), outputInBytes.length);
        os.write(outputInBytes);
        os.close();
		
		if (connection.getResponseCode() >= 200 && connection.getResponseCode() <= 299) {
        Log.i("APIClient", readStream(connection.getInputStream()));
			return true;
		}
		else {
			
			String result = "";
            // The error body is read only when Content-Length is positive. A reply with no
            // declared length reports -1, and its body is skipped.
            if (connection.getContentLength() > 0){
                InputStream is = new BufferedInputStream(connection.getErrorStream());
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                StringBuilder sb = new StringBuilder();
                while (((line = reader.readLine()) != null) && line.length() != 0){
                    sb.append(line);
                }
                reader.close();
                is.close();
                result = sb.toString();
            }
			

			Log.e("APIClient", "Error posting to API: (" + connection.getResponseCode() + ")" + connection.getResponseMessage() + "\nURL - " + uri + "\nJSON - " + json + "\nRESPONSE - " + result.replace("\\r\\n", "\n"));
            FirebaseCrashlytics.getInstance().log("Error posting to API: (" + connection.getResponseCode() + ")" + connection.getResponseMessage() + "\nURL - " + uri + "\nJSON - " + json + "\nRESPONSE - " + result.replace("\\r\\n", "\n"));
            FirebaseCrashlytics.getInstance().recordException(NexusAPIException.create(connection.getResponseCode(), connection.getResponseMessage(), null));
			return false;
		}
	}
	
	/**
	 * Uploads the content at filePath as one multipart/form-data part to media under the base URI.
	 * It returns the first entry of the reply's results array, e.g. "abc" for {"results":["abc"]}.
	 * It returns null when baseUri or filePath is null, on cancel, on a non-2xx status, or when
	 * the reply is not such JSON. progressCallback must be non-null, and IOException propagates.
	 */
	public String postMedia(Uri filePath, ProgressCallback progressCallback) throws IOException {
		
		if (baseUri == null || filePath == null) {
			return null;
		}
		
		Log.d("APIClient", "Posting Media - " + filePath);
		Uri uri = Uri.withAppendedPath(baseUri, "media");
		
		HttpsURLConnection connection = (HttpsURLConnection)new URL(uri.toString()).openConnection();
		connection.setRequestMethod("POST");
		connection.setReadTimeout(30 * 1000);
		connection.setConnectTimeout(15 * 1000);
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		// "*****" is the part boundary. The delimiter lines written below must repeat it exactly:
		// --***** before the part and --*****-- at the end.
		connection.setRequestProperty("Content-Type","multipart/form-data;boundary=" + "*****");

		if (username != null && password != null) {
			connection.setRequestProperty("Authorization", buildBasicAuth(username, password));
		}

		connection.setRequestProperty("Connection", "Keep-Alive");
		
		OutputStream outputStream = connection.getOutputStream();
		DataOutputStream dos = new DataOutputStream(outputStream );
		dos.writeBytes("--" + "*****" + "\r\n");

		Context context = SynthesisApplication.getAppContext();
		// The filename comes from Util.getDisplayName for the content URI. The blank line after it
		// separates the part headers from the file bytes.
		dos.writeBytes("Content-Disposition: form-data; filename=\"" + Util.getDisplayName(context, filePath) + "\"" + "\r\n");
		dos.writeBytes("\r\n");

		InputStream fileInputStream = context.getContentResolver().openInputStream(filePath);
		
		// The file is copied in 1024-byte chunks with one callback per chunk, so a 2500-byte file
		// reports 1024, 2048 and 2500. If the resolver returns a null stream, the part is sent
		// empty.
		int maxBufferSize = 1024;		
		int bytesRead;
		byte[] buffer = new byte[maxBufferSize];
		int bytesUploaded = 0;
		
		if (fileInputStream != null) {
			while (!progressCallback.isCancelled() && (bytesRead = fileInputStream.read(buffer)) != -1) {
				dos.write(buffer, 0, bytesRead);
				bytesUploaded += bytesRead;
				progressCallback.onProgress(bytesUploaded);
			}
			fileInputStream.close();
		}
		
		// The upload temp directory is deleted whether the copy finished or was cancelled.
		Util.deleteRecursively(Util.getUploadTempDir(context));
		
		// On cancel, the streams are closed and the connection dropped before the closing boundary
		// is written.
		if (progressCallback.isCancelled()) {
			dos.close();
			connection.disconnect();
			if (outputStream != null) outputStream.close();
			return null;
		}

		dos.writeBytes("\r\n");
		dos.writeBytes("--" + "*****" + "--" + "\r\n");

		dos.flush();
		dos.close();
		if (outputStream != null) outputStream.close();

        String result = "";
        // The reply is read when its length is positive or unknown (-1), preferring the error
        // stream when present. Lines are joined without separators, and reading stops at the first
        // empty line.
        if (connection.getContentLength() != 0){
            InputStream is = new BufferedInputStream(connection.getErrorStream() != null ? connection.getErrorStream() : connection.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            StringBuilder sb = new StringBuilder();
            while (((line = reader.readLine()) != null) && line.length() != 0){
                sb.append(line);
            }
            reader.close();
            is.close();
            result = sb.toString();
        }

        if (connection.getResponseCode() >= 200 && connection.getResponseCode() <= 299) {
        Log.i("APIClient", APIClient.readStream(connection.getInputStream()));
        	try {
        		connection.disconnect();
	        	// The connection is released before parsing, since the reply is already held in
	        	// result.
	        	JSONArray json = new JSONObject(result).getJSONArray("results");
	        	return json.getString(0);
        	} catch (JSONException e) {
                Log.e("APIClient", "Error parsing response from PostMedia", e);
        		return null;
        	}
        }
        else {

        	Log.e("APIClient", "Error posting to API: (" + connection.getResponseCode() + ")" + connection.getResponseMessage() + "\nURL - " + uri + "\nJSON - " + lastResponse + "\nRESPONSE - " + result.replace("\\r\\n", "\n"));
            FirebaseCrashlytics.getInstance().log("Error posting to API: (" + connection.getResponseCode() + ")" + connection.getResponseMessage() + "\nURL - " + uri + "\nJSON - " + lastResponse + "\nRESPONSE - " + result.replace("\\r\\n", "\n"));
            FirebaseCrashlytics.getInstance().recordException(NexusAPIException.create(connection.getResponseCode(), connection.getResponseMessage(), null));

			connection.disconnect();
        	return null;
        }

		
	}
	
	/**
	 * Downloads relativePath under the base URI into saveLocation/fileName, replacing any file
	 * already there. It returns true only for status 200. Any other status, even another 2xx, or
	 * an IOException is recorded in Crashlytics and returns false.
	 */
	public boolean downloadFile(String relativePath, File saveLocation, String fileName) {
		Uri uri = Uri.withAppendedPath(baseUri, relativePath);
		
		HttpsURLConnection connection;
		
		try {
			connection = (HttpsURLConnection)new URL(uri.toString()).openConnection();
			connection.setConnectTimeout(15 * 1000);
			connection.setReadTimeout(30 * 1000);
			if (username != null && password != null) {
				connection.setRequestProperty("Authorization", buildBasicAuth(username, password));
			}
			
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStream is = new BufferedInputStream(connection.getInputStream());
				byte[] data = new byte[1024];
				int count;
				
				FileOutputStream fos = new FileOutputStream(new File(saveLocation, fileName));
				// Copies in 1024-byte chunks until read returns -1 or 0.
				while((count = is.read(data)) > 0) {
					fos.write(data, 0, count);
				}
				fos.close();
				return true;
			} else {
                FirebaseCrashlytics.getInstance().recordException(new Throwable("File not available at Url." + "\nHttp response: " + connection.getResponseMessage() +"\n" +uri.toString()));
			}
		} catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
		}
		
		return false;
	}

    /**
     * Fetches an absolute URI, not one relative to the base URI, and wraps the reply as a
     * WebResourceResponse for a WebView. The caller's headers are set first and Basic auth after,
     * so these credentials replace any Authorization in headers. Returns null for a null URI or on
     * failure; statuses of 400 and above fail because getInputStream throws for them.
     */
    public WebResourceResponse fetchResource (Uri uri, Map<String, String> headers) {
        HttpsURLConnection connection = null;

        try {
            if (uri != null) {
                connection = (HttpsURLConnection) new URL(uri.toString()).openConnection();
                connection.setReadTimeout(30 * 1000);
                connection.setRequestProperty("Accept-Encoding", "gzip");

                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        connection.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }

                if (username != null && password != null) {
                    connection.setRequestProperty("Authorization", buildBasicAuth(username, password));
                }

                InputStream inputStream = null;
                String encoding = connection.getContentEncoding();
                if (!TextUtils.isEmpty(encoding) && encoding.equals("gzip")) {
                    // Handle gzip compressed files
                    inputStream = new GZIPInputStream(connection.getInputStream());
                }
                else {
                    inputStream = new BufferedInputStream(connection.getInputStream());
                }

                String mimeType = connection.getContentType();
                Map<String, String> headerFields = new HashMap<>();
                Map<String, List<String>> responseHeaders = connection.getHeaderFields();
                for (Map.Entry<String, List<String>> entry : responseHeaders.entrySet()) {
                    // Repeated response headers are folded into one comma-separated value, because
                    // WebResourceResponse takes a single string per name.
                    headerFields.put(entry.getKey(), TextUtils.join(",", entry.getValue()));
                }
                if (!headerFields.containsKey("Access-Control-Allow-Headers")) {
                    // Added only when the server sent none, so Authorization is listed as an
                    // allowed request header for the page.
                    headerFields.put("Access-Control-Allow-Headers", "Authorization");
                }

                String reason = connection.getResponseMessage();
                // An empty reason phrase is replaced by "OK", because WebResourceResponse rejects
                // an empty one. The connection stays open on success, since the WebView reads
                // inputStream after this method returns.
                return new WebResourceResponse(mimeType,encoding,connection.getResponseCode(), TextUtils.isEmpty(reason) ? "OK" : reason, headerFields, inputStream);
            } else {
                Log.e("APIClient", "Uri is null");
                return null;
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a status a WebResourceResponse cannot carry, such as 304
            if (connection != null) {
                connection.disconnect();
            }

            // A FileNotFoundException for the one fixed media path in this check is neither logged
            // nor recorded; all other failures are. Either way the method returns null.
            if (!(e instanceof FileNotFoundException) || !uri.toString().contains("/media/00000000-0000-0000-0000-000000000000")) {
                FirebaseCrashlytics.getInstance().log("Error in NexusAPI client in getApiResponse");
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            return null;
        }
    }
}
