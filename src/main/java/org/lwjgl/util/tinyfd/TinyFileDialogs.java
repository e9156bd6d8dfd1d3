/*
 * Gives the tinyfd static API a backing in a native bridge library that is loaded when the class
 * is initialised. Each public overload turns its ByteBuffer or CharSequence arguments into Java
 * Strings and hands them to a private helper. That helper calls one native bridge method and
 * records the outcome under the tinyfd_response key in a shared map before returning it. Global
 * int settings live only in an in-memory map, so values set here are visible only through this
 * class's getters. The colour chooser calls no native method and only echoes the given default
 * colour.
 */
package org.lwjgl.util.tinyfd;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.PointerBuffer;

public class TinyFileDialogs {

    /**
     * Each constant's value equals its name, so the constants serve directly as map keys;
     * tinyfd_response is the key every dialog helper overwrites with its latest result.
     */
    public static final String tinyfd_version       = "tinyfd_version";
    public static final String tinyfd_needs         = "tinyfd_needs";
    public static final String tinyfd_response      = "tinyfd_response";
    public static final String tinyfd_verbose       = "tinyfd_verbose";
    public static final String tinyfd_silent        = "tinyfd_silent";
    public static final String tinyfd_allowCursesDialogs = "tinyfd_allowCursesDialogs";
    public static final String tinyfd_forceConsole  = "tinyfd_forceConsole";
    public static final String tinyfd_assumeGraphicDisplay = "tinyfd_assumeGraphicDisplay";
    public static final String tinyfd_winUtf8       = "tinyfd_winUtf8";

    static {
        // A load failure is only logged, so class initialisation still completes; the first call
        // into any bridge method would then throw UnsatisfiedLinkError instead.
        try {
            System.loadLibrary("pojavexec");
        } catch (Throwable t) {
            System.err.println("[TinyFileDialogs] Failed to load the launcher bridge library: " + t);
        }
    }

    /**
     * The class is used only through static members; the constructor throws, so even a subclass
     * cannot be instantiated.
     */
    protected TinyFileDialogs() {
        throw new UnsupportedOperationException();
    }

    /**
     * globalChars is written only by the dialog helpers, under tinyfd_response. globalInts is
     * written only by the tinyfd_setGlobalInt overloads.
     */
    private static final Map<String, String> globalChars = new HashMap<>();
    private static final Map<String, Integer> globalInts = new HashMap<>();

    /**
     * The buffer is decoded up to its first NUL. A null buffer becomes a null key, which HashMap
     * allows, so the lookup reads the entry stored under null.
     */
    public static String tinyfd_getGlobalChar(ByteBuffer aCharVariableName) {
        return globalChars.get(bufferToString(aCharVariableName));
    }

    public static String tinyfd_getGlobalChar(CharSequence aCharVariableName) {
        if (aCharVariableName == null) return null;
        return globalChars.get(aCharVariableName.toString());
    }

    public static int tinyfd_getGlobalInt(ByteBuffer aIntVariableName) {
        Integer value = globalInts.get(bufferToString(aIntVariableName));
        // Names that were never set read as 0, so a stored 0 cannot be told apart from a missing
        // name.
        return value != null ? value : 0;
    }

    public static int tinyfd_getGlobalInt(CharSequence aIntVariableName) {
        // A null name returns 0 without touching the map, whereas the ByteBuffer overload looks up
        // the null key.
        if (aIntVariableName == null) return 0;
        Integer value = globalInts.get(aIntVariableName.toString());
        return value != null ? value : 0;
    }

    /**
     * Returns the value it stored. A null buffer stores the value under the null key.
     */
    public static int tinyfd_setGlobalInt(ByteBuffer aIntVariableName, int aValue) {
        globalInts.put(bufferToString(aIntVariableName), aValue);
        return aValue;
    }

    public static int tinyfd_setGlobalInt(CharSequence aIntVariableName, int aValue) {
        // A null name is ignored and 0 is returned whatever aValue was, so the result differs from
        // aValue only in this case.
        if (aIntVariableName == null) return 0;
        globalInts.put(aIntVariableName.toString(), aValue);
        return aValue;
    }

    public static void tinyfd_beep() {
        bridgeBeep();
    }

    public static int tinyfd_notifyPopup(ByteBuffer aTitle, ByteBuffer aMessage, ByteBuffer aIconType) {
        bridgeNotifyPopup(bufferToString(aTitle), bufferToString(aMessage), bufferToString(aIconType));
        // The native popup returns nothing, so 1 is always reported.
        return 1;
    }

    public static int tinyfd_notifyPopup(CharSequence aTitle, CharSequence aMessage, CharSequence aIconType) {
        bridgeNotifyPopup(toString(aTitle), toString(aMessage), toString(aIconType));
        return 1;
    }

