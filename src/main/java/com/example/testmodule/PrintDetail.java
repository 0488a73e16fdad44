/*
 * Declares an empty class with no fields or methods.
 */
package com.example.testmodule;

public class PrintDetail {
}
