/*
 * Pairs a swipe event type with a handler (scroll or changeState) and a flag that reverses
 * direction.
 */
package br.com.galvidor.shelf.extra.articlemodel;

public class OverlayEvent
{
    public static enum Type
    {
        VERTICAL_SWIPE("verticalSwipe"),
        HORIZONTAL_SWIPE("horizontalSwipe");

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
         * Exact, case-sensitive match on camelCase names: "verticalSwipe" gives VERTICAL_SWIPE,
         * but "verticalswipe" or null throws IllegalArgumentException.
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

            throw new IllegalArgumentException("Unknown container event type");
        }
    }

    public static enum Handler
    {
        SCROLL("scroll"),
        CHANGE_STATE("changeState");

        @Override
        public String toString()
        {
            return _name;
        }

        private String _name;

        Handler(String name)
        {
            _name = name;
        }

        /**
         * Same exact matching: "changeState" gives CHANGE_STATE; other casing or null throws
         * IllegalArgumentException.
         */
        public static Handler fromString(String value)
        {
            if (value != null)
            {
                for (Handler h : Handler.values())
                {
                    if (value.equals(h.toString()))
                        return h;
                }
            }

            throw new IllegalArgumentException("Unknown container event handler");
        }
    }

    /* public */
    public Type type;
    public Handler handler;
    /**
     * Off by default.
     */
    public boolean reverseDirection = false;
}
