/*
 * Tests the static helpers in Util under Robolectric: file-name parsing and cleanup, how a device
 * id is chosen, the JSON device description, where the chat folders are looked up on external
 * storage, and the version, provider name and signature checks for the clone package. Each test
 * sets state through Robolectric shadows (granted permissions, telephony values, the storage
 * directory, installed packages) and reads a helper before and after each change. The order of
 * steps inside a test is therefore what exercises each branch.
 */
package com.dalmenix.wasync2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.telephony.TelephonyManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void fileNameHelpers() {
        // Only the last path segment is split at its last dot, so the dot in the folder name b.c
        // has no effect.
        assertEquals("file", Util.getFileNameWithoutExt("/a/b.c/file", "-"));
        assertEquals("song", Util.getFileNameWithoutExt("/x/song.mp3", "-"));
        // A name that is only an extension gives an empty stem, while null gives the default
        // passed in.
        assertEquals("", Util.getFileNameWithoutExt(".cfg", "-"));
        assertEquals("-", Util.getFileNameWithoutExt(null, "-"));
        // The extension keeps its dot, and a name with no dot gives the default.
        assertEquals(".jpg", Util.getFileNameExt("photo.jpg", "-"));
        assertEquals("-", Util.getFileNameExt("README", "-"));
        // Spaces at both ends are removed, and so are each of : * ? " < > | / and backslash,
        // leaving abc.
        assertEquals("abc", Util.formatFileName(" a:b*?\"<>|/\\c "));
    }

    @Test
    public void deviceIdFallsBackToPseudoId() {
        // The pseudo id is expected to be 15 digits that begin with 35.
        String pseudo = Util.PseudoID();
        assertTrue(pseudo, pseudo.matches("35\\d{13}"));
        // The pseudo id is returned both without READ_PHONE_STATE and with it while no device id
        // is set. Only a device id set on the telephony shadow replaces it.
        assertEquals(pseudo, Util.getDeviceID(app));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals(pseudo, Util.getDeviceID(app));
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("490154203237518");
        assertEquals("490154203237518", Util.getDeviceID(app));
    }

    @Test
    public void gsoninSplitsTheSimOperator() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The operator 46000 is split after three digits into mcc 460 and mnc 00.
        shadowOf(tm).setSimOperator("46000");
        JSONObject json = Util.gsonin(app);
        assertEquals("460", json.getString("mcc"));
        assertEquals("00", json.getString("mnc"));
        assertEquals(android.os.Build.MODEL, json.getString("phonemodel"));
        // With only three digits the result has no mcc key at all.
        shadowOf(tm).setSimOperator("460");
        assertFalse(Util.gsonin(app).has("mcc"));
    }

    @Test
    public void chatRootsPreferTheMediaFolder() throws Exception {
        // Until a folder exists under Android/media, both roots are plain folders directly under
        // external storage.
        ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
        assertEquals(tmp.getRoot() + "/WhatsApp", Util.WARoot());
        assertEquals(tmp.getRoot() + "/WhatsApp Business", Util.WABusinessRoot());
        // Once the chat folder exists under Android/media, WARoot prefers that path.
        File media = tmp.newFolder("Android", "media", "com.whatsapp", "WhatsApp");
        assertEquals(media.getPath(), Util.WARoot());
        // Unmounted storage gives an empty string rather than a path.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("", Util.getExternalStorageRoot());
    }

    @Test
    public void cloneVersionAndSignatureChecks() {
        // With no clone package installed, the version is 0, the provider name has no 64 suffix
        // and the signature check gives -1.
        assertEquals(0, Util.getPackageVersion(app, "com.lbe.parallel.intl"));
        assertEquals("com.lbe.parallel.AppFileProvider", Util.parallelAppFileProviderName(app));
        assertEquals(-1, Util.checkLbeParallelSignature(app));
        // A package installed through StandIns with this argument makes the check give 0, which is
        // distinct from the -1 for an absent package.
        StandIns.installPackage(app, "com.lbe.parallel.intl", "3082");
        assertEquals(0, Util.checkLbeParallelSignature(app));
        // Reinstalling with versionCode 10890 and StandIns.SIGNATURE switches the provider name to
        // the 64 variant and makes the check give 1.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.lbe.parallel.intl";
        old.versionCode = 10890;
        old.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature(StandIns.SIGNATURE)};
        shadowOf(app.getPackageManager()).installPackage(old);
        assertEquals(10890, Util.getPackageVersion(app, "com.lbe.parallel.intl"));
        assertEquals("com.lbe.parallel.AppFileProvider64", Util.parallelAppFileProviderName(app));
        assertEquals(1, Util.checkLbeParallelSignature(app));
    }
}
