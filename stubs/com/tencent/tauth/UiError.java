/*
 * Plain stand-in for the QQ service's error (see Tencent).
 */
package com.tencent.tauth;

/**
 * Empty in this stub, while the QQ service's UiError carries an error code, message and detail.
 */
public class UiError {
}
