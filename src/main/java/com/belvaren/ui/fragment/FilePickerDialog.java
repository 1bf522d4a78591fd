/*
 * Shows a dialog that lists one directory at a time and reports the absolute path of the regular
 * file the user taps. Browsing starts in the app's private files directory, or in primary external
 * storage when setGoToMainStorage was called first. The up, storage and external-card buttons and
 * taps on folders all change currentDir and then call loadFiles. loadFiles refills the shared
 * files list through ExtensionFilter, drops hidden entries, sorts the list with FileComparator and
 * tells FileListAdapter to redraw. It must therefore run only after onCreateView has built the
 * list and the adapter.
 */
package com.belvaren.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belvaren_marlin.R;
import com.belvaren.permission.PermissionHelper;
import com.belvaren.util.DialogUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    public static final String DIALOG_TAG = "FILE_PICKER_DIALOG";

    private static final String GO_TO_MAIN_STORAGE_KEY = "file_picker_go_to_main_storage";

    /**
     * Directory whose contents loadFiles shows; every navigation path assigns it before reloading.
     */
    protected File currentDir;
    /**
     * Same list object that is handed to the adapter, so loadFiles changes it in place rather than
     * replacing it.
     */
    protected ArrayList<File> files;
    protected FileListAdapter adapter;
    protected String rootPath;
    /**
     * Suffixes passed to ExtensionFilter; onCreateView sets an empty array, which lets every file
     * through.
     */
    protected String[] extensions;
    /**
     * When false, loadFiles skips entries whose File.isHidden is true.
     */
    protected boolean showHiddenFiles = false;
    private ListView listView;
    private TextView emptyTextView;
    /**
     * Null when the dialog is built with the no-argument constructor; a picked file then only
     * dismisses the dialog.
     */
    private FilePickedListener listener;

    public FilePickerDialog() {
        super();
    }

    public FilePickerDialog(FilePickedListener listener) {
        this.listener = listener;
    }

    /**
     * Falls back to a plain alert when DialogUtils finds no external card, leaving currentDir and
     * the list unchanged.
     */
    private void openExternalSdcard() {
        File dir = DialogUtils.getExternalStorageDirectory(getActivity());
        if (dir != null) {
            this.currentDir = dir;
            loadFiles();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.filePicker_external_sdcard_not_found);
            builder.setNeutralButton(R.string.ok_dialog, null);
            builder.create();
            builder.show();
        }
    }

    /**
     * currentDir moves to the storage root even without permission, but the list is not reloaded
     * then. The message is visible only while the list is empty, and the next onResume lists the
     * root with whatever access exists.
     */
    private void openSdcardRoot() {
        this.currentDir = Environment.getExternalStorageDirectory();
        if (PermissionHelper.hasStoragePermissions(getActivity())) {
            loadFiles();
        } else {
            emptyTextView.setText(getString(R.string.allow_permission_message,
                    getString(R.string.storage_permission_request)));
        }
    }

    /**
     * Replaces any existing arguments with a single flag that onCreateView reads, so call it
     * before the dialog is shown; setArguments throws once the fragment state has been saved.
     */
    public void setGoToMainStorage() {
        Bundle bundle = new Bundle();
        bundle.putBoolean(GO_TO_MAIN_STORAGE_KEY, true);

        setArguments(bundle);
    }

    /**
     * Stops at the file system root, where getParentFile returns null. It is not limited to
     * rootPath, so the files directory steps up to its parent app directory.
     */
    public void navigateUp() {
        if (this.currentDir.getParentFile() != null) {
            this.currentDir = this.currentDir.getParentFile();
            loadFiles();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_filePicker_up:
                navigateUp();
                break;

            case R.id.btn_sdcard_folder:
                openSdcardRoot();
                break;

            case R.id.btn_external_sdcard_folder:
                openExternalSdcard();
                break;

            default:
                break;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup group, Bundle bundle) {
        super.onCreate(bundle);
        getDialog().setTitle(R.string.title_dialog_filePicker);
        View v = inflater.inflate(R.layout.fragment_filepicker, group, false);

        Button btnNavigateUp = (Button) v.findViewById(R.id.btn_filePicker_up);
        btnNavigateUp.setOnClickListener(this);

        Button btnSdcardFolder = (Button) v.findViewById(R.id.btn_sdcard_folder);
        btnSdcardFolder.setOnClickListener(this);

        Button btnExternalSdcardFolder = (Button) v.findViewById(R.id.btn_external_sdcard_folder);
        btnExternalSdcardFolder.setOnClickListener(this);

        listView = (ListView) v.findViewById(R.id.list_filepicker);
        emptyTextView = (TextView) v.findViewById(R.id.txt_filePicker_emptyText);
        listView.setEmptyView(emptyTextView);

        listView.setOnItemClickListener(this);

        this.rootPath = getActivity().getFilesDir().getAbsolutePath();
        this.currentDir = new File(rootPath);
        this.files = new ArrayList<>();
        this.adapter = new FileListAdapter(getActivity(), files);

        listView.setAdapter(adapter);

        extensions = new String[0];

        // The storage flag is checked last because openSdcardRoot needs emptyTextView and the
        // adapter built above.
        Bundle args = getArguments();
        if (args != null) {
            if (args.getBoolean(GO_TO_MAIN_STORAGE_KEY, false)) {
                openSdcardRoot();
            }
        }

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        File file = (File) listView.getItemAtPosition(position);

        // Anything that is not a regular file is entered as a directory.
        if (!file.isFile()) {
            this.currentDir = file;
            loadFiles();
        } else {
            if (listener != null) {
                listener.onFilePicked(file.getAbsolutePath());
            }

            // Dismisses even when no listener is set.
            dismiss();
        }
    }

    @Override
    public void onResume() {
        // Reloads on every resume, so the list reflects changes made while the dialog was in the
        // background.
        loadFiles();

        super.onResume();
    }

    protected void loadFiles() {
        this.files.clear();

        ExtensionFilter filter = new ExtensionFilter(extensions);
        // listFiles returns null when currentDir is not a readable directory or an I/O error
        // occurs; the list then stays empty and the empty view appears.
        File[] fileList = this.currentDir.listFiles(filter);

        if (fileList != null && fileList.length > 0) {
            for (File file : fileList) {

                if (!file.isHidden() || showHiddenFiles) {
                    this.files.add(file);
                }
            }

            // Sort the files
            Collections.sort(files, new FileComparator());
        }

        adapter.notifyDataSetChanged();
    }

    /**
     * Receives the absolute path of the file picked in the dialog.
     */
    public interface FilePickedListener {

        void onFilePicked(String filePath);
    }

    /**
     * Orders directories before files, then by name ignoring case. For example, a folder named
     * zeta comes before alpha.txt, and a.gpx comes before B.gpx. Entries that are neither kind, or
     * two of the same kind, fall through to the name comparison.
     */
    private class FileComparator implements Comparator<File> {

        @Override
        public int compare(File leftFile, File rightFile) {
            if (leftFile == rightFile) {
                return 0;
            }

            if (leftFile.isDirectory() && rightFile.isFile()) {
                return -1;
            }

            if (leftFile.isFile() && rightFile.isDirectory()) {
                return 1;
            }

            return leftFile.getName().compareToIgnoreCase(rightFile.getName());
        }
    }

    /**
     * Renders each File as its name beside a file or folder icon; items is the same list as the
     * dialog's files field.
     */
    private class FileListAdapter extends ArrayAdapter<File> {

        private List<File> items;

        public FileListAdapter(Context context, List<File> files) {
            super(context, R.layout.item_list_filepicker, android.R.id.text1, files);
            this.items = files;
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View row = convertView;
            // Inflates a row only when no recycled view is offered.
            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.item_list_filepicker, parent, false);
            }

            File file = items.get(position);
            ImageView imageIndicator = (ImageView) row.findViewById(R.id.file_picker_image);
            TextView text1 = (TextView) row.findViewById(R.id.file_picker_text);
            text1.setSingleLine(true);
            text1.setText(file.getName());

            if (file.isFile()) {
                imageIndicator.setImageResource(R.drawable.clsa_file);
            } else {
                imageIndicator.setImageResource(R.drawable.clsa_folder);
            }

            return row;
        }
    }

    /**
     * Accepts every directory, so navigation keeps working. Other names must end with one of the
     * suffixes, compared case-sensitively with no dot added: ".gpx" accepts route.gpx but not
     * route.GPX. A null or empty array accepts all names.
     */
    private class ExtensionFilter implements FilenameFilter {

        private String[] extensions;

        public ExtensionFilter(String[] extensions) {
            super();
            this.extensions = extensions;
        }

        @Override
        public boolean accept(File dir, String name) {
            if (new File(dir, name).isDirectory()) {
                // Accept all directory names
                return true;
            }
            if (extensions != null && extensions.length > 0) {
                for (String extension : extensions) {
                    if (name.endsWith(extension)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }
    }
}
