// Stand-in for Forge's NetworkEvent: holds the Context a message handler is given.
package net.minecraftforge.network;

import net.minecraft.server.level.ServerPlayer;

public class NetworkEvent {
    private NetworkEvent() {}

    /** Where a received message came from: the sending player on the server, null on the client. */
    public static class Context {
        private final ServerPlayer sender;

        public Context(ServerPlayer sender) {
            this.sender = sender;
        }

        public ServerPlayer getSender() {
            return sender;
        }

        /** Handlers run to the end before send returns, so nothing waits on this mark. */
        public void setPacketHandled(boolean value) {
        }
    }
}
