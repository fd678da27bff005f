// Stand-in for the RCT API (com.gitlab.srcmc.rctapi), written from this mod's calls: trainers and a battle manager over the Cobblemon stand-in.
package com.gitlab.srcmc.rctapi.api.util;

/** A trainer's display text. */
public final class Text {
    private final String literal;

    private Text(String literal) {
        this.literal = literal;
    }

    public static Text literal(String literal) {
        return new Text(literal);
    }

    @Override
    public String toString() {
        return literal;
    }
}
