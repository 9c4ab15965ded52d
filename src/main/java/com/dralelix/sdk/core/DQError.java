package com.dralelix.sdk.core;

/**
 * Error object of the DraleLix SDK, made of an error code and a description.
 */

public class DQError extends Error {
    /**
     * GENERIC uses MAX_VALUE so it cannot collide with the small sequential codes.
     */
    public static final int E_GENERIC = Integer.MAX_VALUE;
    public static final int E_TIMEOUT = 1;
    public static final int E_UNSUPPORTED = 2;
    public static final int E_NOTENABLED = 3;

    public int code;
    public String description;

    private DQError() {
    }

    /**
     * Creates a new error object without code and description.
     * <p>
     * The given info is not used.
     *
     * @param info An additional error information.
     */
    DQError(String info) {

    }

    /**
     * Creates a new error object specified by a pre-defined error code and an arbitrary
     * description string.
     * <p>
     * This constructor allows customization of the error description optionally.
     * <p>
     * If specified, it is appended to the description of the given code, preceded by
     * '{@code : }'.
     *
     * @param errCode The error value.
     * @param info    A string that is appended to the errors's description.
     */
    DQError(int errCode, String info) {
        this.code = errCode;
        // Unrecognised codes, including 0, get "Unknown error". A null or empty info adds no
        // suffix.
        switch (code) {
            case DQError.E_TIMEOUT:
                description = "Timeout";
                break;
            case DQError.E_UNSUPPORTED:
                description = "Unsupported Feature";
                break;
            case DQError.E_NOTENABLED:
                description = "Feature not enabled";
                break;
            case DQError.E_GENERIC:
                description = "Generic error";
                break;
            default:
                description = "Unknown error";
                break;
        }
        if (info != null && info.length() != 0) {
            description = description + ": " + info;
        }
    }

    /**
     * Creates a new error object from a pre-defined error code,
     * with the error description string generated automatically.
     *
     * @param errCode The error value.
     */
    DQError(int errCode) {
        this(errCode, null);
    }

}
