package br.com.galvidor.shelf.extra;

/**
 * Error codes for {@link ViewerException} and other exceptions thrown by the viewer.
 * These are loosely grouped by hundreds for different categories.
 */
public enum ViewerExceptionCode {

    /**
     * Device is in airplane mode or has no functional Internet connection.
     */
    NETWORK_UNAVAILABLE(1000),

    /**
     * Catch-all error code for failures of unknown origin.
     */
    UNKNOWN_ERROR(1200),

    /**
     * A ticket (verification token) is incorrectly formatted, expired, or is not associated with the current client.
     */
    INVALID_TICKET(1210),

    /**
     * A URL or entity ID is malformed or unknown or the request distribution settings are misconfigured.
     */
    INVALID_ARGUMENTS(1400),

    /**
     * Ancillary data or the Publication itself could not be found in the store.
     */
    NOT_FOUND(1410),

    /**
     * Entitlements service is not responding or returned bad data. (e.g. HTTP 503)
     */
    SERVICE_UNAVAILABLE(1420),

    /**
     * Access has been denied by an external service. (e.g. HTTP 401)
     */
    UNAUTHORIZED(1430),

    /**
     * The purchase was rejected by the e-commerce.
     */
    INVALID_PURCHASE(1440),

    /**
     * The viewing session could not be linked to a verified purchase.
     */
    INVALID_BROKER(1450),

    /**
     * The remote service could not provide data due to an unscheduled downtime event.
     */
    STORE_DOWN(1460),

    /**
     * Server responded with a feature not enabled in the project configuration.
     */
    PROJECT_CONFIGURATION(1470),

    /**
     * Verification checks have failed.
     */
    VERIFICATION_FAILED(1480),

    /**
     * Username/Password pair failed to receive an Adobe ID authorization token (IMS Business Login flow)
     */
    INVALID_CREDENTIALS(1490),

    /**
     * Unknown or improperly formatted response
     */
    BAD_RESPONSE(1600),

    /**
     * Did not get expected content-type
     */
    UNEXPECTED_CONTENT_TYPE(1610),

    /**
     * Internal logic error to the server.
     */
    INTERNAL_SERVER_ERROR(1800),

    /**
     * An unexpected error occurred while parsing data provided by the server.
     */
    PARSE_ERROR(1810),

    /**
     * An untracked download was completed and will be ignored.
     */
    DOUBLE_COMPLETION(2000),

    /**
     * An operation was attempted in an invalid state.
     */
    INVALID_OPERATION_STATE(2010),

    /**
     * The version of Package was not supported by this app version.
     */
    APP_VERSION_NOT_SUPPORTED(2200),

    /**
     * Downloaded file rejected by download listener.
     */
    DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),

    /**
     * Downloaded file failed integrity check.
     */
    DOWNLOAD_VERIFICATION_FAILED(2220),

    /**
     * Downloaded file failed entitlement verification.
     */
    ENTITLEMENT_VERIFICATION_FAILED(2230),

    /**
     * Not enough storage space to complete the download
     */
    NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),

    /**
     * The file path to the external storage directory is wrong.
     */
    SD_FILESYSTEM_ERROR(2250),

    /**
     * External storage may be in use (USB tethered) or not mounted.
     */
    EXTERNAL_STORAGE_ERROR(2260),

    /**
     * The folio format version is not supported.
     */
    FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),

    /**
     * Article assets could not be downloaded.
     */
    DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),

    /**
     * Not enough storage space to complete the desired operation.
     */
    NO_FREE_DISK_SPACE(2400),

    /**
     * Entitlement service failed to tell the download service where to get the file.
     */
    FULFILLMENT_ERROR(2410),

    /**
     * An initial entitlement or refresh request was rejected by the service for an unknown reason.
     */
    ENTITLEMENT_ERROR(2420),

    /**
     * A file in the Publication archive failed to open or could not be accessed.
     */
    INTERNAL_FILESYSTEM_EXCEPTION(2600),

    /**
     * The package archive could not be unzipped.
     */
    EXTRACTION_EXCEPTION(2610),

    /**
     * md5 or hash is invalid
     */
    INVALID_MD5(2620),

    /**
     * A purchase could not be completed.
     */
    PURCHASING_EXCEPTION(2800),

    /**
     * Search Collection Not Completed
     */
    SEARCH_COLLECTION_NO_RESULTS(3000);

    /**
     * Each constant holds its numeric code, but no method shown here reads it, and toString still
     * returns the constant name.
     */
    private final int _code;

    // Constructor
    ViewerExceptionCode(int code) {
        _code = code;
    }

}
