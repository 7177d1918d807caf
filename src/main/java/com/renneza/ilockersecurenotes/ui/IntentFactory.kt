/*
 * Holds one shared custom intent action string for the intruder viewer.
 */
package com.renneza.ilockersecurenotes.ui

object IntentFactory {

  const val INTRUDER_SELFIE_ACTION_INTENT = "com.renneza.ilockersecurenotes.INTRUDER_VIEWER"

}
