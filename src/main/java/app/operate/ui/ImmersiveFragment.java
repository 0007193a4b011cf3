/*
 * Base fragment that applies ImmersiveHelper to its host activity once the view is created, after
 * the superclass setup runs.
 */
package app.operate.ui;

import android.os.Bundle;
import android.view.View;

import app.ui.BaseFragment;
import cn.m4399.operate.ImmersiveHelper;

public abstract class ImmersiveFragment extends BaseFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ImmersiveHelper.applyToActivity(getActivity());
    }
}