    public static boolean tinyfd_messageBox(ByteBuffer aTitle, ByteBuffer aMessage, ByteBuffer aDialogType, ByteBuffer aIconType, boolean aDefaultButton) {
        // The boolean default button is sent as 1 or 0, and the answer is true only when the
        // bridge returns exactly 1.
        return messageBox(bufferToString(aTitle), bufferToString(aMessage), bufferToString(aDialogType), bufferToString(aIconType), aDefaultButton ? 1 : 0) == 1;
    }

    public static boolean tinyfd_messageBox(CharSequence aTitle, CharSequence aMessage, CharSequence aDialogType, CharSequence aIconType, boolean aDefaultButton) {
        return messageBox(toString(aTitle), toString(aMessage), toString(aDialogType), toString(aIconType), aDefaultButton ? 1 : 0) == 1;
    }

    public static int tinyfd_messageBox(ByteBuffer aTitle, ByteBuffer aMessage, ByteBuffer aDialogType, ByteBuffer aIconType, int aDefaultButton) {
        return messageBox(bufferToString(aTitle), bufferToString(aMessage), bufferToString(aDialogType), bufferToString(aIconType), aDefaultButton);
    }

    public static int tinyfd_messageBox(CharSequence aTitle, CharSequence aMessage, CharSequence aDialogType, CharSequence aIconType, int aDefaultButton) {
        return messageBox(toString(aTitle), toString(aMessage), toString(aDialogType), toString(aIconType), aDefaultButton);
    }

    /**
     * The int result is also stored as decimal text under tinyfd_response; for example, 2 is
     * recorded as "2".
     */
    private static int messageBox(String title, String message, String dialogType, String iconType, int defaultButton) {
        int result = bridgeMessageBox(title, message, dialogType, iconType, defaultButton);
        globalChars.put(tinyfd_response, String.valueOf(result));
        return result;
    }

    public static String tinyfd_inputBox(ByteBuffer aTitle, ByteBuffer aMessage, ByteBuffer aDefaultInput) {
        return inputBox(bufferToString(aTitle), bufferToString(aMessage), bufferToString(aDefaultInput));
    }

    public static String tinyfd_inputBox(CharSequence aTitle, CharSequence aMessage, CharSequence aDefaultInput) {
        return inputBox(toString(aTitle), toString(aMessage), toString(aDefaultInput));
    }

    private static String inputBox(String title, String message, String defaultInput) {
        // A null default input asks for a password box, whose input is hidden.
        String result = bridgeInputBox(title, message, defaultInput, defaultInput == null);
        // A null result is stored as an empty string but is still returned to the caller as null.
        globalChars.put(tinyfd_response, result != null ? result : "");
        return result;
    }

    public static String tinyfd_saveFileDialog(ByteBuffer aTitle, ByteBuffer aDefaultPathAndOrFile, PointerBuffer aFilterPatterns, ByteBuffer aSingleFilterDescription) {
        return saveFileDialog(bufferToString(aTitle), bufferToString(aDefaultPathAndOrFile), aFilterPatterns, bufferToString(aSingleFilterDescription));
    }

    public static String tinyfd_saveFileDialog(CharSequence aTitle, CharSequence aDefaultPathAndOrFile, PointerBuffer aFilterPatterns, CharSequence aSingleFilterDescription) {
        return saveFileDialog(toString(aTitle), toString(aDefaultPathAndOrFile), aFilterPatterns, toString(aSingleFilterDescription));
    }

    private static String saveFileDialog(String title, String defaultPath, PointerBuffer filterPatterns, String singleFilterDescription) {
        String result = bridgeSaveFileDialog(title, defaultPath, filterPatterns, singleFilterDescription);
        // Follows the same rule as inputBox: null is stored as "" and returned as null.
        globalChars.put(tinyfd_response, result != null ? result : "");
        return result;
    }

    public static String tinyfd_openFileDialog(ByteBuffer aTitle, ByteBuffer aDefaultPathAndOrFile, PointerBuffer aFilterPatterns, ByteBuffer aSingleFilterDescription, boolean aAllowMultipleSelects) {
        return openFileDialog(bufferToString(aTitle), bufferToString(aDefaultPathAndOrFile), aFilterPatterns, bufferToString(aSingleFilterDescription), aAllowMultipleSelects);
    }

    public static String tinyfd_openFileDialog(CharSequence aTitle, CharSequence aDefaultPathAndOrFile, PointerBuffer aFilterPatterns, CharSequence aSingleFilterDescription, boolean aAllowMultipleSelects) {
        return openFileDialog(toString(aTitle), toString(aDefaultPathAndOrFile), aFilterPatterns, toString(aSingleFilterDescription), aAllowMultipleSelects);
    }

    private static String openFileDialog(String title, String defaultPath, PointerBuffer filterPatterns, String singleFilterDescription, boolean allowMultipleSelects) {
        // filterPatterns is passed to the bridge as the same PointerBuffer, without being decoded
        // here.
        String result = bridgeOpenFileDialog(title, defaultPath, filterPatterns, singleFilterDescription, allowMultipleSelects);
        globalChars.put(tinyfd_response, result != null ? result : "");
        return result;
    }

