/*
 * Abstract ContentProvider base that holds a transaction flag for each calling thread.
 */
package com.fenvetor.alabama;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
