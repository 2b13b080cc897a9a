// Stand-in for Minecraft's InteractionResultHolder: the outcome of a use with the resulting object.
package net.minecraft.world;

public class InteractionResultHolder<T> {
    public final InteractionResult result;
    public final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    /** sidedSuccess. */
    public static <T> InteractionResultHolder<T> m_19092_(T object, boolean clientSide) {
        return new InteractionResultHolder<>(InteractionResult.m_19078_(clientSide), object);
    }
}
