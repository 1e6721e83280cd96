/*
 * A process-wide single slot for a launching intent: holdIntent replaces the value, getIntent
 * reads it without clearing it, and popIntent returns a copy while emptying the slot.
 */
package jp.zenvanex.omotenashi.push;

import android.content.Intent;

class IntentHolder {
    // ------------------------------------------------------
    // Factory methods
    // ------------------------------------------------------
    public static IntentHolder getInstance() {
        return IntentHolder.Holder.sInstance;
    }
    // ------------------------------------------------------
    // Private instance members
    // ------------------------------------------------------
    private Intent mIntent;


    // ------------------------------------------------------
    // Public methods
    // ------------------------------------------------------
    public Intent getIntent() {
        return mIntent;
    }

    public void holdIntent(Intent intent) {
        mIntent = intent;
    }

    public Intent popIntent() {
        if (mIntent == null) {
            return null;
        }
        // A clone is returned, so the caller keeps its own object after the slot is cleared; a
        // second pop returns null until an intent is held again.
        Intent clonedIntent = (Intent) mIntent.clone();
        mIntent = null;

        return clonedIntent;
    }

    // ------------------------------------------------------
    // Private static class
    // ------------------------------------------------------
    private static class Holder {
        /**
         * Created when Holder is first loaded, which happens on the first getInstance call.
         */
        private static final IntentHolder sInstance = new IntentHolder();
    }
}
