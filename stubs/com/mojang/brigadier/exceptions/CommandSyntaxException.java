// Stand-in for Mojang's Brigadier CommandSyntaxException: a command failure with the text the player sees, and where in the input it happened.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private String input;
    private int cursor = -1;

    public CommandSyntaxException(String message) { super(message); }
    public CommandSyntaxException at(String input, int cursor) { if (this.input == null) { this.input = input; this.cursor = cursor; } return this; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
