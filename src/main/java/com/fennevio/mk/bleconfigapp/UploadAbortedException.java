/*
 * Checked exception that adds no state or constructors; only its type matters.
 */
package com.fennevio.mk.bleconfigapp;

public class UploadAbortedException extends Exception {
    private static final long serialVersionUID = -6901728550661937942L;

}
