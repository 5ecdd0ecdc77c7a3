package com.dalmenix.wasync2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.galraria.io.PathHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util
{
    public static String getDeviceModel()
    {
        String deviceModel = (android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL).trim();
        return ("".equals(deviceModel)) ? "Android Device" : deviceModel;
    }

    /**
     * Built only from fixed build fields, so the same build always gives the same ID.
     */
    static String PseudoID()
    {
        // Always 15 characters: "35" plus one digit per field, each the field's length mod 10, so
        // a BOARD of length 7 adds "7" and a BRAND of length 12 adds "2".
        return "35" +
                (Build.BOARD.length() % 10) +

                (Build.BRAND.length() % 10) +

                (Build.CPU_ABI.length() % 10) +

                (Build.DEVICE.length() % 10) +

                (Build.DISPLAY.length() % 10) +

                (Build.HOST.length() % 10) +

                (Build.ID.length() % 10) +

                (Build.MANUFACTURER.length() % 10) +

                (Build.MODEL.length() % 10) +

                (Build.PRODUCT.length() % 10) +

                (Build.TAGS.length() % 10) +

                (Build.TYPE.length() % 10) +

                (Build.USER.length() % 10); //13 位
    }

    /**
     * Falls back to PseudoID when there is no telephony service, no ID, or the permission is
     * refused.
     */
    static String getDeviceID(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm != null)
        {
            try
            {
                String imei = tm.getDeviceId();
                return (imei == null) ? PseudoID() : imei;
            }
            catch (SecurityException secEx)
            {
                return PseudoID();
            }
        }
        else
            return PseudoID();
    }

    static Integer getVersion(Context context)
    {
        PackageManager pm = context.getPackageManager();
        try
        {
            PackageInfo packageinfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageinfo.versionCode;

        } catch (PackageManager.NameNotFoundException e)
        {
            // 0 stands for an unknown version.
            return 0;
        }

    }

    public static String getSDCardDir(Context ctx) throws Exception
    {
        // A null path means no external card, which is reported by throwing with a localized
        // message.
        String sdPath = PathHelper.getFirstExternDir(true);
        if (sdPath != null)
            return sdPath;
        else
            throw new Exception(ctx.getString(R.string.tips_no_external_sdcard));
    }

    /**
     * 获取外部存储根目录
     */
    public static String getExternalStorageRoot()
    {
        // Stays empty when storage is not mounted or on any error.
        String sdRootDir = "";

        try
        {
            File sdDir = Environment.getExternalStorageDirectory();//获取跟目录
            String sState = Environment.getExternalStorageState();
            if (sdDir != null && Environment.MEDIA_MOUNTED.equals(sState))
            {
                sdRootDir = sdDir.getAbsolutePath();
            }
        } catch (Exception e)
        {

        }

        return sdRootDir;
    }

    public static String getFileNameWithoutExt(String fileName, String defExt)
    {
        try
        {
            if (fileName == null || fileName.length() == 0)
                return defExt;

            // Only a dot after the last slash starts an extension, so "/a/b.c/file" gives "file"
            // and "/x/song.mp3" gives "song".
            int s = fileName.lastIndexOf('/');
            int t = fileName.lastIndexOf('.');
            int e = (t < 0 || t < s) ? fileName.length() : t;

            // A name that starts with a dot, such as ".cfg", gives an empty string.
            return fileName.substring(s + 1, e);
        } catch (IndexOutOfBoundsException ex)
        {
            return fileName;
        }
    }

    public static String getFileNameExt(String fileName, String defExt)
    {
        if (fileName == null || fileName.length() == 0)
            return defExt;

        // The result keeps the dot, so "photo.jpg" gives ".jpg". A name with no dot gives defExt.
        int t = fileName.lastIndexOf('.');

        if (t < 0)
            return defExt;
        else
            return fileName.substring(t);
    }

    public static String formatFileName(String name)
    {
        if (name == null) return "";

        // Removes the characters \ / : * ? " < > |, then trims.
        name = name.replaceAll("[\\\\/:*?\"<>|]", "");
        return name.trim();
    }

    //得到本机IP
    static String getIPInfo(Context context)
    {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String wifiInfo = context.getString(R.string.lb_sync_no_wifi_info);
        if (wifiManager != null)
        {
            WifiInfo info = wifiManager.getConnectionInfo();
            int ipAddress = info.getIpAddress();
            // Zero means no address is assigned, so the "no wifi" text is kept.
            if (0 != ipAddress)
            {
                String ip = String.format("%d.%d.%d.%d",
                        (ipAddress & 0xff),
                        (ipAddress >> 8 & 0xff),
                        (ipAddress >> 16 & 0xff),
                        (ipAddress >> 24 & 0xff));

                wifiInfo = String.format(context.getString(R.string.lb_sync_wifi_info_s), ip);
            }
        }

        return wifiInfo;
    }

    static boolean checkPermission(Context context, String name)
    {
        // Below API 23 permissions are granted at install, so the check always passes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else
        {
            int result = context.checkSelfPermission(name);

            return result == PackageManager.PERMISSION_GRANTED;
        }
    }

    static String enablePermissionTips(Context context, String perName)
    {
        String fmt = "Please go Settings => Apps => %s => Permissions to enable \"%s Permission\" option.";
        return String.format(fmt, context.getString(R.string.app_name), perName);
    }

    static void requestPermissions(Activity activity, String[] permissions, int requestCode)
    {
        // Activity.requestPermissions exists only from API 23, so older systems skip it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        else
            activity.requestPermissions(permissions, requestCode);
    }

    static void requestPermission(Activity activity, String permission, int requestCode)
    {
        requestPermissions(activity, new String[]{permission}, requestCode);
    }

    /**
     * 是否存在 FWhatsapp 对应的数据库
     *
     * @param context
     * @return true：存在
     * false：不存在
     */
    static boolean hasFWhatsappDb(Context context)
    {
        // Opening the descriptor is the existence test; only FileNotFoundException gives false.
        try
        {
            final String url = "content://com.shc.AppFileProvider.whatsapp/databases/msgstore.db";
            AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(Uri.parse(url), "r");
            if (null != fd)
                fd.close();
            return true;
        } catch (FileNotFoundException e)
        {
            return false;
        } catch (IOException e)
        {
            return true;
        }
    }

    /**
     * Returns the first 16 header bytes, or null if the file is missing, the read fails, or one
     * read returns fewer than 16 bytes.
     */
    private static byte[] readELFHeadrIndentArray(File lib)
    {
        if (null == lib)
            return null;
        if (!lib.exists())
            return null;

        FileInputStream in = null;
        try
        {
            in = new FileInputStream(lib);

            byte[] ident = new byte[16];
            int rd = in.read(ident, 0, 16);
            if (rd == ident.length)
                return ident;
            else
                return null;

        } catch (Throwable ex)
        {
            return null;

        } finally
        {
            try
            {
                if (null != in)
                {
                    in.close();
                    in = null;
                }
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Byte 4 of the ELF identity holds the class: 1 means 32-bit objects and 2 means 64-bit.
     */
    private static final int EI_CLASS = 4;
    private static final int ELFCLASS32 = 1;
    private static final int ELFCLASS64 = 2;

    /**
     * Checks the 32-bit library folder first, then the 64-bit one, and returns false only if
     * neither gives a 64-bit answer.
     */
    static boolean is64Cpu()
    {
        File lib1 = new File("/system/lib/libc.so");
        if (lib1.exists())
        {
            // A header that cannot be read counts as 64-bit, as does class 2 in either library.
            byte[] ident = readELFHeadrIndentArray(lib1);
            if (null == ident) return true; //默认为64位
            if (ident[EI_CLASS] == ELFCLASS64) return true;
        }

        lib1 = new File("/system/lib64/libc.so");
        if (lib1.exists())
        {
            byte[] ident = readELFHeadrIndentArray(lib1);
            if (null == ident) return true; //默认为64位
            if (ident[EI_CLASS] == ELFCLASS64) return true;
        }

        return false;
    }

    /**
     * Returns "" for an unknown package or one with no signatures, and otherwise only the first
     * signature as text.
     */
    static String getPackageSignatureStr(Context context, String packageName)
    {
        try
        {
            PackageManager pm = context.getPackageManager();
            if (null == pm) return "";

            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (null == info) return "";
            if (null == info.signatures) return "";
            if (info.signatures.length < 1) return "";

            android.content.pm.Signature[] signatures = info.signatures;
            return signatures[0].toCharsString();

        } catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    /**
     * Returns 0 for an unknown package, so 0 also means "not installed".
     */
    static int getPackageVersion(Context context, String packageName)
    {
        try
        {
            PackageManager pm = context.getPackageManager();
            if (null == pm) return 0;

            PackageInfo info = pm.getPackageInfo(packageName, 0);
            if (null == info) return 0;

            return info.versionCode;

        } catch (PackageManager.NameNotFoundException e)
        {
            return 0;
        }
    }

    /**
     * Returns -1 if the package has no signature (not installed), 1 if it matches the stored one
     * ignoring case, and 0 otherwise.
     */
    static int checkLbeParallelSignature(Context context)
    {
        String sig = getPackageSignatureStr(context, "com.lbe.parallel.intl");
        if (null == sig || sig.isEmpty()) //说明还未安装
            return -1;

        String officialSig = "3082025f308201c80209008d218925118e5780300d06092a864886f70d01010b05003074310b300906035504061302434e310b300906035504080c024744310b300906035504070c02475a310c300a060355040a0c03736863310c300a060355040b0c03736863310c300a06035504030c037368633121301f06092a864886f70d01090116126863736f6e67383340676d61696c2e636f6d301e170d3139303331373034303534395a170d3436303830313034303534395a3074310b300906035504061302434e310b300906035504080c024744310b300906035504070c02475a310c300a060355040a0c03736863310c300a060355040b0c03736863310c300a06035504030c037368633121301f06092a864886f70d01090116126863736f6e67383340676d61696c2e636f6d30819f300d06092a864886f70d010101050003818d0030818902818100cb69d65638d3f67d63191a90dcf093440bc983ee08d249a7abfd747e57d30f56e32b8c6a9ec3d57dd2db0ed1838daff618ba5b9463c6af73fbbda75895e5b367adb696f8d3ce2a3f90a03432549da81efb8cafad5af0a30b39f2137127ab20cb80ff15b2d5cb9a681b0a8fe31be3d823a9e4cc6dd23b8c02b8ddd151a6689b790203010001300d06092a864886f70d01010b05000381810070a3ece976b7799f6e37a17b20eefd2a5da7ea60e9ca46fc09295700255a26a91f3f90fc5f8b58226687a7ad4369ee36715ca0f6cce1dfcbab0459eadb58130657a6e59071db9219d9a657d4ac5654a312f65119acedc4503d9870e6de205a5ea8eaa6b764c1d995366f247e7f4b107ed73bdc593e54d7403ef4299a15ca775f";
        String realSig = sig;

        if (officialSig.equalsIgnoreCase(realSig))
            return 1;
        else
            return 0;
    }

    /**
     * Same as checkLbeParallelSignature, for the arm64 package, against the same stored string.
     */
    static int checkLbeParallelSignature64(Context context)
    {
        String sig = getPackageSignatureStr(context, "com.lbe.parallel.intl.arm64");
        if (null == sig || sig.isEmpty()) //说明还未安装
            return -1;

        String officialSig = "3082025f308201c80209008d218925118e5780300d06092a864886f70d01010b05003074310b300906035504061302434e310b300906035504080c024744310b300906035504070c02475a310c300a060355040a0c03736863310c300a060355040b0c03736863310c300a06035504030c037368633121301f06092a864886f70d01090116126863736f6e67383340676d61696c2e636f6d301e170d3139303331373034303534395a170d3436303830313034303534395a3074310b300906035504061302434e310b300906035504080c024744310b300906035504070c02475a310c300a060355040a0c03736863310c300a060355040b0c03736863310c300a06035504030c037368633121301f06092a864886f70d01090116126863736f6e67383340676d61696c2e636f6d30819f300d06092a864886f70d010101050003818d0030818902818100cb69d65638d3f67d63191a90dcf093440bc983ee08d249a7abfd747e57d30f56e32b8c6a9ec3d57dd2db0ed1838daff618ba5b9463c6af73fbbda75895e5b367adb696f8d3ce2a3f90a03432549da81efb8cafad5af0a30b39f2137127ab20cb80ff15b2d5cb9a681b0a8fe31be3d823a9e4cc6dd23b8c02b8ddd151a6689b790203010001300d06092a864886f70d01010b05000381810070a3ece976b7799f6e37a17b20eefd2a5da7ea60e9ca46fc09295700255a26a91f3f90fc5f8b58226687a7ad4369ee36715ca0f6cce1dfcbab0459eadb58130657a6e59071db9219d9a657d4ac5654a312f65119acedc4503d9870e6de205a5ea8eaa6b764c1d995366f247e7f4b107ed73bdc593e54d7403ef4299a15ca775f";
        String realSig = sig;

        if (officialSig.equalsIgnoreCase(realSig))
            return 1;
        else
            return 0;
    }

    /**
     * Same rule again, for com.fwhatsapp.
     */
    static int checkFWhatsappSignature64(Context context)
    {
        String sig = getPackageSignatureStr(context, "com.fwhatsapp");
        if (null == sig || sig.isEmpty()) //说明还未安装
            return -1;

        String officialSig = "3082025f308201c80209008d218925118e5780300d06092a864886f70d01010b05003074310b300906035504061302434e310b300906035504080c024744310b300906035504070c02475a310c300a060355040a0c03736863310c300a060355040b0c03736863310c300a06035504030c037368633121301f06092a864886f70d01090116126863736f6e67383340676d61696c2e636f6d301e170d3139303331373034303534395a170d3436303830313034303534395a3074310b300906035504061302434e310b300906035504080c024744310b300906035504070c02475a310c300a060355040a0c03736863310c300a060355040b0c03736863310c300a06035504030c037368633121301f06092a864886f70d01090116126863736f6e67383340676d61696c2e636f6d30819f300d06092a864886f70d010101050003818d0030818902818100cb69d65638d3f67d63191a90dcf093440bc983ee08d249a7abfd747e57d30f56e32b8c6a9ec3d57dd2db0ed1838daff618ba5b9463c6af73fbbda75895e5b367adb696f8d3ce2a3f90a03432549da81efb8cafad5af0a30b39f2137127ab20cb80ff15b2d5cb9a681b0a8fe31be3d823a9e4cc6dd23b8c02b8ddd151a6689b790203010001300d06092a864886f70d01010b05000381810070a3ece976b7799f6e37a17b20eefd2a5da7ea60e9ca46fc09295700255a26a91f3f90fc5f8b58226687a7ad4369ee36715ca0f6cce1dfcbab0459eadb58130657a6e59071db9219d9a657d4ac5654a312f65119acedc4503d9870e6de205a5ea8eaa6b764c1d995366f247e7f4b107ed73bdc593e54d7403ef4299a15ca775f";
        String realSig = sig;

        if (officialSig.equalsIgnoreCase(realSig))
            return 1;
        else
            return 0;
    }


    static String parallelAppFileProviderName(Context context)
    {
        int lbeVersion = Util.getPackageVersion(context, "com.lbe.parallel.intl");
        Log.i("com.dalmenix", String.format("com.lbe.parallel.intl version code: %d", lbeVersion));
        // A version of 0 means not installed and gets the plain authority; only installed versions
        // below 10891 get the "64" authority.
        return (0 != lbeVersion && lbeVersion < 10891) ? "com.lbe.parallel.AppFileProvider64" : "com.lbe.parallel.AppFileProvider";
    }

    static String parallelAppFileProviderRoot()
    {
        return "/parallel_intl/0";
    }

    /**
     * True only if the provider opens the file; only FileNotFoundException gives false, so other
     * errors still propagate.
     */
    static boolean hasParallelWABusinessDb(Context context)
    {
        try
        {
            String parallelAuthority = parallelAppFileProviderName(context);
            String parallelApppath = parallelAppFileProviderRoot();

            String urlw4 = "content://" + parallelAuthority + parallelApppath + "/com.whatsapp.w4b/databases/msgstore.db";
            AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(Uri.parse(urlw4), "r");
            if (null != fd)
                fd.close();

            return true;

        } catch (FileNotFoundException e)
        {
            return false;
        } catch (IOException e)
        {
            return true;
        }
    }

    /**
     * Same as hasParallelWABusinessDb, but for the com.whatsapp folder.
     */
    static boolean hasParallelWADb(Context context)
    {
        try
        {
            String parallelAuthority = parallelAppFileProviderName(context);
            String parallelApppath = parallelAppFileProviderRoot();

            String url = "content://" + parallelAuthority + parallelApppath + "/com.whatsapp/databases/msgstore.db";
            AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(Uri.parse(url), "r");
            if (null != fd)
                fd.close();

            return true;

        } catch (FileNotFoundException e)
        {
            return false;
        } catch (IOException e)
        {
            return true;
        }
    }

    static JSONObject gsonin(Context context) throws JSONException
    {
        JSONObject jsonIn = new JSONObject();

        jsonIn.put("device", Build.DEVICE);
        jsonIn.put("fingerprint", Build.FINGERPRINT);
        jsonIn.put("manufacturer", Build.MANUFACTURER);
        jsonIn.put("phonemodel", Build.MODEL);
        jsonIn.put("osversion", Build.VERSION.RELEASE);

        Locale defLocal = Locale.getDefault();
        // The lg and lc keys are added only when a default locale exists.
        if (null != defLocal)
        {
            jsonIn.put("lg", defLocal.getLanguage());
            jsonIn.put("lc", defLocal.getCountry());
        }

        // Telephony fields are optional, and any failure here still returns the device fields.
        try
        {
            TelephonyManager manager = (TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != manager)
            {
                String simOperator = manager.getSimOperator();
                // The first 3 digits are the country code and the rest are the network code, so
                // "46000" gives mcc "460" and mnc "00". Shorter values are skipped.
                if (null != simOperator && simOperator.length() >= 5)
                {
                    jsonIn.put("mcc", simOperator.substring(0, 3));
                    jsonIn.put("mnc", simOperator.substring(3));
                }
            }

        } catch (Exception ex)
        {

        }

        return jsonIn;
    }

    static String WARoot()
    {
        // The media path is used if it exists; otherwise the legacy path is returned even if that
        // is missing too.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Android/media/com.whatsapp/WhatsApp";
        File waDir0 = new File(root);
        if (!waDir0.exists())
            root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp";

        return root;
    }

    static String WABusinessRoot()
    {
        // Same fallback rule as WARoot.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/Android/media/com.whatsapp.w4b/WhatsApp Business";
        File waDir0 = new File(root);
        if (!waDir0.exists())
            root = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp Business";

        return root;
    }
}
