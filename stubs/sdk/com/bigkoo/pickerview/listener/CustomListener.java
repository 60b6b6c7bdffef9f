// Replacement for Android-PickerView (served by no registry), written from the app's callers: hands a picker's custom layout to the caller.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface CustomListener {
    void customLayout(View v);
}
