/*
 * What a device and its network supply to the app here, where Robolectric is the app's host: the
 * replacement of the app's servers (stubs/server) in place of the real ones, the app's server
 * addresses pointed at it, its TLS certificate trusted, a device id in secure settings, and a
 * security provider that takes the app's PBE salt, as a device's does (BouncyCastle first). The
 * start and the tests share it.
 */
package host;

import android.content.Context;
import android.provider.Settings;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.Security;

import javax.net.ssl.HttpsURLConnection;

import stubserver.StubServer;

public final class Device {
    private static StubServer server;

    private Device() {
    }

    /** The replacement server of this run, started with the seed's data on the first call. */
    public static synchronized StubServer server() {
        if (server == null) {
            try {
                server = StubServer.start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return server;
    }

    /** Starts the replacement server again, back to the seed's data. */
    public static synchronized StubServer restartServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
        return server();
    }

    /** Supplies what a device would before the app talks to its servers; returns the server. */
    public static StubServer prepare(Context context) {
        StubServer stubServer = server();
        System.setProperty("synthesis.directoryUrl", stubServer.directoryUrl());
        System.setProperty("synthesis.analyticsUrl", stubServer.analyticsUrl());
        HttpsURLConnection.setDefaultSSLSocketFactory(StubServer.clientSslContext().getSocketFactory());
        if (!(Security.getProviders()[0] instanceof BouncyCastleProvider)) {
            Security.removeProvider(BouncyCastleProvider.PROVIDER_NAME);
            Security.insertProviderAt(new BouncyCastleProvider(), 1);
        }
        // Every run gets this same fixed ANDROID_ID, whereas on a device the value differs from
        // one device to another.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3c9a1e7b2d4068");
        return stubServer;
    }
}
