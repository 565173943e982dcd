/*
 * Reassembles an incoming APDU from fragments and checks their counters to detect lost frames.
 * Callers pass each fragment to fragmentReceived, poll isFullApduReceived, and then take the bytes
 * with processApduAndResetBuffer, which also readies the buffer for the next APDU. Every error
 * raised here is a fatal FragmentException.
 */
package com.fennevio.mk.bleconfigapp.fragment;

import com.fennevio.mk.bleconfigapp.utils.ByteUtils;

import java.util.Arrays;

public class ProtocolV1ReceiveBuffer {
    private State state = State.EMPTY;
    private int fragmentsExpected = 1;
    private int fragmentsProcessed = 0;
    private byte[] apduData = new byte[0];

    public void fragmentReceived(ProtocolV1Fragment fragment) {
        switch (fragment.type()) {
            case INTERMEDIATE: {
                this.processIntermediateFragment(fragment);
                break;
            }
            case FINAL: 
            case STAND_ALONE: {
                this.processFinalFragment(fragment);
                break;
            }
            case INITIAL: {
                this.processInitialFragment(fragment);
                break;
            }
            default: {
                // EXTENSION is the only type that reaches this branch.
                throw new FragmentException("Fragment type not handled: " + fragment.type(), true);
            }
        }
    }

    public boolean isFullApduReceived() {
        return this.fragmentsProcessed == this.fragmentsExpected;
    }

    public int fragmentCount() {
        return this.fragmentsProcessed;
    }

    private int expectedFragmentCount() {
        return this.fragmentsProcessed + 1;
    }

    public byte[] processApduAndResetBuffer() {
        // Nothing here checks completeness, so isFullApduReceived tells whether the returned bytes
        // form a whole APDU.
        byte[] apduCommand = Arrays.copyOf(this.apduData, this.apduData.length);
        this.state = State.EMPTY;
        this.fragmentsExpected = 1;
        this.fragmentsProcessed = 0;
        this.apduData = new byte[0];
        return apduCommand;
    }

    private void processInitialFragment(ProtocolV1Fragment fragment) {
        if (this.state != State.EMPTY) {
            throw new FragmentException("Received initial fragment when buffer was not empty");
        }
        // The initial counter counts the fragments after it, so the total is counter + 1; e.g.
        // counter 2 means three fragments.
        this.fragmentsExpected = fragment.counter() + 1;
        this.fragmentsProcessed = 1;
        this.apduData = fragment.body();
        // The state stays PROCESSING until processApduAndResetBuffer runs, so a second INITIAL
        // before then is rejected.
        this.state = State.PROCESSING;
    }

    private void processFinalFragment(ProtocolV1Fragment fragment) {
        // A STAND_ALONE fragment on an empty buffer passes both checks: 0 processed plus 1 equals
        // the default expected count of 1, so it completes the APDU on its own.
        if (this.state == State.EMPTY && fragment.type() != ProtocolV1Fragment.Type.STAND_ALONE) {
            throw new FragmentException("Lost initial APDU fragment", true);
        }
        if (this.expectedFragmentCount() != this.fragmentsExpected) {
            throw new FragmentException("Missing fragment detected, index: " + this.fragmentsProcessed, true);
        }
        this.apduData = ByteUtils.join(this.apduData, fragment.body());
        ++this.fragmentsProcessed;
    }

    private void processIntermediateFragment(ProtocolV1Fragment fragment) {
        if (this.state == State.EMPTY) {
            throw new FragmentException("Lost initial APDU fragment", true);
        }
        // The counter must equal the number of fragments still to come after this one; e.g. with 3
        // expected and 1 processed, only counter 1 is accepted.
        if (this.fragmentsExpected - this.expectedFragmentCount() != fragment.counter()) {
            throw new FragmentException("Missing fragment detected, index: " + this.fragmentsProcessed, true);
        }
        this.apduData = ByteUtils.join(this.apduData, fragment.body());
        ++this.fragmentsProcessed;
    }

    static enum State {
        EMPTY,
        PROCESSING;

    }
}
