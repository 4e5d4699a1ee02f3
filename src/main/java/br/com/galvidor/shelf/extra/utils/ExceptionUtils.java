package br.com.galvidor.shelf.extra.utils;

import br.com.galvidor.shelf.extra.ViewerExceptionCode;
import br.com.galvidor.shelf.extra.operation.exceptions.DistributionException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.net.ssl.SSLException;

/**
 * Resource with methods for decoding exceptions relating to file downloads. <br>
 * The purpose of this class is to convert various exception types into a smaller number of known
 * types. This is achieved through the <code>convertIOException</code> method.
 */
@Singleton
public class ExceptionUtils
{
    public enum DownloadFailureType
    {
        /**
         * Coarse categories derived from the error code of a DistributionException.
         */
        NETWORK, FULL_DISK, OTHER
    };

    /**
     * The magic number that tells us if there is sufficient space on the SD card to download things.
     */
    private static final long SMALLEST_FILE_IN_BYTES = 30 * 1000 * 1000;

    private final NetworkUtils _networkUtils;
    private final FileUtils _fileUtils;

    @Inject
    public ExceptionUtils(final NetworkUtils networkUtils, final FileUtils fileUtils)
    {
        this._networkUtils = networkUtils;
        this._fileUtils = fileUtils;
    }

    /**
     * This method is responsible for decoding various types of IOException and returning a more
     * specific instance that will help reporting.
     *
     * @param exception
     *            the generic IOException to be decoded into a more custom Exception.
     * @return an instance of DistributionException with a more specific error code than the
     *         IOException
     */
    public DistributionException convertIOException(final IOException exception)
    {
        DistributionException distributionException;

        // Since there are many common types of exceptions that are well known to occur as an IO
        // problem, we will be decoding them and returning a more specific error.
        if (exception instanceof SocketException || exception instanceof UnknownHostException
                || exception instanceof InterruptedIOException || exception instanceof SSLException)
        {
            distributionException = new DistributionException(
                ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", exception, null, -1);
        }
        else if (!_networkUtils.isOnline())
        {
            distributionException = new DistributionException(
                ViewerExceptionCode.NETWORK_UNAVAILABLE, "No network error", exception, null, -1);
        }
        else if (_fileUtils.getAvailableSpaceOnSdCard() < SMALLEST_FILE_IN_BYTES)
        {
            distributionException = new DistributionException(
                ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "Out of disk space error",
                exception, null, -1);
        }
        else
        {
            // To avoid changing the actual message we pack the exception and tag it as unknown.
            distributionException = new DistributionException(ViewerExceptionCode.UNKNOWN_ERROR,
                "Unknown Error", exception, null, -1);
        }

        return distributionException;
    }

    /**
     * Get the user-friendly failure type for a download task.
     */
    public DownloadFailureType getDownloadFailureType(final Throwable throwable)
    {
        // Any other throwable, including null, gives OTHER.
        if (throwable instanceof DistributionException)
        {
            final DistributionException exception = (DistributionException)throwable;
            final ViewerExceptionCode errorCode = exception.getErrorCode();

            if (errorCode == ViewerExceptionCode.NETWORK_UNAVAILABLE)
            {
                return DownloadFailureType.NETWORK;
            }
            else if (errorCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD)
            {
                return DownloadFailureType.FULL_DISK;
            }
        }

        return DownloadFailureType.OTHER;
    }
}
