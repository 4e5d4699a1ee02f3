package br.com.galvidor.shelf.extra.model.enums;

import br.com.galvidor.shelf.extra.debug.log.DpsLog;
import br.com.galvidor.shelf.extra.debug.log.DpsLogCategory;

/**
 * Access state of downloadable content as the delivery service reports it.
 */
public enum AccessState {
    /**
     * These strings are the wire values; toString returns them, so parse(toString()) gives the
     * same constant.
     */
    FREE("free"),
    METERED("metered"),
    PROTECTED("protected");

    public final String parseValue;

    AccessState(String parseValue) {
        this.parseValue = parseValue;
    }

    /**
     * Null (no access state given, as for sideloaded content) is FREE; an unknown value is treated
     * as PROTECTED so that it still needs an entitlement.
     */
    public static AccessState parse(String value) {
        if (value == null) {
            return FREE;
        }
        for (AccessState state : values()) {
            // Case-insensitive, so "FREE" and "Free" also match.
            if (state.parseValue.equalsIgnoreCase(value)) {
                return state;
            }
        }
        DpsLog.w(DpsLogCategory.PARSING, "Found invalid accessState value: %s", value);
        return PROTECTED;
    }

    @Override
    public String toString() {
        return parseValue;
    }
}
