package app.thread;

/**
 * Declares five thread-mode constants: POSTING, MAIN, MAIN_ORDERED, BACKGROUND, ASYNC.
 */
public enum ThreadMode {
    POSTING,

    MAIN,

    MAIN_ORDERED,

    BACKGROUND,

    ASYNC
}
