/*
 * Provides the Native File Dialog static API, but every dialog and path-set request goes through
 * private native bridge methods that take Java strings instead of native pointers. The public
 * overloads accept filters as ByteBuffer, CharSequence, NFDFilterItem.Buffer or an args struct,
 * and turn them into a String array of filter specs plus a nullable default path and name. Private
 * helpers then check the output buffer, call the bridge and, on success, write the returned native
 * address into slot 0 of the caller's PointerBuffer. Failures found on the Java side are recorded
 * in one static lastError string, which NFD_GetError reads and NFD_ClearError resets. The bridge
 * library is loaded once in the static initializer, and every native call depends on that load
 * having succeeded.
 */
package org.lwjgl.util.nfd;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

import org.jspecify.annotations.Nullable;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.NativeType;

import static org.lwjgl.system.MemoryUtil.NULL;
import static org.lwjgl.system.MemoryUtil.memUTF8;

/**
 * JNI API for the Native File Dialog library.
 *
 * <p>The dialog operations are forwarded to a bridge library that is loaded through
 * {@link System#loadLibrary(String)}.</p>
 */
public class NativeFileDialog {

    /**
     * Result codes returned by the dialog and path-set wrappers. NFD_OKAY means a path or handle
     * was written out. NFD_CANCEL means nothing was chosen or an enumeration ended. NFD_ERROR is
     * what fail returns after recording a message.
     */
    public static final int
        NFD_ERROR = 0,
        NFD_OKAY = 1,
        NFD_CANCEL = 2,
        NFD_WINDOW_HANDLE_TYPE_UNSET = 0,
        NFD_WINDOW_HANDLE_TYPE_WINDOWS = 1,
        NFD_WINDOW_HANDLE_TYPE_COCOA = 2,
        NFD_WINDOW_HANDLE_TYPE_X11 = 3;

    /**
     * Single static slot shared by every call. Only fail sets it and only NFD_ClearError resets
     * it, so a message stays visible until explicitly cleared, even after later successful calls.
     */
    private static String lastError;

    static {
        // Catching Throwable keeps class initialization from failing, so the constants and
        // Java-side helpers stay usable. If loading fails, the first native method call throws
        // UnsatisfiedLinkError instead.
        try {
            System.loadLibrary("pojavexec");
        } catch (Throwable t) {
            System.err.println("[NativeFileDialog] Failed to load the launcher bridge library: " + t);
        }
    }

    /** Disallow creating of this class. */
    protected NativeFileDialog() {
        // The constructor is protected, so subclasses can compile, but any subclass constructor
        // reaches this throw. The class is therefore only used statically.
        throw new UnsupportedOperationException();
    }

    /**
     * Returns NFD_OKAY unconditionally, even if the bridge library failed to load, so a successful
     * init does not prove dialogs will work.
     */
    public static int NFD_Init() {
        // Nothing to initialize; always succeeds.
        return NFD_OKAY;
    }

    public static void NFD_Quit() {
        // Nothing to release.
    }

    /**
     * A null buffer is ignored. Otherwise the buffer object itself, not its address, is handed to
     * the bridge to release.
     */
    public static void NFD_FreePath(@Nullable ByteBuffer filePath) {
        if (filePath != null)
            bridgeNFDFreeBuffer(filePath);
    }

    /**
     * Address 0 (NULL) is ignored, so passing an unset PointerBuffer slot is harmless.
     */
    public static void NFD_FreePath(@NativeType("void * const") long filePath) {
        if (filePath != NULL)
            bridgeNFDFree(filePath);
    }

