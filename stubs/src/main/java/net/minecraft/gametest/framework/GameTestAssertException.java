// Stand-in for Minecraft's GameTestAssertException: thrown by a failed check of a game test.
package net.minecraft.gametest.framework;

public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) { super(message); }
}
