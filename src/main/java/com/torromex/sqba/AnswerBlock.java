/*
 * Callback pair for asynchronous results: onSuccess receives the value and onFail the exception
 * that stopped it.
 */
package com.torromex.sqba;

public interface AnswerBlock<T> {
    void onSuccess(T success);

    void onFail(Exception error);
}
