/*
 * Registers the stand-ins of stubs/ in Robolectric: the app clone (com.lbe.parallel.intl and
 * .arm64) and the modified chat app (com.fwhatsapp) as installed packages with the signature that
 * Util's checks expect, and their file providers. Host glue, not part of the app.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.Robolectric;

import java.io.File;

public class StandIns {
    /** The certificate (hex) that Util's signature checks compare against. */
    public static final String SIGNATURE = "3082025f308201c80209008d218925118e5780300d06092a864886f70d01010b05003074310b300906035504061302434e310b300906035504080c024744310b300906035504070c02475a310c300a060355040a0c03736863310c300a060355040b0c03736863310c300a06035504030c037368633121301f06092a864886f70d01090116126863736f6e67383340676d61696c2e636f6d301e170d3139303331373034303534395a170d3436303830313034303534395a3074310b300906035504061302434e310b300906035504080c024744310b300906035504070c02475a310c300a060355040a0c03736863310c300a060355040b0c03736863310c300a06035504030c037368633121301f06092a864886f70d01090116126863736f6e67383340676d61696c2e636f6d30819f300d06092a864886f70d010101050003818d0030818902818100cb69d65638d3f67d63191a90dcf093440bc983ee08d249a7abfd747e57d30f56e32b8c6a9ec3d57dd2db0ed1838daff618ba5b9463c6af73fbbda75895e5b367adb696f8d3ce2a3f90a03432549da81efb8cafad5af0a30b39f2137127ab20cb80ff15b2d5cb9a681b0a8fe31be3d823a9e4cc6dd23b8c02b8ddd151a6689b790203010001300d06092a864886f70d01010b05000381810070a3ece976b7799f6e37a17b20eefd2a5da7ea60e9ca46fc09295700255a26a91f3f90fc5f8b58226687a7ad4369ee36715ca0f6cce1dfcbab0459eadb58130657a6e59071db9219d9a657d4ac5654a312f65119acedc4503d9870e6de205a5ea8eaa6b764c1d995366f247e7f4b107ed73bdc593e54d7403ef4299a15ca775f";

    public static void installPackage(Context ctx, String name, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.versionCode = 20000;
        info.signatures = new Signature[]{new Signature(signature)};
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    /** Installs both stand-ins, serving cloneRoot and chatRoot. */
    public static void install(Context ctx, File cloneRoot, File chatRoot) {
        installPackage(ctx, "com.lbe.parallel.intl", SIGNATURE);
        installPackage(ctx, "com.lbe.parallel.intl.arm64", SIGNATURE);
        installPackage(ctx, "com.fwhatsapp", SIGNATURE);
        CloneFileProvider.root = cloneRoot;
        ChatAppProvider.root = chatRoot;
        Robolectric.setupContentProvider(CloneFileProvider.class, "com.lbe.parallel.AppFileProvider");
        Robolectric.setupContentProvider(ChatAppProvider.class, "com.shc.AppFileProvider.whatsapp");
    }
}
