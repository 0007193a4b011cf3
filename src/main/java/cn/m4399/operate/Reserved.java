/*
 * Has no fields or behaviour beyond its public no-argument constructor.
 */
package cn.m4399.operate;

public class Reserved {
    public Reserved() {
    }
}
