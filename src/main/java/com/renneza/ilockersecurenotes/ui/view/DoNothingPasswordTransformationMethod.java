/*
 * Passes text through unchanged while still being a PasswordTransformationMethod: the returned
 * sequence forwards length, characters and subsequences to the live source, so the field shows
 * plain text.
 */
package com.renneza.ilockersecurenotes.ui.view;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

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

        public char charAt(int index) {
            // Unlike the asterisk variant, each index returns the real character.
            return inputSource.charAt(index);
        }

        public int length() {
            return inputSource.length();
        }

        public CharSequence subSequence(int start, int end) {
            return inputSource.subSequence(start, end);
        }
    }
}