    public static void NFD_Free(@Nullable ByteBuffer filePath) {
        NFD_FreePath(filePath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_OpenDialog(@Nullable @NativeType("nfdnchar_t const *") ByteBuffer filterList, @Nullable @NativeType("nfdnchar_t const *") ByteBuffer defaultPath, @NativeType("nfdnchar_t **") PointerBuffer outPath) {
        // The legacy filter string is read as NUL-terminated UTF-8 and then split on ';' or ','.
        // For example "png,jpg;gif" becomes {"png","jpg","gif"}.
        return openSingle(splitFilter(bufferToString(filterList)), bufferToString(defaultPath), outPath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_OpenDialog(@Nullable @NativeType("nfdnchar_t const *") CharSequence filterList, @Nullable @NativeType("nfdnchar_t const *") CharSequence defaultPath, @NativeType("nfdnchar_t **") PointerBuffer outPath) {
        return openSingle(splitFilter(toString(filterList)), toString(defaultPath), outPath);
    }

    /**
     * Each NFDFilterItem from the buffer's position to its limit contributes one spec via
     * specString.
     */
    @NativeType("nfdresult_t")
    public static int NFD_OpenDialog(@NativeType("nfdnchar_t **") PointerBuffer outPath, NFDFilterItem.@Nullable Buffer filterList, @Nullable @NativeType("nfdnchar_t const *") ByteBuffer defaultPath) {
        return openSingle(filterSpecs(filterList), bufferToString(defaultPath), outPath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_OpenDialog(@NativeType("nfdnchar_t **") PointerBuffer outPath, NFDFilterItem.@Nullable Buffer filterList, @Nullable @NativeType("nfdnchar_t const *") CharSequence defaultPath) {
        return openSingle(filterSpecs(filterList), toString(defaultPath), outPath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_OpenDialog_With(@NativeType("nfdnchar_t **") PointerBuffer outPath, NFDOpenDialogArgs args) {
        // Null args fall back to no filters and no default path, unlike the other _With variants,
        // which reject null args with NFD_ERROR. A null outPath is still rejected inside
        // openSingle.
        if (args == null)
            return openSingle(new String[0], null, outPath);
        return openSingle(filterSpecs(args.filterList(), args.filterCount()), args.defaultPathString(), outPath);
    }

    /**
     * Shared by the single-file open overloads. The bridge reports the chosen path through a
     * one-element array, and only NFD_OKAY copies it into outPath. NFD_CANCEL leaves both outPath
     * and lastError untouched. Whatever code the bridge returns is passed back unchanged.
     */
    private static int openSingle(@Nullable String[] specs, @Nullable String defaultPath, @Nullable PointerBuffer outPath) {
        if (outPath == null)
            return fail("No output path buffer");

        // Acts as a native out-parameter, since a Java long cannot be passed by reference.
        long[] outAddress = new long[1];
        int result = bridgeNFDOpen(specs, defaultPath, outAddress);
        // put(0, ...) is an absolute write, so the PointerBuffer's position does not move.
        if (result == NFD_OKAY)
            outPath.put(0, outAddress[0]);
        else if (result == NFD_ERROR)
            fail("File picker unavailable");
        return result;
    }

    @NativeType("nfdresult_t")
    public static int NFD_OpenDialogMultiple(@Nullable @NativeType("nfdnchar_t const *") ByteBuffer filterList, @Nullable @NativeType("nfdnchar_t const *") ByteBuffer defaultPath, NFDPathSet pathSet) {
        // This form fills an existing path set at pathSet.address() and returns the bridge's code
        // directly. A failure reported by the bridge therefore does not set lastError.
        if (pathSet == null)
            return fail("No path set");
        return bridgeNFDOpenMultipleToSet(pathSet.address(), splitFilter(bufferToString(filterList)), bufferToString(defaultPath));
    }

    @NativeType("nfdresult_t")
    public static int NFD_OpenDialogMultiple(@Nullable @NativeType("nfdnchar_t const *") CharSequence filterList, @Nullable @NativeType("nfdnchar_t const *") CharSequence defaultPath, NFDPathSet pathSet) {
        if (pathSet == null)
            return fail("No path set");
        return bridgeNFDOpenMultipleToSet(pathSet.address(), splitFilter(toString(filterList)), toString(defaultPath));
    }

    @NativeType("nfdresult_t")
    public static int NFD_OpenDialogMultiple(@NativeType("nfdpathset_t *") PointerBuffer outPath, NFDFilterItem.@Nullable Buffer filterList, @Nullable @NativeType("nfdnchar_t const *") ByteBuffer defaultPath) {
        return openMultiple(filterSpecs(filterList), bufferToString(defaultPath), outPath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_OpenDialogMultiple(@NativeType("nfdpathset_t *") PointerBuffer outPath, NFDFilterItem.@Nullable Buffer filterList, @Nullable @NativeType("nfdnchar_t const *") CharSequence defaultPath) {
        return openMultiple(filterSpecs(filterList), toString(defaultPath), outPath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_OpenDialogMultiple_With(@NativeType("nfdpathset_t *") PointerBuffer outPath, NFDOpenDialogArgs args) {
        // Both arguments are required. An invalid call returns NFD_ERROR before any dialog is
        // shown.
        if (args == null || outPath == null)
            return fail("Invalid dialog arguments");
        return openMultiple(filterSpecs(args.filterList(), args.filterCount()), args.defaultPathString(), outPath);
    }

    /**
     * The bridge returns a path-set handle rather than a status. A handle of 0 is mapped to
     * NFD_CANCEL, so a dismissed dialog and a bridge that produced nothing look the same, and
     * lastError is not touched.
     */
    private static int openMultiple(@Nullable String[] specs, @Nullable String defaultPath, @Nullable PointerBuffer outPath) {
        if (outPath == null)
            return fail("No output path buffer");

        long handle = bridgeNFDOpenMultiple(specs, defaultPath);
        if (handle == NULL)
            return NFD_CANCEL;

        // On success the raw handle is stored in slot 0. It can later be passed to the long-based
        // NFD_PathSet_* methods.
        outPath.put(0, handle);
        return NFD_OKAY;
    }

    @NativeType("nfdresult_t")
    public static int NFD_SaveDialog(@Nullable @NativeType("nfdnchar_t const *") ByteBuffer filterList, @Nullable @NativeType("nfdnchar_t const *") ByteBuffer defaultPath, @NativeType("nfdnchar_t **") PointerBuffer outPath) {
        // The legacy save signature has no default-name parameter, so null is forwarded for it.
        return saveSingle(splitFilter(bufferToString(filterList)), bufferToString(defaultPath), null, outPath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_SaveDialog(@Nullable @NativeType("nfdnchar_t const *") CharSequence filterList, @Nullable @NativeType("nfdnchar_t const *") CharSequence defaultPath, @NativeType("nfdnchar_t **") PointerBuffer outPath) {
        return saveSingle(splitFilter(toString(filterList)), toString(defaultPath), null, outPath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_SaveDialog(@NativeType("nfdnchar_t **") PointerBuffer outPath, NFDFilterItem.@Nullable Buffer filterList, @Nullable @NativeType("nfdnchar_t const *") ByteBuffer defaultPath, @Nullable @NativeType("nfdnchar_t const *") ByteBuffer defaultName) {
        return saveSingle(filterSpecs(filterList), bufferToString(defaultPath), bufferToString(defaultName), outPath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_SaveDialog(@NativeType("nfdnchar_t **") PointerBuffer outPath, NFDFilterItem.@Nullable Buffer filterList, @Nullable @NativeType("nfdnchar_t const *") CharSequence defaultPath, @Nullable @NativeType("nfdnchar_t const *") CharSequence defaultName) {
        return saveSingle(filterSpecs(filterList), toString(defaultPath), toString(defaultName), outPath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_SaveDialog_With(@NativeType("nfdnchar_t **") PointerBuffer outPath, NFDSaveDialogArgs args) {
        // Unlike NFD_OpenDialog_With, null args here return NFD_ERROR instead of falling back to
        // defaults.
        if (args == null || outPath == null)
            return fail("Invalid dialog arguments");
        return saveSingle(filterSpecs(args.filterList(), args.filterCount()), args.defaultPathString(), args.defaultNameString(), outPath);
    }

    /**
     * Follows the same out-array pattern as openSingle, with the extra default file name forwarded
     * to the bridge.
     */
    private static int saveSingle(@Nullable String[] specs, @Nullable String defaultPath, @Nullable String defaultName, @Nullable PointerBuffer outPath) {
        if (outPath == null)
            return fail("No output path buffer");

        long[] outAddress = new long[1];
        int result = bridgeNFDSave(specs, defaultPath, defaultName, outAddress);
        if (result == NFD_OKAY)
            outPath.put(0, outAddress[0]);
        else if (result == NFD_ERROR)
            fail("File picker unavailable");
        return result;
    }

    @NativeType("nfdresult_t")
    public static int NFD_PickFolder(@Nullable @NativeType("nfdnchar_t const *") ByteBuffer defaultPath, @NativeType("nfdnchar_t **") PointerBuffer outPath) {
        return pickFolder(bufferToString(defaultPath), outPath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_PickFolder(@Nullable @NativeType("nfdnchar_t const *") CharSequence defaultPath, @NativeType("nfdnchar_t **") PointerBuffer outPath) {
        return pickFolder(toString(defaultPath), outPath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_PickFolder(@NativeType("nfdnchar_t **") PointerBuffer outPath, @Nullable @NativeType("nfdnchar_t const *") ByteBuffer defaultPath) {
        return pickFolder(bufferToString(defaultPath), outPath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_PickFolder(@NativeType("nfdnchar_t **") PointerBuffer outPath, @Nullable @NativeType("nfdnchar_t const *") CharSequence defaultPath) {
        return pickFolder(toString(defaultPath), outPath);
    }

    /**
     * The args struct supplies only a default path. Folder pickers take no filters.
     */
    @NativeType("nfdresult_t")
    public static int NFD_PickFolder_With(@NativeType("nfdnchar_t **") PointerBuffer outPath, NFDPickFolderArgs args) {
        if (args == null || outPath == null)
            return fail("Invalid dialog arguments");
        return pickFolder(args.defaultPathString(), outPath);
    }

    /**
     * The bridge writes the chosen folder address into the array. Only NFD_OKAY copies it out, and
     * NFD_ERROR also records a message in lastError.
     */
    private static int pickFolder(@Nullable String defaultPath, @Nullable PointerBuffer outPath) {
        if (outPath == null)
            return fail("No output path buffer");

        long[] outAddress = new long[1];
        int result = bridgeNFDPickFolder(defaultPath, outAddress);
        if (result == NFD_OKAY)
            outPath.put(0, outAddress[0]);
        else if (result == NFD_ERROR)
            fail("File picker unavailable");
        return result;
    }

    @NativeType("nfdresult_t")
    public static int NFD_PickFolderMultiple(@NativeType("nfdpathset_t *") PointerBuffer outPath, @Nullable @NativeType("nfdnchar_t const *") ByteBuffer defaultPath) {
        return pickFolderMultiple(bufferToString(defaultPath), outPath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_PickFolderMultiple(@NativeType("nfdpathset_t *") PointerBuffer outPath, @Nullable @NativeType("nfdnchar_t const *") CharSequence defaultPath) {
        return pickFolderMultiple(toString(defaultPath), outPath);
    }

    @NativeType("nfdresult_t")
    public static int NFD_PickFolderMultiple_With(@NativeType("nfdpathset_t *") PointerBuffer outPath, NFDPickFolderArgs args) {
        if (args == null || outPath == null)
            return fail("Invalid dialog arguments");
        return pickFolderMultiple(args.defaultPathString(), outPath);
    }

    /**
     * Like openMultiple, a 0 handle from the bridge becomes NFD_CANCEL rather than an error.
     */
    private static int pickFolderMultiple(@Nullable String defaultPath, @Nullable PointerBuffer outPath) {
        if (outPath == null)
            return fail("No output path buffer");

        long handle = bridgeNFDPickFolderMultiple(defaultPath);
        if (handle == NULL)
            return NFD_CANCEL;

        outPath.put(0, handle);
        return NFD_OKAY;
    }

    /**
     * Returns only the Java-side message set by fail. The native nNFD_GetError is not consulted.
     */
    @Nullable
    public static String NFD_GetError() {
        return lastError;
    }

    /**
     * Clears both the Java field and the bridge's own error state. This last step needs the native
     * library to be loaded.
     */
    public static void NFD_ClearError() {
        lastError = null;
        bridgeNFDClearError();
    }

    /**
     * Returns NFD_ERROR so callers can record a message and exit in one statement with return
     * fail(...).
     */
    private static int fail(@Nullable String message) {
        lastError = message;
        return NFD_ERROR;
    }

    /**
     * A null set counts as 0 paths. Otherwise the count comes from the raw native entry point
     * using the struct's address.
     */
    public static long NFD_PathSet_GetCount(@Nullable NFDPathSet pathSet) {
        if (pathSet == null)
            return 0L;
        return nNFD_PathSet_GetCount(pathSet.address());
    }

    /**
     * The native call yields the address of a NUL-terminated UTF-8 path, which memUTF8 copies into
     * a Java String. A null set or a 0 address gives null. The index is not range-checked here.
     */
    @Nullable
    public static String NFD_PathSet_GetPath(@Nullable NFDPathSet pathSet, long index) {
        if (pathSet == null)
            return null;

        long address = nNFD_PathSet_GetPath(pathSet.address(), index);
        return address == NULL ? null : memUTF8(address);
    }

    public static void NFD_PathSet_Free(@Nullable NFDPathSet pathSet) {
        if (pathSet != null)
            nNFD_PathSet_Free(pathSet.address());
    }

    // --- [ NFD_PathSet_GetCount - nfdpathsetsize_t ] ---

    @NativeType("nfdresult_t")
    public static int NFD_PathSet_GetCount(@NativeType("nfdpathset_t const *") long pathSet, @NativeType("nfdpathsetsize_t *") IntBuffer count) {
        // The count must have at least one free slot. The result is written at the current
        // position with an absolute put, so the IntBuffer's position is not advanced.
        if (count == null || count.remaining() < 1)
            return fail("No count output");

        int result = bridgeNFDPathSetGetCount(pathSet);
        // A negative count from the bridge signals an invalid set and becomes NFD_ERROR.
        if (result < 0)
            return fail("Invalid path set");

        count.put(count.position(), result);
        return NFD_OKAY;
    }

    /**
     * Array form of the call above. The count goes into element 0, and an empty or null array is
     * rejected.
     */
    public static int NFD_PathSet_GetCount(@NativeType("nfdpathset_t const *") long pathSet, @NativeType("nfdpathsetsize_t *") int[] count) {
        if (count == null || count.length < 1)
            return fail("No count output");

        int result = bridgeNFDPathSetGetCount(pathSet);
        if (result < 0)
            return fail("Invalid path set");

        count[0] = result;
        return NFD_OKAY;
    }

    @NativeType("nfdresult_t")
    public static int NFD_PathSet_GetPath(@NativeType("nfdpathset_t const *") long pathSet, @NativeType("nfdpathsetsize_t") int index, @NativeType("nfdnchar_t **") PointerBuffer outPath) {
        // Here a 0 address from the bridge means a bad index and is reported as NFD_ERROR. This
        // differs from EnumNext, where 0 means the enumeration has ended.
        if (outPath == null)
            return fail("No output path buffer");

        long address = bridgeNFDPathSetGetPath(pathSet, index);
        if (address == NULL)
            return fail("Invalid path set index");

        outPath.put(0, address);
        return NFD_OKAY;
    }

    public static void NFD_PathSet_FreePath(@Nullable ByteBuffer filePath) {
        NFD_FreePath(filePath);
    }

    public static void NFD_PathSet_FreePath(@NativeType("void * const") long filePath) {
        NFD_FreePath(filePath);
    }

    /**
     * A Java CharSequence owns no native memory, so there is nothing to release.
     */
    public static void NFD_PathSet_FreePath(@NativeType("nfdnchar_t const *") CharSequence filePath) {
        // no-op
    }

    /**
     * The enumerator struct's address is passed to the bridge to be initialised, and the bridge's
     * code is returned unchanged.
     */
    @NativeType("nfdresult_t")
    public static int NFD_PathSet_GetEnum(@NativeType("nfdpathset_t const *") long pathSet, NFDPathSetEnum enumerator) {
        if (enumerator == null)
            return fail("No enumerator");
        return bridgeNFDPathSetGetEnum(pathSet, enumerator.address());
    }

    public static void NFD_PathSet_FreeEnum(@Nullable NFDPathSetEnum enumerator) {
        if (enumerator != null)
            bridgeNFDPathSetFreeEnum(enumerator.address());
    }

    /**
     * Callers can loop until the result is not NFD_OKAY. When the bridge returns 0 the enumeration
     * is finished, NFD_CANCEL is returned and outPath keeps its previous value.
     */
    @NativeType("nfdresult_t")
    public static int NFD_PathSet_EnumNext(@NativeType("nfdpathsetenum_t *") NFDPathSetEnum enumerator, @NativeType("nfdnchar_t **") PointerBuffer outPath) {
        if (enumerator == null || outPath == null)
            return fail("Invalid enumerator");

        long address = bridgeNFDPathSetEnumNext(enumerator.address());
        if (address == NULL)
            return NFD_CANCEL;

        outPath.put(0, address);
        return NFD_OKAY;
    }

    /**
     * The handle is passed straight to the native free without a 0 check, unlike the NFDPathSet
     * overload.
     */
    public static void NFD_PathSet_Free(@NativeType("void * const") long pathSet) {
        nNFD_PathSet_Free(pathSet);
    }

    // --- [ Native methods ] ---

    public static native int nNFD_OpenDialog(@NativeType("nfdnchar_t const *") long filterList, @NativeType("nfdnchar_t const *") long defaultPath, @NativeType("nfdnchar_t **") long outPath);

    /**
     * These natives take raw native addresses in place of buffers and structs. Having no Java
     * body, they do none of the null checks or string conversions the public wrappers do.
     */
    public static native int nNFD_OpenDialogMultiple(@NativeType("nfdnchar_t const *") long filterList, @NativeType("nfdnchar_t const *") long defaultPath, @NativeType("nfdpathset_t *") long outPath);

    public static native int nNFD_SaveDialog(@NativeType("nfdnchar_t const *") long filterList, @NativeType("nfdnchar_t const *") long defaultPath, @NativeType("nfdnchar_t **") long outPath);

    public static native int nNFD_PickFolder(@NativeType("nfdnchar_t const *") long defaultPath, @NativeType("nfdnchar_t **") long outPath);

    public static native long nNFD_GetError();

    /**
     * Called by NFD_PathSet_GetCount(NFDPathSet). It returns the count as a long rather than
     * through an out-parameter.
     */
    public static native long nNFD_PathSet_GetCount(@NativeType("nfdpathset_t const *") long pathSet);

    /**
     * Called by NFD_PathSet_GetPath(NFDPathSet, long), which treats a 0 result as "no path".
     */
    public static native long nNFD_PathSet_GetPath(@NativeType("nfdpathset_t const *") long pathSet, @NativeType("nfdpathsetsize_t") long index);

    public static native void nNFD_PathSet_Free(@NativeType("void * const") long pathSet);

    public static native void nNFD_Free(@NativeType("void * const") long filePath);

    // --- [ NFD_FreePath - void * const ] ---

    public static native void nNFD_FreePath(@NativeType("void * const") long filePath);

    public static native int nNFD_OpenDialog(@NativeType("nfdnchar_t **") long outPath, @NativeType("nfdnfilteritem_t const *") long filterList, @NativeType("nfdfiltersize_t") int filterCount, @NativeType("nfdnchar_t const *") long defaultPath);

    public static native int nNFD_OpenDialog_With(@NativeType("nfdnchar_t **") long outPath, @NativeType("nfdopendialogargs_t *") long args);

    public static native int nNFD_OpenDialogMultiple(@NativeType("nfdpathset_t *") long outPath, @NativeType("nfdnfilteritem_t const *") long filterList, @NativeType("nfdfiltersize_t") int filterCount, @NativeType("nfdnchar_t const *") long defaultPath);

    public static native int nNFD_OpenDialogMultiple_With(@NativeType("nfdpathset_t *") long outPath, @NativeType("nfdopendialogmultipleargs_t *") long args);

    public static native int nNFD_SaveDialog(@NativeType("nfdnchar_t **") long outPath, @NativeType("nfdnfilteritem_t const *") long filterList, @NativeType("nfdfiltersize_t") int filterCount, @NativeType("nfdnchar_t const *") long defaultPath, @NativeType("nfdnchar_t const *") long defaultName);

    public static native int nNFD_SaveDialog_With(@NativeType("nfdnchar_t **") long outPath, @NativeType("nfdsavedialogargs_t *") long args);

    public static native int nNFD_PickFolder_With(@NativeType("nfdnchar_t **") long outPath, @NativeType("nfdpickfolderargs_t *") long args);

    public static native int nNFD_PickFolderMultiple(@NativeType("nfdpathset_t *") long outPath, @NativeType("nfdnchar_t const *") long defaultPath);

    public static native int nNFD_PickFolderMultiple_With(@NativeType("nfdpathset_t *") long outPath, @NativeType("nfdpickfolderargs_t *") long args);

    public static native void nNFD_ClearError();

    public static native int nNFD_PathSet_GetCount(@NativeType("nfdpathset_t const *") long pathSet, @NativeType("nfdpathsetsize_t *") long count);

    public static native int nNFD_PathSet_GetCount(@NativeType("nfdpathset_t const *") long pathSet, @NativeType("nfdpathsetsize_t *") int[] count);

    public static native int nNFD_PathSet_GetPath(@NativeType("nfdpathset_t const *") long pathSet, @NativeType("nfdpathsetsize_t") int index, @NativeType("nfdnchar_t **") long outPath);

    public static native void nNFD_PathSet_FreePath(@NativeType("void * const") long filePath);

    // --- [ NFD_PathSet_GetEnum / NFD_FreeEnum / NFD_EnumNext ] ---

    public static native int nNFD_PathSet_GetEnum(@NativeType("nfdpathset_t const *") long pathSet, long enumerator);

    public static native void nNFD_PathSet_FreeEnum(long enumerator);

    public static native int nNFD_PathSet_EnumNext(long enumerator, @NativeType("nfdnchar_t **") long outPath);

    // --- [ Launcher bridge ] ---

    private static native int bridgeNFDOpen(@Nullable String[] specs, @Nullable String defaultPath, @NativeType("nfdnchar_t **") long[] outPath);

    /**
     * Like bridgeNFDOpen, returns a result code and reports the chosen path address in outPath[0],
     * which the helpers read only on NFD_OKAY.
     */
    private static native int bridgeNFDSave(@Nullable String[] specs, @Nullable String defaultPath, @Nullable String defaultName, @NativeType("nfdnchar_t **") long[] outPath);

    private static native int bridgeNFDPickFolder(@Nullable String defaultPath, @NativeType("nfdnchar_t **") long[] outPath);

    /**
     * Returns a path-set handle directly. openMultiple treats 0 as cancellation.
     */
    private static native long bridgeNFDOpenMultiple(@Nullable String[] specs, @Nullable String defaultPath);

    /**
     * Fills the caller's existing path set rather than creating one, and returns a result code.
     */
    private static native int bridgeNFDOpenMultipleToSet(@NativeType("nfdpathset_t *") long pathSet, @Nullable String[] specs, @Nullable String defaultPath);

    private static native long bridgeNFDPickFolderMultiple(@Nullable String defaultPath);

    /**
     * A negative return is read by both NFD_PathSet_GetCount overloads as an invalid set.
     */
    private static native int bridgeNFDPathSetGetCount(@NativeType("nfdpathset_t *") long pathSet);

    /**
     * Returns the address of the path at index, or 0, which NFD_PathSet_GetPath reports as an
     * invalid index.
     */
    private static native long bridgeNFDPathSetGetPath(@NativeType("nfdpathset_t *") long pathSet, int index);

    private static native int bridgeNFDPathSetGetEnum(@NativeType("nfdpathset_t *") long pathSet, long enumerator);

    private static native void bridgeNFDPathSetFreeEnum(long enumerator);

    /**
     * Returns the next path address, or 0 once the enumeration is exhausted.
     */
    private static native long bridgeNFDPathSetEnumNext(long enumerator);

    private static native void bridgeNFDFree(@NativeType("void * const") long filePath);

    /**
     * Receives the ByteBuffer object itself, so the bridge resolves the memory to free from the
     * buffer.
     */
    private static native void bridgeNFDFreeBuffer(ByteBuffer filePath);

    private static native void bridgeNFDClearError();

    @Nullable
    private static String toString(@Nullable CharSequence value) {
        // Preserves null, so an absent argument reaches the bridge as null rather than as the text
        // "null".
        return value != null ? value.toString() : null;
    }

    @Nullable
    private static String bufferToString(@Nullable ByteBuffer buffer) {
        // Null means "no value" and stays null, distinct from an empty buffer, which yields an
        // empty string.
        if (buffer == null)
            return null;

        // Read UTF-8 bytes up to the first NUL terminator or the buffer limit.
        int start = buffer.position();
        int end = start;
        // Uses absolute get, so the caller's buffer position is unchanged. For example, position 0
        // with bytes 'a','b',0 gives end 2 and the string "ab". Without a NUL, reading stops at
        // the limit.
        while (end < buffer.limit() && buffer.get(end) != 0)
            end++;

        // Copies exactly end - start bytes before decoding, so the NUL terminator is excluded.
        byte[] bytes = new byte[end - start];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = buffer.get(start + i);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String[] splitFilter(@Nullable String filterList) {
        // Returns an empty array rather than null, so the bridge always receives a non-null spec
        // array from this path.
        if (filterList == null || filterList.isEmpty())
            return new String[0];

        // The pattern splits on either ';' or ','. For example " png , jpg;;gif" gives " png ", "
        // jpg", "" and "gif". The first pass counts 3 non-blank parts, so the result is sized
        // exactly and then filled with the trimmed {"png","jpg","gif"}.
        String[] parts = filterList.split("[;,]");
        int count = 0;
        for (String part : parts) {
            if (!part.trim().isEmpty())
                count++;
        }

        String[] specs = new String[count];
        int index = 0;
        for (String part : parts) {
            String spec = part.trim();
            if (!spec.isEmpty())
                specs[index++] = spec;
        }
        return specs;
    }

    private static String[] filterSpecs(NFDFilterItem.@Nullable Buffer filterList) {
        // Uses the remaining item count, so only items from the buffer's position up to its limit
        // are included.
        return filterSpecs(filterList, filterList != null ? filterList.remaining() : 0);
    }

    private static String[] filterSpecs(NFDFilterItem.@Nullable Buffer filterList, int filterCount) {
        if (filterList == null || filterCount <= 0)
            return new String[0];

        // The requested count is clamped to what the buffer holds. For example, filterCount 5 with
        // 3 remaining yields 3 specs, and items are read at position + i without moving the
        // buffer.
        int count = Math.min(filterCount, filterList.remaining());
        String[] specs = new String[count];
        for (int i = 0; i < count; i++)
            specs[i] = filterList.get(filterList.position() + i).specString();
        return specs;
    }
}
