/*
 * Reads this app's own package data: package info with its services and their meta-data, the
 * package manager and the application info.
 */
package jp.zenvanex.omotenashi.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class AppControllerAccessor {
    private final Context context;

    public AppControllerAccessor(Context context) {
        this.context = context;
    }

    public PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("there is no Package", e);
        }
    }

    public PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    public ApplicationInfo getApplicationInfo() {
        return context.getApplicationInfo();
    }
}
