/*
 * Empty bean class with no fields or behavior of its own.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

public class ImageSelectBean {
}
