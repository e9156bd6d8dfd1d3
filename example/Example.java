/*
 * Opens one file-open dialog and one text input box, and prints what each returns. The NFD calls
 * run between NFD_Init and NFD_Quit. The one-slot pointer buffer that receives the chosen path is
 * allocated before the dialog and freed after every outcome. The tinyfd call needs no setup.
 */
import org.lwjgl.PointerBuffer;
import org.lwjgl.util.nfd.NativeFileDialog;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

import static org.lwjgl.system.MemoryUtil.memAllocPointer;
import static org.lwjgl.system.MemoryUtil.memFree;
import static org.lwjgl.system.MemoryUtil.memUTF8;

/** Calls the library as its callers do: an NFD open dialog with a filter, then a tinyfd input box. */
public class Example {
    public static void main(String[] args) {
        NativeFileDialog.NFD_Init();
        PointerBuffer outPath = memAllocPointer(1);
        int result = NativeFileDialog.NFD_OpenDialog("png,jpg;txt", "/home", outPath);
        if (result == NativeFileDialog.NFD_OKAY) {
            System.out.println("NFD_OpenDialog: " + memUTF8(outPath.get(0)));
            // The path is native memory that the caller must release only on NFD_OKAY, so it is
            // printed first and then freed; on cancel or error outPath is never read.
            NativeFileDialog.NFD_FreePath(outPath.get(0));
        } else if (result == NativeFileDialog.NFD_CANCEL) {
            System.out.println("NFD_OpenDialog: cancelled");
        } else {
            System.out.println("NFD_OpenDialog: error: " + NativeFileDialog.NFD_GetError());
        }
        memFree(outPath);
        NativeFileDialog.NFD_Quit();

        String name = TinyFileDialogs.tinyfd_inputBox("Example", "Your name?", "world");
        System.out.println("tinyfd_inputBox: " + name);
        System.out.println("tinyfd_response: " + TinyFileDialogs.tinyfd_getGlobalChar(TinyFileDialogs.tinyfd_response));
    }
}
