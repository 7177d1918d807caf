package com.renneza.ilockersecurenotes.ui.view;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Passes each character through unchanged, so a field that needs a password transformation still
 * shows the plain text.
 */
public class DoNothingPasswordTransformationMethod extends PasswordTransformationMethod {
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new PasswordCharSequence(source);
    }

    private class PasswordCharSequence implements CharSequence {
        private CharSequence inputSource;

        public PasswordCharSequence(CharSequence source) {
            inputSource = source;
        }

        public char charAt(int arg0) {
            return inputSource.charAt(arg0);
        }

        public int length() {
            return inputSource.length();
        }

        public CharSequence subSequence(int arg0, int arg1) {
            return inputSource.subSequence(arg0, arg1);
        }
    }
}
