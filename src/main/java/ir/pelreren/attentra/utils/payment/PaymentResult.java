package ir.pelreren.attentra.utils.payment;

/**
 * Whether a call to the store's billing succeeded.
 */
public class PaymentResult {

    /**
     * One flag, so isFailure is always the opposite of isSuccess.
     */
    private final boolean success;

    public PaymentResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isFailure() {
        return !success;
    }
}
