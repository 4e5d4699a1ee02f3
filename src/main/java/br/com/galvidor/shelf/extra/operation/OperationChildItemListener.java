/*
 * Callback receiving a child operation together with its state at notification time.
 */
package br.com.galvidor.shelf.extra.operation;

public interface OperationChildItemListener
{
    void onOperationChildItemStateChange(Operation<OperationProgress> operation, OperationState state);
}
