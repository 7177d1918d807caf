package com.renneza.ilockersecurenotes.ui.listeners;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watcher that does nothing: subclasses override only the callbacks they need.
 */
public abstract class VoidTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
