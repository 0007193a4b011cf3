package cn.m4399.operate;

/**
 * A server reply model: the reply's code and message, next to the fields that its subclass parses.
 */
public class BaseModel {
    /**
     * Subclasses set these fields; this class never reads or writes them.
     */
    protected int code;
    protected String message;
}
