/*
 * Stand-in for OnCompleteListener of play-services-tasks.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
