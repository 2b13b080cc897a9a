// Stand-in for Brigadier's ParseResults: what a line parsed to, where reading stopped, and the errors of the nodes tried there.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

public record ParseResults<S>(CommandContextBuilder<S> getContext, StringReader getReader,
							  Map<CommandNode<S>, CommandSyntaxException> getExceptions) {
}
