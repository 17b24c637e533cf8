/*
 * Stand-in for Google Play services' task listener (an outside service).
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
