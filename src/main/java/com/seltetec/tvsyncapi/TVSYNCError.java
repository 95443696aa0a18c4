package com.seltetec.tvsyncapi;

/** This class represents error information
 *
 */
public class TVSYNCError {

    /**
     * Error code
     */
    public TVSYNCErrorCode errorCode;

    /**
     * Detailed error description
     */
    public String description;

    /**
     * Initialize with an error code and description
     * @param errorCode error code
     * @param description description
     */
    public TVSYNCError(TVSYNCErrorCode errorCode, String description) {
        // Both fields are public and can be reassigned; nothing here rejects null.
        this.errorCode = errorCode;
        this.description = description;
    }

}
