/*
 * Value type for the priority of a local notification. Two shared constants stand for high (1) and
 * normal (2), and a factory wraps any int, including values outside the IntDef. Equality and hash
 * code depend only on the wrapped number, so an instance from the factory equals the matching
 * constant.
 */
package jp.zenvanex.omotenashi.push;

import android.annotation.SuppressLint;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class LocalNotificationPriority {
    // ------------------------------------------------------
    // Local interfaces
    // ------------------------------------------------------
    @SuppressLint("UniqueConstants")
    @IntDef({
        PRIORITY_VALUE_HIGH,
        PRIORITY_VALUE_NORMAL,
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface Priority {
    }
    // ------------------------------------------------------
    // Public static members
    // ------------------------------------------------------
    public static final int PRIORITY_VALUE_HIGH = 1;
    public static final int PRIORITY_VALUE_NORMAL = 2;

    public static final LocalNotificationPriority PRIORITY_HIGH =
        new LocalNotificationPriority(LocalNotificationPriority.PRIORITY_VALUE_HIGH);
    public static final LocalNotificationPriority PRIORITY_NORMAL =
        new LocalNotificationPriority(LocalNotificationPriority.PRIORITY_VALUE_NORMAL);
    // ------------------------------------------------------
    // Public factory methods
    // ------------------------------------------------------
    public static LocalNotificationPriority PRIORITY_FROM_VALUE(
        int priority
    ) {
        // Always returns a new, unchecked instance; PRIORITY_FROM_VALUE(1) is not the same object
        // as PRIORITY_HIGH, but it equals it.
        return new LocalNotificationPriority(priority);
    }
    // ------------------------------------------------------
    // Private instance members
    // ------------------------------------------------------
    private final int mPriority;

    // ------------------------------------------------------
    // Public instance methods
    // ------------------------------------------------------
    private LocalNotificationPriority(int priority) {
        mPriority = priority;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        LocalNotificationPriority that = (LocalNotificationPriority) o;

        if (this == that) {
            return true;
        } else {
            // The argument has static type LocalNotificationPriority here, so Java picks the typed
            // overload below, which compares the values instead of calling this method again.
            return this.equals(that);
        }
    }

    public int getPriorityValue() {
        return mPriority;
    }

    @Override
    public int hashCode() {
        // The value itself is the hash, consistent with the value-based equals.
        return mPriority;
    }

    public boolean equals(@Nullable LocalNotificationPriority that) {
        if (that == null) {
            return false;
        }
        return this.getPriorityValue() == that.getPriorityValue();
    }
}
