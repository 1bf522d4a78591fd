/*
 * Shows the target URL input only while the other-server radio button is checked. It is hidden for
 * every other choice, including the -1 id of a cleared group.
 */
package com.belvaren.ui.fragment;

import android.view.View;
import android.widget.RadioGroup;

import com.belvaren_marlin.R;

class ServerSelectionListener implements RadioGroup.OnCheckedChangeListener {

    final AdminUploadFileFragment fragment;

    ServerSelectionListener(AdminUploadFileFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        fragment.targetUrlInput.setVisibility(checkedId == R.id.radio_btn_other_server ? View.VISIBLE : View.GONE);
    }
}
