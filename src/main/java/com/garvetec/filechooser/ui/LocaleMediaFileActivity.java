package com.garvetec.filechooser.ui;

import com.garvetec.filechooser.model.TFile;

import java.util.List;

/**
 * Lists the media store's files at the Intent's data uri (audio or video), or the documents when
 * there is none.
 */
public class LocaleMediaFileActivity extends LocaleFileActivity {

    @Override
    protected List<TFile> loadFiles() {
        return bfm.getMediaFiles(this, getIntent().getData());
    }
}
