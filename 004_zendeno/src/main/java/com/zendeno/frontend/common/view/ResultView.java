package com.zendeno.frontend.common.view;

/**
 * A view that shows a result; its state says how the result is narrowed.
 */
public interface ResultView<S> {
    S getState();
}
