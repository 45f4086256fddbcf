/*
 * Holds process-wide state: onCreate opens the private preference store, starts the Flurry and
 * Fabric SDKs and keeps the application context in static fields. The static helpers read those
 * fields, so they work only after onCreate has run. Event logging passes straight to Flurry,
 * preference helpers store strings, and directory helpers return absolute paths. Private helpers
 * read and write whole files and encrypt or decrypt byte arrays with a password-derived key.
 */
package gala360;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.flurry.android.FlurryAgent;

import io.fabric.unity.android.FabricInitializer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Gala360Application extends Application {
    public static final String PREFS_NAME = "GALA360";
    /**
     * Stays null until onCreate assigns it, so preference helpers throw NullPointerException if
     * they are called earlier.
     */
    private static SharedPreferences settings;
    private static String flurryAgentAppId = "YOUR_FLURRY_API_KEY";

    /**
     * Holds the Application itself, which lives as long as the process, so keeping it statically
     * pins no Activity.
     */
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();

        //load preference storage
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // init Flurry
        new FlurryAgent.Builder()
                .withLogEnabled(false).build(this, flurryAgentAppId);
        //get app context
        appContext = this;
        FabricInitializer.initializeFabric(this, FabricInitializer.Caller.Android);
    }

    public static void FlurryLogEvent(String eventId){
        FlurryAgent.logEvent(eventId);
    }

    public static void FlurryLogEvent(String eventId,HashMap parameters){
        FlurryAgent.logEvent(eventId,parameters);
    }

    /**
     * With timed true, the event stays open until FlurryEndTimedEvent is called with the same
     * eventId.
     */
    public static void FlurryLogEvent(String eventId,HashMap parameters,boolean timed){
        FlurryAgent.logEvent(eventId,parameters,timed);
    }

    public static void FlurryEndTimedEvent(String eventId){
        FlurryAgent.endTimedEvent(eventId);
    }


    //set app preference data
    public static void setPreferenceString(String key, String value) {
        // commit writes synchronously, and its success flag is ignored, so a failed write goes
        // unreported.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    //get app preference data
    public static String getPreferenceString(String key) {
        // Missing keys yield an empty string rather than null.
        return settings.getString(key,"");
    }

    //get app files dir
    public static String getAppFilesDir() {
        return appContext.getFilesDir().getAbsolutePath();
    }

    //get app cache dir
    public static String getAppCacheDir() {
        return appContext.getCacheDir().getAbsolutePath();
    }

    //get ext cache dir
    public static String getExtCacheDir() {
        // getExternalCacheDir returns null when shared storage is unavailable, and this line then
        // throws NullPointerException.
        return appContext.getExternalCacheDir().getAbsolutePath();
    }

    //get ext dcim dir
    public static String getExtDCIMDir(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
    }

    public static String getExtPicturesDir(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath();
    }


    /**
     * Copies the file in 4096-byte chunks until read returns -1. Any exception is printed and
     * yields null. The finally block closes both streams even after the return inside try.
     */
    private static byte[] readBytes(File file) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            byte[] buffer = new byte[4096];
            int cnt;
            while ((cnt = is.read(buffer)) >= 0) {
                baos.write(buffer, 0, cnt);
            }

            return baos.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {

                }
            }

            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception e) {

                }
            }
        }

        return null;
    }

    /**
     * Replaces the file's contents. Errors are printed and swallowed, so callers cannot tell
     * whether the write happened.
     */
    private static void writeBytes(File file, byte[] bytes) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os.write(bytes);

        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Derives the key from PASSWORD on every call and encrypts with SALT and 20 iterations; any
     * failure returns null with nothing logged.
     */
    private static byte[] encrypt(byte[] content) {
        try {
            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(PASSWORD));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.ENCRYPT_MODE, key, new PBEParameterSpec(SALT, 20));
            return pbeCipher.doFinal(content);

        } catch (Exception e) {

        }

        return null;
    }

    /**
     * Recovers encrypt's output only with the same PASSWORD, SALT and iteration count; corrupt
     * input makes doFinal fail, which returns null.
     */
    private static byte[] decrypt(byte[] content) {
        try {
            SecretKey key = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(new PBEKeySpec(PASSWORD));
            Cipher pbeCipher = Cipher.getInstance("PBEWithMD5AndDES");
            pbeCipher.init(Cipher.DECRYPT_MODE, key, new PBEParameterSpec(SALT, 20));
            return pbeCipher.doFinal(content);

        } catch (Exception e) {

        }

        return null;
    }

    private static String UTF8_ENC = "UTF-8";
    private static final char[] PASSWORD = "YOUR_PASSWORD".toCharArray();
    private static final byte[] SALT = new byte[]{
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
    };
}
