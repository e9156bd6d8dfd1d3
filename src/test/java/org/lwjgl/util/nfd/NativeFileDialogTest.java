/*
 * Checks each overload of the open, save, folder and multi-select calls. Each check writes the
 * dialog's scripted reply first, then asserts the return code, the path written to the output
 * buffer and the error text. answer overwrites the reply file, so it must run before every dialog
 * call that should see a new reply. Single paths are freed with NFD_FreePath or NFD_Free.
 * Multi-select results are handles that pathsOf or the enum walk read and then release with
 * NFD_PathSet_Free.
 */
package org.lwjgl.util.nfd;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntSupplier;

import org.junit.jupiter.api.Test;
import org.lwjgl.PointerBuffer;
import org.lwjgl.system.MemoryStack;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.system.MemoryUtil.memByteBufferNT1;
import static org.lwjgl.system.MemoryUtil.memUTF8;
import static org.lwjgl.util.nfd.NativeFileDialog.*;

/** Runs against the stand-in bridge, which reads each answer from the file in DIALOG_ANSWER_FILE. */
class NativeFileDialogTest {

    /** The stand-in's next answer: a line, or no line at all for null. */
    static void answer(String line) throws IOException {
        // An empty string still writes a newline, unlike null, which leaves the file empty. The
        // tests expect the first to cancel, and for a single folder pick they expect the second to
        // fail.
        Files.writeString(Path.of(System.getenv("DIALOG_ANSWER_FILE")), line == null ? "" : line + "\n");
    }

    /** Each form, answered with the path, gives NFD_OKAY and the path in outPath. */
    static void assertEachGives(String path, PointerBuffer outPath, IntSupplier... forms) throws IOException {
        // Each form gets its own answer, and its returned path is freed before the next form
        // overwrites outPath.
        for (IntSupplier form : forms) {
            answer(path);
            assertEquals(NFD_OKAY, form.getAsInt());
            assertEquals(path, memUTF8(outPath.get(0)));
            NFD_FreePath(outPath.get(0));
        }
    }

    /** Reads a handle's paths by index, counted both ways, then frees it. */
    static List<String> pathsOf(long handle) {
        int[] count = new int[1];
        List<String> paths = new ArrayList<>();
        try (MemoryStack stack = stackPush()) {
            // The int[] overload supplies the count the loop uses. The IntBuffer overload, seeded
            // with -1, is checked only for its return code.
            assertEquals(NFD_OKAY, NFD_PathSet_GetCount(handle, count));
            assertEquals(NFD_OKAY, NFD_PathSet_GetCount(handle, stack.mallocInt(1).put(0, -1)));
            PointerBuffer path = stack.mallocPointer(1);
            for (int i = 0; i < count[0]; i++) {
                // Every path read by index is its own allocation, so it is freed with
                // NFD_PathSet_FreePath right after being copied into a Java string.
                assertEquals(NFD_OKAY, NFD_PathSet_GetPath(handle, i, path));
                paths.add(memUTF8(path.get(0)));
                NFD_PathSet_FreePath(path.get(0));
            }
        }
        NFD_PathSet_Free(handle);
        return paths;
    }

    /**
     * The two items live in the caller's stack frame, so this must be called inside a stackPush
     * block, and the buffer is valid only until that frame is popped.
     */
    static NFDFilterItem.Buffer images(MemoryStack stack) {
        NFDFilterItem.Buffer filters = NFDFilterItem.malloc(2, stack);
        filters.get(0).set(stack.UTF8("Images"), stack.UTF8("png,jpg"));
        filters.get(1).set(stack.UTF8("Text"), stack.UTF8("txt"));
        return filters;
    }

    @Test
    void opensOneFileThroughEachForm() throws IOException {
        assertEquals(NFD_OKAY, NFD_Init());
        try (MemoryStack stack = stackPush()) {
            PointerBuffer out = stack.mallocPointer(1);
            NFDOpenDialogArgs args = NFDOpenDialogArgs.calloc(stack).filterList(images(stack)).defaultPath(stack.UTF8("/home"));
            // The forms cover String and ByteBuffer filter strings, a filter-item buffer with a
            // String or ByteBuffer default path, an args struct, and null args, which is expected
            // to succeed like the rest.
            assertEachGives("/home/a.png", out,
                () -> NFD_OpenDialog("png,jpg;txt", "/home", out),
                () -> NFD_OpenDialog(stack.UTF8("png"), null, out),
                () -> NFD_OpenDialog(out, images(stack), "/home"),
                () -> NFD_OpenDialog(out, images(stack), stack.UTF8("/home")),
                () -> NFD_OpenDialog_With(out, args),
                () -> NFD_OpenDialog_With(out, null));

            answer("/home/b.png");
            assertEquals(NFD_OKAY, NFD_OpenDialog("png", null, out));
            // NFD_Free takes a ByteBuffer, so memByteBufferNT1 wraps the returned address up to
            // its terminating zero byte. This releases the path through that overload instead of
            // NFD_FreePath.
            NFD_Free(memByteBufferNT1(out.get(0)));

            // Only the filters from the buffer's position on are shown.
            answer("");
            // position(1) skips the Images item. The empty answer cancels, and the request file
            // still records the filters that were sent.
            assertEquals(NFD_CANCEL, NFD_OpenDialog(out, images(stack).position(1), "/home"));
            assertTrue(Files.readString(Path.of(System.getenv("DIALOG_REQUEST_FILE"))).contains("filters=[txt]"));
        }
        NFD_Quit();
    }

