package com.evtero.notas.kan;

// Exception thrown when something went wrong with in-app billing.
// An IabException has associated with it an IabResult (an error).
// To get the IAB result that caused this exception to be thrown,
// call {@link getResult()}.


public class IabException extends Exception {
    IabResult mResult;

    public IabException(IabResult r) {
        this(r, null);
    }
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    /**
     * Every constructor ends here. The exception message is taken from the result, so r must not
     * be null.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        mResult = r;
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }

    // Returns the IAB result (error) that this exception signals.
    public IabResult getResult() { return mResult; }
}
