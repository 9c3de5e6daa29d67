package app.helper;

import inno.applocker.R;

import java.io.File;

public class FileIconResolver {
    public static int getFileIconResource(String name) {
        int status = R.drawable.folder_placeholder;
        name = new File(name).toString();
        String extension = name.substring(name.lastIndexOf(".") + 1);
        if (extension.equalsIgnoreCase("pdf")) {
            status = R.drawable.pdf;
        } else if (extension.equalsIgnoreCase("doc")
                || extension.equalsIgnoreCase("docx")) {
            status = R.drawable.msword;
        } else if (extension.equalsIgnoreCase("xls")
                || extension.equalsIgnoreCase("xlsx")) {
            status = R.drawable.excel;
        } else if (extension.equalsIgnoreCase("ppt")
                || extension.equalsIgnoreCase("pptx")) {
            status = R.drawable.powerpoint;
        }
        return status;
    }
}
