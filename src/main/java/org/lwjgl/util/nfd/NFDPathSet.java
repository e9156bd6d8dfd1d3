/*
 * Maps a native two-field struct, a pointer to path strings plus a count, so Java can hand a
 * zeroed block to the bridge to fill. The static block computes the layout once, and create lets
 * Struct wrap further addresses. calloc gives a heap instance that the caller releases with free,
 * after its paths have been released.
 */
package org.lwjgl.util.nfd;

import java.nio.ByteBuffer;

import org.jspecify.annotations.Nullable;
import org.lwjgl.system.NativeResource;
import org.lwjgl.system.NativeType;
import org.lwjgl.system.Struct;

import static org.lwjgl.system.MemoryUtil.nmemCallocChecked;

/**
 * A set of paths that the bridge fills in place, for
 * {@link NativeFileDialog#NFD_OpenDialogMultiple(CharSequence, CharSequence, NFDPathSet)}. Its
 * contents are read and released through NativeFileDialog's NFD_PathSet_* calls; the struct's own
 * memory is the caller's to free.
 *
 * <pre><code>
 * struct nfdpathset_t {
 *     nfdnchar_t ** paths;
 *     size_t count;
 * }</code></pre>
 */
@NativeType("struct nfdpathset_t")
public class NFDPathSet extends Struct<NFDPathSet> implements NativeResource {

    public static final int SIZEOF;

    public static final int ALIGNOF;

    static {
        // Both members are pointer-sized because count is a size_t, so on a 64-bit JVM SIZEOF is
        // 16 and ALIGNOF is 8.
        Layout layout = __struct(
            __member(POINTER_SIZE),
            __member(POINTER_SIZE)
        );

        SIZEOF = layout.getSize();
        ALIGNOF = layout.getAlignment();
    }

    protected NFDPathSet(long address, @Nullable ByteBuffer container) {
        super(address, container);
    }

    @Override
    protected NFDPathSet create(long address, @Nullable ByteBuffer container) {
        return new NFDPathSet(address, container);
    }

    @Override
    public int sizeof() { return SIZEOF; }

    /** Returns a new {@code NFDPathSet} instance allocated with {@link org.lwjgl.system.MemoryUtil#memCalloc memCalloc}. The instance must be explicitly freed. */
    public static NFDPathSet calloc() {
        // Zeroed memory starts with a null paths pointer and a count of 0. The null container
        // means no Java buffer owns the block, so it is released by calling free.
        return new NFDPathSet(nmemCallocChecked(1, SIZEOF), null);
    }
}
