// Stand-in for Minecraft 1.20.1's FriendlyByteBuf: Minecraft's encodings (var-ints, strings,
// byte arrays, ids, item stacks) over a netty buffer that it wraps.
package net.minecraft.network;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte next = source.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readByteArray, at most max bytes */
    public byte[] m_130101_(int max) {
        int length = m_130242_();
        if (length < 0 || length > max) {
            // An over-long array throws IllegalStateException here; Minecraft throws netty's
            // DecoderException, as it also does for an over-long string.
            throw new IllegalStateException("ByteArray with size " + length + " is bigger than allowed " + max);
        }
        byte[] bytes = new byte[length];
        source.readBytes(bytes);
        return bytes;
    }

    /** writeUtf, at most max characters */
    public FriendlyByteBuf m_130072_(String text, int max) {
        if (text.length() > max) {
            // Only the character count is checked here, with an IllegalArgumentException;
            // Minecraft throws netty's EncoderException and also checks the encoded byte length.
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + max + ")");
        }
        return m_130087_(text.getBytes(StandardCharsets.UTF_8));
    }

    /** readUtf, at most max characters */
    public String m_130136_(int max) {
        String text = new String(m_130101_(max * 3), StandardCharsets.UTF_8);
        if (text.length() > max) {
            throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + max + ")");
        }
        return text;
    }

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        return m_130072_(id.toString(), Short.MAX_VALUE);
    }

    /** readResourceLocation */
    public ResourceLocation m_130281_() {
        String text = m_130136_(Short.MAX_VALUE);
        ResourceLocation id = ResourceLocation.m_135820_(text);
        if (id == null) {
            throw new IllegalStateException("Invalid resource location: " + text);
        }
        return id;
    }

    /** writeItem: presence, item id, count and the tag's text */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        // The stack goes out as its id text, a count byte and its tag's SNBT text (empty for
        // none); Minecraft writes a var-int registry id and binary NBT, so the bytes differ.
        source.writeBoolean(!stack.m_41619_());
        if (!stack.m_41619_()) {
            m_130085_(ForgeRegistries.ITEMS.getKey(stack.m_41720_()));
            source.writeByte(stack.m_41613_());
            m_130072_(stack.m_41782_() ? stack.m_41783_().toString() : "", Short.MAX_VALUE);
        }
        return this;
    }

    /** readItem */
    public ItemStack m_130267_() {
        if (!source.readBoolean()) {
            return ItemStack.f_41583_;
        }
        Item item = ForgeRegistries.ITEMS.getValue(m_130281_());
        ItemStack stack = item == null ? ItemStack.f_41583_ : new ItemStack(item, source.readByte());
        String tag = m_130136_(Short.MAX_VALUE);
        if (!tag.isEmpty() && !stack.m_41619_()) {
            try {
                stack.m_41751_(TagParser.m_129359_(tag));
            } catch (CommandSyntaxException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return stack;
    }

    public FriendlyByteBuf writeDouble(double value) {
        source.writeDouble(value);
        return this;
    }

    public double readDouble() {
        return source.readDouble();
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public int readerIndex() {
        return source.readerIndex();
    }

    public FriendlyByteBuf getBytes(int index, byte[] destination) {
        source.getBytes(index, destination);
        return this;
    }

    public boolean release() {
        return source.release();
    }
}
