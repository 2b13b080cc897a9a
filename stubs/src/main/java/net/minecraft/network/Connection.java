// Stand-in for Minecraft's Connection: a netty channel handler; sent packets are written to its channel.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public class Connection extends ChannelInboundHandlerAdapter {
    private Channel channel;

    /** The flow of the packets it receives. */
    public Connection(PacketFlow receiving) {}

    @Override public void handlerAdded(ChannelHandlerContext ctx) { channel = ctx.channel(); }

    /** Writes the packet object to the channel (a test's embedded channel queues it as outbound). */
    public void send(Packet<?> packet) {
        if (channel != null && channel.isOpen()) channel.writeAndFlush(packet);
    }
}
