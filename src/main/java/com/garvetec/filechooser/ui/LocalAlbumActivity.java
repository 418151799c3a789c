package com.garvetec.filechooser.ui;

import com.garvetec.filechooser.model.TFile;
import com.garvetec.filechooser.util.LocalImageHelper;

import java.util.List;

/**
 * Lists the media store's pictures; the checked ones are also kept by LocalImageHelper.
 */
public class LocalAlbumActivity extends LocaleFileActivity {

    @Override
    protected List<TFile> loadFiles() {
        return LocalImageHelper.getInstance().getImages();
    }

    @Override
    protected void onChoose(TFile file) {
        LocalImageHelper helper = LocalImageHelper.getInstance();
        helper.remove(file);
        if (bfm.isChoosed(file)) {
            helper.getCheckedItems().add(file);
        }
    }
}
