// Stand-in for Forge 47's NetworkEvent: the context a received packet is handled in.
package net.minecraftforge.network;

import net.minecraft.client.Minecraft;

public class NetworkEvent {
    /** The receiving side here is always the local client, so enqueued work runs on the client thread. */
    public static class Context {
        private boolean packetHandled;

        public void enqueueWork(Runnable work) {
            Minecraft.m_91087_().execute(work);
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }
    }
}
