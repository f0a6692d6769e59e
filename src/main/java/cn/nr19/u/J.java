/*
 * Null-safe string and view checks that treat null as empty instead of throwing.
 */
package cn.nr19.u;

import android.text.SpannableString;
import android.view.View;

public class J {
    public static boolean empty(String st){
        return st==null||st.isEmpty();
    }
    /**
     * Only a null source is guarded; key must not be null.
     */
    public static boolean contains(String source,String key) {
        if(source == null) return false;
        return source.contains(key);
    }
    public static boolean empty(SpannableString ss){
        return ss==null||ss.toString().isEmpty();
    }
    /**
     * Null and empty input both give null, never an empty string.
     */
    public static String trim(String str){
        if(J.empty(str))
            return null;
        return str.trim();
    }
    /**
     * Also true for text made only of spaces, tabs or line breaks.
     */
    public static boolean empty2(String st){
        if(st==null||st.isEmpty())
            return true;
        st = st.replaceAll("\\s","");
        st = st.replaceAll(" ","");
        return st.isEmpty();
    }
    /**
     * Tests only that the view and a descendant with resId exist, not their content.
     */
    public static boolean empty(View fragment, int resId){
        if(fragment==null)
            return true;
        View ed = fragment.findViewById(resId);
        if(ed==null)
            return true;
        return false;
    }

    /**
     * Two nulls are equal; a single null never equals a string.
     */
    public static boolean eq(String str, String str1){
        if(str==null)
            return str1==null;
        if(str1==null)
            return false;
        return str.equals(str1);
    }

    public static boolean empty(int val){
        return val == 0;
    }
}