    @Test
    void savesAFileThroughEachForm() throws IOException {
        try (MemoryStack stack = stackPush()) {
            PointerBuffer out = stack.mallocPointer(1);
            NFDSaveDialogArgs args = NFDSaveDialogArgs.calloc(stack).filterList(images(stack)).defaultPath(stack.UTF8("/home")).defaultName(stack.UTF8("untitled.png"));
            // Only saving takes a default name, and one form passes null for the filter list.
            assertEachGives("/home/saved.png", out,
                () -> NFD_SaveDialog("png", "/home", out),
                () -> NFD_SaveDialog(stack.UTF8("png"), stack.UTF8("/home"), out),
                () -> NFD_SaveDialog(out, images(stack), "/home", "untitled.png"),
                () -> NFD_SaveDialog(out, null, stack.UTF8("/home"), stack.UTF8("untitled.png")),
                () -> NFD_SaveDialog_With(out, args));
        }
    }

    @Test
    void picksAFolderThroughEachForm() throws IOException {
        try (MemoryStack stack = stackPush()) {
            PointerBuffer out = stack.mallocPointer(1);
            NFDPickFolderArgs args = NFDPickFolderArgs.calloc(stack).defaultPath(stack.UTF8("/home"));
            // Folder picks take no filters, so the forms vary only the argument order and whether
            // the default path is a String or a ByteBuffer.
            assertEachGives("/home/docs", out,
                () -> NFD_PickFolder("/home", out),
                () -> NFD_PickFolder(stack.UTF8("/home"), out),
                () -> NFD_PickFolder(out, "/home"),
                () -> NFD_PickFolder(out, stack.UTF8("/home")),
                () -> NFD_PickFolder_With(out, args));
        }
    }

    @Test
    void aCancelLeavesOutPathAsItWas() throws IOException {
        try (MemoryStack stack = stackPush()) {
            // Seeding the slot with 42 shows whether a cancelled dialog wrote to outPath.
            PointerBuffer out = stack.mallocPointer(1).put(0, 42L);
            answer("");
            assertEquals(NFD_CANCEL, NFD_OpenDialog("png", null, out));
            answer("");
            // A zeroed args struct, with no filters, path or name, is accepted and still reaches
            // the cancel.
            assertEquals(NFD_CANCEL, NFD_SaveDialog_With(out, NFDSaveDialogArgs.calloc(stack)));
            assertEquals(42L, out.get(0));
        }
    }

    @Test
    void failuresSetTheirOwnMessageUntilCleared() throws IOException {
        try (MemoryStack stack = stackPush()) {
            PointerBuffer out = stack.mallocPointer(1);
            // With an empty reply file a single folder pick is expected to fail, not cancel. Its
            // message stays readable until NFD_ClearError makes NFD_GetError return null.
            answer(null);
            assertEquals(NFD_ERROR, NFD_PickFolder("/home", out));
            assertEquals("File picker unavailable", NFD_GetError());
            NFD_ClearError();
            assertNull(NFD_GetError());

            // A null outPath and null args each give NFD_ERROR with a message of their own, and
            // the second message replaces the first.
            assertEquals(NFD_ERROR, NFD_OpenDialog("png", null, null));
            assertEquals("No output path buffer", NFD_GetError());
            assertEquals(NFD_ERROR, NFD_PickFolder_With(out, null));
            assertEquals("Invalid dialog arguments", NFD_GetError());
        }
    }

    @Test
    void opensSeveralFilesIntoACallersPathSet() throws IOException {
        // The struct is allocated outside the try so that finally frees it even when an assertion
        // fails. NFD_PathSet_Free releases only the paths the dialog filled in, which lets the
        // same struct take the second dialog's result.
        NFDPathSet set = NFDPathSet.calloc();
        try (MemoryStack stack = stackPush()) {
            // Paths in one reply are separated by |, so three paths give a count of 3.
            answer("/home/a.png|/home/b.png|/home/c.png");
            assertEquals(NFD_OKAY, NFD_OpenDialogMultiple("png", "/home", set));
            assertEquals(3L, NFD_PathSet_GetCount(set));
            assertEquals(List.of("/home/a.png", "/home/b.png", "/home/c.png"), List.of(NFD_PathSet_GetPath(set, 0), NFD_PathSet_GetPath(set, 1), NFD_PathSet_GetPath(set, 2)));
            // Index 3 is one past the last, and this overload returns null rather than an error
            // code.
            assertNull(NFD_PathSet_GetPath(set, 3));
            NFD_PathSet_Free(set);

            answer("/home/d.png|/home/e.png");
            assertEquals(NFD_OKAY, NFD_OpenDialogMultiple(stack.UTF8("png"), null, set));
            assertEquals("/home/e.png", NFD_PathSet_GetPath(set, 1));
            NFD_PathSet_Free(set);
        } finally {
            set.free();
        }
    }

