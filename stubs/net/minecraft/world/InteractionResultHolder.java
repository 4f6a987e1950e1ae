// Stand-in for Minecraft's InteractionResultHolder (not the real class): whether a use was consumed, and its object.
package net.minecraft.world;

public final class InteractionResultHolder<T> {
    private final boolean consumed;
    private final T object;

    private InteractionResultHolder(boolean consumed, T object) {
        this.consumed = consumed;
        this.object = object;
    }

    public static <T> InteractionResultHolder<T> success(T object) { return new InteractionResultHolder<>(true, object); }
    public static <T> InteractionResultHolder<T> pass(T object) { return new InteractionResultHolder<>(false, object); }
}
