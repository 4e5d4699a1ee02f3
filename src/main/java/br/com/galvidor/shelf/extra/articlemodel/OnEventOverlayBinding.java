/*
 * Binding that links an event type (click, doubleclick, enterview) to one action run against a
 * target, with the event fixed at construction.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public class OnEventOverlayBinding implements IOverlayActionContainer, IOverlayBinding
{
    public static enum Type
    {
        CLICK("click"),
        DOUBLECLICK("doubleclick"),
        ENTERVIEW("enterview");

        @Override
        public String toString()
        {
            return _name;
        }

        private String _name;

        Type(String name)
        {
            _name = name;
        }

        /**
         * Ignores case, so "Click" gives CLICK; null or unknown text throws
         * IllegalArgumentException.
         */
        public static Type fromString(String value)
        {
            if (value != null)
            {
                for (Type t : Type.values())
                {
                    if (value.equalsIgnoreCase(t.toString()))
                        return t;
                }
            }

            throw new IllegalArgumentException("Unknown event type value");
        }
    }

    /* public */
    public String target;
    public Type type;
    /**
     * Holds either one OverlayAction or an OverlayActionGroup, since both extend
     * BaseOverlayAction.
     */
    public BaseOverlayAction action;

    public OnEventOverlayBinding(Type eventType)
    {
        type = eventType;
    }
}
