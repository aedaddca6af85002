// Stand-in for Mojang's Brigadier CommandSyntaxException: a command failure with the text the player sees.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) { super(message); }
}
