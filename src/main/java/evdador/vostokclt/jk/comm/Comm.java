package evdador.vostokclt.jk.comm;

import java.util.ArrayList;

public class Comm {

    /**
     * Pieces between separators, in order. A trailing separator adds no empty piece, so "1;2;3"
     * and "1;2;3;" both give three pieces.
     */
    public static ArrayList<String> MySplit(String text, String separator) {
        ArrayList<String> list = new ArrayList<String>();
        int begin = 0;
        int end;
        while ((end = text.indexOf(separator, begin)) >= 0) {
            list.add(text.substring(begin, end));
            begin = end + separator.length();
        }
        if (begin < text.length()) list.add(text.substring(begin));
        return list;
    }
}
