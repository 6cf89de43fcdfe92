// Stand-in for net.minecraft.network.FriendlyByteBuf (Minecraft 1.20.1): packet buffer over a Netty ByteBuf (VarInts, UTF-8 strings, ids, UUIDs, positions, collections).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/**
 * Wraps a Netty ByteBuf and does not extend it, unlike Minecraft's FriendlyByteBuf, which is a
 * ByteBuf itself, so only the methods declared here reach the buffer.
 */
public class FriendlyByteBuf {
    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readableBytes() {
        return source.readableBytes();
    }

    public FriendlyByteBuf writeBoolean(boolean v) {
        source.writeBoolean(v);
        return this;
    }

    public FriendlyByteBuf writeByte(int v) {
        source.writeByte(v);
        return this;
    }

    public FriendlyByteBuf writeInt(int v) {
        source.writeInt(v);
        return this;
    }

    public FriendlyByteBuf writeFloat(float v) {
        source.writeFloat(v);
        return this;
    }

    public FriendlyByteBuf writeDouble(double v) {
        source.writeDouble(v);
        return this;
    }

    public boolean readBoolean() {
        return source.readBoolean();
    }

    public byte readByte() {
        return source.readByte();
    }

    public short readShort() {
        return source.readShort();
    }

    public int readInt() {
        return source.readInt();
    }

    public long readLong() {
        return source.readLong();
    }

    public float readFloat() {
        return source.readFloat();
    }

    public double readDouble() {
        return source.readDouble();
    }

    public FriendlyByteBuf readBytes(byte[] dst) {
        source.readBytes(dst);
        return this;
    }

    /** writeVarInt */
    public FriendlyByteBuf m_130130_(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
        return this;
    }

    /** readVarInt */
    public int m_130242_() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = source.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            if (shift > 35) throw new IllegalStateException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    /** writeByteArray */
    public FriendlyByteBuf m_130087_(byte[] bytes) {
        m_130130_(bytes.length);
        source.writeBytes(bytes);
        return this;
    }

    /** readByteArray */
    public byte[] m_130052_() {
        int n = m_130242_();
        // A bad length throws IllegalStateException here, where Minecraft throws Netty's
        // DecoderException; readLongArray and readUtf below differ the same way.
        if (n < 0 || n > source.readableBytes()) throw new IllegalStateException("ByteArray with size " + n + " is bigger than allowed " + source.readableBytes());
        byte[] bytes = new byte[n];
        source.readBytes(bytes);
        return bytes;
    }

    /** writeLongArray */
    public FriendlyByteBuf m_130091_(long[] array) {
        m_130130_(array.length);
        for (long l : array) source.writeLong(l);
        return this;
    }

    /** readLongArray */
    public long[] m_178381_() {
        int n = m_130242_();
        if (n < 0 || n > source.readableBytes() / 8) throw new IllegalStateException("LongArray with size " + n + " is bigger than allowed " + source.readableBytes() / 8);
        long[] array = new long[n];
        for (int i = 0; i < n; i++) array[i] = source.readLong();
        return array;
    }

    /** writeUtf (max 32767 chars) */
    public FriendlyByteBuf m_130070_(String s) {
        return m_130072_(s, 32767);
    }

    /** writeUtf(String, maxLength) */
    public FriendlyByteBuf m_130072_(String s, int maxLength) {
        // An oversized string throws IllegalStateException here, where Minecraft throws Netty's
        // EncoderException.
        if (s.length() > maxLength) throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        return m_130087_(bytes);
    }

    /** readUtf (max 32767 chars) */
    public String m_130277_() {
        return m_130136_(32767);
    }

    /** readUtf(maxLength) */
    public String m_130136_(int maxLength) {
        int n = m_130242_();
        if (n > maxLength * 3) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + n + " > " + maxLength * 3 + ")");
        if (n < 0 || n > source.readableBytes()) throw new IllegalStateException("The received encoded string buffer length is invalid: " + n);
        byte[] bytes = new byte[n];
        source.readBytes(bytes);
        String s = new String(bytes, StandardCharsets.UTF_8);
        if (s.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxLength + ")");
        return s;
    }

    /** writeResourceLocation */
    public FriendlyByteBuf m_130085_(ResourceLocation id) {
        return m_130070_(id.toString());
    }

    /** readResourceLocation */
    public ResourceLocation m_130281_() {
        return ResourceLocation.parse(m_130136_(32767));
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID id) {
        source.writeLong(id.getMostSignificantBits());
        source.writeLong(id.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(source.readLong(), source.readLong());
    }

    /** writeBlockPos: packed long (x 26 bits, z 26 bits, y 12 bits) as BlockPos.asLong */
    public FriendlyByteBuf m_130064_(BlockPos pos) {
        long packed = ((long) (pos.m_123341_() & 0x3FFFFFF) << 38) | ((long) (pos.m_123343_() & 0x3FFFFFF) << 12) | (pos.m_123342_() & 0xFFF);
        source.writeLong(packed);
        return this;
    }

    /** readBlockPos */
    public BlockPos m_130135_() {
        long l = source.readLong();
        return new BlockPos((int) (l >> 38), (int) (l << 52 >> 52), (int) (l << 26 >> 38));
    }

    /** writeCollection */
    public <T> void m_236828_(Collection<T> collection, Writer<T> writer) {
        m_130130_(collection.size());
        for (T t : collection) writer.accept(this, t);
    }

    /** readList */
    public <T> List<T> m_236845_(Reader<T> reader) {
        int n = m_130242_();
        List<T> list = new ArrayList<>(Math.min(n, 65536));
        for (int i = 0; i < n; i++) list.add(reader.apply(this));
        return list;
    }

    @FunctionalInterface
    public interface Writer<T> extends BiConsumer<FriendlyByteBuf, T> {}

    @FunctionalInterface
    public interface Reader<T> extends Function<FriendlyByteBuf, T> {}
}
