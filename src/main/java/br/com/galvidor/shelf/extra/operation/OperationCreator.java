/*
 * Factory contract producing a new Operation plus a text describing it for logs.
 */
package br.com.galvidor.shelf.extra.operation;

public interface OperationCreator
{
    Operation create();

    String getStringForLogging();

}
