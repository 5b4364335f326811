package com.velrolia.yangnong.utils;

/**
 * 缓存工具。HybridWebView 只声明了这一类型的字段，没有调用它的任何方法。
 */
public class ACache {
}
