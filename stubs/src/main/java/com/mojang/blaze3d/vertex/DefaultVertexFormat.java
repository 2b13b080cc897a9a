// Stand-in for Minecraft's DefaultVertexFormat: the vertex layouts the code names.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    public static final VertexFormat f_85814_ = new VertexFormat("position_colour");
    public static final VertexFormat f_166851_ = new VertexFormat("position_colour_normal");
}
