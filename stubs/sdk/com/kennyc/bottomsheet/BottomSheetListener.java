// Stand-in for kennyc BottomSheet 1.x's BottomSheetListener.
package com.kennyc.bottomsheet;

import android.view.MenuItem;

public interface BottomSheetListener {
    void onSheetShown(BottomSheet bottomSheet);
    void onSheetItemSelected(BottomSheet bottomSheet, MenuItem item);
    void onSheetDismissed(BottomSheet bottomSheet, int dismissEvent);
}
