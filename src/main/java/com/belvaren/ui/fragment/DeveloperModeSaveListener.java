/*
 * Save button for ProjectPropertyFragment. It reads the project property field from dialogView,
 * the view inflated for this dialog, and stores the text with FormConfig.setProject without any
 * validation, so the field id must exist in that layout.
 */
package com.belvaren.ui.fragment;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.belvaren.util.FormConfig;
import com.belvaren_marlin.R;

class DeveloperModeSaveListener implements android.content.DialogInterface.OnClickListener
{
    final ProjectPropertyFragment dialog;
    final View dialogView;

    DeveloperModeSaveListener(ProjectPropertyFragment dialog, View dialogView)
    {
        this.dialog = dialog;
        this.dialogView = dialogView;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which)
    {
        FormConfig.setProject(
                ((EditText)dialogView.findViewById(R.id.button_developer_mode_update_project_property))
                        .getText().toString()
        );
    }
}
