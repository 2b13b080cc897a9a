// Stand-in for Brigadier's Message: text carried by a command error (Component is one).
package com.mojang.brigadier;

public interface Message {
	String getString();
}
