/*
 * Declares an empty class with no fields or methods.
 */
package com.norvetro.classbook.app;

public class FragmentInfoAccount {}
