package br.com.galvidor.shelf.extra.articlemodel.parser;

/**
 * Thrown when an article, folio or manifest file cannot be read.
 */
public class ArticleReaderException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ArticleReaderException(String message)
    {
        super(message);
    }

    /**
     * Wraps parser and argument failures, so callers catch one checked exception type.
     */
    public ArticleReaderException(Throwable cause)
    {
        super(cause);
    }
}
