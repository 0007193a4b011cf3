package cn.m4399.operate;

/**
 * 实体基类
 */
public abstract class BaseEntity {
}
