// Stand-in for Matisse's MimeType: the picker offers images.
package com.zhihu.matisse;

import java.util.EnumSet;
import java.util.Set;

public enum MimeType {
    IMAGE;

    public static Set<MimeType> ofAll() { return EnumSet.allOf(MimeType.class); }
}
