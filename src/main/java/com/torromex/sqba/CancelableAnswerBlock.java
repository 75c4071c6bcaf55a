/*
 * Adds onCancel to AnswerBlock so purchase flows can report a user cancellation apart from a
 * failure.
 */
package com.torromex.sqba;

public interface CancelableAnswerBlock<T> extends AnswerBlock<T> {
    void onCancel(Exception error);
}
