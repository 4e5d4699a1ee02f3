/*
 * Button overlay with one asset per visual state (normal, selected, down, disabled) and the
 * bindings inherited from BindableOverlay.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public class ButtonOverlay extends BindableOverlay
{
    /* public */
    public Asset normalAsset;
    public Asset selectedAsset;
    public Asset downAsset;
    public Asset disabledAsset;
    public int stateTransitionDuration = 500;

    public ButtonOverlay(String elementId)
    {
        super(elementId);
    }
}
