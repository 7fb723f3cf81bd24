/*
 * Work run against a ProgressableTask, with a separate cancellation callback.
 */
package com.meldevex.android.util;

public interface ProgressableRunnable {
    
    public abstract void run(ProgressableTask task);
    
    public abstract void onCancel();
}
