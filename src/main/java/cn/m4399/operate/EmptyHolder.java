/*
 * An empty class that declares no fields, constructors or methods.
 */
package cn.m4399.operate;

public class EmptyHolder {
}
