package com.galtetro.app.ui.filexplorer;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galtetro.app.R;
import com.galtetro.app.model.UserPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Download folder picker for systems without the document-tree picker. It opens at the current
 * download folder (or its nearest existing parent), lists the sub-folders, goes up through the
 * ".." row, and "choose" stores the shown folder as the download folder, which the callers read
 * back from UserPreferences. The result is RESULT_OK with the folder's file Uri as data.
 */
public class FileExplorerActivity extends AppCompatActivity {

    private File mCurrentFolder;
    private final ArrayList<File> mFolders = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private TextView mPathText;
    private View mChooseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_explorer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(R.string.file_explorer_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mPathText = (TextView) findViewById(R.id.file_explorer_path);
        mChooseButton = findViewById(R.id.file_explorer_choose);
        mChooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFolder();
            }
        });

        ListView list = (ListView) findViewById(R.id.file_explorer_list);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showFolder(mFolders.get(position));
            }
        });

        File start = new File(new UserPreferences(this).getDownloadFolder());
        while (start != null && !start.isDirectory()) {
            start = start.getParentFile();
        }
        showFolder(start != null ? start : Environment.getExternalStorageDirectory());
    }

    /**
     * Lists the readable sub-folders of folder by name, after a ".." row when it has a parent.
     * Only a writable folder can be chosen.
     */
    private void showFolder(File folder) {
        mCurrentFolder = folder;
        mPathText.setText(folder.getAbsolutePath());
        mChooseButton.setEnabled(folder.canWrite());

        mFolders.clear();
        mAdapter.clear();
        File parent = folder.getParentFile();
        if (parent != null) {
            mFolders.add(parent);
            mAdapter.add(getString(R.string.file_explorer_up));
        }
        File[] children = folder.listFiles();
        if (children != null) {
            ArrayList<File> subFolders = new ArrayList<>();
            for (File child : children) {
                if (child.isDirectory() && child.canRead() && !child.isHidden()) {
                    subFolders.add(child);
                }
            }
            Collections.sort(subFolders);
            for (File subFolder : subFolders) {
                mFolders.add(subFolder);
                mAdapter.add(subFolder.getName());
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void chooseFolder() {
        new UserPreferences(this).setDownloadFolder(mCurrentFolder.getAbsolutePath());
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(mCurrentFolder)));
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