    public static String tinyfd_selectFolderDialog(ByteBuffer aTitle, ByteBuffer aDefaultPath) {
        return selectFolderDialog(bufferToString(aTitle), bufferToString(aDefaultPath));
    }

    public static String tinyfd_selectFolderDialog(CharSequence aTitle, CharSequence aDefaultPath) {
        return selectFolderDialog(toString(aTitle), toString(aDefaultPath));
    }

    private static String selectFolderDialog(String title, String defaultPath) {
        String result = bridgeSelectFolderDialog(title, defaultPath);
        globalChars.put(tinyfd_response, result != null ? result : "");
        return result;
    }

    public static String tinyfd_colorChooser(ByteBuffer aTitle, ByteBuffer aDefaultHexRGB, ByteBuffer aDefaultRGB, ByteBuffer aoResultRGB) {
        return colorChooser(bufferToString(aTitle), bufferToString(aDefaultHexRGB), aDefaultRGB, aoResultRGB);
    }

    public static String tinyfd_colorChooser(CharSequence aTitle, CharSequence aDefaultHexRGB, ByteBuffer aDefaultRGB, ByteBuffer aoResultRGB) {
        return colorChooser(toString(aTitle), toString(aDefaultHexRGB), aDefaultRGB, aoResultRGB);
    }

    // No picker is shown: the default colour (hex first, then RGB bytes) is echoed back as the result.
    private static String colorChooser(String title, String defaultHexRGB, ByteBuffer defaultRGB, ByteBuffer resultRGB) {
        int r = 0;
        int g = 0;
        int b = 0;
        boolean parsed = false;

        // Only the exact seven-character form "#RRGGBB" is parsed. For example, "#1A2B3C" yields
        // r=26, g=43, b=60. A pair that is not valid hex throws, which leaves parsed false.
        if(defaultHexRGB != null && defaultHexRGB.length() == 7 && defaultHexRGB.charAt(0) == '#') {
            try {
                r = Integer.parseInt(defaultHexRGB.substring(1, 3), 16);
                g = Integer.parseInt(defaultHexRGB.substring(3, 5), 16);
                b = Integer.parseInt(defaultHexRGB.substring(5, 7), 16);
                parsed = true;
            } catch (NumberFormatException ignored) {}
        }

        // The byte buffer is used only when hex parsing did not succeed. The absolute gets leave
        // its position unchanged, and & 0xFF maps a signed byte such as -1 to 255.
        if (!parsed && defaultRGB != null && defaultRGB.remaining() >= 3) {
            r = defaultRGB.get(defaultRGB.position()) & 0xFF;
            g = defaultRGB.get(defaultRGB.position() + 1) & 0xFF;
            b = defaultRGB.get(defaultRGB.position() + 2) & 0xFF;
        }

        // The absolute puts leave the position of resultRGB where it was. A buffer with fewer than
        // three bytes remaining is not written, but the hex string is still returned.
        if (resultRGB != null && resultRGB.remaining() >= 3) {
            int pos = resultRGB.position();
            resultRGB.put(pos, (byte) r);
            resultRGB.put(pos + 1, (byte) g);
            resultRGB.put(pos + 2, (byte) b);
        }

        // The colour is formatted as uppercase two-digit hex, so 26, 43, 60 becomes "#1A2B3C".
        // When neither source is usable, the result is "#000000".
        String hex = String.format("#%02X%02X%02X", r, g, b);
        globalChars.put(tinyfd_response, hex);
        return hex;
    }

    /**
     * These bridge methods are bound to the library loaded in the static block. Any String
     * argument may be null, because the conversion helpers pass null through.
     */
    private static native String bridgeOpenFileDialog(String aTitle, String aDefaultPath, PointerBuffer aFilterPatterns, String aSingleFilterDescription, boolean aAllowMultipleSelects);
    private static native String bridgeSaveFileDialog(String aTitle, String aDefaultPath, PointerBuffer aFilterPatterns, String aSingleFilterDescription);
    private static native String bridgeSelectFolderDialog(String aTitle, String aDefaultPath);
    private static native int bridgeMessageBox(String aTitle, String aMessage, String aDialogType, String aIconType, int aDefaultButton);
    private static native String bridgeInputBox(String aTitle, String aMessage, String aDefaultInput, boolean aHide);
    private static native void bridgeNotifyPopup(String aTitle, String aMessage, String aIconType);
    private static native void bridgeBeep();

    /**
     * Null is kept as null, so the bridges receive null rather than the text "null".
     */
    private static String toString(CharSequence cs) {
        return cs != null ? cs.toString() : null;
    }

    // Reads a NUL-terminated UTF-8 string without moving the buffer's position.
    private static String bufferToString(ByteBuffer buffer) {
        if (buffer == null) return null;
        int start = buffer.position();
        int end = start;
        while (end < buffer.limit() && buffer.get(end) != 0) end++;
        byte[] bytes = new byte[end - start];
        // The copy uses absolute gets, so the caller's buffer position is unchanged.
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = buffer.get(start + i);
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

}
