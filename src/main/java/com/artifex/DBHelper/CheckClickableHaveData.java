/*
 * Declares a class with no fields or methods.
 */
package com.artifex.DBHelper;

public class CheckClickableHaveData {
}
