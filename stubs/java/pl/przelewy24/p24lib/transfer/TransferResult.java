/*
 * Stand-in for the Przelewy24 payment SDK, which no registry serves: the outcome of a transfer,
 * read with TransferActivity.parseResult. In the stand-in it is never a success.
 */
package pl.przelewy24.p24lib.transfer;

public class TransferResult {

    private final boolean success;
    private final String errorCode;

    TransferResult(boolean success, String errorCode) {
        this.success = success;
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
