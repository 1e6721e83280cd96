/*
 * Reports the Firebase Messaging library version, returning an empty string whenever it cannot be
 * determined. It first reads the "version" key from firebase-messaging.properties on the library's
 * class loader. Only when that resource is absent does it fall back to reading
 * BuildConfig.VERSION_NAME by reflection.
 */
package jp.zenvanex.omotenashi.core;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Properties;

/**
 * Generate platform information from this platform's default information.
 */
public class PlatformDefaultInfoProvider implements PlatformInfoProvider {

    @Override
    public String getFcmVersion() {
        ClassLoader fcmClassLoader = FirebaseMessaging.class.getClassLoader();

        // getClassLoader can return null for a bootstrap-loaded class, in which case no resource
        // lookup is possible.
        if (null == fcmClassLoader) {
            OmoteLog.e("ClassLoader not found.");
            return "";
        }

        Properties fcmProp = new Properties();

        // try-with-resources closes the stream on every path, including the early fallback return.
        try (InputStream input = fcmClassLoader.getResourceAsStream("firebase-messaging.properties")) {
            if (null == input) {
                OmoteLog.w("Property file not found.");
                return getFCMVersionFromBuildConfig();
            }

            fcmProp.load(input);
        }  catch (IOException ex) {
            OmoteLog.w("Property file load exception.");
            OmoteLog.printStackTrace(ex);
            return "";
        }

        String version = fcmProp.getProperty("version");
        if (null == version) {
            OmoteLog.w("no version info in Property file");
            return "";
        }
        return version;
    }

    /**
     * プロパティファイルより取得できない場合に備えて BuildConfig より取得
     */
    private String getFCMVersionFromBuildConfig() {
        try {
            Class<?> fcmBuildConfig = Class.forName("com.google.firebase.messaging.BuildConfig");
            Field fcmVersionField = fcmBuildConfig.getField("VERSION_NAME");

            // Rejects a VERSION_NAME field of any type other than String.
            if (!String.class.equals(fcmVersionField.getType())) {
                OmoteLog.e("field is not string : com.google.firebase.messaging.BuildConfig.VERSION_NAME");
                return "";
            }

            // For a static field the object argument is ignored, so passing the Class object makes
            // no difference.
            Object version = fcmVersionField.get(fcmBuildConfig);
            if (version == null) {
                OmoteLog.e("can not get field : com.google.firebase.messaging.BuildConfig.VERSION_NAME");
                return "";
            }

            return version.toString();
        } catch (ClassNotFoundException e) {
            OmoteLog.e("class not found : com.google.firebase.messaging.BuildConfig");
        } catch (NoSuchFieldException e) {
            OmoteLog.e("field not found : com.google.firebase.messaging.BuildConfig.VERSION_NAME");
        } catch (IllegalAccessException e) {
            OmoteLog.e("Illegal Access : com.google.firebase.messaging.BuildConfig.VERSION_NAME");
        }

        return "";
    }
}