    @Test
    void opensSeveralFilesIntoAHandle() throws IOException {
        try (MemoryStack stack = stackPush()) {
            PointerBuffer out = stack.mallocPointer(1);
            NFDOpenDialogArgs args = NFDOpenDialogArgs.calloc(stack).filterList(images(stack));
            // Each form writes a fresh handle into out. pathsOf reads and frees that handle, so
            // the next form starts with nothing left to release.
            List<IntSupplier> forms = List.of(
                () -> NFD_OpenDialogMultiple(out, images(stack), "/home"),
                () -> NFD_OpenDialogMultiple(out, null, stack.UTF8("/home")),
                () -> NFD_OpenDialogMultiple_With(out, args));
            for (IntSupplier form : forms) {
                answer("/home/a.png|/home/b.png");
                assertEquals(NFD_OKAY, form.getAsInt());
                assertEquals(List.of("/home/a.png", "/home/b.png"), pathsOf(out.get(0)));
            }
        }
    }

    @Test
    void picksSeveralFolders() throws IOException {
        try (MemoryStack stack = stackPush()) {
            PointerBuffer out = stack.mallocPointer(1);
            // The zeroed args struct means the third form runs with no default path.
            NFDPickFolderArgs args = NFDPickFolderArgs.calloc(stack);
            List<IntSupplier> forms = List.of(
                () -> NFD_PickFolderMultiple(out, "/home"),
                () -> NFD_PickFolderMultiple(out, stack.UTF8("/home")),
                () -> NFD_PickFolderMultiple_With(out, args));
            for (IntSupplier form : forms) {
                answer("/home/x|/home/y|/home/z");
                assertEquals(NFD_OKAY, form.getAsInt());
                assertEquals(List.of("/home/x", "/home/y", "/home/z"), pathsOf(out.get(0)));
            }
        }
    }

    @Test
    void walksAPathSetInOrder() throws IOException {
        try (MemoryStack stack = stackPush()) {
            PointerBuffer out = stack.mallocPointer(1);
            answer("/home/a|/home/b|/home/c");
            // The cast selects the CharSequence overload, since a bare null would match both it
            // and the ByteBuffer one.
            assertEquals(NFD_OKAY, NFD_PickFolderMultiple(out, (CharSequence) null));
            // The handle is copied now because the loop below reuses out for each path.
            long handle = out.get(0);

            NFDPathSetEnum enumerator = NFDPathSetEnum.calloc(stack);
            assertEquals(NFD_OKAY, NFD_PathSet_GetEnum(handle, enumerator));
            List<String> paths = new ArrayList<>();
            // EnumNext gives NFD_OKAY once per path, in reply order, and another code when none
            // remain. Each path is freed before the next call overwrites out.
            while (NFD_PathSet_EnumNext(enumerator, out) == NFD_OKAY) {
                paths.add(memUTF8(out.get(0)));
                NFD_PathSet_FreePath(out.get(0));
            }
            NFD_PathSet_FreeEnum(enumerator);
            NFD_PathSet_Free(handle);
            assertEquals(List.of("/home/a", "/home/b", "/home/c"), paths);
        }
    }

    @Test
    void pathSetCallsFailOnWhatTheyCannotRead() throws IOException {
        try (MemoryStack stack = stackPush()) {
            PointerBuffer out = stack.mallocPointer(1).put(0, 42L);
            answer("");
            // For multi-select, both an empty reply and no reply at all are expected to cancel,
            // and out keeps 42.
            assertEquals(NFD_CANCEL, NFD_OpenDialogMultiple(out, null, "/home"));
            answer(null);
            assertEquals(NFD_CANCEL, NFD_PickFolderMultiple(out, "/home"));
            assertEquals(42L, out.get(0));

            // Handle 0 is rejected with its own message.
            assertEquals(NFD_ERROR, NFD_PathSet_GetCount(0L, new int[1]));
            assertEquals("Invalid path set", NFD_GetError());

            answer("/home/only");
            assertEquals(NFD_OKAY, NFD_PickFolderMultiple(out, "/home"));
            // The cast selects the int[] overload, so the null count array yields its own message.
            assertEquals(NFD_ERROR, NFD_PathSet_GetCount(out.get(0), (int[]) null));
            assertEquals("No count output", NFD_GetError());
            // A one-path set has only index 0, so index 1 fails. out is expected to still hold the
            // handle, which is then freed.
            assertEquals(NFD_ERROR, NFD_PathSet_GetPath(out.get(0), 1, out));
            assertEquals("Invalid path set index", NFD_GetError());
            NFD_PathSet_Free(out.get(0));
        }
    }
}
