/*
 * Prepares shadowed external storage and HTTPS trust for download tests. mount creates a temporary
 * directory as the card with an SND/0001/contents tree, reports it as mounted with free space, and
 * points the JVM trust store at the server's keystore. Call it before the code under test checks
 * storage or connects.
 */
package jp.co.welrirel.bsfw.serversync.service;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import stubs.server.StoreServer;

/** A download's ground: a fresh mounted card with its contents folder, and the stand-in server trusted. */
public final class ServedCard {

    /**
     * No instances; mount is used statically.
     */
    private ServedCard() {
    }

    public static void mount(StoreServer server) throws IOException {
        File card = Files.createTempDirectory("card").toFile();
        new File(card, "SND/0001/contents").mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(card.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 blocks in total with 50000 free and 50000 available, so a space check
        // sees the card half full.
        ShadowStatFs.registerStats(card, 100000, 50000, 50000);
        System.setProperty("javax.net.ssl.trustStore", server.trustStorePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
