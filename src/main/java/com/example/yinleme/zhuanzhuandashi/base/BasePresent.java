/*
 * Empty presenter base type that BaseActivity's type parameter must extend.
 */
package com.example.yinleme.zhuanzhuandashi.base;

public class BasePresent {
}
