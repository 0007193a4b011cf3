/*
 * Empty package-private class with no fields, methods or constructors declared.
 */
package cn.m4399.operate;

class ReservedPlaceholder {

}
