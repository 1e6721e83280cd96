/*
 * An empty service whose manifest entry carries the SDK settings as meta-data; MetaDataAccessor
 * reads them from there.
 */
package jp.zenvanex.omotenashi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MetaDataHolder extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
