/*
 * Holds one LiveData string, set to a fixed value at construction and exposed read-only through
 * getText.
 */
package com.garvatro.android.pdfreader.ui.reader;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class ReaderViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public ReaderViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is notifications fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
