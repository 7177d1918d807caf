/*
 * Declares a class with no members, so an instance carries nothing beyond its type.
 */
package com.renneza.ilockersecurenotes.ui.events

class HideFabEvent
