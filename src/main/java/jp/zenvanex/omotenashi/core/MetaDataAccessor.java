/*
 * Gives read access to the meta-data Bundle declared on the MetaDataHolder service entry in the
 * app's package info. The Bundle is located once in the constructor, which throws
 * IllegalStateException if it cannot be found. The getters then delegate to Bundle and return the
 * given default when a key is absent.
 */
package jp.zenvanex.omotenashi.core;

import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import jp.zenvanex.omotenashi.MetaDataHolder;

public class MetaDataAccessor {

    public MetaDataAccessor(AppControllerAccessor appControllerAccessor) {
        mMetaData = getFirstMetadataBundleFromMetadataHolder(appControllerAccessor.getPackageInfo());
    }

    /**
     * Scans declared services in order and returns the first whose name equals MetaDataHolder's
     * class name and that has meta-data; an entry with that name but null meta-data is passed
     * over.
     */
    private Bundle getFirstMetadataBundleFromMetadataHolder(PackageInfo packageInfo) {
        if (packageInfo.services == null) {
            throw new IllegalStateException("There is no services");
        }

        String metaDataHolderClassName =  MetaDataHolder.class.getName();
        for (ServiceInfo info : packageInfo.services) {
            if (metaDataHolderClassName.equals(info.name) && info.metaData != null) {
                return info.metaData;
            }
        }

        throw new IllegalStateException("Thre is no Omotenashi MetaDataHolder Service");
    }

    public boolean containsKey(String key) {
        return mMetaData.containsKey(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mMetaData.getBoolean(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return mMetaData.getInt(key, defaultValue);
    }

    public Object getObject(String key) {
        return mMetaData.get(key);
    }

    public String getString(String key, String defaultValue) {
        return mMetaData.getString(key, defaultValue);
    }

    private final Bundle mMetaData;
}
