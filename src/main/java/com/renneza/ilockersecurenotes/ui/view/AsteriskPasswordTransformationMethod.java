/*
 * Masks a password field by wrapping the shown text in a sequence whose every character reads as
 * an asterisk, while its length follows the live source.
 */
package com.renneza.ilockersecurenotes.ui.view;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new PasswordCharSequence(source);
    }

    private class PasswordCharSequence implements CharSequence {
        private CharSequence inputSource;

        public PasswordCharSequence(CharSequence source) {
            inputSource = source;
        }

        public int length() {
            return inputSource.length();
        }

        public CharSequence subSequence(int start, int end) {
            return inputSource.subSequence(start, end);
        }

        public char charAt(int index) {
            // Any index yields '*', so the text keeps its length but hides each character.
            return '*';
        }
    }
}
