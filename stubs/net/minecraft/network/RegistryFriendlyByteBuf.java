// Stand-in for Minecraft's RegistryFriendlyByteBuf (not the real class): a growable byte buffer read from the front.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class RegistryFriendlyByteBuf {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private int readerIndex;

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            written.write((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        written.write(value);
    }

    public int readVarInt() {
        byte[] bytes = written.toByteArray();
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (readerIndex >= bytes.length || shift > 28) throw new IllegalStateException("Bad VarInt");
            byte b = bytes[readerIndex++];
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    public void writeByteArray(byte[] array) {
        writeVarInt(array.length);
        written.writeBytes(array);
    }

    public byte[] readByteArray() {
        int length = readVarInt();
        if (length < 0 || readerIndex + length > written.size()) throw new IllegalStateException("Byte array longer than the buffer");
        byte[] out = Arrays.copyOfRange(written.toByteArray(), readerIndex, readerIndex + length);
        readerIndex += length;
        return out;
    }

    /**
     * No length limit in this stub, unlike Minecraft, whose writeUtf and readUtf reject strings
     * over 32767 characters.
     */
    public void writeUtf(String s) { writeByteArray(s.getBytes(StandardCharsets.UTF_8)); }
    public String readUtf() { return new String(readByteArray(), StandardCharsets.UTF_8); }
}
