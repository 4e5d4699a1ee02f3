/*
 * Groups actions to run as a sequence or in parallel, with the grouping type fixed by the
 * constructor.
 */
package br.com.galvidor.shelf.extra.articlemodel;

import java.util.List;

public class OverlayActionGroup extends BaseOverlayAction implements IOverlayActionContainer
{
    /* public */
    public Type type;
    /**
     * Entries are BaseOverlayAction, so groups can nest; the list is null until assigned.
     */
    public List<BaseOverlayAction> actions;

    public static enum Type
    {
        SEQUENCE("sequence"),
        PARALLEL("parallel");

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
         * Case-sensitive equals, unlike OnEventOverlayBinding.Type, so "Sequence" throws
         * IllegalArgumentException.
         */
        public static Type fromString(String value)
        {
            if (value != null)
            {
                for (Type t : Type.values())
                {
                    if (value.equals(t.toString()))
                        return t;
                }
            }

            throw new IllegalArgumentException("Unknown group type");
        }
    }

    public OverlayActionGroup(Type groupingType)
    {
        type = groupingType;
    }
}
