/*
 * Maps a string to an Observable that emits it once, then completes.
 */
package com.renneza.ilockersecurenotes.ui

import io.reactivex.Observable

object TitleToObservable : io.reactivex.functions.Function<String, Observable<String>> {
    override fun apply(it: String): Observable<String> = Observable.just(it)
}
