/*
 * Maps a file name to a drawable resource by its extension, compared without regard to case.
 * Anything unmatched, including a name with no dot, gets the folder placeholder.
 */
package app.helper;

import inno.applocker.R;

import java.io.File;

public class FileIconResolver {
    public static int getFileIconResource(String name) {
        int iconResource = R.drawable.folder_placeholder;
        name = new File(name).toString();
        // With no dot, lastIndexOf gives -1 and the whole name becomes the extension. README stays
        // README and falls to the default, while report.PDF gives PDF and matches pdf.
        String extension = name.substring(name.lastIndexOf(".") + 1);
        if (extension.equalsIgnoreCase("pdf")) {
            iconResource = R.drawable.pdf;
        } else if (extension.equalsIgnoreCase("doc")
                || extension.equalsIgnoreCase("docx")) {
            iconResource = R.drawable.msword;
        } else if (extension.equalsIgnoreCase("xls")
                || extension.equalsIgnoreCase("xlsx")) {
            iconResource = R.drawable.excel;
        } else if (extension.equalsIgnoreCase("ppt")
                || extension.equalsIgnoreCase("pptx")) {
            iconResource = R.drawable.powerpoint;
        }
        return iconResource;
    }
}
