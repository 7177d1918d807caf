/*
 * Stand-in for Room's RxJava 2 support (androidx.room:room-rxjava2), which is not served here:
 * the error a Single of one row gives when the query finds none.
 */
package androidx.room;

public class EmptyResultSetException extends RuntimeException {

    public EmptyResultSetException(String message) {
        super(message);
    }
}
