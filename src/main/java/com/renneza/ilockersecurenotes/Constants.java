/*
 * Shared app constants: integer modes 0 to 5, the billing key passed to IabHelper, a millisecond
 * timestamp pattern, storage path and names, and a bundle key.
 */
package com.renneza.ilockersecurenotes;

public interface Constants {
    int MODE_AUTHENTICATE   = 0;
    int MODE_ENABLE         = 1;
    int MODE_CHANGE         = 2;
    int MODE_ON_RESUME_APPLICATION = 3;
    int MODE_CONFIRM = 4;
    int MODE_APP_LOCK = 5;

    String BASE_64_LICENSE_KEY = "YOUR_BASE64_LICENSE_KEY";
    String DATE_FORMAT = "yyyyMMdd_HHmmssSSS";

    String ILOCKER_NOTE_EXTERNAL_STORAGE = "/iLockerSecureNotes/Storage";
    String VOICE_NOTE_EXTENSION = ".m4a";
    String INTRUDER_SELFIE_DIR = "IntruderSelfiePics";

    String BUNDLE_PACKAGE_NAME = "package_name";
}
