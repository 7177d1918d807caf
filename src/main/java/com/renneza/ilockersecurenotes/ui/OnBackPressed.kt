/*
 * Declares one method, onBack, that implementing types provide, returning a Boolean.
 */
package com.renneza.ilockersecurenotes.ui

interface OnBackPressed {
    fun onBack(): Boolean
}
