/*
 * Builds the mod's single SimpleChannel and registers each packet type on it with its encoder,
 * decoder, main-thread handler and direction. Client and server must both run register with the
 * same list in the same order, because each packet's discriminator comes from its position. The
 * counter starts at 0 and rises by one per registration. The protocol string is both offered and
 * required on each side, so a peer with a different string passes neither check. sendTo pushes a
 * registered message to one player over this channel.
 */
package com.tortavik.bsp_region_guard.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/** The mod's network channel; both ends must share PROTOCOL. */
public final class RegionNetwork {
    private RegionNetwork() {}

    /**
     * Both acceptance checks compare against this exact string. If a packet's wire layout or the
     * registration order changes while it stays the same, ends built differently could still
     * connect and misread each other's bytes.
     */
    private static final String PROTOCOL = "8";

    /**
     * The channel id is bsp_region_guard:main. The supplier gives the version this side announces,
     * and the two predicates test the version announced by the other end, one for each side.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            ResourceLocation.fromNamespaceAndPath("bsp_region_guard", "main"),
            () -> PROTOCOL,
            PROTOCOL::equals,
            PROTOCOL::equals);

    /**
     * Must run before any message is sent. Discriminators follow call order: RegionListPacket gets
     * 0, RegionDetailPacket 1, SelectionPacket 2, and so on up to OfficeStatePacket at 19.
     */
    public static void register() {
        // Post-increment hands out the current value, then bumps it. Inserting a registration in
        // the middle shifts every later id, which is why such a change should go with a new
        // PROTOCOL value.
        int id = 0;
        // consumerMainThread runs the handler on the main game thread rather than the network
        // thread, so handlers can touch player and world state directly.
        CHANNEL.messageBuilder(RegionListPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RegionListPacket::encode).decoder(RegionListPacket::decode)
                .consumerMainThread(RegionListPacket::handle).add();
        CHANNEL.messageBuilder(RegionDetailPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RegionDetailPacket::encode).decoder(RegionDetailPacket::decode)
                .consumerMainThread(RegionDetailPacket::handle).add();
        CHANNEL.messageBuilder(SelectionPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SelectionPacket::encode).decoder(SelectionPacket::decode)
                .consumerMainThread(SelectionPacket::handle).add();
        CHANNEL.messageBuilder(ClaimOpenPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClaimOpenPacket::encode).decoder(ClaimOpenPacket::decode)
                .consumerMainThread(ClaimOpenPacket::handle).add();
        // PLAY_TO_SERVER entries travel from client to server, so their handlers run on the
        // server. The PLAY_TO_CLIENT entries run on the client.
        CHANNEL.messageBuilder(ClaimActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ClaimActionPacket::encode).decoder(ClaimActionPacket::decode)
                .consumerMainThread(ClaimActionPacket::handle).add();
        CHANNEL.messageBuilder(RegionActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(RegionActionPacket::encode).decoder(RegionActionPacket::decode)
                .consumerMainThread(RegionActionPacket::handle).add();
        CHANNEL.messageBuilder(EdgePromptPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(EdgePromptPacket::encode).decoder(EdgePromptPacket::decode)
                .consumerMainThread(EdgePromptPacket::handle).add();
        CHANNEL.messageBuilder(EdgeAnswerPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(EdgeAnswerPacket::encode).decoder(EdgeAnswerPacket::decode)
                .consumerMainThread(EdgeAnswerPacket::handle).add();
        CHANNEL.messageBuilder(ClaimWipePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ClaimWipePacket::encode).decoder(ClaimWipePacket::decode)
                .consumerMainThread(ClaimWipePacket::handle).add();
        CHANNEL.messageBuilder(BannedPopupPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BannedPopupPacket::encode).decoder(BannedPopupPacket::decode)
                .consumerMainThread(BannedPopupPacket::handle).add();
        CHANNEL.messageBuilder(MapTilesRequestPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(MapTilesRequestPacket::encode).decoder(MapTilesRequestPacket::decode)
                .consumerMainThread(MapTilesRequestPacket::handle).add();
        CHANNEL.messageBuilder(MapTilesPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MapTilesPacket::encode).decoder(MapTilesPacket::decode)
                .consumerMainThread(MapTilesPacket::handle).add();
        CHANNEL.messageBuilder(PlotMapActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PlotMapActionPacket::encode).decoder(PlotMapActionPacket::decode)
                .consumerMainThread(PlotMapActionPacket::handle).add();
        CHANNEL.messageBuilder(PlotMapStatePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlotMapStatePacket::encode).decoder(PlotMapStatePacket::decode)
                .consumerMainThread(PlotMapStatePacket::handle).add();
        CHANNEL.messageBuilder(PlotBoughtPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlotBoughtPacket::encode).decoder(PlotBoughtPacket::decode)
                .consumerMainThread(PlotBoughtPacket::handle).add();
        CHANNEL.messageBuilder(ActionAnswerPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ActionAnswerPacket::encode).decoder(ActionAnswerPacket::decode)
                .consumerMainThread(ActionAnswerPacket::handle).add();
        CHANNEL.messageBuilder(BannedListPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BannedListPacket::encode).decoder(BannedListPacket::decode)
                .consumerMainThread(BannedListPacket::handle).add();
        CHANNEL.messageBuilder(BannedListRequestPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BannedListRequestPacket::encode).decoder(BannedListRequestPacket::decode)
                .consumerMainThread(BannedListRequestPacket::handle).add();
        CHANNEL.messageBuilder(OfficeEditPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(OfficeEditPacket::encode).decoder(OfficeEditPacket::decode)
                .consumerMainThread(OfficeEditPacket::handle).add();
        // Last registration, id 19. Adding new packets after it leaves every earlier id unchanged.
        CHANNEL.messageBuilder(OfficeStatePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OfficeStatePacket::encode).decoder(OfficeStatePacket::decode)
                .consumerMainThread(OfficeStatePacket::handle).add();
    }

    /**
     * The PLAYER target delivers to this one connection only. msg must be an instance of a class
     * registered above, since the channel finds the encoder by the message's class.
     */
    public static void sendTo(ServerPlayer player, Object msg) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), msg);
    }
}
