/*
 * A dialog fragment for browsing folders from a storage root and picking either a directory or a
 * file, which it reports to a PickerListener. newInstance stores the pick type and title as
 * arguments. onCreateDialog builds the list and buttons, and onActivityCreated starts the first
 * background listing. Each FileListTask lists one folder off the main thread and then refills the
 * shared files list, sets currentFolder and updates the path text. Row clicks start a new listing
 * or confirm a file, and selectFile calls the listener and closes the dialog only when
 * isValidSelection accepts the choice.
 */
package com.solnonia.vtlib.util;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solnonia.drivertraq.dialogs.BaseDialogFragment;
import com.solnonia.hvat.adapter.ArrayAdapterBase;
import com.solnonia.vtlib.R;
import com.solnonia.vtlib.dialogs.ConfirmDialog;
import com.solnonia.vtlib.dialogs.ErrorMessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryPickerDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * The folder whose contents are shown; it is null until the first listing finishes and is set
     * only by showFiles.
     */
    private File currentFolder;
    private TextView folderPathText;

    public interface PickerListener {
        void onFileSelected(android.support.v4.app.DialogFragment dpDialog, File fileSelected);

        void onCancel(DialogInterface dialog);
    }

    public enum PickType {DIRECTORY, FILE;}

    /**
     * Backing list shared with the adapter; showFiles clears and refills it in place so the
     * adapter sees the new rows.
     */
    private List<File> files = new ArrayList<>();
    private FileListAdapter adapter;
    private PickerListener listener;
    private PickType pickType;
    /**
     * The running or last listing; because the instance is retained, it survives recreation, so
     * onActivityCreated does not start a second listing.
     */
    private FileListTask listTask;

    /**
     * Starting folder for browsing; listings always keep it when it appears as a child, even if it
     * fails isValidSelection.
     */
    private File rootFolder = new File("//storage");

    /**
     * The dialog is not cancelable, so only its buttons or a selection close it; retaining the
     * instance keeps files, currentFolder and listTask across configuration changes.
     */
    public static DirectoryPickerDialog newInstance(String title, PickType type) {
        Bundle dialogArgs = new Bundle();
        DirectoryPickerDialog dialog = new DirectoryPickerDialog();
        dialogArgs.putSerializable("ARG_PICK_TYPE", type);
        dialogArgs.putString("ARG_TITLE", title);
        dialog.setArguments(dialogArgs);
        dialog.setRetainInstance(true);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // override default onClick behavior
        AlertDialog dialog = (AlertDialog) getDialog();
        // The buttons exist only after the dialog has been shown, which super.onStart does;
        // replacing their click handlers stops the default close-on-click, so Select can leave the
        // dialog open when the choice is invalid.
        if (dialog != null) {
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

            positiveButton.setOnClickListener(view -> {
                if (currentFolder != null) {
                    selectFile(currentFolder);
                }
            });
            // In FILE mode the Select button is hidden and files are chosen by tapping a row.
            positiveButton.setVisibility(pickType == PickType.DIRECTORY ? View.VISIBLE : View.GONE);
            negativeButton.setOnClickListener(view -> {
                if (listener != null) {
                    listener.onCancel(getDialog());
                }
                dismiss();
            });
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        pickType = (PickType) getArguments().getSerializable("ARG_PICK_TYPE");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        @SuppressLint("InflateParams") View content = inflater.inflate(R.layout.dialog_directory_picker, null);
        folderPathText = (TextView) content.findViewById(R.id.currentFolderPathTV);
        // On recreation of the retained instance, currentFolder may already be set, so its path is
        // shown again; otherwise the text stays empty until the first listing.
        folderPathText.setText(currentFolder != null ? currentFolder.getAbsolutePath() : "");

        ListView list = (ListView) content.findViewById(android.R.id.list);
        adapter = new FileListAdapter(getActivity(), R.layout.directory_item_layout, files);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity(), R.style.AppBaseTheme_Dialog_HosRecap);
        dialogBuilder
                .setTitle(getArguments().getString("ARG_TITLE"))
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.st_dialog_select_button, null);

        return dialogBuilder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (rootFolder == null) {
            rootFolder = new File(Environment.getRootDirectory().toString());
        }

        // Starts the first listing only once, since a retained instance keeps its task.
        if (listTask == null) {
            listTask = new FileListTask();
            listTask.setDirectory(rootFolder).execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Cancels any listing still running so its late result cannot replace the new folder; a
        // fresh task is needed because an AsyncTask runs only once.
        listTask.cancel(true);
        listTask = new FileListTask();

        // Clicking on the ".." item opens the parent folder.
        File selectedFile = files.get(position);
        if (selectedFile.isDirectory()) {
            // Row 0 is the shown folder itself, added by showFiles, so tapping it moves up one
            // level; for example, in /storage/emulated it lists /storage. Any other folder row
            // opens that folder.
            File folder = position == 0 && selectedFile.equals(currentFolder)
                    ? selectedFile.getParentFile()
                    : selectedFile;

            listTask.setDirectory(folder).execute();
            return;
        }

        //noinspection ConstantConditions
        final ConfirmDialog dialog = ConfirmDialog.newInstance(null, "Select " + selectedFile.getName() + " file?", null);
        final File finalSelectedFile = selectedFile;
        dialog.setListener(new ConfirmDialog.AlertDialogListener() {
            @Override
            public void onPositiveClick(android.support.v4.app.DialogFragment dialog) {
                selectFile(finalSelectedFile);
            }

            @Override
            public void onNegativeClick(android.support.v4.app.DialogFragment dialog) {
            }

            @Override
            public void onNeutralClick(android.support.v4.app.DialogFragment dialog) {
            }
        });
        dialog.show(requireFragmentManager(), "ConfirmationDialog");
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message keeps the retained dialog from being dismissed when its
        // view is destroyed on a configuration change.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    private void selectFile(File selectedFile) {
        if (isValidSelection(selectedFile)) {
            if (listener != null)
                listener.onFileSelected(DirectoryPickerDialog.this, selectedFile);

            dismiss();
        } else {
            // An invalid choice leaves the picker open and shows an error dialog on top.
            @SuppressLint("StringFormatInvalid") String errorMessage = getString(R.string.error_directory_not_accessible);
            ErrorMessageDialog dialog = ErrorMessageDialog.Companion.newInstance(errorMessage);
            dialog.show(requireFragmentManager(), "InvalidSelectedDirectory");
        }
    }

    public void setListener(PickerListener listener) {
        this.listener = listener;
    }

    /**
     * In FILE mode there is no directory check, so readable folders also pass, and listings then
     * show folders to browse. The name rule lets "notes.txt" and "README" pass and rejects
     * ".hidden". In DIRECTORY mode only existing, readable and writable folders pass, so files
     * never appear.
     */
    private boolean isValidSelection(File f) {
        boolean valid = false;
        switch (pickType) {
            case FILE:
                valid = f.canRead()
                        && f.exists()
                        && (f.getName().indexOf(".") > 0 || !f.getName().contains("."));
                break;

            case DIRECTORY:
            default:
                valid = f.isDirectory() && f.canWrite() && f.canRead() && f.exists();
        }
        return valid;
    }

    private class FileListAdapter extends ArrayAdapterBase<File> {

        private int layoutResId;

        public FileListAdapter(Context context, int resource, List<File> files) {
            super(context, resource, files);
            layoutResId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            File entry = getItem(position);
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                convertView = inflater.inflate(layoutResId, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // The shown folder appears as the first row, labelled "..." with an up-folder icon.
            String label = entry.getName();
            if (entry.isDirectory()) {
                if (currentFolder.equals(entry)) {
                    label = "...";
                    holder.iconView.setImageResource(R.drawable.ic_folder_upload_grey600_36dp);
                } else {
                    holder.iconView.setImageResource(R.drawable.ic_folder_grey600_36dp);
                }
            } else {
                holder.iconView.setImageResource(R.drawable.ic_file_grey600_36dp);
            }

            holder.labelView.setText(label);
            // A row for a filesystem root, which has no parent, is hidden.
            convertView.setVisibility(entry.getParentFile() == null ? View.GONE : View.VISIBLE);
            return convertView;
        }

        private class ViewHolder {
            ImageView iconView;
            TextView labelView;

            public ViewHolder(View v) {
                labelView = (TextView) v.findViewById(R.id.labelTV);
                iconView = (ImageView) v.findViewById(R.id.iconIV);
            }
        }
    }

    private class FileListTask extends AsyncTask<Void, Void, List<File>> {
        /**
         * Listing target; any null passed to setDirectory falls back to the system root directory.
         */
        File directory = new File(Environment.getRootDirectory().toString());

        @Override
        protected List<File> doInBackground(Void... params) {
            return listVisibleFiles(params);
        }

        @Override
        protected void onPostExecute(List<File> files) {
            showFiles(files);
        }

        protected FileListTask setDirectory(File directory) {
            if (directory != null) {
                this.directory = directory;
            } else {
                this.directory = new File(Environment.getRootDirectory().toString());
            }
            return this;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected List<File> listVisibleFiles(Void... params) {
            List<File> visibleFiles = new ArrayList<>();

            // An empty list is returned for an unreadable folder, so the dialog then shows only
            // the row for going up.
            File[] children = directory.listFiles();
            // listFiles() returns null for unreadable folders
            if (children == null) {
                return visibleFiles;
            }
            for (File f : children) {
                // Children are filtered with the same check used for the final selection.
                if (DirectoryPickerDialog.this.isValidSelection(f) || f.equals(rootFolder))
                    visibleFiles.add(f);
            }
            return visibleFiles;
        }

        protected void showFiles(List<File> visibleFiles) {
            super.onPostExecute(visibleFiles);
            files.clear();

            // The folder itself goes first unless it is a filesystem root; this is the row
            // onItemClick treats as going up.
            if (directory.getParent() != null) {
                visibleFiles.add(0, directory);
            }

            files.addAll(visibleFiles);
            adapter.notifyDataSetChanged();
            // currentFolder changes only after the listing is loaded, so the Select button always
            // acts on the folder whose contents are shown.
            currentFolder = directory;
            folderPathText.setText(currentFolder.getAbsolutePath());
        }
    }
}
