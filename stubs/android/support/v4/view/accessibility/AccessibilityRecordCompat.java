// Stand-in replacement of the support library's android.support.v4.view.accessibility.AccessibilityRecordCompat, written from its callers.
package android.support.v4.view.accessibility;

import android.view.accessibility.AccessibilityRecord;

public class AccessibilityRecordCompat {
    private final AccessibilityRecord _record;

    public AccessibilityRecordCompat(Object record) {
        _record = (AccessibilityRecord) record;
    }

    public void setFromIndex(int fromIndex) {
        _record.setFromIndex(fromIndex);
    }

    public void setToIndex(int toIndex) {
        _record.setToIndex(toIndex);
    }

    public void setItemCount(int itemCount) {
        _record.setItemCount(itemCount);
    }
}
