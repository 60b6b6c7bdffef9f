// Replacement for Android-PickerView's options picker (served by no registry), written from the app's callers:
// up to three wheels (ids optionspicker, options1..3) of the given layout, laid into the given decor view.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.asiasofti.zhiyu.R;
import com.bigkoo.pickerview.lib.WheelView;
import com.bigkoo.pickerview.listener.CustomListener;

import java.util.List;

public class OptionsPickerView<T> {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    public static class Builder {
        private final Context context;
        private int layoutRes;
        private CustomListener customListener;
        private ViewGroup decorView;
        private boolean centerLabel, cyclic1, cyclic2, cyclic3;
        private String label1, label2, label3;
        private Integer textColorOut, textColorCenter, bgColor, textSize;

        /** The app's pickers read their wheels themselves and never confirm through the listener. */
        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
        }

        /**
         * The CustomListener gets the inflated root once, before the wheels are looked up.
         */
        public Builder setLayoutRes(int res, CustomListener listener) { layoutRes = res; customListener = listener; return this; }
        // every picker of the app is laid into a decor view (isDialog(false)), so the dialog's settings have nothing to set
        public Builder setOutSideCancelable(boolean b) { return this; }
        public Builder isDialog(boolean b) { return this; }
        public Builder isCenterLabel(boolean b) { centerLabel = b; return this; }
        public Builder setLabels(String l1, String l2, String l3) { label1 = l1; label2 = l2; label3 = l3; return this; }
        /**
         * Stored but never applied to the wheels in this stub, unlike Android-PickerView, which
         * colours the items off centre. isCenterLabel and setBackgroundId likewise change nothing
         * here.
         */
        public Builder setTextColorOut(int color) { textColorOut = color; return this; }
        public Builder setTextColorCenter(int color) { textColorCenter = color; return this; }
        public Builder setCyclic(boolean c1, boolean c2, boolean c3) { cyclic1 = c1; cyclic2 = c2; cyclic3 = c3; return this; }
        public Builder setContentTextSize(int sp) { textSize = sp; return this; }
        public Builder setBgColor(int color) { bgColor = color; return this; }
        public Builder setBackgroundId(int colorRes) { return this; }
        public Builder setDecorView(ViewGroup view) { decorView = view; return this; }

        public <T> OptionsPickerView<T> build() {
            return new OptionsPickerView<>(this);
        }
    }

    private final Builder b;
    private final View root;
    private final WheelView[] wheels = new WheelView[3];
    private boolean keyBackCancelable = true;

    private OptionsPickerView(Builder b) {
        this.b = b;
        ViewGroup parent = b.decorView;
        root = LayoutInflater.from(b.context).inflate(b.layoutRes, parent, false);
        if (b.customListener != null) b.customListener.customLayout(root);
        int[] ids = {R.id.options1, R.id.options2, R.id.options3};
        for (int i = 0; i < 3; i++) {
            wheels[i] = root.findViewById(ids[i]);
            if (wheels[i] == null) continue;
            if (b.textColorCenter != null) wheels[i].setTextColorCenter(b.textColorCenter);
            if (b.textSize != null) wheels[i].setTextSizeSp(b.textSize);
        }
        View picker = root.findViewById(R.id.optionspicker);
        if (b.bgColor != null && picker != null) picker.setBackgroundColor(b.bgColor);
        root.setVisibility(View.GONE);
        parent.addView(root);
        root.setFocusableInTouchMode(true);
        root.setOnKeyListener((v, code, e) -> {
            if (code != KeyEvent.KEYCODE_BACK || !keyBackCancelable) return false;
            root.setVisibility(View.GONE);
            return true;
        });
    }

    public void setPicker(List<? extends T> options) {
        setNPicker(options, null, null);
    }

    /** Fills the wheels; a wheel without options is hidden. */
    public void setNPicker(List<? extends T> options1, List<? extends T> options2, List<? extends T> options3) {
        List<?>[] lists = {options1, options2, options3};
        String[] labels = {b.label1, b.label2, b.label3};
        boolean[] cyclic = {b.cyclic1, b.cyclic2, b.cyclic3};
        for (int i = 0; i < 3; i++) {
            if (wheels[i] == null) continue;
            wheels[i].setVisibility(lists[i] == null ? View.GONE : View.VISIBLE);
            if (lists[i] == null) continue;
            wheels[i].setItems(lists[i], labels[i]);
            wheels[i].setWrapSelectorWheel(cyclic[i]);
        }
    }

    public void setKeyBackCancelable(boolean cancelable) {
        keyBackCancelable = cancelable;
    }

    /**
     * The animate argument is ignored; the picker just becomes visible.
     */
    public void show(boolean animate) {
        root.setVisibility(View.VISIBLE);
    }
}
