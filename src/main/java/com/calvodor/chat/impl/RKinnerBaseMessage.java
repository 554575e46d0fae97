/*
 * Abstract internal message base holding only a protected sl value.
 */
package com.calvodor.chat.impl;

/**
 * 内部逻辑使用的抽象消息。
 */
public abstract class RKinnerBaseMessage {
    protected long sl;
}
