/*
 * Immutable player holding a name and an integer x, y position.
 */
package com.server.game;

public record Player(String name, int x, int y) {

    public static Player of(String name, int x, int y) {
        return new Player(name, x, y);
    }

}
