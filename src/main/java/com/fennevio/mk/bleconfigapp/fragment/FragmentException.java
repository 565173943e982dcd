/*
 * Unchecked exception for fragment-protocol errors that carries two flags besides the message:
 * whether the error is fatal and whether it concerns invalid services. The one-argument
 * constructor marks it fatal, with no cause and invalidServices false.
 */
package com.fennevio.mk.bleconfigapp.fragment;

public class FragmentException
extends RuntimeException {
    private boolean fatal;
    private boolean invalidServices;

    public FragmentException(String message) {
        this(message, true, null, false);
    }

    public FragmentException(String message, boolean fatal, Exception parent, boolean invalidServices) {
        super(message, parent);
        this.fatal = fatal;
        this.invalidServices = invalidServices;
    }

    public FragmentException(String message, boolean fatal) {
        this(message, fatal, null, false);
    }

    public boolean isFatal() {
        return this.fatal;
    }

    public boolean invalidServices() {
        return this.invalidServices;
    }
}
