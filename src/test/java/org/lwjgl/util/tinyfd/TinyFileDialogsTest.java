/*
 * Checks TinyFileDialogs by scripting a reply, calling the String and ByteBuffer overloads, and
 * comparing three things: the return value, the tinyfd_response global that holds the last result,
 * and, for the input box, the request text written by the dialog. The colour, notification, beep
 * and global-int tests write no reply, because their results come from arguments or stored values.
 */
package org.lwjgl.util.tinyfd;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.lwjgl.system.MemoryStack;

import static org.junit.jupiter.api.Assertions.*;
import static org.lwjgl.system.MemoryStack.stackPush;
import static org.lwjgl.util.tinyfd.TinyFileDialogs.*;

/** Runs against the stand-in bridge, which reads each answer from the file in DIALOG_ANSWER_FILE. */
class TinyFileDialogsTest {

    /** The stand-in's next answer: a line, or no line at all for null. */
    static void answer(String line) throws IOException {
        Files.writeString(Path.of(System.getenv("DIALOG_ANSWER_FILE")), line == null ? "" : line + "\n");
    }

    /** The last request line that the stand-in wrote to the file in DIALOG_REQUEST_FILE. */
    static String request() throws IOException {
        return Files.readString(Path.of(System.getenv("DIALOG_REQUEST_FILE")));
    }

    static ByteBuffer text(String value) {
        // The encoded buffer holds exactly the UTF-8 bytes with no terminating zero, and it drives
        // the ByteBuffer overloads.
        return StandardCharsets.UTF_8.encode(value);
    }

    @Test
    void messageBoxReturnsThePressedButton() throws IOException {
        answer("2");
        // The reply is the button number: 2 is returned and also stored as text in
        // tinyfd_response.
        assertEquals(2, tinyfd_messageBox("Quit", "Save first?", "yesnocancel", "question", 1));
        assertEquals("2", tinyfd_getGlobalChar(tinyfd_response));

        answer("1");
        // The boolean overload returns true for reply 1 and false for reply 2, whatever default
        // button is passed.
        assertTrue(tinyfd_messageBox(text("Quit"), text("Sure?"), text("yesno"), text("question"), false));
        answer("2");
        assertFalse(tinyfd_messageBox("Quit", "Sure?", "yesnocancel", "question", true));
        answer("");
        // An empty reply gives 0, and the response holds "0".
        assertEquals(0, tinyfd_messageBox(text("Quit"), text("Sure?"), text("okcancel"), text("info"), 1));
        assertEquals("0", tinyfd_getGlobalChar(text(tinyfd_response)));
    }

    @Test
    void inputBoxReturnsTheTypedLineAndNullOnCancel() throws IOException {
        answer("Ada");
        assertEquals("Ada", tinyfd_inputBox("Name", "Your name?", "world"));
        assertEquals("Ada", tinyfd_getGlobalChar(tinyfd_response));
        assertTrue(request().startsWith("[dialog] input box"));

        answer("");
        // A null default turns the input box into a password box, as the request line shows. The
        // empty reply cancels, giving null while the response holds an empty string.
        assertNull(tinyfd_inputBox(text("Name"), text("Your name?"), null));
        assertTrue(request().startsWith("[dialog] password box"));
        assertEquals("", tinyfd_getGlobalChar(tinyfd_response));
    }

    @Test
    void openFileDialogReturnsTheSelectionAsTyped() throws IOException {
        try (MemoryStack stack = stackPush()) {
            answer("/home/a.png|/home/b.jpg");
            // With multiple selection allowed, the reply's |-separated paths come back as one
            // string, and the two patterns go in as a pointer array.
            assertEquals("/home/a.png|/home/b.jpg", tinyfd_openFileDialog("Open", "/home/", stack.pointers(stack.UTF8("*.png"), stack.UTF8("*.jpg")), "Images", true));
            answer("/home/a.png");
            assertEquals("/home/a.png", tinyfd_openFileDialog(text("Open"), null, null, null, false));
        }
    }

    @Test
    void saveFileDialogReturnsTheTypedPath() throws IOException {
        try (MemoryStack stack = stackPush()) {
            answer("/home/save.txt");
            assertEquals("/home/save.txt", tinyfd_saveFileDialog("Save", "/home/untitled.txt", stack.pointers(stack.UTF8("*.txt")), "Text"));
            assertEquals("/home/save.txt", tinyfd_getGlobalChar(tinyfd_response));
        }
    }

    @Test
    void selectFolderDialogReturnsTheTypedFolder() throws IOException {
        answer("/home/docs");
        assertEquals("/home/docs", tinyfd_selectFolderDialog(text("Folder"), text("/home")));
        answer(null);
        assertNull(tinyfd_selectFolderDialog("Folder", null));
    }

    @Test
    void colorChooserGivesTheDefaultFromHexElseFromBytes() {
        ByteBuffer result = ByteBuffer.allocate(3);
        // A valid hex default wins over the byte default: c8, 1e and 0a give bytes 200, 30 and 10
        // in result, and the return value is the uppercase hex.
        assertEquals("#C81E0A", tinyfd_colorChooser("Colour", "#c81e0a", ByteBuffer.wrap(new byte[] {1, 2, 3}), result));
        assertArrayEquals(new byte[] {(byte) 200, 30, 10}, result.array());

        // A default that is not hex falls back to the bytes, giving the same colour. clear resets
        // result so it can be filled again.
        assertEquals("#C81E0A", tinyfd_colorChooser(text("Colour"), text("not hex"), ByteBuffer.wrap(new byte[] {(byte) 200, 30, 10}), result.clear()));
        assertEquals("#C81E0A", tinyfd_getGlobalChar(tinyfd_response));
    }

    @Test
    void notifyPopupAndBeepReachTheBridge() {
        assertEquals(1, tinyfd_notifyPopup("Done", "The copy finished", "info"));
        assertEquals(1, tinyfd_notifyPopup(text("Done"), text("The copy finished"), null));
        tinyfd_beep();
    }

    @Test
    void globalIntsKeepWhatIsSetAndNullNamesAsTheCodeSays() {
        // setGlobalInt returns the value it stored, and the ByteBuffer getter reads it back by the
        // same name.
        assertEquals(1, tinyfd_setGlobalInt(tinyfd_verbose, 1));
        assertEquals(1, tinyfd_getGlobalInt(text(tinyfd_verbose)));
        assertEquals(0, tinyfd_getGlobalInt(tinyfd_silent));

        // A null CharSequence name is expected to store nothing and read 0. A null ByteBuffer name
        // keeps 7 like any other name. getGlobalChar gives null for a null name and for
        // tinyfd_version.
        assertEquals(0, tinyfd_setGlobalInt((CharSequence) null, 5));
        assertEquals(0, tinyfd_getGlobalInt((CharSequence) null));
        assertEquals(7, tinyfd_setGlobalInt((ByteBuffer) null, 7));
        assertEquals(7, tinyfd_getGlobalInt((ByteBuffer) null));
        assertNull(tinyfd_getGlobalChar((CharSequence) null));
        assertNull(tinyfd_getGlobalChar(tinyfd_version));
    }
}
