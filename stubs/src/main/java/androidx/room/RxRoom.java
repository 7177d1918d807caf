/*
 * Stand-in for Room's RxJava 2 support (androidx.room:room-rxjava2), which is not served here.
 * Room's compiler turns a DAO method that returns io.reactivex.Single into a call of
 * createSingle; this small replacement runs that query when the Single is subscribed to.
 */
package androidx.room;

import java.util.concurrent.Callable;

import io.reactivex.Single;

public class RxRoom {

    public static <T> Single<T> createSingle(final Callable<T> callable) {
        return Single.fromCallable(callable);
    }
}
